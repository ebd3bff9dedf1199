/*
 * Holds the caller's array itself; the stream count is that array's length, so a null array makes
 * the count throw.
 */
package com.calmelio.beehd.defs;

/** The statistics of every media stream of a call, one entry a stream. */
public class RvV2oipMediaInfo {
	public RvV2oipMediaStreamInfo[] streamsStatsInfo;

	public RvV2oipMediaInfo(RvV2oipMediaStreamInfo[] streams) {
		streamsStatsInfo = streams;
	}

	public int getNumOfInfoStreams() {
		return streamsStatsInfo.length;
	}
}
