/*
 * Turns a JSON notification string into segment fields, a map from url to timestamp, and modified
 * and created times, all read back through getters. The constructor reads the top-level strings
 * with "" as the default, then hands the "urls" array to addUrls and the "timestamps" object to
 * addTimestamp. If the string is empty, every field stays null and the map stays empty. If the
 * string is not valid JSON, the same holds. If parsing fails partway, only the fields read before
 * the failure are set.
 */
package com.akamai.android.sdk.internal;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AkaManifestData {
    private String mSegmentId = null;
    private String mLicenseKey = null;
    private String mSegmentHash = null;
    private String mSegmentType = null;
    private String mModified;
    private String mCreated;
    /**
     * Keys are urls, so when a url appears twice, the later entry's timestamp replaces the earlier
     * one.
     */
    private final Map<String, String> mUrls = new HashMap<>();

    private static final String SEGMENT_ID = "segment_id";
    private static final String TIMESTAMP = "timestamp";
    private static final String URL = "url";
    private static final String URLS = "urls";
    private static final String TIMESTAMPS = "timestamps";
    private static final String MODIFIED = "modified";
    private static final String CREATED = "created";
    private static final String LICENSE_KEY = "license_key";
    private static final String SEGMENT_HASH = "segment_hash";
    private static final String SEGMENT_TYPE = "segment_type";

    AkaManifestData(final String rawNotificationString) {
        try {
            if (!TextUtils.isEmpty(rawNotificationString)) {

                AkaJsonObject notifDataJson = new AkaJsonObject(new JSONObject(rawNotificationString));
                mSegmentId = notifDataJson.getString(SEGMENT_ID, "");
                mLicenseKey = notifDataJson.getString(LICENSE_KEY, "");
                mSegmentHash = notifDataJson.getString(SEGMENT_HASH, "");
                mSegmentType = notifDataJson.getString(SEGMENT_TYPE, "");

                // getJsonArray gives null when "urls" is missing, is not an array, or is empty,
                // and addUrls then returns at once.
                addUrls(notifDataJson.getJsonArray(URLS, null));
                // When "timestamps" is missing or not an object, mModified and mCreated stay null
                // rather than "".
                addTimestamp(notifDataJson.getJsonObject(TIMESTAMPS, null));
            }
        } catch (JSONException e) {
            Logger.d("AnaNotificationData: exception ", e);
        }

    }

    private void addUrls(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // A non-object element throws here and is caught for that element alone, so the
                // rest of the array is still read.
                AkaJsonObject urlContainer =  new AkaJsonObject(jsonArray.getJSONObject(i));
                String url = urlContainer.getString(URL,"");
                String timestamp = urlContainer.getString(TIMESTAMP,"");
                // Entries with an empty url are dropped, but a missing timestamp is stored as "".
                if(url != null && ! url.isEmpty() && timestamp != null ) {
                    mUrls.put(url,timestamp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addTimestamp(JSONObject timestampsJson) {
        if (timestampsJson == null) {
            return;
        }
        AkaJsonObject timeStamps = new AkaJsonObject(timestampsJson);
        try {
            mModified = timeStamps.getString(MODIFIED, "");
            mCreated = timeStamps.getString(CREATED, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSegmentId() {
        return mSegmentId;
    }

    public String getLicenseKey() {
        return mLicenseKey;
    }

    public String getSegmentHash() {
        return mSegmentHash;
    }

    public String getSegmentType() {
        return mSegmentType;
    }

    /**
     * Hands out the internal map itself, so a caller's changes alter this object's state.
     */
    public Map<String, String> getUrls() {
        return mUrls;
    }

    public String getModified() {
        return mModified;
    }

    public String getCreated() {
        return mCreated;
    }
}
