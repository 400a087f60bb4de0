package com.fenrorex.universal.speech;

/** Stand-in for the offline recogniser's result. */
public class RecognitionResult {
    public final int id;
    public final String text;

    public RecognitionResult(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getText() { return text; }
}
