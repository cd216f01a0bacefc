/*
 * Supplies the device and app values the core demographics base declares. Build constants are
 * returned directly, and every other value comes through the Context that MPContext holds.
 * getContext turns any failure to reach that context into null. Each context-based getter then
 * catches the resulting exception, or a missing service or package, and returns null, while
 * latitude and longitude fall back to 0. sharedInstance fills the base class's static singleton
 * field lazily.
 */
package com.akamai.mpulse.android.demographics;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.mpulse.android.MPContext;
import com.akamai.mpulse.core.demographics.MPDemographicsBase;

import java.io.File;

/**
 * Device and app information read from the context in MPContext. Without a context (or the
 * permission a value needs) the context-based values are null; the location is the device's last
 * known one (0 without one).
 */
public class MPDemographics extends MPDemographicsBase {

    public static MPDemographicsBase sharedInstance() {
        synchronized (MPDemographics.class) {
            // The check and the creation both run under the class lock, so concurrent first calls
            // create one instance; an instance already in the base's field is returned as it is.
            if (s_demographicsSingletonInstance == null) {
                s_demographicsSingletonInstance = new MPDemographics();
            }
            return s_demographicsSingletonInstance;
        }
    }

    private static Context getContext() {
        try {
            // MPContext.sharedInstance can throw an unchecked exception when nothing is set up;
            // that becomes null here instead of reaching every getter.
            return MPContext.sharedInstance().getContext();
        } catch (Exception e) {
            return null;
        }
    }

    public File getApplicationDirectory() {
        Context context = getContext();
        return (context == null) ? null : context.getFilesDir();
    }

    @Override
    public String getConnectionType() {
        try {
            // A null context throws NullPointerException, which is caught, and no active network
            // gives null info; either way the result is null.
            NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return (info == null) ? null : info.getTypeName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public float getLatitude() {
        Location location = AnaUtils.getLocation(getContext());
        // 0 is the value for no location, and the float cast keeps only about seven significant
        // digits of the double coordinate.
        return (location == null) ? 0 : (float) location.getLatitude();
    }

    @Override
    public float getLongitude() {
        Location location = AnaUtils.getLocation(getContext());
        return (location == null) ? 0 : (float) location.getLongitude();
    }

    @Override
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getApplicationVersion() {
        try {
            Context context = getContext();
            // Flags 0 ask for no extra package data. A null context or a package that is not found
            // lands in the catch and yields null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getDeviceType() {
        return Build.DEVICE;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getCarrierName() {
        try {
            // A null context or a missing telephony service is caught and reported as null, not as
            // an empty operator name.
            return ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }
}
