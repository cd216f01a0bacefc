package com.akamai.android.sdk.internal;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.MapSdkInfo;

import java.util.Set;

/**
 Worker that resets the SDK by removing cookies and stored SDK data.
 */
public class AkaResetSdkController extends Worker {

    /**
     * Log TAG.
     */
    public static final String LOG_TAG = "AkaResetSdkController";

    /**
     * mContext for the application.
     */
    private Context mContext;

    /**
     * Constructor.
     *
     * @param context for the application
     * @param workerParameters worker parameters
     */
    public AkaResetSdkController(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
        mContext = context;
    }

    /**
     * Removes the cookies, the segment manifest data and the sdk config data.
     *
     * @return {@link Result#success()} if everything is removed successfully
     */
    @NonNull
    @Override
    public Result doWork() {
        // Steps run in order. An exception stops the remaining ones, so a failed run can leave
        // cookies removed while stored manifest or config data remains.
        try {
            AkaInterceptorHandler.removeCookies();
            // The segments stored with the new key stay subscribed for the sync that follows.
            Set<String> segments = MapSdkInfo.getSegments(mContext);
            AkaSegmentManifestDownloader.removeData(mContext);
            // Remove the sdkconfig data
            AkaConfigHandler.removeData(mContext);
            if (!segments.isEmpty()) {
                AkaSessionHandler.setUserSegments(mContext, TextUtils.join(",", segments), false);
            }
            return Result.success();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG, e);
            // Returning failure rather than retry means WorkManager will not rerun the reset by
            // itself.
            return Result.failure();
        }
    }
}
