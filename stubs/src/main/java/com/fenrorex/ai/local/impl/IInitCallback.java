package com.fenrorex.ai.local.impl;

/** Stand-in for the offline engine's start-up listener. */
public interface IInitCallback {
    void onInitSuccess();

    void onInitFailed(int code);
}
