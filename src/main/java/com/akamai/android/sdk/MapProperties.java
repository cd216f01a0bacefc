/*
 * Holds one shared Properties table that loadProperties fills from the sdk.properties file in the
 * SDK data directory. The KEY constants name keys that are read back as booleans through the
 * getProperty overload. Each load merges into the same instance, so keys from an earlier load stay
 * unless the file redefines them.
 */
package com.akamai.android.sdk;

import android.content.Context;

import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

class MapProperties extends Properties {
    @SuppressWarnings("FieldCanBeLocal")
	private static final String propertiesFile = "sdk.properties";
    static final String KEY_CLEAR_CACHE = "clearCache";
    static final String KEY_SET_LEVEL_DEBUG = "setLogLevelDebug";
    static final String KEY_PERFORM_CACHE_FILL = "performCacheFill";
    static final String KEY_LOG_CONTENT = "logContent";
    static final String KEY_LOG_CONFIG = "logConfig";
    static final String KEY_SIGN_OUT = "signOut";


	/**
	 * Created eagerly when the class initializes, and the private constructor keeps this the only
	 * instance.
	 */
	private static final MapProperties sInstance = new MapProperties();

	private MapProperties(){
		super();
	}

    public static MapProperties getInstance(){
        return sInstance;
    }

    public boolean loadProperties(Context context) {

        boolean ret = true;
        FileInputStream fileInputStream = null;

        try {
            //load a properties file
            final String propertiesFilePath = VocUtils.getDataPath(context) + propertiesFile;
            final File file = new File(propertiesFilePath);
            if(file.exists()) {
                fileInputStream = new FileInputStream(file);
                try {
                    // Reads through a UTF-8 reader rather than the raw stream, which Properties
                    // would decode as ISO-8859-1.
                    load(new InputStreamReader(fileInputStream, "UTF-8"));
                } finally {
                    fileInputStream.close();
                }
            }
            else
                ret = false;
        } catch (Exception e) {
            // Any failure, including one from load or close, returns false, and entries parsed
            // before it stay in the table.
            ret = false;
        }
        return ret;
    }

    public boolean getProperty(final String key, final boolean defaultValue) {
        boolean bResult;
        try {
            // A missing key yields the default as text. parseBoolean accepts only "true" in any
            // case, so a stored "yes" gives false even when the default is true.
            final String sValue = getProperty(key, String.valueOf(defaultValue));
            bResult = Boolean.parseBoolean(sValue);
        } catch (Exception e) {
            bResult = defaultValue;
        }
        return bResult;
    }

}
