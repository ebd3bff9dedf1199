// Stand-in for the native engine's audio delay test (no device here): it plays a marked frame into
// a loopback "device" thread that, like a sound card, takes and returns one 10 ms frame per tick
// behind frames already queued, and reports the time the mark took to come back.
package com.calmelio.beehd.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioTestUtilNativeInterface {
	private static final int FRAME_MS = 10;
	private static final int FRAME_SAMPLES = 160; // 10 ms at 16 kHz
	private static final int QUEUED_FRAMES = 2; // silence already in the device when the mark is played
	private static final short MARK = 30000;
	private static final long GIVE_UP_MS = 2000;
	/** Longest a status call waits for a running test to move on (the dialog polls every 30 ms). */
	private static final long STATUS_WAIT_MS = 30;

	private static final int IDLE = 0;
	private static final int RUNNING = 1;
	private static final int DONE = 2;
	private static final int FAILED = 3;

	private final Object lock = new Object();
	private int state = IDLE;
	private int run = 0;
	private boolean runningReported;
	private int delaySixteenths;
	private Thread tester;

	/** Starts a measurement; one that is still running is stopped first. */
	public void nStartSysDelayTest(String device) {
		nStopSysDelayTest(device);
		synchronized (lock) {
			final int myRun = ++run;
			state = RUNNING;
			runningReported = false;
			tester = new Thread(new Runnable() {
				public void run() {
					measure(myRun);
				}
			}, "SysDelayTest");
			tester.setDaemon(true);
			tester.start();
		}
	}

	/**
	 * Above 0 while running (always so on the first call after a start), 0 when idle or done (then
	 * delay[0] holds the delay in 1/16 ms), below 0 on failure.
	 */
	public int nGetSysDelay_testStatus(int[] delay) {
		synchronized (lock) {
			if (state == RUNNING && runningReported) {
				long end = System.currentTimeMillis() + STATUS_WAIT_MS;
				long left;
				while (state == RUNNING && (left = end - System.currentTimeMillis()) > 0) {
					try {
						lock.wait(left);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			if (state == RUNNING || !runningReported && (state == DONE || state == FAILED)) {
				runningReported = true;
				return 1;
			}
			if (state == DONE) {
				if (delay != null && delay.length > 0) {
					delay[0] = delaySixteenths;
				}
				return 0;
			}
			if (state == FAILED) {
				return -1;
			}
			return 0;
		}
	}

	/** Ends the measurement (if any) and goes back to idle. */
	public void nStopSysDelayTest(String device) {
		Thread t;
		synchronized (lock) {
			++run;
			state = IDLE;
			t = tester;
			tester = null;
			lock.notifyAll();
		}
		if (t != null) {
			t.interrupt();
		}
	}

	private void measure(int myRun) {
		final BlockingQueue<short[]> playout = new ArrayBlockingQueue<short[]>(QUEUED_FRAMES + 1);
		final BlockingQueue<short[]> capture = new ArrayBlockingQueue<short[]>(64);
		Thread device = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Thread.sleep(FRAME_MS);
						short[] frame = playout.poll();
						capture.offer(frame != null ? frame : new short[FRAME_SAMPLES]);
					}
				} catch (InterruptedException e) {
					// test over
				}
			}
		}, "SysDelayTestDevice");
		device.setDaemon(true);
		device.start();

		long delayNs = -1;
		try {
			for (int i = 0; i < QUEUED_FRAMES; ++i) {
				playout.put(new short[FRAME_SAMPLES]);
			}
			short[] marked = new short[FRAME_SAMPLES];
			marked[0] = MARK;
			long start = System.nanoTime();
			playout.put(marked);
			long giveUp = start + TimeUnit.MILLISECONDS.toNanos(GIVE_UP_MS);
			while (delayNs < 0) {
				long left = giveUp - System.nanoTime();
				if (left <= 0) {
					break;
				}
				short[] frame = capture.poll(left, TimeUnit.NANOSECONDS);
				if (frame != null && hasMark(frame)) {
					delayNs = System.nanoTime() - start;
				}
			}
		} catch (InterruptedException e) {
			// stopped
		} finally {
			device.interrupt();
		}

		synchronized (lock) {
			if (run != myRun) {
				return; // stopped or restarted meanwhile
			}
			if (delayNs >= 0) {
				delaySixteenths = (int) (delayNs * 16 / 1000000L);
				state = DONE;
			} else {
				state = FAILED;
			}
			lock.notifyAll();
		}
	}

	private static boolean hasMark(short[] frame) {
		for (short s : frame) {
			if (s >= MARK / 2) {
				return true;
			}
		}
		return false;
	}
}
