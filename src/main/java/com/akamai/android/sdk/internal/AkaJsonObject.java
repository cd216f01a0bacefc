package com.akamai.android.sdk.internal;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject so each typed lookup falls back to the caller's default when the key is
 * absent or maps to JSON null. Every getter except getString catches exceptions, logs them and
 * returns the default.
 */
class AkaJsonObject {
	private static final String LOG_TAG = "AkaJsonObject";

	private final JSONObject mJsonObject;

	/**
	 * Instantiates a new aka json object.
	 * 
	 * @param configData
	 *            the json object to read values from
	 */
	public AkaJsonObject(JSONObject configData) {
		mJsonObject = configData;
	}

	/**
	 * Gets a string value.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the string
	 * @throws JSONException
	 *             the JSON exception
	 */
	public String getString(final String key, final String defaultValue)
			throws JSONException {
		// has() alone is not enough: a key present with JSON null would otherwise be read as a
		// value instead of falling back to the default.
		if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
			// This getter does not catch, so a JSONException reaches the caller rather than
			// yielding the default.
			return mJsonObject.getString(key);
		}
		return defaultValue;
	}

	/**
	 * Gets an int value.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the int
	 */
	public int getInt(final String key, final int defaultValue) {
		try {
			if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
				// org.json coerces numeric strings and truncates doubles: "42" gives 42 and 3.9
				// gives 3. Text such as "abc" throws, and the default is returned.
				return mJsonObject.getInt(key);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception parsing json for getInt() " + e);
		}
		return defaultValue;
	}

	/**
	 * Gets a long value.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the long
	 */
	public long getLong(final String key, final long defaultValue) {
		try {
			if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
				return mJsonObject.getLong(key);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Exception parsing json for getLong() "
							+ e.fillInStackTrace());
		}
		return defaultValue;
	}

	/**
	 * Gets a double value.
	 * 
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the double
	 */
	public double getDouble(final String key, final double defaultValue) {
		try {
			if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
				return mJsonObject.getDouble(key);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception parsing json for getDouble() " + e);
		}
		return defaultValue;
	}

    /**
     * @param key The key to find in the json object
     * @param defaultValue value returned when lookup fails
     * @return True - if the value yields to true (Any case of value of 'true' will give true). False otherwise
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                Object val = mJsonObject.get(key);
                // Strings are read leniently. " TRUE " trims to "TRUE" and gives true, but any
                // other text such as "yes" gives false, not the default.
                if (val != null && val instanceof String) {
                    return Boolean.valueOf(val.toString().trim());
                }
                // Non-string values go through getBoolean, so a number here throws and the default
                // is returned.
                return mJsonObject.getBoolean(key);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getBoolean() " + e);
        }
        return defaultValue;
    }

    /**
     * @param key The key to find the jsonarray
     * @param defaultValue default JsonArray
     * @return the jsonarray in case of a valid jsonarray (size > 0), the default value otherwise
     */
    public JSONArray getJsonArray(final String key, final JSONArray defaultValue) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                Object tmp = mJsonObject.get(key);
                // An empty array is treated as missing, so [] returns the default. A non-array
                // value also returns the default.
                if (tmp != null && tmp instanceof JSONArray && ((JSONArray) tmp).length() > 0) {
                    return (JSONArray) tmp;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getJsonArray() " + e);
        }
        return defaultValue;
    }

    /**
     * Common utility to lookup an object for the key from json object.
	 * 
	 * @param key
	 *            the key
     * @param defaultValue the default value
     * @return object from json object
     */
    public Object getObject(final String key, final Object defaultValue) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                return mJsonObject.get(key);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getObject() " + e);
        }
        return defaultValue;
    }
    
    /**
     * Common utility to lookup an json object for the key from json object.
     * 
     * @param key
     *            the key to do the lookup with
     * @param defaultValue
     *            value returned when lookup fails
     * @return json value from json object
     */
    public JSONObject getJsonObject(final String key, final JSONObject defaultValue) {
        try {
            if (mJsonObject.has(key) && !mJsonObject.isNull(key)) {
                // A value that is not an object fails this cast. The ClassCastException is caught
                // and the default is returned.
                return (JSONObject) mJsonObject.get(key);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception parsing json for getObject() " + e);
        }
        return defaultValue;
    }
}
