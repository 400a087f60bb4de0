package com.fenrorex.model.ai.recognizer;

/** Stand-in for the online recogniser's partial result. */
public class InterimResult {
    public final int sessionId;
    public final String resultText;

    public InterimResult(int sessionId, String resultText) {
        this.sessionId = sessionId;
        this.resultText = resultText;
    }

    public int getSessionId() { return sessionId; }
    public String getResultText() { return resultText; }
}
