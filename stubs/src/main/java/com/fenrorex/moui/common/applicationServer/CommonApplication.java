package com.fenrorex.moui.common.applicationServer;

import android.app.Application;

/** Plain stand-in for the UI library's start-up: it keeps the application. */
public class CommonApplication {
    public static Application application;

    public static void initApplication(Application application) {
        CommonApplication.application = application;
    }
}
