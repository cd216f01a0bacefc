package com.akamai.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.AkaOptions;
import com.akamai.android.AkaPushNotificationHandler;
import com.akamai.android.AkaStreamHandler;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AkaBackgroundService;
import com.akamai.android.sdk.internal.AkaNetworkQualityHandler;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.internal.PushMessagingService;
import com.akamai.android.sdk.model.MapConnectionParameters;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.File;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MAP SDK component. It handles push messages that carry the "mapsdk" key and supplies a URL
 * stream handler at priority 100.
 */
public class AkaMap implements AkaPushNotificationHandler,
    AkaStreamHandler {

    private static final String LOG_TAG = "AkaMap";
    private final Context mContext;
    private static AkaMap sInstance;
    /**
     * Static, so custom parameters are shared across instances. Keys must match exactly, so a url
     * and its host are separate entries. ConcurrentHashMap rejects a null key.
     */
    static final Map<String, MapConnectionParameters> mConnectionParametersMap = new ConcurrentHashMap<>();

    /**
     * Used to get AkaMap instance. AkaCommon must be initialized
     * once before calling this method to get AkaMap. Otherwise the
     * AkaMap instance won't be available
     * via this method.
     *
     * @return AkaMapSDK instance
     */
    public static AkaMap getInstance() {
        // Resolved through AkaCommon's component runtime, so this depends on AkaCommon discovery
        // having completed.
        return AkaCommon.getInstance().get(AkaMap.class);
    }

    /**
     * Called at the start of an arbitrary block of code the you would like to measure.
     *
     * @param eventName A free form string to identify the block of code.
     */
    public void startEvent(String eventName) {
        // Like the other public calls, this returns early while the session is not enabled.
        if (!AkaSessionHandler.isEnabled()) {
            Logger.e(Logger.MAP_SDK_TAG, "AkaMap: sync: SDK is not active");
            return;
        }
        // Null or empty names are dropped without logging. Times are UTC milliseconds taken at the
        // moment of the call.
        if (!TextUtils.isEmpty(eventName)) {
            VocAccelerator.getInstance()
                .startEvent(eventName, AnaUtils.getCurrentUTCTimeInMillis());
        }
    }

    /**
     * Called at the end of an arbitrary block of code the you would like to measure.
     * Every start must be paired with a corresponding stop.
     *
     * @param eventName A free form string to identify the block of code.
     */
    public void stopEvent(String eventName) {
        if (!AkaSessionHandler.isEnabled()) {
            Logger.e(Logger.MAP_SDK_TAG, "AkaMap: sync: SDK is not active");
            return;
        }
        if (!TextUtils.isEmpty(eventName)) {
            VocAccelerator.getInstance()
                .stopEvent(eventName, AnaUtils.getCurrentUTCTimeInMillis());
        }
    }

    /**
     * Log simple events.
     *
     * @param eventName A free form string to identify a data point.
     */
    public void logEvent(String eventName) {
        if (!AkaSessionHandler.isEnabled()) {
            Logger.e(Logger.MAP_SDK_TAG, "AkaMap: sync: SDK is not active");
            return;
        }
        if (!TextUtils.isEmpty(eventName)) {
            VocAccelerator.getInstance()
                    .logEvent(eventName, AnaUtils.getCurrentUTCTimeInMillis());
        }
    }

    /**
     * Used to get current network quality supported by Map SDK.
     *
     * @return int - value of current network quality, 0 if the SDK is not active
     * and -1 if unknown
     */
    public int getNetworkQuality() {
        // Returns 0 when the SDK is inactive, and -1 when congestion control is off or the lookup
        // throws.
        if (!AkaSessionHandler.isEnabled()) {
            Logger.e(Logger.MAP_SDK_TAG, "AkaMap: sync: SDK is not active");
            return 0;
        }
        try {
            // Should give -1 value for unknown mNetworkQuality.
            if (AnaUtils.isCongestionControlEnabled()) {
                return AkaNetworkQualityHandler.getNetworkQuality(mContext).networkQuality;
            } else {
                return MapNetworkQualityStatus.NA;
            }
        } catch (Exception e) {
            Logger.e(Logger.MAP_SDK_TAG, "AkaMap", e);
            return MapNetworkQualityStatus.NA;
        }
    }

    /**
     * <p>
     * This API initializes the MAP SDK with the new Akamai Api key
     * </p>
     *
     * @param apiKey   - akamai api key for content url resolution
     * @param segments List of input segments to identify
     */
    public void initialize(String apiKey, Set<String> segments) {
        // A killed SDK ignores new keys entirely.
        if (AkaSessionHandler.isKilled()) {
            Logger.e(Logger.MAP_SDK_TAG, "AkaMapSDK is killed ");
            return;
        }
        String previousKey = AkaSessionHandler.getLicense(mContext);
        // A null or unchanged key leaves both the license and the segments untouched.
        if (apiKey == null || previousKey.equals(apiKey.trim())) {
            AkaLogger.in(Logger.MAP_SDK_TAG, "AkaMap Same API key. Ignoring the call");
            return;
        }
        // License and segments are stored before the reset or full sync below starts.
        AkaSessionHandler.setLicense(mContext, apiKey);
        AkaLogger.in(Logger.MAP_SDK_TAG, "AkaMap MAP instance created with new api Key");
        if (segments != null) {
            AkaSessionHandler.setUserSegments(mContext, segments);
            AkaLogger.in(Logger.MAP_SDK_TAG, "AkaMap MAP segments are:" + segments);
        }
        // An active SDK is reset for the new key. An inactive one starts a full sync instead.
        if (AkaSessionHandler.isEnabled()) {
            Logger.e(Logger.MAP_SDK_TAG, "AkaMap Resetting the SDK for the given API and segments");
            AkaBackgroundService.getInstance(mContext).resetSdkForNewApiKey();
        } else {
            AkaBackgroundService.getInstance(mContext).performFullSync(mContext, null);
        }
    }

    /**
     * Inactive: returns false without checking the argument. Active: throws on null. Segments are
     * stored on a new thread, so true means scheduled, not yet saved.
     */
    public boolean subscribeSegments(final Set<String> segments) {
        if (!AkaSessionHandler.isEnabled()) {
            Logger.e(Logger.MAP_SDK_TAG, "AkaMap: sync: SDK is not active");
            return false;
        }
        if (segments == null) {
            throw new IllegalArgumentException("segments == null");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AkaSessionHandler.setUserSegments(mContext, segments);
            }
        }).start();
        return true;
    }

    /**
     * Returns current AkaMap SDK status information.
     *
     * @return MapSdkInfo - current state of the SDK information
     */
    public MapSdkInfo getSdkStatus() {
        return new MapSdkInfo();
    }

    /**
     * Set custom connect parameters for the given url or host. Passing null
     * parameters removes an existing entry.
     *
     * @param url  Referring url for the connection parameters
     * @param data MapConnectionParameters for underlying stream provider
     */
    public void setCustomConnectionParameters(String url,
                                              MapConnectionParameters data) {
        // Null data removes an existing entry. Null data for an unknown url does nothing.
        MapConnectionParameters mapData = mConnectionParametersMap.get(url);
        if (mapData != null && data == null) {
            mConnectionParametersMap.remove(url);
        } else if (data != null) {
            mConnectionParametersMap.put(url, data);
        }
    }

    /**
     * Used to get MapConnectionParameter configured for the given URL/HOST
     *
     * @param urlOrHost url or host of the MapConnectionParameter
     * @return MapConnectionParameter data custom configured else returns null.
     */
    public MapConnectionParameters getConnectionParameters(
        String urlOrHost) {
        return mConnectionParametersMap.get(urlOrHost);
    }

    /**
     * Clear the cache that may be used by the MAP sdk.
     *
     * @return boolean operation status
     */
    @Deprecated
    public boolean clearMapCache() {
        return AkaBackgroundService.getInstance(mContext).clearCache();
    }

    @Override
    public boolean handlePushNotification(Map<String, String> data) {
        Logger.dd(Logger.MAP_SDK_TAG, "AkaMap Push Notification received");
        if (!AkaSessionHandler.isEnabled()) {
            Logger.e(Logger.MAP_SDK_TAG, "AkaMap: sync: SDK is not active");
            return false;
        }
        if (data == null || data.isEmpty() || !data.containsKey("mapsdk")) {
            return false;
        }
        PushMessagingService.onPushMessageReceived(mContext, data);
        return true;
    }

    @Override
    public URLStreamHandler getUrlStreamHandler(String protocol) {
        // Builds a new handler on each call. Every protocol other than exactly "https" is treated
        // as non-https.
        return new AkaURLStreamHandler(protocol.equals("https"));
    }

    protected AkaMap(Context context) {
        // Only the application context is kept.
        mContext = context.getApplicationContext();
    }

    /**
     * Creates the singleton once. Later calls return it and ignore their context and options. The
     * method is synchronized so two callers cannot both create it.
     */
    static synchronized AkaMap createMapInstance(final Context context, AkaOptions options) {
        if (null == sInstance) {
            String apiKey = "";
            String segments = "";
            if (options != null) {
                // The MAP-specific key wins over the shared sdk key. A missing value falls back to
                // the shared key, and if both are absent the key becomes empty.
                apiKey = options.getValue("com_akamai_map_license_key");
                if (apiKey == null) {
                    apiKey = options.getValue("com_akamai_sdk_license_key");
                }
                segments = options.getValue("com_akamai_map_segments");
                if (segments == null) {
                    segments = options.getValue("com_akamai_sdk_segments");
                }
            }
            sInstance = new AkaMap(context);
            if (apiKey == null) {
                apiKey = "";
            }
            String previousKey = AkaSessionHandler.getLicense(context);
            boolean previousAPIKeyExists = false;
            if (apiKey != null) {
                String currentApiKey = apiKey.trim();
                // True when a trimmed configured key differs from the stored one. Example:
                // stored "k1", configured " k2 " gives true. Configured "k1 " trims to "k1" and
                // gives false, and so does no configured key.
                previousAPIKeyExists = !currentApiKey.isEmpty() && !previousKey.equals(currentApiKey);
                if (previousAPIKeyExists) {
                    AkaSessionHandler.setLicense(context, currentApiKey);
                    // On a thread without a Looper, defaults are loaded later on the main thread,
                    // so they may not be in place when this method returns.
                    if (Looper.myLooper() == null) {
                        new Handler(
                            Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                AnaUtils.loadDefaultPrefs(context);
                            }
                        });
                    } else {
                        AnaUtils.loadDefaultPrefs(context);
                    }
                }
            }
            // The migration runs before the provider and the accelerator are initialized.
            if (AkaSessionHandler.isUpgradeFromNonUnifiedSdk(context)) {
                AkaSessionHandler.upgradeToUnifiedSdk(context);
            }
            AnaProviderContract.initialize(context);
            VocAccelerator.getInstance().init(context.getApplicationContext(), sInstance);
            // Emulators are never signed out by the root check.
            if (!AnaUtils.isEmulator() && isRooted()) {
                AkaSessionHandler.signOut(context, null);
            }
            // All debug related operations to be done here
            handlePropValues(context.getApplicationContext());
            // Only a changed key triggers work. An empty stored key leads to a full sync, and a
            // replaced key resets the SDK.
            if (previousAPIKeyExists) {
                // Segments are set before syncing for the new API key
                AkaSessionHandler
                    .setUserSegments(context, segments, false);
                if (previousKey.isEmpty()) {
                    AkaBackgroundService.getInstance(context).performFullSync(context, null);
                } else {
                    AkaBackgroundService.getInstance(context).resetSdkForNewApiKey();
                }
            }
        }
        return sInstance;
    }

    /**
     * Method to verify whether device is rooted or not.
     *
     * @return - boolean value
     */
    protected static boolean isRooted() {
        // The device counts as rooted when any of these directories holds an "su" file. The check
        // stops at the first match.
        String[] paths = {
            "/sbin/",
            "/system/bin/",
            "/system/xbin/",
            "/data/local/xbin/",
            "/data/local/bin/",
            "/system/sd/xbin/",
            "/system/bin/failsafe/",
            "/data/local/"
        };
        for (String path : paths) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies debug switches from MapProperties on a background thread, in the fixed order below,
     * and only when the properties load.
     */
    private static void handlePropValues(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MapProperties properties = MapProperties.getInstance();
                if (properties.loadProperties(context)) {
                    logConfig(properties);
                    logContent(properties);
                    setLogLevelDebug(properties);
                    clearCache(properties);
                    fillCache(properties);
                    signOut(properties);
                }
            }

            private void logConfig(MapProperties properties) {
                if (properties.getProperty(MapProperties.KEY_LOG_CONFIG, false)) {
                    // Forces DEBUG for this step only and restores the previous level in finally,
                    // even if logging throws. setLogLevelDebug runs later, so its change is not
                    // undone by this restore.
                    Logger.LEVEL originalLevel = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        MapSdkInfo.logCurrentConfiguration(context);
                    } catch (Exception e) {
                        // Do nothing there was an error. do not crash the app
                    } finally {
                        Logger.setLevel(originalLevel);
                    }
                }
            }

            private void logContent(MapProperties properties) {
                if (properties.getProperty(MapProperties.KEY_LOG_CONTENT, false)) {
                    Logger.LEVEL originalLevel = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        MapSdkInfo.logExistingContent(context);
                    } catch (Exception e) {
                        // Do nothing. do not crash the app
                    } finally {
                        Logger.setLevel(originalLevel);
                    }
                }
            }

            private void setLogLevelDebug(MapProperties properties) {
                if (properties.getProperty(MapProperties.KEY_SET_LEVEL_DEBUG, false)) {
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                }
            }

            private void clearCache(MapProperties properties) {
                if (properties.getProperty(MapProperties.KEY_CLEAR_CACHE, false)) {
                    // Goes through getInstance, so it needs AkaCommon discovery to have completed.
                    AkaMap.getInstance().clearMapCache();
                }
            }

            private void fillCache(MapProperties properties) {
                if (properties.getProperty(MapProperties.KEY_PERFORM_CACHE_FILL, false)) {
                    AkaBackgroundService.getInstance(context).performCacheSync(context);
                }
            }

            private void signOut(MapProperties properties) {
                if (properties.getProperty(MapProperties.KEY_SIGN_OUT, false)) {
                    AkaSessionHandler.signOut(context, null);
                }
            }
        }).start();
    }

    @Override
    public int getStreamHandlerPriority() {
        // Beats any component that reports a lower value when AkaCommon picks a stream handler.
        return 100;
    }

}
