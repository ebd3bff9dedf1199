// Stand-in for the native engine's audio test source that plays the microphone back.
package com.calmelio.beehd.utils;

public class AudioLoopback implements AudioDevInterface.AudioCallbacks {
}
