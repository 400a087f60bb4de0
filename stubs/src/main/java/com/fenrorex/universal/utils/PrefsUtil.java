package com.fenrorex.universal.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Replacement for the framework's preferences helper over one SharedPreferences file. */
public class PrefsUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static void setPrefs(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setPrefs(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getPrefs(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean getPrefs(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }
}
