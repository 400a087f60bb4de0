package com.fenrorex.model.ai.synthesis;

/** Stand-in for the synthesiser's result: the audio file written. */
public class SynthesisReply {
    public final int id;
    public final String audioPath;

    public SynthesisReply(int id, String audioPath) {
        this.id = id;
        this.audioPath = audioPath;
    }

    public String getAudioPath() { return audioPath; }
}
