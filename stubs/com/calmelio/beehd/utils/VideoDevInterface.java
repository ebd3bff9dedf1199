// Stand-in for the native engine's video device bridge: the camera frames and the camera's sizes
// the application pushes are kept (there is no video engine here to encode them).
package com.calmelio.beehd.utils;

public class VideoDevInterface {
	private int mFrames;
	private String mResolutions = "";
	private boolean mTestMode;

	/** Takes one preview frame; answers 0. */
	public int PushPreviewBuffer(byte[] data, int length, int width, int height, int rotation) {
		mFrames++;
		return 0;
	}

	public void PushCameraResStr(String resolutions) {
		mResolutions = resolutions;
	}

	public void StartVideoTestMode(Object localSurface, Object remoteSurface) {
		mTestMode = true;
	}

	public void StopVideoTestMode() {
		mTestMode = false;
	}
}
