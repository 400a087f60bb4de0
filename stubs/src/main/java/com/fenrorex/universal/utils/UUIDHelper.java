package com.fenrorex.universal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Replacement for the framework's install id: a random UUID made once and kept. */
public class UUIDHelper {
    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
