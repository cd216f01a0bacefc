package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Singleton access with static helpers that read and write the SDK and VocAccelerator preference
 * stores.
 */
public class AkaSessionHandler extends MapSdkInfo {
    private static final String LOG_TAG = "AkaSessionHandler";
    //Base URLs
    private static final String PROD_CONFIG_BASE = "https://configuration.sdk.example/config?id=";
    private static final String PROD_MANIFEST_BASE = "https://manifest.sdk.example/manifest?id=";
    private static final String PROD_ANALYTICS_BASE = "https://analytics.sdk.example/Anaina/v0/analyticsUpload";
    // Dev URLs
    public static final String DEV_CONFIG_BASE = "https://198.18.135.8/config?id=";
    public static final String DEV_MANIFEST_BASE = "https://198.18.135.8/manifest?id=";
    public static final String DEV_ANALYTICS_BASE = "https://198.18.130.34/Anaina/v0/analyticsUpload";
    // Mock URLs
    public static final String MOCK_CONFIG_BASE = "https://127.0.0.1:8443/config?id=";
    public static final String MOCK_MANIFEST_BASE = "https://127.0.0.1:8443/manifest?id=";
    public static final String MOCK_ANALYTICS_BASE = "https://127.0.0.1:8443/Anaina/v0/analyticsUpload";

    private static AkaSessionHandler sInstance = null;

    /**
     * Get an instance of AkaSessionHandler.  In this instance, think of session as the life cycle of application.  So whenever application started, create a session.
     *
     * @return returns {@link AkaSessionHandler} instance
     */
    public static synchronized AkaSessionHandler getInstance() {
        // Already created
        if (sInstance != null) {
            return sInstance;
        }
        // Create a new object
        return sInstance = new AkaSessionHandler();
    }

    /**
     * Private constructor
     */
    private AkaSessionHandler() {
    }

    /**
     * Only a non-empty license is trimmed. A null or empty value is stored as given. apply()
     * updates memory at once and writes to disk later.
     */
    public static void setLicense(Context context, String lic) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        if (!TextUtils.isEmpty(lic)) {
            lic = lic.trim();
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("publicKey",lic);
        editor.apply();
    }

    /**
     * Sets the user segments.
     *
     * @param context application context
     * @param segments list of user segments
     */
    public static void setUserSegments(Context context, String[] segments) {
        // The array is joined with commas, so {"a","b"} becomes "a,b". This overload always syncs
        // at once.
        setUserSegments(context, getJoinedString(segments), true);
    }

    /**
     * Sets the user segments by taking the argument as a Java Set for Java/Kotlin callers to help with conversion
     * basted on Set.toArray() Java method.
     *
     * @param segments set of String values representing the user segments.
     */
    public static void setUserSegments(Context context, Set<String> segments) {
        // segments must not be null. Set iteration order decides the order of the joined string.
        setUserSegments(context, getJoinedString(segments.toArray(new String[segments.size()])), true);
    }

    public static void setUserSegments(Context context, String segments, boolean syncNow) {
        // null is handled the same as an empty string.
        if (segments == null) {
            segments = "";
        }
        // Passes the value from getSegments followed by the new joined string.
        AkaSegmentManifestDownloader.updateUserSegments(context, getSegments(context), segments, syncNow);
    }

    public static void signOut(Context context, VocService.VocAysncResponseHandler receiver) {

        // With a null context nothing is cleared and the receiver is never called.
        if (context != null) {
            AkaInterceptorHandler.removeData(context);
            AkaConfigHandler.removeData(context);
            AkaSegmentManifestDownloader.removeData(context);
            VocAccelerator.removeData(context);
            AkaCacheHandler.removeData(context);

            if (receiver != null) {
                // Result code 0 with an empty Bundle is sent only after all stores have been
                // cleared.
                receiver.send(0, new Bundle());
            }
        }
    }

