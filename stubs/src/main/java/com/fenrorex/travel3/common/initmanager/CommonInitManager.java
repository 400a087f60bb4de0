package com.fenrorex.travel3.common.initmanager;

import android.app.Application;

/** Plain stand-in for the common module's start-up: it keeps the application. */
public class CommonInitManager {
    public static Application application;

    public static void init(Application application) {
        CommonInitManager.application = application;
    }
}
