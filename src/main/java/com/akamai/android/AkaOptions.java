package com.akamai.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK options, read from the app's string resources of the same names. A name the app does
 * not define has no value.
 */
public class AkaOptions {
    private static final String[] NAMES = {
        "com_akamai_sdk_license_key",
        "com_akamai_map_license_key",
        "com_akamai_mpulse_license_key",
        "com_akamai_sdk_segments",
        "com_akamai_map_segments"
    };

    private final Map<String, String> values = new HashMap<>();

    private AkaOptions() {
    }

    public static AkaOptions fromContext(Context context) {
        AkaOptions options = new AkaOptions();
        for (String name : NAMES) {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id != 0) {
                options.values.put(name, context.getString(id));
            }
        }
        return options;
    }

    /**
     * @return the value of the given option, or null if the app does not define it
     */
    public String getValue(String name) {
        return values.get(name);
    }
}
