package com.akamai.android;

import java.util.Map;

/**
 * A component that acts on push messages.
 */
public interface AkaPushNotificationHandler {
    /**
     * @param data the message's data
     * @return true if the message was handled
     */
    boolean handlePushNotification(Map<String, String> data);
}
