package com.akamai.android.sdk.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.SecurePreferenceWriteHandler;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the config for the stored license key and applies it. The config server answers only a
 * valid key, so this fetch is the license check: nothing but an applied config enables the SDK.
 * <p>
 * A config is an object with the keys of {@link AkaConfigConstants}: license_hash, map_enabled,
 * map_kill and cycle_frequency (seconds between config syncs) at the top; sdk_features (quic,
 * brotli, image_manager, aic, master_ab_enabled, tcp_optimization); cache (preposition, precache,
 * universal, ignore_query_string, network_selection, wifi_download_limit and
 * cellular_download_limit in bytes per day); analytics (enabled, capture_location,
 * capture_carrier_name, capture_session_length, upload_url, upload_threshold,
 * upload_when_out_of_policy); network_quality (enabled, url, method, ping_frequency, ping_count,
 * cycle_frequency, high_threshold, low_threshold, radios); second_dns (enabled, url, urls,
 * stickiness_interval, max_content_length); segments ([{name, hash, timestamp, type}], type 1 for
 * a foreground segment); policy; purge_list; purge_timestamp (seconds).
 */
class AkaConfigHandler {
    private static final String LOG_TAG = "AkaConfigHandler";

    /** Secure flags that a config sets; removeData drops them all. */
    private static final String[] SECURE_KEYS = {"enable_web_acceleration", "kill_switch",
            "license_hash", "preposition", "enable_fgsegments", "universal_cache",
            "congestion_control", "log_analytics", "get_location", "get_carrier", "store_session",
            "ignore_query", "use_quic", "use_brotli", "use_multipath", "transport_opt", "use_IM",
            "use_aic", "use_master_ab"};
    /** Plain preferences that a config sets; removeData drops them all. */
    private static final String[] CONFIG_KEYS = {"config_ts", "config_ims_ts", "cycle_frequency",
            "fg_segments", "upload_url", "upload_threshold", "upload_analytics_oop",
            "network_quality_uri", "network_quality_method", "network_quality_ping_frequency",
            "network_quality_ping_count", "network_quality_frequency",
            "congestion_control_high_threshold", "congestion_control_low_threshold", "url_list",
            "stickyTime", "dns", "maxContentLen", "use_new_quota_values", "daily_wifi_quota",
            "daily_cellular_quota"};

    private final Context mContext;

    AkaConfigHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The config sync runs when no config has been applied yet, when a push asks for it, and once
     * the config's cycle (a day by default) has passed.
     */
    static boolean isConfigSyncAllowed(Context context, String notification) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        long configTs = prefs.getLong("config_ts", 0);
        long cycleMs = prefs.getLong("cycle_frequency", AkaConstants.ONE_DAY_IN_MS / 1000) * 1000;
        return configTs == 0 || !TextUtils.isEmpty(notification)
                || System.currentTimeMillis() - configTs > cycleMs;
    }

    /**
     * Fetches the config for the stored key, conditionally on the last one's Last-Modified.
     *
     * @return the config, or null when it is not modified or the server refuses the key (whose
     * config is then removed)
     */
    JSONObject getConfig() throws IOException, JSONException {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                AkaSessionHandler.getConfigUrl(mContext)).openConnection();
        try {
            String ims = prefs.getString("config_ims_ts", "");
            if (!ims.isEmpty()) {
                connection.setRequestProperty("If-Modified-Since", ims);
            }
            connection.setRequestProperty("x-akamai-log", "false");
            connection.setRequestProperty("x-user-type", "sdk");
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.d("AkaSdkLogger-map", LOG_TAG + ": config not modified");
                prefs.edit().putLong("config_ts", System.currentTimeMillis()).apply();
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": config refused for the license key: HTTP "
                        + status + " " + connection.getResponseMessage());
                // The license check decides: a refused key leaves the SDK inactive.
                removeData(mContext);
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            JSONObject config = new JSONObject(body.toString());
            String lastModified = connection.getHeaderField("Last-Modified");
            if (lastModified != null) {
                prefs.edit().putString("config_ims_ts", lastModified).apply();
            }
            return config;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Applies a config: the secure flags, then the plain settings, segments, policy and purges.
     */
    void updateConfig(JSONObject configData) throws JSONException {
        AkaJsonObject config = new AkaJsonObject(configData);
        AkaJsonObject features = child(config, AkaConfigConstants.SDK_FEATURES);
        AkaJsonObject cache = child(config, AkaConfigConstants.CACHE);
        AkaJsonObject analytics = child(config, AkaConfigConstants.ANALYTICS);
        AkaJsonObject quality = child(config, AkaConfigConstants.NETWORK_QUALITY);
        AkaJsonObject multipath = child(config, AkaConfigConstants.SECOND_DNS);
        String licenseHash = config.getString(AkaConfigConstants.LICENSE_HASH, "");

        try {
            new SecurePreferenceWriteHandler(mContext)
                    .putBoolean("enable_web_acceleration", config.getBoolean(AkaConfigConstants.MAP_ENABLED, false))
                    .putBoolean("kill_switch", config.getBoolean(AkaConfigConstants.MAP_KILL, false))
                    .putString("license_hash", licenseHash)
                    .putBoolean("use_quic", features.getBoolean(AkaConfigConstants.QUIC, false))
                    .putBoolean("use_brotli", features.getBoolean(AkaConfigConstants.BROTLI, false))
                    .putBoolean("use_IM", features.getBoolean(AkaConfigConstants.IMAGE_MANAGER, false))
                    .putBoolean("use_aic", features.getBoolean(AkaConfigConstants.AIC, false))
                    .putBoolean("use_master_ab", features.getBoolean(AkaConfigConstants.MASTER_AB, false))
                    .putBoolean("transport_opt", features.getBoolean(AkaConfigConstants.TCP_OPTIMIZATION, false))
                    .putBoolean("preposition", cache.getBoolean(AkaConfigConstants.PREPOSITION, true))
                    .putBoolean("enable_fgsegments", cache.getBoolean(AkaConfigConstants.PRECACHE, false))
                    .putBoolean("universal_cache", cache.getBoolean(AkaConfigConstants.UNIVERSAL_CACHE, false))
                    .putBoolean("ignore_query", cache.getBoolean(AkaConfigConstants.IGNORE_QUERY_STRING, false))
                    .putBoolean("log_analytics", analytics.getBoolean(AkaConfigConstants.ENABLED, false))
                    .putBoolean("get_location", analytics.getBoolean(AkaConfigConstants.CAPTURE_LOCATION, false))
                    .putBoolean("get_carrier", analytics.getBoolean(AkaConfigConstants.CAPTURE_CARRIER_NAME, false))
                    .putBoolean("store_session", analytics.getBoolean(AkaConfigConstants.CAPTURE_SESSION_LENGTH, false))
                    .putBoolean("congestion_control", quality.getBoolean(AkaConfigConstants.ENABLED, false))
                    .putBoolean("use_multipath", multipath.getBoolean(AkaConfigConstants.ENABLED, false))
                    .apply();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": storing secure config", e);
        }

        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("config_ts", System.currentTimeMillis());
        editor.putLong("cycle_frequency", config.getLong(AkaConfigConstants.CYCLE_FREQUENCY,
                AkaConstants.ONE_DAY_IN_MS / 1000));
        if (!prefs.getBoolean("network_preference_user_edit", false)
                && cache.getInt(AkaConfigConstants.NETWORK_SELECTION, 0) > 0) {
            editor.putString("network_preference",
                    String.valueOf(cache.getInt(AkaConfigConstants.NETWORK_SELECTION, 0)));
        }
        long wifiLimit = cache.getLong(AkaConfigConstants.WIFI_DOWNLOAD_LIMIT, -1);
        long cellularLimit = cache.getLong(AkaConfigConstants.CELLULAR_DOWNLOAD_LIMIT, -1);
        editor.putBoolean("use_new_quota_values", wifiLimit > -1 || cellularLimit > -1);
        editor.putLong("daily_wifi_quota", wifiLimit);
        editor.putLong("daily_cellular_quota", cellularLimit);
        putIfPresent(editor, "upload_url", analytics.getString(AkaConfigConstants.UPLOAD_URL, null));
        editor.putInt("upload_threshold", analytics.getInt(AkaConfigConstants.UPLOAD_THRESHOLD, 0));
        editor.putBoolean("upload_analytics_oop",
                analytics.getBoolean(AkaConfigConstants.UPLOAD_WHEN_OUT_OF_POLICY, false));
        putIfPresent(editor, "network_quality_uri", quality.getString(AkaConfigConstants.URL, null));
        putIfPresent(editor, "network_quality_method", quality.getString(AkaConfigConstants.METHOD, null));
        editor.putInt("network_quality_ping_frequency", quality.getInt(AkaConfigConstants.PING_FREQUENCY, 2));
        editor.putInt("network_quality_ping_count", quality.getInt(AkaConfigConstants.PING_COUNT, 5));
        editor.putInt("network_quality_frequency", quality.getInt(AkaConfigConstants.CYCLE_FREQUENCY, 5));
        putIfPresent(editor, "congestion_control_high_threshold",
                quality.getString(AkaConfigConstants.HIGH_THRESHOLD, null));
        putIfPresent(editor, "congestion_control_low_threshold",
                quality.getString(AkaConfigConstants.LOW_THRESHOLD, null));
        JSONArray urlList = multipath.getJsonArray(AkaConfigConstants.URLS, null);
        putIfPresent(editor, "url_list", urlList == null ? null : urlList.toString());
        putIfPresent(editor, "dns", multipath.getString(AkaConfigConstants.URL, null));
        editor.putInt("stickyTime", multipath.getInt(AkaConfigConstants.STICKINESS_INTERVAL, 0));
        editor.putInt("maxContentLen", multipath.getInt(AkaConfigConstants.MAX_CONTENT_LENGTH,
                AkaConstants.SETTINGS_MULTIPATH_DEFAULT_MAX_CONTENT_LEN));
        // storeCongestionThresholds applies the editor with the thresholds it adds.
        JSONArray radios = quality.getJsonArray(AkaConfigConstants.RADIOS, null);
        if (radios != null) {
            AnaUtils.storeCongestionThresholds(radios, editor);
        } else {
            editor.apply();
        }

        updateSegments(config.getJsonArray(AkaConfigConstants.SEGMENTS, null));

        JSONArray policy = config.getJsonArray(AkaConfigConstants.POLICY, null);
        if (policy != null) {
            new VocPolicyController().storePolicy(mContext, policy);
        }
        JSONArray purgeList = config.getJsonArray(AkaConfigConstants.PURGE_LIST, null);
        if (purgeList != null) {
            AkaCacheHandler.purgeCachedContentByUrl(mContext, purgeList);
        }
        long purgeTs = config.getLong(AkaConfigConstants.PURGE_TIMESTAMP, 0);
        if (purgeTs > 0) {
            AkaCacheHandler.invalidateUCContent(mContext, purgeTs);
        }
        // The topic follows the license hash just stored, and the enabled state.
        AkaFirebaseHandler.subscribeToFCMTopic(null);
        Logger.d("AkaSdkLogger-map", LOG_TAG + ": config applied, enabled: "
                + AkaSessionHandler.isEnabled() + ", killed: " + AkaSessionHandler.isKilled());
    }

    /**
     * Sets each listed segment's server time stamp, which lets its manifest be fetched; foreground
     * segments (type 1) are subscribed and recorded as such.
     */
    private void updateSegments(JSONArray segments) throws JSONException {
        List<String> fgSegments = new ArrayList<>();
        if (segments != null) {
            ContentResolver resolver = mContext.getContentResolver();
            for (int i = 0; i < segments.length(); i++) {
                AkaJsonObject segment = new AkaJsonObject(segments.getJSONObject(i));
                String name = segment.getString(AkaConfigConstants.NAME, "");
                if (name.isEmpty()) {
                    continue;
                }
                boolean foreground = segment.getInt(AkaConfigConstants.TYPE,
                        AkaConstants.SEGMENT_TYPE_USER) == AkaConstants.SEGMENT_TYPE_FOREGROUND;
                ContentValues values = new ContentValues();
                values.put("sgmntsname", segment.getString(AkaConfigConstants.SNAME, name));
                values.put("timestamp", segment.getLong(AkaConfigConstants.TIMESTAMP, 0));
                if (foreground) {
                    fgSegments.add(name);
                    values.put("fgSegment", 1);
                    values.put("subscribed", 1);
                }
                int count = resolver.update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION,
                        values, "sgmntlname=?", new String[]{name});
                if (count == 0 && foreground) {
                    values.put("sgmntlname", name);
                    values.put("httpts", "");
                    values.put("downloadManifestTS", 0L);
                    resolver.insert(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values);
                }
            }
        }
        AkaSessionHandler.setFgSegments(fgSegments);
    }

    private static AkaJsonObject child(AkaJsonObject config, String key) {
        return new AkaJsonObject(config.getJsonObject(key, new JSONObject()));
    }

    /** A setting the config leaves out goes back to its default. */
    private static void putIfPresent(SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
    }

    /**
     * Sign-out and reset for a new key: the config and its secure flags go, which leaves the SDK
     * disabled and not killed.
     */
    static void removeData(Context context) {
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
        for (String key : CONFIG_KEYS) {
            editor.remove(key);
        }
        editor.apply();
        try {
            SecurePreferenceWriteHandler secure = new SecurePreferenceWriteHandler(context);
            for (String key : SECURE_KEYS) {
                secure.remove(key);
            }
            secure.apply();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": removeData", e);
        }
    }

    /**
     * With the cache cleared the config is fetched again unconditionally at the next sync.
     */
    static void delPrefForclearCache(SharedPreferences.Editor editor) {
        editor.remove("config_ts");
        editor.remove("config_ims_ts");
    }
}
