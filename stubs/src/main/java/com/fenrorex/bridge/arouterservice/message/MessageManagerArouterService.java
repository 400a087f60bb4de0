package com.fenrorex.bridge.arouterservice.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the bridge module's message service: a registry of the message managers that
 * receive what the push service delivers, one instance per name.
 */
public class MessageManagerArouterService {

    /** What a registered manager receives: the push address and the message text. */
    public interface MessageReceiver {
        void onMessage(String url, String message);
    }

    private static final Map<String, MessageReceiver> services = new LinkedHashMap<>();

    public static synchronized void registerServiceInstance(String name, MessageReceiver service) {
        services.put(name, service);
    }

    /** Hands one pushed message to every registered manager. */
    public static void dispatch(String url, String message) {
        MessageReceiver[] receivers;
        synchronized (MessageManagerArouterService.class) {
            receivers = services.values().toArray(new MessageReceiver[0]);
        }
        for (MessageReceiver receiver : receivers) {
            receiver.onMessage(url, message);
        }
    }
}
