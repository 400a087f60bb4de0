package com.fenrorex.moui.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Replacement for the UI library's preferences helper over one SharedPreferences file. */
public class SpUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sp", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
