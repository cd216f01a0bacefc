package com.akamai.android;

import com.akamai.android.sdk.Logger;

/**
 * Internal logging of the SDKs.
 */
public class AkaLogger {
    /**
     * When true, internal messages are logged at any log level.
     */
    public static boolean enableInternalLogging = false;

    /**
     * Logs an internal message: the args joined with ": ", at DEBUG level or with internal
     * logging enabled.
     */
    public static void in(String tag, Object... args) {
        Logger.dd(tag, args);
    }
}
