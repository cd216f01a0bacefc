/*
 * Wraps AkaMap in an older, deprecated interface: most calls log an error, then hand off to
 * AkaMap.getInstance(), AkaSessionHandler or AkaBackgroundService. createVocService builds a
 * single shared instance under the class lock. The first time, it starts a background thread that
 * loads AkaProperties and, for each boolean flag that is set, runs these steps in a fixed order:
 * log the configuration, log the content, raise the log level to debug, clear the cache, fill the
 * cache, then sign out. Connection parameter overrides go into the static map AkaMap already
 * holds, so both classes see the same entries.
 */
package com.akamai.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.akamai.android.sdk.internal.AkaBackgroundService;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.model.MapConnectionParameters;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * Deprecated.
 **/
@Deprecated
public class VocService extends AkaMap {

    /**
     * AkaMap's map, so entries set here reach the downloads that read AkaMap's. ConcurrentHashMap
     * rejects null keys, so a null customerId throws NullPointerException.
     */
    private static final Map<String, MapConnectionParameters>
        mConnectionParametersMap = AkaMap.mConnectionParametersMap;

    /**
     * Set only inside createVocService while the class lock is held; once set it is never
     * replaced.
     */
    private static VocService sInstance = null;

    /**
     * Always the application context taken in the constructor, so the shared instance never holds
     * the caller's shorter-lived context.
     */
    private Context mContext;

    @Deprecated
    public static synchronized VocService createVocService(Context context) {
        Logger.e(Logger.MAP_SDK_TAG, "Deprecated. AkaMap instance is automatically " +
                "created. Use AkaMap#getInstance() to access the instance.");
        // Only the first call builds the instance and reads the properties; later calls ignore
        // their context argument.
        if (sInstance == null) {
            sInstance = new VocService(context);
            // The property work runs on a new thread, and its steps call createVocService again,
            // so they wait for this call to release the class lock.
            handlePropValues(context.getApplicationContext());
        }
        return sInstance;
    }

    @Deprecated
    public VocRegistrationStatus getRegistrationStatus() {
        Logger.e(Logger.MAP_SDK_TAG, "Deprecated. Refer the guide to see how " +
                "the initialization is performed.");
        // The first field is always empty; only the enabled flag comes from AkaSessionHandler.
        return new VocRegistrationStatus("", AkaSessionHandler.isEnabled());
    }

    @Deprecated
    public void register(final VocRegistrationInfo regInfo,
                         final VocAysncResponseHandler responseHandler)
            throws VocServiceException {
        Logger.e(Logger.MAP_SDK_TAG, "Deprecated. Use AkaMap:initialize");
        // A null regInfo returns without initializing, and responseHandler is not called on either
        // path.
        if (regInfo == null) {
            return;
        }
        // The segments become a HashSet, so duplicates collapse, for example {"a","a","b"} becomes
        // {"a","b"}; a null segments array makes Arrays.asList throw NullPointerException.
        super.initialize(regInfo.getLicenseKey(), new HashSet<String>(
                Arrays.asList(regInfo.getSegments())));
    }

    @Deprecated
    public void unregister(final VocAysncResponseHandler responseHandler)
            throws VocServiceException {
        // Only logs; the handler gets no callback.
        Logger.e(Logger.MAP_SDK_TAG, "Deprecated. This is an internal action. " +
                "no-op on this call");
    }

    @Deprecated
    public void signOut(final VocAysncResponseHandler responseHandler) {
        Logger.e(Logger.MAP_SDK_TAG, "Deprecated. This is an internal action.");
        // The handler is passed straight to AkaSessionHandler, so it receives whatever result that
        // call reports.
        AkaSessionHandler.signOut(mContext, responseHandler);
    }

    @Deprecated
    public VocServiceResult clearCache() {
        Logger.e(Logger.MAP_SDK_TAG, "Deprecated. Use AkaMap:clearCache");
        // The result keeps its defaults (success, empty message), because clearMapCache returns
        // nothing that could change it.
        final VocServiceResult result = new VocServiceResult();
        AkaMap.getInstance().clearMapCache();
        return result;
    }

    @Deprecated
    public VocServiceResult performCacheFill() {
        Logger.e(Logger.MAP_SDK_TAG, "Deprecated. This is an internal action.");
        final VocServiceResult result = new VocServiceResult();
        // The sync runs with the stored application context; the returned result again stays at
        // its default success.
        AkaBackgroundService.getInstance(mContext).performCacheSync(mContext);
        return result;
    }

    @Deprecated
    public VocServiceResult updateSegmentSubscription(final String[] segments) {
        Logger.e(Logger.MAP_SDK_TAG, "Deprecated. Use AkaMap:subscribeSegments");
        // A null array is rejected, but an empty array goes through and subscribes an empty set.
        if (segments == null) {
            throw new IllegalArgumentException("segments == null");
        }
        final VocServiceResult result = new VocServiceResult();
        AkaMap.getInstance().subscribeSegments(
                new HashSet<String>(Arrays.asList(segments)));
        return result;
    }

    /**
     * Does nothing and, unlike the other methods, does not log.
     */
    @Deprecated
    public void updateFirebaseToken(final String firebaseToken) {
        // no-op
    }

    @Deprecated
    public boolean handleFirebaseMessage(RemoteMessage message) {
        Logger.e(Logger.MAP_SDK_TAG, "Deprecated. " +
                "Use AkaCommon:handlePushNotification");
        // A null message throws NullPointerException here.
        final Map<String, String> data = message.getData();
        // Only payloads that contain the "mapsdk" key are forwarded; true tells the caller the
        // message was handled.
        if (data != null && !data.isEmpty() && data.containsKey("mapsdk")) {
            AkaMap.getInstance().handlePushNotification(data);
            return true;
        }
        return false;
    }

