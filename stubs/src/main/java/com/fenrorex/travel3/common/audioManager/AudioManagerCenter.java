package com.fenrorex.travel3.common.audioManager;

/** Plain stand-in for the device's audio routing: it keeps the mode asked for. */
public class AudioManagerCenter {
    public static int mode;
    public static boolean paused;

    public static void onAudioManager(int mode) {
        AudioManagerCenter.mode = mode;
    }

    public static void onResumAllAudio() {
        paused = false;
    }
}
