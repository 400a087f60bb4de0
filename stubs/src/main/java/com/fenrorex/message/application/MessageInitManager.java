package com.fenrorex.message.application;

import android.app.Application;

import com.fenrorex.bridge.arouterservice.message.MessageManagerArouterService;

/**
 * Plain stand-in for the push service client. init connects at once and runs the ready callback;
 * push() is the service's side: it delivers a message for an address to the registered managers.
 */
public class MessageInitManager {

    public static void init(Application application, Runnable onReady) {
        onReady.run();
    }

    public static void push(String url, String message) {
        MessageManagerArouterService.dispatch(url, message);
    }
}
