/*
 * Builds an "app_launch" beacon, hands it to the shared collector, and adds an "install" field to
 * the fields it sends. takeInstall decides that field from the mPulse data properties file. It
 * returns true only when the sent key does not already parse as true and writing "true" back
 * succeeds. A missing file, a failed read or a failed write all yield false.
 */
package com.akamai.mpulse.android.beacons;

import com.akamai.android.sdk.Logger;
import com.akamai.mpulse.android.MPUtilities;
import com.akamai.mpulse.core.beacons.MPBeacon;
import com.akamai.mpulse.core.collection.MPBeaconCollector;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * The app launch beacon; the first one after install is marked as the install, recorded in
 * MPulseData.properties.
 */
public class MPAppLaunchBeacon extends MPBeacon {

    private static final String LOG_TAG = "MPAppLaunchBeacon";

    private final boolean _install;

    private MPAppLaunchBeacon(boolean install) {
        super("app_launch");
        _install = install;
    }

    public static void sendBeacon() {
        // takeInstall runs and writes the file before the collector sees the beacon, so the flag
        // is spent even if the collector is stopped or its filters keep this beacon back.
        MPBeaconCollector.sharedInstance().addBeacon(new MPAppLaunchBeacon(takeInstall()));
    }

    /**
     * True once per install: flips mpulse-install-beacon-sent to "true".
     */
    private static boolean takeInstall() {
        File file = MPUtilities.getMPulseDataFile();
        if (file == null) {
            return false;
        }
        try {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            // parseBoolean gives false for a missing key and for any text but "true" in any case,
            // so both count as not yet sent.
            if (Boolean.parseBoolean(props.getProperty(MPUtilities.MPULSE_INSTALL_BEACON_SENT))) {
                return false;
            }
            props.put(MPUtilities.MPULSE_INSTALL_BEACON_SENT, "true");
            // store writes every property that was loaded plus the flag, so other keys in the file
            // survive the rewrite.
            try (FileOutputStream out = new FileOutputStream(file)) {
                props.store(out, null);
            }
            return true;
        } catch (Exception e) {
            Logger.w(Logger.MPULSE_SDK_TAG, LOG_TAG + " MPulseData.properties update failed.", e);
            return false;
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // getProperty reads toJSON, so view group filters see this field as the text "true" or
        // "false".
        return super.toJSON().put("install", _install);
    }
}