    /**
     * Runs on its own thread, so reading the properties file does not block createVocService's
     * caller.
     */
    private static void handlePropValues(final Context context) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                final AkaProperties properties = AkaProperties.getInstance();

                // If loading fails, none of the steps below run.
                if (properties.loadProperties(context)) {
                    logConfig(properties);
                    logContent(properties);
                    setLogLevelDebug(properties);
                    clearCache(properties);
                    fillCache(properties);
                    signOut(properties);
                }
            }

            private void logConfig(final AkaProperties properties) {
                // Saves the current level and forces DEBUG so the dump is printed; the finally
                // block puts the old level back even when the dump throws, and the exception
                // itself is swallowed.
                if (properties.getProperty(AkaProperties.KEY_LOG_CONFIG, false)) {
                    final Logger.LEVEL currentLoggingLevel = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        MapSdkInfo.logCurrentConfiguration(context);
                    } catch (Exception e) {
                    } finally {
                        Logger.setLevel(currentLoggingLevel);
                    }
                }
            }

            private void logContent(final AkaProperties properties) {
                // Same save, force and restore pattern as logConfig, applied to the content dump.
                if (properties.getProperty(AkaProperties.KEY_LOG_CONTENT, false)) {
                    final Logger.LEVEL currentLoggingLevel = Logger.getCurrentLogLevel();
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                    try {
                        MapSdkInfo.logExistingContent(context);
                    } catch (Exception e) {
                    } finally {
                        Logger.setLevel(currentLoggingLevel);
                    }
                }
            }

            private void setLogLevelDebug(final AkaProperties properties) {
                // Unlike the two steps before it, this leaves the level at DEBUG with nothing
                // restoring it.
                if (properties.getProperty(AkaProperties.KEY_SET_LEVEL_DEBUG, false)) {
                    Logger.setLevel(Logger.LEVEL.DEBUG);
                }
            }

            private void clearCache(final AkaProperties properties) {
                if (properties.getProperty(AkaProperties.KEY_CLEAR_CACHE, false)) {
                    // Returns the existing singleton, since this thread only starts after the
                    // instance exists.
                    final VocServiceResult result = VocService
                            .createVocService(context).clearCache();
                    if (!result.isSuccess()) {
                        Logger.e(Logger.MAP_SDK_TAG,
                                "Unable to clear cache: " + result.getErrorMessage());
                    }
                }
            }

            private void fillCache(final AkaProperties properties) {
                if (properties.getProperty(AkaProperties.KEY_PERFORM_CACHE_FILL, false)) {
                    final VocServiceResult result = VocService
                            .createVocService(context).performCacheFill();
                    if (!result.isSuccess()) {
                        Logger.e(Logger.MAP_SDK_TAG,
                                "Unable to perform cache fill: " + result.getErrorMessage());
                    }
                }
            }

            private void signOut(final AkaProperties properties) {
                if (properties.getProperty(AkaProperties.KEY_SIGN_OUT, false)) {
                    // A null handler means nothing receives the sign-out outcome.
                    VocService.createVocService(context).signOut(null);
                }
            }
        })).start();
    }

    /**
     * Private, so an instance can only be obtained through createVocService.
     */
    private VocService(Context context) {
        super(context);
        mContext = context.getApplicationContext();
    }

    private void storeLicenseKey(final String licenseKey) {
        // Stores the key under "publicKey" in the SDK preferences; apply() writes it to disk
        // asynchronously.
        final SharedPreferences mainPref = AnaUtils.getSDKSharedPreferences(mContext);
        SharedPreferences.Editor editor = mainPref.edit();
        editor.putString("publicKey", licenseKey);
        editor.apply();
    }

    /**
     * Turns ResultReceiver callbacks into success and failure calls that subclasses implement.
     */
    public abstract static class VocAysncResponseHandler extends ResultReceiver {
        public VocAysncResponseHandler(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only code 0 counts as success; any other code, for example 1 or -1, goes to
            // onFailure.
            if (resultCode == 0) {
                onSuccess();
            } else {
                // A missing "error_message" becomes "", so onFailure never gets null; a null
                // resultData would throw here.
                String errorMessage = resultData.getString("error_message");
                if (errorMessage == null) {
                    errorMessage = "";
                }
                onFailure(errorMessage);
            }
        }

        public abstract void onSuccess();

        public abstract void onFailure(String errorMessage);
    }

    /**
     * Deprecated. Use {@link AkaMap#setCustomConnectionParameters(String, MapConnectionParameters)}
     */
    @Deprecated
    @Override
    public void setCustomConnectionParameters(final String customerId,
                                              final MapConnectionParameters cpModel) {
        Logger.e(Logger.MAP_SDK_TAG,
                "Deprecated. Use AkaMap:setCustomConnectionParameters");
        // With a null cpModel, an existing entry is removed and a missing one is left alone; a
        // non-null cpModel adds or replaces the entry.
        if (mConnectionParametersMap.get(customerId) != null && cpModel == null) {
            mConnectionParametersMap.remove(customerId);
        } else if (cpModel != null) {
            mConnectionParametersMap.put(customerId, cpModel);
        }
    }

    /**
     * Deprecated. Use {@link AkaMap#getConnectionParameters(String)}
     */
    @Deprecated
    @Override
    public MapConnectionParameters getConnectionParameters(final String customerId) {
        Logger.e(Logger.MAP_SDK_TAG,
                "Deprecated. Use AkaMap:getConnectionParameters");
        // Returns null when no override is stored for this customerId.
        return mConnectionParametersMap.get(customerId);
    }
}
