package com.fenrorex.ai.local.impl;

import android.content.Context;

/**
 * Plain stand-in for the offline engine's start-up: the engine has nothing to load here, so it
 * reports success at once.
 */
public class InitManager {
    public static void initEngine(Context context, IInitCallback callback) {
        callback.onInitSuccess();
    }
}
