package com.fenrorex.ai.local.impl;

import com.fenrorex.ai.local.entity.LocalPacket;
import com.fenrorex.ai.local.entity.Packet;

import java.util.List;

/** Stand-in for the packet manager's listener. */
public interface ICallback {
    void onRefresh(List<LocalPacket> packets);

    void onUpdate(int state);

    void onError(Packet packet, int state);
}
