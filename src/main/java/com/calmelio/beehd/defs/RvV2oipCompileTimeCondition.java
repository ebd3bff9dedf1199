/*
 * The constructor fixes the four flags and one getter reads each back.
 */
package com.calmelio.beehd.defs;

/** What the engine was built with: the protocols, video, and whether video runs in software. */
public class RvV2oipCompileTimeCondition {
	private final boolean bEnableSip;
	private final boolean bEnableH323;
	private final boolean bEnableVideo;
	private final boolean bSoftwareVideo;

	/**
	 * Four positional booleans in the order SIP, H.323, video, software video; swapping two still
	 * compiles.
	 */
	public RvV2oipCompileTimeCondition(boolean enableSip, boolean enableH323, boolean enableVideo, boolean softwareVideo) {
		bEnableSip = enableSip;
		bEnableH323 = enableH323;
		bEnableVideo = enableVideo;
		bSoftwareVideo = softwareVideo;
	}

	public boolean isEnableSip() { return bEnableSip; }
	public boolean isEnableH323() { return bEnableH323; }
	public boolean isEnableVideo() { return bEnableVideo; }
	public boolean isSoftwareVideo() { return bSoftwareVideo; }
}
