package com.fenrorex.travel3.common.audioManager;

/** Plain stand-in for an audio routing request: whether other audio pauses, and the mode. */
public class AudioManagerMessage {
    public AudioManagerMessage(boolean pause, int mode) {
        AudioManagerCenter.paused = pause;
        AudioManagerCenter.mode = mode;
    }
}
