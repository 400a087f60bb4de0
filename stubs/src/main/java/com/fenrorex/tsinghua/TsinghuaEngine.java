package com.fenrorex.tsinghua;

/** Plain stand-in for the offline speech engine's key manager: initialising it only marks it. */
public class TsinghuaEngine {
    public static boolean keyManagerInitialised;

    public static void initKeyManager() {
        keyManagerInitialised = true;
    }
}
