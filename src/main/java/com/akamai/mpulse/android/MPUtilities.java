package com.akamai.mpulse.android;

import com.akamai.android.sdk.Logger;
import com.akamai.mpulse.android.demographics.MPDemographics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class MPUtilities {

    /**
     * Used for logging ...
     */
    private static final String LOG_TAG = "MPUtilities";

    /**
     * Constant for the MPULSE_DATA_PROPERTIES field
     */
    public static final String MPULSE_DATA_PROPERTIES = "MPulseData.properties";

    /**
     * Constant for the MPULSE_INSTALL_BEACON_SENT field
     */
    public static final String MPULSE_INSTALL_BEACON_SENT = "mpulse-install-beacon-sent";
    
    /**
     * Get the MPulseData.properties file from the application directory, creating it if missing.
     * @return A File instance or null if it cannot be created for some reason.
     */
    public static File getMPulseDataFile()
    {
        try {
            MPDemographics demographics = (MPDemographics) MPDemographics.sharedInstance();

            // No demographics, can't do anything
            if (demographics == null) return null;

            File applicationDirectory = demographics.getApplicationDirectory();

            File mpulseDataPropsFile = new File(applicationDirectory, MPULSE_DATA_PROPERTIES);
            Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " MPulse Data Plist file path: " + mpulseDataPropsFile );

            // If there is no properties file, create one
            if ( ! mpulseDataPropsFile.exists() ) {
                try {
                    Properties props = new Properties();
                    // A newly created file starts with the install-beacon flag set to "false".
                    props.put(MPULSE_INSTALL_BEACON_SENT,"false");
                    // try-with-resources closes the stream even when store throws.
                    try (FileOutputStream out = new FileOutputStream(mpulseDataPropsFile)) {
                        props.store(out, null);
                    }
                    Logger.dd(Logger.MPULSE_SDK_TAG,LOG_TAG
                            + " MPulseData.properties file write succeeded.");
                } catch (Exception e) {
                    Logger.w(Logger.MPULSE_SDK_TAG,LOG_TAG + " MPulseData.properties file write failed.", e);
                    // Returns null rather than a path to a file that may be missing or partly
                    // written.
                    return null;
                }
            }

            return mpulseDataPropsFile;

        } catch (Exception e) {
            Logger.w(Logger.MPULSE_SDK_TAG,LOG_TAG + " Reading MPulseData.properties exception.", e);
        }

        return null;
    }

}
