/*
 * Decides whether a content sync may run, and schedules sync, clear-cache and SDK-reset work
 * through WorkManager. Requests arrive at a single process-wide instance. For syncs, performSync
 * applies a kill check and a time gate based on the last sync timestamp in the SDK shared
 * preferences, then records new timestamps and enqueues the work. Every request is enqueued under
 * the one unique name sync_in_progress, so the three kinds of job share one queue. The
 * existing-work policy of each call decides whether a request is dropped, appended, or replaces
 * what is pending.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.concurrent.TimeUnit;

public class AkaBackgroundService {
    private static final String LOG_TAG = "AkaBackgroundService";

    private static final String SYNC_TAG = "sync_in_progress";

    /*
     * Minimum intervals between notification triggered and foreground syncs
     */
    public static final long NOTIFICATION_INTENT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);
    public static final long FOREGROUND_SYNC_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);

    private final Context mContext;

    /**
     * Created lazily by getInstance while holding the class lock.
     */
    private static AkaBackgroundService sInstance;
    private final WorkManager mWorkManager;

    private AkaBackgroundService(Context context) {
        mContext = context.getApplicationContext();
        // The application context is used so neither it nor the WorkManager instance is tied to
        // the caller's component.
        mWorkManager = WorkManager.getInstance(context.getApplicationContext());
    }

    /**
     * The first caller's application context is kept for the whole process. Later context
     * arguments do not replace it.
     */
    public synchronized static AkaBackgroundService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AkaBackgroundService(context);
        }
        return sInstance;
    }

    /**
     * Requests a full sync regardless of the time elapsed since the last sync.
     */
    public synchronized boolean performFullSync(Context context, String fcmData) {
        Logger.d("AkaSdkLogger-map", "AkaBackgroundService: " + "Perform Full Sync");
        return performSync(context, fcmData, true, false);
    }

    /**
     * Same as the two-argument form, but lets the caller allow a configuration sync in the queued
     * work.
     */
    public synchronized boolean performFullSync(Context context, String fcmData, boolean allowConfigSync) {
        Logger.d("AkaSdkLogger-map", "AkaBackgroundService: " + "Perform Full Sync");
        return performSync(context, fcmData, true, allowConfigSync);
    }

    /**
     * Requests a sync if enough time has elapsed since the last sync.
     */
    public synchronized boolean performCacheSync(Context context) {
        Logger.d("AkaSdkLogger-map", "AkaBackgroundService: " + "Perform Cache Sync");
        return performSync(context, null, false, false);
    }

    private synchronized boolean performSync(Context context, String fcmData, boolean fullSync,
                                             boolean allowConfigSync) {
        boolean isPermittedToSync = false;

        // A killed session refuses every kind of sync, full ones included, before any timestamp is
        // read or written.
        if (AkaSessionHandler.isKilled()) {
            Logger.e("AkaSdkLogger-map", "AkaBackgroundService: " + "createSyncWork: " + "SDK is not active");
            return false;
        }

        SharedPreferences sharedPrefs = AnaUtils.getSDKSharedPreferences(context);
        // With no stored time, the default of 0 makes the elapsed time very large, so the first
        // cache sync always passes the gate.
        long lastUpSyncTime = sharedPrefs.getLong("com.akamai.anaina.FULL_SYNC", 0);

        // Only non-empty notification data counts as a notification; null and empty strings fall
        // under the foreground interval.
        boolean isNotificationIntent = !TextUtils.isEmpty(fcmData);

        if (!fullSync) {

            if (isNotificationIntent) {
                AkaLogger.in("AkaSdkLogger-map", "Sync attempted by Notification");
                // Example: a last sync 3 minutes ago gives 180000 ms elapsed, which passes this
                // 60000 ms notification gate but not the 300000 ms foreground gate below.
                if ((AnaUtils.getCurrentUTCTimeInMillis() - lastUpSyncTime) > NOTIFICATION_INTENT_INTERVAL_MS) {
                    isPermittedToSync = true;
                }

            } else {

                if ((AnaUtils.getCurrentUTCTimeInMillis() - lastUpSyncTime) > FOREGROUND_SYNC_INTERVAL_MS) {
                    isPermittedToSync = true;
                }
            }

        } else {
            // A full sync skips the interval check entirely.
            isPermittedToSync = true;
        }

        if (isPermittedToSync) {
            if (isNotificationIntent) {
                SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
                // Records when the notification was received; this is kept apart from the sync
                // timestamp that updateIntentQueueTs writes.
                editor.putLong("fcm_recv_ts", AnaUtils.getCurrentUTCTimeInMillis());
                editor.apply();

                Logger.dd("AkaSdkLogger-map", "AkaBackgroundService: " + "Notification data: " + fcmData);

            } else {
                Logger.dd("AkaSdkLogger-map", "AkaBackgroundService: " + "Foreground createSyncWork");
            }

            // The timestamp is written before the work is enqueued, so a later request within the
            // interval is refused even if this work has not run yet or is dropped by the KEEP
            // policy.
            updateIntentQueueTs(context);
            createSyncWork(fcmData, allowConfigSync);
            return true;
        } else {
            Logger.d("AkaSdkLogger-map", "AkaBackgroundService: " + "Sync called within interval");
            return false;
        }
    }

    public synchronized boolean resetSdkForNewApiKey() {
        Logger.d("AkaSdkLogger-map", "AkaBackgroundService: " + "Reset SDK to handle new API key");
        createResetSdkWork();
        return true;
    }

    public synchronized boolean clearCache() {
        Logger.d("AkaSdkLogger-map", "AkaBackgroundService: " + "Clear cache request");
        createClearCacheWork();
        return true;
    }

    /**
     * Updates interval timestamp
     */
    private static void updateIntentQueueTs(Context context) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        editor.putLong("com.akamai.anaina.FULL_SYNC", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Enqueues a unique work to sync configuration and manifest
     */
    public LiveData<Operation.State> createSyncWork(String fcmData, boolean allowConfigSync) {

        //create request
        OneTimeWorkRequest syncWorkRequest = getSyncWorkRequest(fcmData, allowConfigSync);

        //enqueue it as a unique work
        Operation operation = mWorkManager.enqueueUniqueWork(SYNC_TAG, ExistingWorkPolicy.KEEP,
                syncWorkRequest);
        // With KEEP, an unfinished sync_in_progress chain stays and this request is discarded; the
        // returned state reports only the enqueue operation.
        return operation.getState();//return state for needed
    }

    private OneTimeWorkRequest getSyncWorkRequest(String fcmData, boolean allowConfigSync) {
        Data.Builder builder = new Data.Builder();
        // The Notification key is added only when data exists, while allowConfigSync is always
        // written so the worker receives an explicit value.
        if (fcmData != null) {
            builder.putString("Notification", fcmData);
        }

        builder.putBoolean("allowConfigSync", allowConfigSync);
        Data data = builder.build();

        // AkaSyncController is the worker class that WorkManager instantiates for this request.
        return new OneTimeWorkRequest.Builder(AkaSyncController.class)
                .setInputData(data)
                .build();
    }

    public LiveData<Operation.State> createClearCacheWork() {

        //create request
        OneTimeWorkRequest clearCacheRequest = getClearCacheRequest();

        //enqueue it as a unique work
        // APPEND_OR_REPLACE: after a failed or cancelled sync the clear still runs.
        Operation operation = mWorkManager.enqueueUniqueWork(SYNC_TAG, ExistingWorkPolicy.APPEND_OR_REPLACE,
                clearCacheRequest);
        return operation.getState();
    }

    private OneTimeWorkRequest getClearCacheRequest() {
        return new OneTimeWorkRequest.Builder(AkaClearCacheController.class)
                .build();
    }

    public LiveData<Operation.State> createResetSdkWork() {

        //create request
        OneTimeWorkRequest resetSdkRequest = getResetSdkRequest();

        //clear cache request
        OneTimeWorkRequest clearCacheRequest = getClearCacheRequest();

        //sync request
        OneTimeWorkRequest syncWorkRequest = null;

        //only create sync request if license exists
        String license = AkaSessionHandler.getLicense(mContext);
        // Without a license, the chain ends after the cache clear and no sync is queued.
        if (!TextUtils.isEmpty(license)) {
            syncWorkRequest = getSyncWorkRequest(null, true);
        }

        //enqueue it as a unique work
        WorkContinuation continuation = mWorkManager.beginUniqueWork(SYNC_TAG, ExistingWorkPolicy.REPLACE,
                resetSdkRequest)
                .then(clearCacheRequest);

        // REPLACE cancels any unfinished sync_in_progress work; the new chain runs reset, then
        // clear cache, then the optional sync, each starting only after the one before it
        // succeeds.
        if (null != syncWorkRequest) {
            continuation = continuation.then(syncWorkRequest);
        }

        //complete request
        Operation operation = continuation.enqueue();
        return operation.getState();
    }

    private OneTimeWorkRequest getResetSdkRequest() {
        return new OneTimeWorkRequest.Builder(AkaResetSdkController.class)
                .build();
    }
}