    public static void updateLastFgTs(Context context, long ts) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("last_fg_ts", ts);
        editor.apply();
    }

    public static void setFgSegments(List<String> segments) {
        // Stored in the VocAccelerator preferences, not in the SDK preferences that setLicense
        // uses.
        SharedPreferences sp = VocAccelerator.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("fg_segments", getJoinedString(segments.toArray(new String[segments.size()])));
        editor.apply();
    }

    public static boolean isFgSegment (String segment) {
        // Exact match on comma-separated entries. With "news,sports", "sports" matches and "sport"
        // or " sports" do not.
        return Arrays.asList(getFgSegments().split(",")).contains(segment);
    }

    /**
     * Build and get the configuration url.
     *
     * @param context Application context to get the package name
     * @return a Java String that represents an URL used for configuration
     */
    public static String getConfigUrl(Context context) {
        String pk = getLicense(context);
        if (pk == null) {
            Logger.e("AkaSdkLogger-map", "AkaSessionHandler API key not set");
            return "";
        }
        return (AnaUtils.isMockFlavor(context) ? MOCK_CONFIG_BASE : PROD_CONFIG_BASE) + pk + "&appid=" + context.getPackageName();
    }

    /**
     * Build and get the manifest url.
     *
     * @param context Application context to get the package name
     * @param segment Selected segment for which manifest URL needs to be downloaded
     * @return a Java String that represents an URL used for manifest
     */
    public static String getManifestUrl(Context context, String segment) {
        String pk = getLicense(context);
        if (TextUtils.isEmpty(pk)) {
            Logger.e("AkaSdkLogger-map", "AkaSessionHandler API key not set");
            return "";
        }
        return (AnaUtils.isMockFlavor(context) ? MOCK_MANIFEST_BASE : PROD_MANIFEST_BASE) + pk + "&segment=" + segment + "&appid=" + context.getPackageName();
    }

    public static String getAnalyticsUploadUrl(Context context) {
        SharedPreferences sp = VocAccelerator.getInstance().getSharedPreferences();
        // A stored "upload_url" overrides the production (or mock) analytics base.
        return sp.getString("upload_url",
                AnaUtils.isMockFlavor(context) ? MOCK_ANALYTICS_BASE : PROD_ANALYTICS_BASE);
    }

    /**
     * An empty array gives an empty string. Commas inside items are not escaped, so one item "a,b"
     * later reads back as two segments.
     */
    private static String getJoinedString(String[] segments) {
        StringBuilder builder = new StringBuilder();
        if (segments.length != 0) {
            builder.append(segments[0]);
            for (int j = 1; j < segments.length; j++) {
                builder.append(",");
                builder.append(segments[j]);
            }
        }
        return builder.toString();
    }

    public static String getLicense(Context context) {
        return AnaUtils.getSDKSharedPreferences(context).getString("publicKey", "");
    }

    public static String getFgSegments() {
        SharedPreferences sp = VocAccelerator.getInstance().getSharedPreferences();
        return sp.getString("fg_segments", "");
    }

    public static String getLicenseHash() {
        return VocAccelerator.getInstance().getSecurePreferenceString("license_hash", "");
    }

    public static boolean isKilled() {
        return VocAccelerator.getInstance().getSecurePreferenceBoolean("kill_switch", false);
    }

    public static boolean isUpgradeFromNonUnifiedSdk(Context context) {
        // upgradeToUnifiedSdk removes this key, so after the upgrade this returns false and the
        // upgrade is not repeated.
        return AnaUtils.getSDKSharedPreferences(context).contains("server_ip_address");
    }

    public static void upgradeToUnifiedSdk(Context context) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(context);
        Logger.d("AkaSdkLogger-map", "AkaSessionHandler: Upgrading to Unified SDK");
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("com.akamai.anaina.FULL_SYNC");
        editor.remove("config_ts");

        editor.remove("lastsdkeventupload_ts");//Last Sdk event upload time
        editor.remove("server_ip_address");
        editor.apply();
    }

    @Override
    public void enableSdk(boolean enable) {

    }

    @Override
    public void kill() {

    }
}
