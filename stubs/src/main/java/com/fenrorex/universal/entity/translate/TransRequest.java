package com.fenrorex.universal.entity.translate;

import com.fenrorex.universal.entity.language.Language;

/** Stand-in for the framework's translation request. */
public class TransRequest {
    public final int id;
    public final Language from;
    public final Language to;
    public final String text;

    public TransRequest(int id, Language from, Language to, String text) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.text = text;
    }
}
