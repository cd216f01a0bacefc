package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.sdk.Logger;

import java.util.Map;

/**
 * Push messages for the SDK: data carrying "mapsdk" starts a full sync, with that value passed on
 * as the sync parameter, as AnaBroadcastReceiver does for the legacy push intent.
 */
public class PushMessagingService {
    private static final String LOG_TAG = "PushMessagingService";

    public static void onPushMessageReceived(Context context, Map<String, String> data) {
        String syncVersionNumber = data.get("mapsdk");
        Logger.dd("AkaSdkLogger-map", LOG_TAG + ": push, prepare sync " + syncVersionNumber);
        AkaBackgroundService.getInstance(context).performFullSync(context, syncVersionNumber);
    }
}
