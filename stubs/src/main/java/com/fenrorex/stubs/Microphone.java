package com.fenrorex.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the device's microphone: what is said comes from the text file named by the
 * setting t3.microphone, one utterance a line, taken in turn; silence ("") once none is left.
 */
public class Microphone {
    public static final String PROPERTY = "t3.microphone";
    private static String source;
    private static int next;

    public static synchronized String listen() {
        String path = System.getProperty(PROPERTY);
        if (path == null) {
            return "";
        }
        if (!path.equals(source)) {
            source = path;
            next = 0;
        }
        try {
            List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
            return next < lines.size() ? lines.get(next++).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
