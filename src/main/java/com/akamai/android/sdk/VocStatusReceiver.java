package com.akamai.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/**
 * A BroadcastReceiver to listen for VOC initiated notifications.
 *
 * Client can listen to this receiver or not. Depends on the necessity of updating application UI
 * upon completing of background activities of the SDK.
 *
 * @deprecated */
@SuppressWarnings("UnusedParameters")
@Deprecated
public class VocStatusReceiver extends BroadcastReceiver {

    /**
     * Every callback here only logs at debug level; subclasses override the ones whose events they
     * need.
     */
    private final String LOG_TAG = "VocStatusReceiver";
    
    /**
     * Middle tier call to indicate that sync from manifest started
     */
    @Deprecated
    protected void onCacheSynchStart(Context context) {
        // Override and do your work
        Logger.d(LOG_TAG + ": " + " onCacheSynchStart ");
    }
    
    /**
     * Middle tier call to indicate that sync from manifest completed
     */
    @Deprecated
    protected void onCacheSynchDone(Context context) {
        // Override and do your work 
        Logger.d(LOG_TAG + ": " + " onCacheSynchDone ");
    }

    /**
     * @param numOfFeeds The number of feeds
     */
    @Deprecated
    protected void onNewContentAvailable(Context context, int numOfFeeds) {
        // Override and do your work
        Logger.d(LOG_TAG + ": " + " onNewContentAvailable " + numOfFeeds);
    }

    /**
     * @param feedIds The list of feed IDs that added or modified recently
     */
    @Deprecated
    protected void onNewContentAvailable(Context context, String[] feedIds) {
        // Override and do your work
        Logger.d(LOG_TAG + ": " + " onNewContentAvailable " + Arrays.toString(feedIds));
    }

    @Deprecated
    protected void onUnregisterFromServer(Context context){
        Logger.d(LOG_TAG + ": " + " On Unregister");
    }

    /**
     * Call to indicate that manifest is downloaded
     */
    @Deprecated
    protected void onManifestDownloaded(Context context){
        Logger.d(LOG_TAG + ": " + " On Manifest Downloaded");
    }

    /**
     * This call happens when congestion state is changed
     */
    @Deprecated
    protected void onNetworkQualityStatus(Context context, int currentNetworkStatus) {
        Logger.d(LOG_TAG + ": " + " On onNetworkQuality " + currentNetworkStatus);
    }

    @Deprecated
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents with any other action, or none, are ignored.
        if (null != action 
            && action.equals("com.akamai.android.sdk.ACTION_VOC_STATUS")) {

            // Extras are tested in this order and only the first match fires, so an intent
            // carrying several extras triggers a single callback.
            if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START")) {
                onCacheSynchStart(context);
            } else  if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE")) {
                onCacheSynchDone(context);
            } else if(intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS")) {
                // The default 0 applies only when the extra exists but is not an int.
                onNewContentAvailable(context, intent.getIntExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", 0)); 
            } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD")) {
                onManifestDownloaded(context);
            } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS")) {
                // Gets null when the extra is not a String array; Arrays.toString then logs
                // "null".
                onNewContentAvailable(context, intent.getStringArrayExtra(
                        "com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS"));
            } else if (intent.hasExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS")) {
                // -1 comes back only when the extra exists but is not an int.
                onNetworkQualityStatus(context, intent.getIntExtra(
                        "com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", -1));
            }
        }
    }
}
