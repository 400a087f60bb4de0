package com.fenrorex.ai.local.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.fenrorex.ai.local.entity.LocalPacket;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.entity.language.LocalLanguage;
import com.fenrorex.universal.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the offline packet manager: one packet for each language of the offline pairs,
 * its state kept on the device (0 not downloaded, 1 downloading, 5 initialising, 4 ready). The
 * download itself is a server's part: startDownload moves the packet through 1 and 5 to 4 on a
 * worker thread, reporting the new list through the callback at each step.
 */
public class LocalManager {
    public static final int NOT_DOWNLOADED = 0;
    public static final int DOWNLOADING = 1;
    public static final int READY = 4;
    public static final int INITIALISING = 5;
    public static long stepMillis = 100;

    private final SharedPreferences states;
    private final Map<Integer, LocalPacket> packets = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ICallback callback;

    public LocalManager(Context context) {
        states = context.getSharedPreferences("offline_packets", Context.MODE_PRIVATE);
        for (LocalLanguage pair : ConfigUtils.getOfflineConfigList(context)) {
            for (Language language : new Language[]{pair.from, pair.to}) {
                if (!packets.containsKey(language.id)) {
                    packets.put(language.id, new LocalPacket(language.id, language.code, states.getInt(language.code, NOT_DOWNLOADED)));
                }
            }
        }
    }

    public synchronized List<LocalPacket> getPacketList() {
        return new ArrayList<>(packets.values());
    }

    public synchronized LocalPacket getPacket(int languageId) {
        return packets.get(languageId);
    }

    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    public void startDownload(LocalPacket packet) {
        setState(packet, DOWNLOADING);
        new Thread(() -> {
            for (int state : new int[]{INITIALISING, READY}) {
                try {
                    Thread.sleep(stepMillis);
                } catch (InterruptedException e) {
                    return;
                }
                setState(packet, state);
            }
        }, "packet-download").start();
    }

    private void setState(LocalPacket packet, int state) {
        synchronized (this) {
            packet.state = state;
            states.edit().putInt(packet.langId, state).apply();
        }
        List<LocalPacket> list = getPacketList();
        main.post(() -> {
            if (callback != null) {
                callback.onRefresh(list);
            }
        });
    }
}
