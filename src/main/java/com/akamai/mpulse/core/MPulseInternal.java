package com.akamai.mpulse.core;

import com.akamai.android.sdk.Logger;
import com.akamai.mpulse.core.collection.MPBeaconCollector;
import com.akamai.mpulse.core.config.MPConfig;
import com.akamai.mpulse.core.config.MPulseSettings;
import com.akamai.mpulse.core.filter.MPFilterManager;

import java.net.URL;

/**
 * Platform-independent core of the library: start with an API key, the shared instance, shutdown.
 */
public class MPulseInternal implements MPNotificationCenter.MPNotificationCenterObserver {

    private static final String LOG_TAG = "MPulseInternal";

    /**
     * The shared instance, created and cleared by the platform class under sharedLockObject.
     */
    protected static MPulseInternal mPulseInstance = null;
    protected static final Object sharedLockObject = new Object();

    /**
     * Stores the key, server and settings, starts the collector and fetches the config for the key
     * in the background; a session starts only once that config arrives.
     */
    public static void initializeWithAPIKey(String apiKey, URL serverURL, MPulseSettings settings) {
        Logger.i(Logger.MPULSE_SDK_TAG, LOG_TAG + " Initializing with config server " + serverURL);
        MPConfig.sharedInstance().initialize(apiKey, serverURL, settings);
        MPBeaconCollector.sharedInstance().start();
        Thread fetch = new Thread(new Runnable() {
            @Override
            public void run() {
                MPConfig.sharedInstance().refresh();
            }
        }, "MPulseConfig");
        fetch.setDaemon(true);
        fetch.start();
    }

    /**
     * Stops collection, drops unsent beacons and the config, and stops the shared instance
     * observing notifications.
     */
    public static void shutdown() {
        MPBeaconCollector.sharedInstance().stop();
        MPConfig.sharedInstance().clear();
        synchronized (sharedLockObject) {
            if (mPulseInstance != null) {
                MPNotificationCenter.defaultCenter().removeObserver(mPulseInstance);
            }
        }
        Logger.i(Logger.MPULSE_SDK_TAG, LOG_TAG + " Shut down");
    }

    /**
     * Same as shutdown(); the handle only identifies the caller in the log.
     */
    public static void shutdown(int callbackHandle) {
        MPLog.trace(LOG_TAG, " Shutdown requested by callback handle " + callbackHandle);
        shutdown();
    }

    public MPFilterManager getFilterManager() {
        return MPConfig.sharedInstance().getFilterManager();
    }

    @Override
    public void onNotification(MPNotificationCenter.MPNotification notification) {
        MPLog.trace(LOG_TAG, " Notification: " + (notification == null ? null : notification.getName()));
    }
}
