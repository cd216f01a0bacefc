/*
 * Reads boolean flags from a properties file in the SDK data folder into one shared instance.
 * Callers call loadProperties and then read keys; until a load succeeds, every read returns the
 * given default.
 */
package com.akamai.android.sdk;

import android.content.Context;

import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

@Deprecated
class AkaProperties extends Properties {
    private static final AkaProperties sInstance = new AkaProperties();

    static final String propertiesFile = "sdk.properties";

    static final String KEY_LOG_CONFIG = "logConfig";

    static final String KEY_LOG_CONTENT = "logContent";

    static final String KEY_SET_LEVEL_DEBUG = "setLogLevelDebug";

    static final String KEY_PRINT_TOKENS = "printTokens";

    static final String KEY_CLEAR_CACHE = "clearCache";

    static final String KEY_PERFORM_CACHE_FILL = "performCacheFill";

    static final String KEY_SIGN_OUT = "signOut";

    public static AkaProperties getInstance() {
        return sInstance;
    }

    private AkaProperties() {
    }

    public boolean loadProperties(final Context context) {
        try {
            // Joins the data path and file name directly, adding no separator.
            String path = VocUtils.getDataPath(context) + AkaProperties.propertiesFile;
            File file = new File(path);
            // A missing file returns false and leaves any keys loaded earlier unchanged.
            if (!file.exists()) {
                return false;
            }
            InputStream instream = new FileInputStream(file);
            try {
                this.load(new InputStreamReader(instream, "UTF-8"));
            } finally {
                instream.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getProperty(String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            // The default goes in as text, so an absent key parses back to it; any value other
            // than "true", ignoring case, gives false, so "yes" gives false even with default
            // true.
            String stringVal = this.getProperty(key, String.valueOf(defaultValue));
            value = Boolean.parseBoolean(stringVal);
        } catch (Exception e) {
        }
        return value;
    }
}
