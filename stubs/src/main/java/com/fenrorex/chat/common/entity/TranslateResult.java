package com.fenrorex.chat.common.entity;

/**
 * Stand-in for the translator's result: the request id, the engine's reply and its response, both
 * holding the translated text.
 */
public class TranslateResult {
    public static class Reply {
        public String resultText;
        public String getResultText() { return resultText; }
    }

    public static class Respone {
        public String text;
        public String getText() { return text; }
    }

    public String id;
    public Reply reply = new Reply();
    public Respone respone = new Respone();

    public TranslateResult(int id, String translation) {
        this.id = String.valueOf(id);
        reply.resultText = translation;
        respone.text = translation;
    }

    public String getId() { return id; }
    public Reply getReply() { return reply; }
    public Respone getRespone() { return respone; }
}
