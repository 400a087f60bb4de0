package com.fenrorex.universal.entity.language;

/** Stand-in for the framework's offline language pair. */
public class LocalLanguage {
    public Language from;
    public Language to;

    public LocalLanguage(Language from, Language to) {
        this.from = from;
        this.to = to;
    }

    public Language getFrom() { return from; }
    public Language getTo() { return to; }
}
