package com.fenrorex.ai.local.entity;

/** Stand-in for the offline engine's language packet: its language code and download state. */
public class Packet {
    public String langId;
    public int state;

    public String getLangId() { return langId; }
    public int getState() { return state; }
}
