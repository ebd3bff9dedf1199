/*
 * Exercises the calling flows end to end, with RvV2oipFarEnd playing the far end: it offers,
 * answers, holds and hangs up calls, and reads back what the app sent. Each test gets a fresh
 * Host, service and main activity from start. After any action that posts work, the test idles the
 * main looper. When the app starts VideoAct or InCallAct, the test builds it through
 * Host.startNext or callScreen. Assertions read views, notifications, toasts, tone and wake-lock
 * shadows, call history, and the far end's record of each call.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipCall;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.calmelio.beehd.appl.BeehdCall;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaType;
import com.draratro.mobile.ep.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Calls: the dial pad, outgoing and incoming calls, the call screen and its controls. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	private Host host;
	private ActivityController<?> mainController;
	private MainAct main;
	private final GlobalStorage storage = new GlobalStorage();

	@Before
	public void start() throws Exception {
		host = new Host();
		host.startService();
		mainController = host.launch();
		main = (MainAct) mainController.get();
	}

	@Test
	@Config(qualifiers = "w320dp-h533dp-port-hdpi")
	public void dialPadFitsTypesPlaysTonesAndKeepsTheNumber() throws Exception {
		int[] keys = { R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05, R.id.Button06,
				R.id.Button07, R.id.Button08, R.id.Button09, R.id.Button00, R.id.ButtonAsterisk, R.id.ButtonPound,
				R.id.ButtonDot, R.id.ButtonDial, R.id.ButtonBackspace };
		View screen = main.getWindow().getDecorView();
		// Each key must lie fully inside the decor view horizontally and end above its bottom
		// edge.
		for (int key : keys) {
			int[] at = new int[2];
			main.findViewById(key).getLocationOnScreen(at);
			assertTrue(at[0] >= 0 && at[0] + main.findViewById(key).getWidth() <= screen.getWidth());
			assertTrue(at[1] + main.findViewById(key).getHeight() <= screen.getHeight());
		}
		// The first 13 keys are the typing keys; dial and backspace are left out.
		for (int key : Arrays.copyOf(keys, 13)) {
			main.findViewById(key).performClick();
		}
		assertEquals("1234567890*#.", text(main, R.id.edittext));
		List<Integer> tones = new ArrayList<Integer>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
			tones.add(tone.type());
		}
		// Tone types match the digits 0 to 9, with 10 for star and 11 for pound; the dot key,
		// pressed last, plays 10 as star does.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 10, 11, 10), tones);

		// Backspace removes the trailing dot, and switching to history and back must keep the
		// remaining text.
		main.findViewById(R.id.ButtonBackspace).performClick();
		main.findViewById(R.id.ButtonHistory).performClick();
		main.findViewById(R.id.ButtonDialer).performClick();
		assertEquals("1234567890*#", text(main, R.id.edittext));

		// start builds a new Host, service and main activity after this one is destroyed, yet the
		// typed number still comes back; a long press on backspace then clears all of it.
		mainController.pause().stop().destroy();
		start();
		assertEquals("1234567890*#", text(main, R.id.edittext));
		main.findViewById(R.id.ButtonBackspace).performLongClick();
		assertEquals("", text(main, R.id.edittext));
	}

	@Test
	public void outgoingCallRingsIsAnsweredAndHungUp() throws Exception {
		for (int key : new int[] { R.id.Button01, R.id.Button02, R.id.Button07, R.id.ButtonDot, R.id.Button00,
				R.id.ButtonDot, R.id.Button00, R.id.ButtonDot, R.id.Button02 }) {
			main.findViewById(key).performClick();
		}
		VideoAct video = dial(null);
		Dialog calling = ShadowDialog.getLatestDialog();
		assertTrue(calling.isShowing());
		// A bare IP address is dialled as H.323 with the TA: prefix.
		assertEquals("H323:TA:127.0.0.2", ((TextView) calling.findViewById(R.id.TextCalling)).getText().toString());
		assertTrue(((ImageView) calling.findViewById(R.id.IconAnim)).getBackground() instanceof AnimationDrawable);
		// Entry 0 of the history is the newest call, recorded as soon as the call goes out.
		assertEquals(GlobalStorage.CallType.Outgoing, storage.historyListGetEntry(0).type);
		assertEquals("127.0.0.2", storage.historyListGetEntry(0).dialString);

		RvV2oipFarEnd.answer(RvV2oipFarEnd.lastCall(), "Bob");
		Host.idle();
		assertFalse(calling.isShowing());
		assertEquals(main.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_STARTED), notice());
		shadowOf(video).clickMenuItem(R.id.disconnect_call);
		Host.idle();
		assertTrue(video.isFinishing());
		assertNull(RvV2oipFarEnd.lastCall());

		// an audio call shows the audio layout and ends with its drop button
		GlobalStorage.mPrefs.edit().putBoolean("useVideo", false).commit();
		// With useVideo off, the call screen opens in its audio layout, and a bare number becomes
		// H323:TEL:.
		video = dial("12345");
		assertTrue(shown(video, R.id.layout_audiocall));
		assertEquals("H323:TEL:12345", text(video, R.id.TextRemote));
		assertTrue(((ImageView) video.findViewById(R.id.IconAnim)).getBackground() instanceof AnimationDrawable);
		RvV2oipFarEnd.answer(RvV2oipFarEnd.lastCall(), "Carol");
		Host.idle();
		assertEquals(main.getString(R.string.connected_audio_only), text(video, R.id.CallStatus));
		video.findViewById(R.id.ButtonDrop).performClick();
		Host.idle();
		assertTrue(video.isFinishing());
		assertNull(RvV2oipFarEnd.lastCall());
	}

	@Test
	public void incomingCallRingsAndIsAnsweredRejectedOrMissed() throws Exception {
		// A ring volume above zero, plus media info registered for the default ringtone, lets the
		// ringing screen's MediaPlayer actually start under Robolectric.
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo());

		RvV2oipCall call = RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "bob@127.0.0.3", "Bob", true);
		Host.idle();
		InCallAct ringing = host.startNext(InCallAct.class);
		// The caller line joins the SIP URI and the display name with a blank line between them.
		assertEquals("sip:bob@127.0.0.3\n\nBob", text(ringing, R.id.TextCaller));
		assertTrue(ringing.mMediaPlayer.isPlaying());
		ringing.findViewById(R.id.ButtonAccept).performClick();
		Host.idle();
		assertTrue(ringing.isFinishing());
		VideoAct video = host.callScreen();
		assertEquals(main.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_STARTED), notice());
		video.onBackPressed();
		Host.idle();
		assertTrue(video.isFinishing());
		assertEquals(GlobalStorage.CallType.Incoming, storage.historyListGetEntry(0).type);
		assertEquals("127.0.0.3", storage.historyListGetEntry(0).dialString);

		// Reject and the back key refuse with 603 and leave a missed call
		call = RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.H323_CALL, "127.0.0.4", "Carol", false);
		Host.idle();
		// Each new offer needs its own ringing screen, built from the intent the app started.
		host.startNext(InCallAct.class).findViewById(R.id.ButtonReject).performClick();
		Host.idle();
		assertEquals(603, RvV2oipFarEnd.rejectCode(call));
		assertEquals(GlobalStorage.CallType.Missed, storage.historyListGetEntry(0).type);
		call = RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.H323_CALL, "127.0.0.4", "Carol", false);
		Host.idle();
		ringing = host.startNext(InCallAct.class);
		ringing.onBackPressed();
		Host.idle();
		assertTrue(ringing.isFinishing());
		assertEquals(603, RvV2oipFarEnd.rejectCode(call));

		// ended by the caller before it was answered: missed, and the ringing screen closes
		call = RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "dave@127.0.0.5", "Dave", false);
		Host.idle();
		ringing = host.startNext(InCallAct.class);
		RvV2oipFarEnd.hangUp(call);
		Host.idle();
		assertTrue(ringing.isFinishing());
		assertEquals(GlobalStorage.CallType.Missed, storage.historyListGetEntry(0).type);
		assertEquals("127.0.0.5", storage.historyListGetEntry(0).dialString);

		// Auto answer goes straight to the call screen
		GlobalStorage.mPrefs.edit().putBoolean("autoAnswer", true).commit();
		RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "erin@127.0.0.6", "Erin", true);
		Host.idle();
		// peek leaves the intent queued, so callScreen's startNext can still build the activity
		// from it.
		Intent next = shadowOf(host.app).peekNextStartedActivity();
		assertEquals(VideoAct.class.getName(), next.getComponent().getClassName());
		host.callScreen();
		assertEquals(main.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_STARTED), notice());
	}

	@Test
	public void incomingCallsTheAppRefusesAreMissed() throws Exception {
		// The first call is left ringing so the second finds the app busy. A refused offer returns
		// null but is still logged in history as missed, with a missed-call notice.
		RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "bob@127.0.0.3", "Bob", true);
		// already ringing
		assertNull(RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.H323_CALL, "127.0.0.4", "Carol", false));
		assertEquals(GlobalStorage.CallType.Missed, storage.historyListGetEntry(0).type);
		assertEquals("127.0.0.4", storage.historyListGetEntry(0).dialString);
		assertEquals(main.getString(R.string.missed_call), notice());
		RvV2oipFarEnd.hangUp(RvV2oipFarEnd.lastCall());
		Host.idle();
		// Drains the ringing screen's start intent, so the final null check sees only starts that
		// come after it.
		shadowOf(host.app).getNextStartedActivity();

		// restarting
		main.SendMessageToService(AppService.MSG_SERVICE_RESTART, 0, 0, null);
		// Runs only the one posted task, so the next offer arrives while the service is
		// mid-restart; the idle afterwards lets the restart finish.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertNull(RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "dave@127.0.0.5", "Dave", false));
		assertEquals("127.0.0.5", storage.historyListGetEntry(0).dialString);
		Host.idle();

		// another app holds the audio
		((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		assertNull(RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "erin@127.0.0.6", "Erin", false));
		assertEquals("127.0.0.6", storage.historyListGetEntry(0).dialString);
		assertEquals(GlobalStorage.CallType.Missed, storage.historyListGetEntry(0).type);
		// With the audio mode already in a call, no ringing screen is started at all.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void callWaitingAndHold() throws Exception {
		VideoAct video = ServiceClient.connectedCall(host, main, "127.0.0.2");
		RvV2oipCall first = RvV2oipFarEnd.lastCall();

		RvV2oipCall second = RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.H323_CALL, "127.0.0.4", "Carol", false);
		Host.idle();
		// During a connected call, a second offer shows up in the call screen's own InCallDialog.
		assertTrue(shown(video, R.id.InCallDialog));
		assertEquals("H323:127.0.0.4\n\nCarol", text(video, R.id.TextCaller));
		video.findViewById(R.id.ButtonReject).performClick();
		Host.idle();
		assertFalse(shown(video, R.id.InCallDialog));
		// Rejecting a waiting call uses 486, the SIP Busy Here status, unlike the 603 used by the
		// ringing screen.
		assertEquals(486, RvV2oipFarEnd.rejectCode(second));

		RvV2oipCall third = RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "dave@127.0.0.5", "Dave", false);
		Host.idle();
		video.findViewById(R.id.ButtonAccept).performClick();
		Host.idle();
		// Accepting the third call puts the first one on local hold.
		assertTrue(shown(video, R.id.localHoldIndicator));
		RvV2oipFarEnd.hangUp(third);
		Host.idle();
		assertEquals(GlobalStorage.CallType.Incoming, storage.historyListGetEntry(0).type);
		// When the accepted call ends, the held first call remains, the hold dialog shows local
		// hold, and the screen stays open.
		assertTrue(shown(video, R.id.HoldDialog));
		assertEquals(main.getString(R.string.hold_local), text(video, R.id.HoldText));
		assertFalse(video.isFinishing());

		// the service's Hold command retrieves the held call, and holds it again
		video.SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, command("Hold"));
		Host.idle();
		assertFalse(shown(video, R.id.HoldDialog));
		assertFalse(shown(video, R.id.localHoldIndicator));
		video.SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, command("Hold"));
		Host.idle();
		assertTrue(shown(video, R.id.localHoldIndicator));
		video.SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, command("Hold"));
		Host.idle();

		RvV2oipFarEnd.hold(first, true);
		Host.idle();
		assertTrue(shown(video, R.id.remoteHoldIndicator));
		assertTrue(shown(video, R.id.HoldDialog));
		assertEquals(main.getString(R.string.hold_remote), text(video, R.id.HoldText));
		RvV2oipFarEnd.hold(first, false);
		Host.idle();
		assertFalse(shown(video, R.id.remoteHoldIndicator));
		assertFalse(shown(video, R.id.HoldDialog));

		RvV2oipFarEnd.hangUp(first);
		Host.idle();
		assertTrue(video.isFinishing());
	}

	@Test
	public void inCallControls() throws Exception {
		VideoAct video = ServiceClient.connectedCall(host, main, "127.0.0.2");
		RvV2oipCall call = RvV2oipFarEnd.lastCall();
		// The menu is prepared by hand so item visibility and titles reflect the call's current
		// state.
		Menu menu = shadowOf(video).getOptionsMenu();
		video.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.mute_video).isVisible());

		shadowOf(video).clickMenuItem(R.id.mute_audio);
		shadowOf(video).clickMenuItem(R.id.mute_video);
		Host.idle();
		assertTrue(shown(video, R.id.localMuteAudioIndicator));
		assertTrue(shown(video, R.id.localMuteVideoIndicator));
		assertEquals(main.getString(R.string.unmute_audio), menu.findItem(R.id.mute_audio).getTitle().toString());
		assertEquals(main.getString(R.string.unmute_video), menu.findItem(R.id.mute_video).getTitle().toString());
		shadowOf(video).clickMenuItem(R.id.mute_audio);
		Host.idle();
		assertFalse(shown(video, R.id.localMuteAudioIndicator));
		assertEquals(main.getString(R.string.mute_audio), menu.findItem(R.id.mute_audio).getTitle().toString());
		// This second click on mute_video leaves video unmuted again before the camera switch.
		shadowOf(video).clickMenuItem(R.id.mute_video);

		int camera = video.activeCameraId;
		shadowOf(video).clickMenuItem(R.id.switch_camera);
		Host.idle();
		// Camera ids are taken to be 0 and 1, and switching flips between them.
		assertEquals(1 - camera, video.activeCameraId);

		((TextView) video.findViewById(R.id.editTextChat)).setText("hello");
		video.findViewById(R.id.chatSend).performClick();
		Host.idle();
		assertEquals(Arrays.asList("hello"), RvV2oipFarEnd.receivedUserData(call));
		// Sending clears the chat box, and the far end records the text as user data.
		assertEquals("", text(video, R.id.editTextChat));

		// call info: details line and one row per stream, refreshed each second; remote mute shown
		shadowOf(video).clickMenuItem(R.id.call_info);
		// waitForCallInfo returns once the details line differs from the given text, which here
		// means as soon as it is filled.
		String details = waitForCallInfo(video, "");
		assertTrue(shown(video, R.id.callInfo));
		assertTrue(details, details.startsWith("Outgoing H.323 video call with TA:127.0.0.2   |   Duration 00:00:0"));
		TableLayout table = video.findViewById(R.id.callMediaInfo);
		// 2 + 4 * 2 makes ten children: two rows, then two for each of four streams.
		assertEquals(2 + 4 * 2, table.getChildCount());
		RvV2oipFarEnd.mute(call, RvV2oipMediaType.AUDIO, true);
		// Muting at the far end changes the details, and the refreshed table shows the mute on
		// child 8.
		assertFalse(details.equals(waitForCallInfo(video, details)));
		assertEquals("REMOTE MUTING", ((TextView) table.getChildAt(8).findViewById(R.id.MediaMute)).getText().toString().trim());
		shadowOf(video).clickMenuItem(R.id.call_info);
		Host.idle();
		assertFalse(shown(video, R.id.callInfo));

		// the engine reduces the call to audio: audio layout with its mute, speaker and keypad
		video.SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, command("ReduceToAudio"));
		Host.idle();
		assertEquals(main.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_DOWNGRADED_TO_AUDIO_ONLY), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(video, R.id.layout_audiocall));
		video.findViewById(R.id.ButtonMute).performClick();
		Host.idle();
		assertTrue(shown(video, R.id.localMuteAudioIndicator));
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// Reducing the call to audio turns the speakerphone on, and the Speaker button turns it
		// off.
		assertTrue(audio.isSpeakerphoneOn());
		video.findViewById(R.id.ButtonSpeaker).performClick();
		assertFalse(audio.isSpeakerphoneOn());
		for (int key : new int[] { R.id.Button05, R.id.ButtonPound, R.id.Button00 }) {
			video.findViewById(key).performClick();
		}
		Host.idle();
		// Keypad presses during a call reach the far end as digits, in the order pressed.
		assertEquals("5#0", RvV2oipFarEnd.receivedDigits(call));

		video.SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, command("UpgradeToVideo"));
		Host.idle();
		assertEquals(main.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_UPGRADED_TO_VIDEO), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(video, R.id.layout_audiocall));
		// Engine notification 2020 brings the audio layout back without any command.
		RvV2oipFarEnd.postNotification(2020);
		Host.idle();
		assertTrue(shown(video, R.id.layout_audiocall));
	}

	@Test
	public void anAudioCallMutedWhileRingingAndAnsweredWhileAwayStaysMutedAndHoldsOneWakeLock() throws Exception {
		// Mute and speaker are chosen while ringing, and the screen is stopped before the answer
		// arrives. On return, the mute, the speaker being off, and a single held wake lock must
		// all persist.
		GlobalStorage.mPrefs.edit().putBoolean("useVideo", false).commit();
		VideoAct video = dial("127.0.0.2");
		ActivityController<?> screen = host.last;
		// This is the wake lock taken while ringing; after the answer it must be released, with a
		// newer one held instead.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		video.findViewById(R.id.ButtonMute).performClick();
		video.findViewById(R.id.ButtonSpeaker).performClick();
		// The screen is paused and stopped before the answer, so the connection is handled while
		// it is away.
		screen.pause().stop();
		RvV2oipFarEnd.answer(RvV2oipFarEnd.lastCall(), "Bob");
		Host.idle();

		screen.restart().start().resume();
		Host.idle();
		assertFalse(first.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		ImageButton mute = video.findViewById(R.id.ButtonMute);
		assertEquals(R.drawable.call_mute_sel, shadowOf(mute.getDrawable()).getCreatedFromResId());
		assertTrue(((BeehdCall) RvV2oipFarEnd.lastCall()).getMuteInfo(RvV2oipMediaType.AUDIO, RvV2oipMediaDirection.TRANSMITTER));
		assertFalse(((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
	}

	@Test
	public void aVideoCallTurnedOneWayWhileAwayGoesOn() throws Exception {
		VideoAct video = ServiceClient.connectedCall(host, main, "127.0.0.2");
		// host.last is the call screen's controller from the latest startNext.
		host.last.pause().stop();
		RvV2oipFarEnd.postNotification(2021); // the far end now only receives
		Host.idle();
		host.last.restart().start().resume();
		Host.idle();
		assertFalse(video.isFinishing());
		assertEquals(main.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_DOWNGRADED_TO_VIDEO_SEND_ONLY), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void limitedAccessDropsCallsWithoutLicensedData() throws Exception {
		VideoAct video = ServiceClient.connectedCall(host, main, "127.0.0.2");
		// pass advances the main looper's clock, so timers fire without real waiting; 1.1 s is
		// enough for the unlicensed notice and the drop.
		pass(Duration.ofMillis(1100));
		assertTrue(shown(video, R.id.limitedMessage));
		assertTrue(video.isFinishing());

		// licensed: "B6" outside the F9 segment, from the manufacturer 0x2D00
		video = dial("127.0.0.2");
		RvV2oipFarEnd.sendNonStandardData(RvV2oipFarEnd.lastCall(), new char[] { 0xF9, 0x10, 0xAA, 0xB6 }, 0x2D00);
		RvV2oipFarEnd.answer(RvV2oipFarEnd.lastCall(), "Bob");
		Host.idle();
		pass(Duration.ofMinutes(4));
		assertFalse(shown(video, R.id.limitedMessage));
		assertFalse(video.isFinishing());
		video.onBackPressed();
		Host.idle();

		// "B6" only inside the skipped F9 segment: the notice, and the drop three minutes later
		video = dial("127.0.0.2");
		RvV2oipFarEnd.sendNonStandardData(RvV2oipFarEnd.lastCall(), new char[] { 0xF9, 0x10, 0xB6 }, 0x2D00);
		RvV2oipFarEnd.answer(RvV2oipFarEnd.lastCall(), "Bob");
		Host.idle();
		pass(Duration.ofMinutes(1));
		assertTrue(shown(video, R.id.limitedMessage));
		assertFalse(video.isFinishing());
		pass(Duration.ofMinutes(3));
		assertTrue(video.isFinishing());
	}

	@Test
	public void dialStrings() throws Exception {
		// TLS transport is set first, so a bare user@host becomes sips: and the call is marked
		// authenticated.
		GlobalStorage.mPrefs.edit().putString("sip_transportType", "TLS").commit();
		// Each pair is the typed text and the dial string the calling dialog shows. A bare name
		// goes to H.323 by name, and user@host gets a SIP scheme.
		String[][] cases = { { "bob", "H323:NAME:bob" }, { "H323:TEL:12345", "H323:TEL:12345" },
				{ "sip:alice@127.0.0.1", "sip:alice@127.0.0.1" }, { "carol@127.0.0.1", "sip:carol@127.0.0.1" },
				{ "sips:alice@127.0.0.1", "sips:alice@127.0.0.1" }, { "dave@127.0.0.1", "sips:dave@127.0.0.1" } };
		for (String[] c : cases) {
			dial(c[0]);
			assertEquals(c[1], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextCalling)).getText().toString());
			RvV2oipCall call = RvV2oipFarEnd.lastCall();
			// Only sips: calls report themselves as authenticated.
			assertEquals(c[1].startsWith("sips:"), call.getInfo().isAuthenticated());
			RvV2oipFarEnd.hangUp(call);
			Host.idle();
		}
	}

	@Test
	public void theLastProtocolIsKeptAcrossTabsAndRestarts() throws Exception {
		String[][] steps = { { "sip:alice@127.0.0.1", "" }, { "127.0.0.5", "tab" }, { "127.0.0.8", "restart" },
				{ "H323:TA:127.0.0.6", "" }, { "127.0.0.7", "restart" } };
		for (String[] step : steps) {
			if (step[1].equals("tab")) {
				main.findViewById(R.id.ButtonHistory).performClick();
				main.findViewById(R.id.ButtonDialer).performClick();
			} else if (step[1].equals("restart")) {
				mainController.pause().stop().destroy();
				start();
			}
			dial(step[0]);
			RvV2oipCall call = RvV2oipFarEnd.lastCall();
			// The expected protocol is H.323 for explicit H323 strings and for the address ending
			// in 7, and SIP otherwise; step[0] serves as the failure message.
			assertEquals(step[0], step[0].startsWith("H323") || step[0].endsWith("7") ? RvV2oipCallProtocol.H323_CALL
					: RvV2oipCallProtocol.SIP_CALL, call.getInfo().getCallProtocol());
			RvV2oipFarEnd.hangUp(call);
			Host.idle();
		}
	}

	@Test
	public void dialRefusals() throws Exception {
		dial("", false);
		assertNull(shadowOf(host.app).getNextStartedActivity());

		dial("sips:alice@127.0.0.1", false);
		assertEquals("Can't make secure call, please configure TLS transport protocol first in SIP Settings",
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedActivity());

		// As in incomingCallsTheAppRefusesAreMissed, only one task runs, so the dial lands
		// mid-restart.
		main.SendMessageToService(AppService.MSG_SERVICE_RESTART, 0, 0, null);
		shadowOf(Looper.getMainLooper()).runOneTask();
		dial("127.0.0.2", false);
		assertEquals(main.getString(R.string.call_not_allowed_while_restarting), ShadowToast.getTextOfLatestToast());
		// The idle lets the restart finish before the check that no call screen was started.
		Host.idle();
		assertNull(shadowOf(host.app).getNextStartedActivity());

		// the engine cannot reach a SIP host name: the call screen closes with the call-failed text
		VideoAct video = dial("sip:alice@example.com");
		assertTrue(video.isFinishing());
		assertEquals(main.getString(R.string.call_failed), notice());
		assertNull(RvV2oipFarEnd.lastCall());

		// a name with "del " inside is dialled, not taken for the touch-delay command; the engine refuses its space
		video = dial("adel smith");
		assertTrue(video.isFinishing());
		assertEquals(main.getString(R.string.call_failed), notice());
	}

	/** Types the number (null: as typed), presses dial and, when asked, opens the call screen. */
	private VideoAct dial(String number, boolean opens) {
		if (number != null) {
			((TextView) main.findViewById(R.id.edittext)).setText(number);
		}
		main.findViewById(R.id.ButtonDial).performClick();
		Host.idle();
		return opens ? host.callScreen() : null;
	}

	private VideoAct dial(String number) {
		return dial(number, true);
	}

	/** Waits (real time: the report runs on a timer thread) for call details other than before. */
	private static String waitForCallInfo(Activity video, String before) throws InterruptedException {
		// At most 40 rounds of 100 ms, about four seconds of real time, before returning whatever
		// the text is by then.
		for (int i = 0; i < 40 && text(video, R.id.callDetails).equals(before); i++) {
			Thread.sleep(100);
			Host.idle();
		}
		return text(video, R.id.callDetails);
	}

	private static void pass(Duration time) {
		// Advances the looper clock by the given time and runs whatever falls due, with no real
		// sleep.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/**
	 * The payload these tests send with MSG_SEND_COMMAND: the command name under the key Command.
	 */
	private static Bundle command(String name) {
		Bundle b = new Bundle();
		b.putString("Command", name);
		return b;
	}

	private String notice() {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the ticker of the notification posted under id R.string.service_started, the
		// single notification these tests read for call and registration events.
		return shadowOf(nm).getNotification(R.string.service_started).tickerText.toString();
	}

	private static boolean shown(Activity activity, int id) {
		// Only VISIBLE counts as shown, so INVISIBLE and GONE both give false; an id with no view
		// throws NullPointerException.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
