// Stand-in for the native engine's audio test source that plays recorded files.
package com.calmelio.beehd.utils;

import android.content.Context;

public class AudioFileCallback implements AudioDevInterface.AudioCallbacks {
	public AudioFileCallback(Context context) {
	}
}
