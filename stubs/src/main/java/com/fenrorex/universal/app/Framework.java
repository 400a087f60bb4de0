package com.fenrorex.universal.app;

import android.app.Application;

/**
 * Plain stand-in for the framework's push registration: it keeps the device info and registers
 * nothing with any server.
 */
public class Framework {
    public static DeviceInfo deviceInfo;

    public static void initFramework(Application application, DeviceInfo info) {
        deviceInfo = info;
    }
}
