package com.fenrorex.chat.offline.entity;

import com.fenrorex.ai.local.entity.LocalPacket;

/** Stand-in for the chat module's packet row. */
public class DownOfflineLangItem {
    public LocalPacket packet;
    public int eidtState;

    public LocalPacket getPacket() { return packet; }
    public void setPacket(LocalPacket packet) { this.packet = packet; }
    public int getEidtState() { return eidtState; }
    public void setEidtState(int eidtState) { this.eidtState = eidtState; }
}
