package com.fenrorex.stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's speaker: it keeps what it played, as "language code: text", and
 * whether it is playing now.
 */
public class Speaker {
    public static final List<String> played = new CopyOnWriteArrayList<>();
    public static volatile boolean playing;

    public static void play(String code, String text) {
        playing = true;
        played.add(code + ": " + text);
    }

    public static void stop() {
        playing = false;
    }
}
