/*
 * Runs a full cache clear as a WorkManager job, returning success when AkaCacheHandler.clearCache
 * completes and failure, after logging the exception, when it throws.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.akamai.android.sdk.Logger;

public class AkaClearCacheController extends Worker {
    public static final String LOG_TAG = "AkaClearCacheController";
    private Context mContext;

    public AkaClearCacheController(Context context, WorkerParameters params) {
        super(context, params);
        mContext = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            // forceClear is false, the same as removeData.
            AkaCacheHandler.clearCache(mContext, false);
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG, e);
            return ListenableWorker.Result.failure();
        }
    }
}
