package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONObject;

/**
 * Debug facts kept for the analytics upload.
 */
public class AnaWebDebugRecord {

    /**
     * Keeps the last request whose time to first byte passed a minute, under high_ttfb_1 while it
     * stayed under five minutes, else under high_ttfb_5.
     */
    public static void setHighTtfbRecord(String url, long startTime, long connectTime, long dataReadStartTime,
                                         boolean under5min, Context context) {
        try {
            JSONObject record = new JSONObject();
            record.put("url", url);
            record.put("startTime", startTime);
            record.put("connectTime", connectTime);
            record.put("dataReadStartTime", dataReadStartTime);
            AnaUtils.getSDKSharedPreferences(context).edit()
                    .putString(under5min ? AkaConstants.STATUS_HIGHTTFB1_STRING : AkaConstants.STATUS_HIGHTTFB5_STRING,
                            record.toString())
                    .apply();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", "AnaWebDebugRecord: setHighTtfbRecord", e);
        }
    }
}
