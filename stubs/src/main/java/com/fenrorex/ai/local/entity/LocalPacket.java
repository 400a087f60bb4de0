package com.fenrorex.ai.local.entity;

/** Stand-in for a packet of this device, for the language with this id. */
public class LocalPacket extends Packet {
    public int languageId;

    public LocalPacket(int languageId, String langId, int state) {
        this.languageId = languageId;
        this.langId = langId;
        this.state = state;
    }
}
