package com.fenrorex.universal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/** Replacement for the framework's device helpers: ids and the app's version. */
public class Utils {

    /** The id the factory writes to device_id on the storage; null when there is none. */
    public static String getDeviceIdByFile() {
        File file = new File(Environment.getExternalStorageDirectory(), "device_id");
        if (!file.exists()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String id = reader.readLine();
            return id == null ? null : id.trim();
        } catch (IOException e) {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSN() {
        return Build.SERIAL;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Integer getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? null : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? null : info.versionName;
    }
}
