package com.fenrorex.model.ai.recognizer;

/** Stand-in for the online recogniser's final result. */
public class RecognizerReply {
    public final int sessionId;
    public final String text;

    public RecognizerReply(int sessionId, String text) {
        this.sessionId = sessionId;
        this.text = text;
    }

    public String getText() { return text; }
}
