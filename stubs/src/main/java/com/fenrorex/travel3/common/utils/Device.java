package com.fenrorex.travel3.common.utils;

import android.view.KeyEvent;

/**
 * Plain stand-in for the translator device: its two talk keys, A and B, arrive as these key codes.
 */
public class Device {
    private static final Device device = new Device();

    public int KEY_A_CODE = KeyEvent.KEYCODE_F1;
    public int KEY_B_CODE = KeyEvent.KEYCODE_F2;
    public int type;

    public static Device build() {
        return device;
    }

    public void init(int type) {
        this.type = type;
    }
}
