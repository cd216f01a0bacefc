/*
 * Models one feed policy: an id, a content type, whether content may be shown offline, and a
 * minimum expiry in seconds. It is built either from a database row or from one JSON policy entry
 * plus the name of its enclosing entry. Both constructors start from displayWhenOffline true and
 * expiry 0.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import org.json.JSONObject;

public class VocFeedPolicy {
    private final static String TAG = "FeedPolicy";
    private final static String TYPE = "type";
    private final static String DISPLAYWHENOFFLINE = "displayWhenOffline";
    private final static String MINCONTENTEXPIRY = "minContentExpiry";

    private String policyId;
    private String policyType;
    private boolean displayWhenOffline;
    private int minContentExpiryInSec;

    /**
     * Reads the current row. displaywhenoffline counts as true only when the stored integer is
     * exactly 1, so a stored 2 reads as false.
     */
    public VocFeedPolicy(Cursor cursor) {
        this.displayWhenOffline = true;
        this.minContentExpiryInSec = 0;

        if(cursor != null) {
            this.policyId = cursor.getString(cursor.getColumnIndex("policyid"));

            this.policyType = cursor.getString(cursor.getColumnIndex("policytype"));

            int displayWhenOfflineInt = cursor.getInt(cursor.getColumnIndex("displaywhenoffline"));
            this.displayWhenOffline = displayWhenOfflineInt == 1;

            this.minContentExpiryInSec = cursor.getInt(cursor.getColumnIndex("mincontentexpiry"));
        }
    }

    /**
     * Only type and displayWhenOffline come from the JSON, and expiry keeps its default of 0. A
     * null object leaves the type null and the flag true.
     */
    public VocFeedPolicy(String policyId, JSONObject policyObj) {
        this.displayWhenOffline = true;
        this.minContentExpiryInSec = 0;
        this.policyId = policyId;
        if(policyObj != null) {
            this.policyType = getPolicyType(policyObj);
            this.displayWhenOffline = getDisplayWhenOffline(policyObj);
        }
    }

    /**
     * Boolean.parseBoolean ignores case and is false for anything but "true", so "TRUE" gives true
     * and "yes" gives false. A missing key throws, is logged, and keeps the default true.
     */
    private boolean getDisplayWhenOffline(JSONObject policyObj) {
        boolean flag = true;
        try {
            flag = Boolean.parseBoolean(policyObj.getString(DISPLAYWHENOFFLINE));
        } catch(Exception e) {
            Logger.e("AkaSdkLogger-map", TAG+": Invalid display when offline", e);
        }
        return flag;
    }

    /**
     * Strips all whitespace and lowercases, so " Video/MP4" becomes "video/mp4". A missing key is
     * logged and yields null.
     */
    private String getPolicyType(JSONObject feedPolicyObj) {
        String type = null;
        try{
            type = feedPolicyObj.getString(TYPE);
            if(TextUtils.isEmpty(type)){
                return null;
            }
            type = type.replaceAll("\\s+","").toLowerCase();
        } catch(Exception e) {
            Logger.e("AkaSdkLogger-map", TAG+": Invalid policy type", e);
        }
        return type;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getPolicyType() {
        return policyType;
    }

    public boolean isDisplayWhenOffline() {
        return displayWhenOffline;
    }

    public int getMinContentExpiryInSec() {
        return minContentExpiryInSec;
    }

    public void setMinContentExpiryInSec(int minContentExpiryInSec) {
        this.minContentExpiryInSec = minContentExpiryInSec;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(TAG + " = policyId: " + policyId);
        sb.append(", policyType: " + policyType);
        return sb.append(", displayWhenOffline: " + displayWhenOffline).toString();
    }
}
