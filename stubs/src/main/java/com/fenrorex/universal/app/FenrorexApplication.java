package com.fenrorex.universal.app;

import android.app.Application;

/** Stand-in for the framework's base Application: it makes the application reachable. */
public class FenrorexApplication extends Application {
    private static Application context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Application getFenrorexContext() {
        return context;
    }
}
