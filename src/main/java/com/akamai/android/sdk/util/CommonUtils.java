package com.akamai.android.sdk.util;

/**
 * Builds the "key: value" lines of the SDK's diagnostic logs.
 */
public class CommonUtils {

    public static void append(StringBuilder builder, String key, Object value) {
        append(builder, key, value, false);
    }

    public static void append(StringBuilder builder, String key, Object value, boolean newLine) {
        builder.append(key).append(": ").append(value);
        if (newLine) {
            builder.append('\n');
        }
    }
}
