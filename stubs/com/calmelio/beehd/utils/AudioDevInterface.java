// Stand-in for the native engine's audio device bridge: it only keeps which audio source the
// application chose (there is no audio device here).
package com.calmelio.beehd.utils;

public class AudioDevInterface {
	/** An audio source that replaces the microphone and speaker. */
	public interface AudioCallbacks {
	}

	private static AudioCallbacks sCallbacks;

	public static void setAudioCallbacks(AudioCallbacks callbacks) {
		sCallbacks = callbacks;
	}
}
