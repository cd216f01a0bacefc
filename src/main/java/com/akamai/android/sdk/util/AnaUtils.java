/*
 * Static helpers that read SDK settings from a preference store and query device state such as
 * connectivity, radio type, signal, battery, location, package info and system properties. Most
 * settings getters go through getSDKSharedPreferences, which picks the preference file on each
 * call, so the getters and the writers here (storeCongestionThresholds, loadDefaultPrefs) share
 * one store. The per-radio congestion thresholds and test timeouts written by
 * storeCongestionThresholds are read back by their matching getters, which fall back to built-in
 * defaults. The Wi-Fi and cellular checks share getNetworkInfo, isDefaultNetwork and
 * isActiveNetworkMetered. As a result, a connected Wi-Fi network counts as Wi-Fi or as cellular
 * depending on whether the active network is metered.
 */
package com.akamai.android.sdk.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.utils.AkaCommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of static methods only. The unqualified getCurrentUTCTimeInMillis call further down
 * resolves to a static method inherited from AkaCommonUtils.
 */
public class AnaUtils extends AkaCommonUtils {
    /**
     * Prefixed to messages logged under Logger.MAP_SDK_TAG so that lines from these helpers can be
     * told apart in the shared SDK log.
     */
    private static final String LOG_TAG = "AnaUtils";


    private static final int SECOND = 1;
    private static final int MINUTE_IN_SEC = (60 * SECOND);
    private static final int HOUR_IN_SEC = (60 * MINUTE_IN_SEC);
    /**
     * Unit constants counted in seconds; for example DAY_IN_SEC = 24 * 60 * 60 * 1 = 86400.
     */
    private static final int DAY_IN_SEC = (24 * HOUR_IN_SEC);


    /**
     * Private so the class cannot be instantiated; every field and method here is static.
     */
    private AnaUtils() {
        super();
    }

    /**
     * Returns the stored "tod_policy" text. It returns an empty string when the key is missing or
     * empty, so callers such as logCurrentState never get null from this path.
     */
    private static String getTodPolicy(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        String tod = settings.getString("tod_policy", "");
        if (tod == null || tod.isEmpty())
            return "";
        return tod;
    }

    /**
     * The limit is stored as text in megabytes. "Unlimited" maps to Long.MAX_VALUE, and the
     * default "100" becomes 100 * 1024 * 1024 = 104857600 bytes. Any other non-numeric text makes
     * Long.valueOf throw NumberFormatException to the caller.
     */
    public static long getIndividualFileLimit(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        String limitString = settings.getString("file_limit", String.valueOf(100));
        if (limitString.equals("Unlimited")) {
            return Long.MAX_VALUE;
        }
        return Long.valueOf(limitString) * 1024 * 1024; //from MB to byte
    }

    public static boolean isCongestionControlEnabled() {
        // This flag comes from the VocAccelerator singleton's secure preferences, not from the
        // store chosen by getSDKSharedPreferences, and it defaults to false.
        return VocAccelerator.getInstance().getSecurePreferenceBoolean("congestion_control", false);
    }

    public static String getCongestionControlServer(Context context) {
        getSDKSharedPreferences(context);
        return "FILL_IT";
    }


    /**
     * True when either the Wi-Fi-specific flag or the global flag is set, so turning on the global
     * flag also enables congestion control on Wi-Fi.
     */
    public static boolean isCongestionControlEnabledWifi(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        boolean congestionControlWifi = settings.getBoolean("congestion_control_wifi", false);
        return congestionControlWifi || isCongestionControlEnabled();
    }

    /**
     * The port is kept as text. Unparsable text such as "abc" falls back to 50000, the same value
     * as the missing-key default, so callers always get a number.
     */
    public static int getCongestionControlPort(Context context) {
        int port;
        SharedPreferences settings = getSDKSharedPreferences(context);
        String sPort = settings.getString("congestion_server_port", "50000");
        try {
            port = Integer.parseInt(sPort);
        } catch (NumberFormatException e) {
            port = 50000;
        }
        return port;
    }

    /**
     * Same text-to-int pattern as the port: the stored string is parsed, and a missing key or bad
     * text yields 80.
     */
    public static int getCongestionControlHighThreshold(Context context) {
        int threshold;
        SharedPreferences settings = getSDKSharedPreferences(context);
        String hThresh = settings.getString("congestion_control_high_threshold", "80");
        try {
            threshold = Integer.parseInt(hThresh);
        } catch (NumberFormatException e) {
            threshold = 80;
        }
        return threshold;
    }

    /**
     * Parsed like the high threshold, with 40 used both as the missing-key default and as the
     * fallback for unparsable text.
     */
    public static int getCongestionControlLowThreshold(Context context) {
        int threshold;
        SharedPreferences settings = getSDKSharedPreferences(context);
        String lThresh = settings.getString("congestion_control_low_threshold", "40");
        try {
            threshold = Integer.parseInt(lThresh);
        } catch (NumberFormatException e) {
            threshold = 40;
        }
        return threshold;
    }

    /**
     * Parsed as a long, with 2000 used both as the default and as the fallback when the stored
     * text is not a number.
     */
    public static long getCongestionControlRetryInterval(Context context) {
        long retryInterval;
        SharedPreferences settings = getSDKSharedPreferences(context);
        String interval = settings.getString("congestion_control_retry_interval", "2000");
        try {
            retryInterval = Long.parseLong(interval);
        } catch (NumberFormatException e) {
            retryInterval = 2000;
        }
        return retryInterval;
    }

    /**
     * True in two cases. The first is a connected Wi-Fi network that is the default network type
     * while the active network is unmetered. The second is a connected Ethernet network that is
     * the default type. A metered default Wi-Fi is left to isCellularConnected instead. Any
     * exception, such as a missing service, is logged and reported as not connected.
     */
    public static boolean isWifiConnected(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = getNetworkInfo(cm, ConnectivityManager.TYPE_WIFI);
            NetworkInfo ethernetInfo = getNetworkInfo(cm, ConnectivityManager.TYPE_ETHERNET);

            if ((wifiInfo != null && wifiInfo.isConnected() && !isActiveNetworkMetered(cm) && isDefaultNetwork(cm, wifiInfo)) ||
                (ethernetInfo != null && ethernetInfo.isConnected() && isDefaultNetwork(cm, ethernetInfo))) {
                isConnected = true;
            }
        } catch (Exception e) {
            Logger.e(Logger.MAP_SDK_TAG, "Unable to get wifi info " + e);
        }
        return isConnected;
    }


    /**
     * Returns the ASU level of the first registered GSM, LTE, CDMA or WCDMA cell, in the order
     * getAllCellInfo lists them. It returns -1 on API levels at or below JELLY_BEAN_MR1, when
     * there is no manager or cell list, when no registered cell of those four kinds exists, or
     * when any exception is thrown.
     */
    public static int getSignalStrength(Context context) {
       try {
           TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
           if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
               List<CellInfo> cellInfo = null;
               if (telephonyManager != null) {
                   cellInfo = telephonyManager.getAllCellInfo();
               }
               if (cellInfo != null && cellInfo.size() > 0) {
                   for (CellInfo info : cellInfo) {
                       // Unregistered entries are neighbouring cells, so they are skipped to
                       // report the strength of the cell the device is attached to.
                       if (!info.isRegistered())
                           continue;
                       if (info instanceof CellInfoGsm) {
                           CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) info).getCellSignalStrength();
                           return cellSignalStrengthGsm.getAsuLevel();
                       } else if (info instanceof CellInfoLte) {
                           CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) info).getCellSignalStrength();
                           return cellSignalStrengthLte.getAsuLevel();
                       } else if (info instanceof CellInfoCdma) {
                           CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) info).getCellSignalStrength();
                           return cellSignalStrengthCdma.getAsuLevel();
                       } else if (info instanceof CellInfoWcdma) {
                           CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) info).getCellSignalStrength();
                           return cellSignalStrengthWcdma.getAsuLevel();
                       }
                   }
               }
           }
       } catch(Exception ignore) {}
        return -1;
    }

    /**
     * Before Lollipop this uses the type-based lookup directly. From Lollipop on it scans
     * getAllNetworks and returns the first NetworkInfo whose type matches, so the list order
     * decides which network wins when two of the same type exist. It returns null when nothing
     * matches or an exception is thrown.
     */
    public static NetworkInfo getNetworkInfo(ConnectivityManager cm, int networkType) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return cm.getNetworkInfo(networkType);
            }

            // The array can be empty, in which case the loop is skipped and null is returned.
            Network[] networks = cm.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    NetworkInfo nwInfo = cm.getNetworkInfo(network);
                    if (nwInfo != null && nwInfo.getType() == networkType) {
                        return nwInfo;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(Logger.MAP_SDK_TAG, "Unable to get network info " + e);
        }
        return null;
    }

    /**
     * Compares only the network types, so any network of the same type as the active one counts as
     * the default. The result is false when either side is null.
     */
    private static boolean isDefaultNetwork(ConnectivityManager cm, NetworkInfo networkInfo) {
        NetworkInfo activeNw = cm.getActiveNetworkInfo();
        return (activeNw != null && networkInfo != null && activeNw.getType() == networkInfo.getType());
    }

    /**
     * Below JELLY_BEAN the active network is treated as unmetered. On those versions
     * isWifiConnected accepts any connected default Wi-Fi, and isCellularConnected never counts
     * Wi-Fi.
     */
    @SuppressLint("NewApi")
    private static boolean isActiveNetworkMetered(ConnectivityManager cm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        return cm.isActiveNetworkMetered();
    }

    /**
     * True when a connected mobile network is the default type, or when a connected Wi-Fi is the
     * default while the active network is metered, as with a phone hotspot. For Wi-Fi this is the
     * exact opposite of isWifiConnected, so one Wi-Fi link never satisfies both. Exceptions are
     * logged and read as false.
     */
    public static boolean isCellularConnected(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobileInfo = getNetworkInfo(cm, ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = getNetworkInfo(cm, ConnectivityManager.TYPE_WIFI);

            if ((mobileInfo != null && mobileInfo.isConnected() && isDefaultNetwork(cm, mobileInfo)) ||
                (wifiInfo != null && wifiInfo.isConnected() && isActiveNetworkMetered(cm) && isDefaultNetwork(cm, wifiInfo))) {
                isConnected = true;
            }
        } catch (Exception e) {
            Logger.e(Logger.MAP_SDK_TAG, "Unable to get cell info " + e);
        }
        return isConnected;
    }

    /**
     * Returns "WIFI" for an active Wi-Fi network and "MOBILE:" plus the radio name for an active
     * mobile network. It returns an empty string for other types such as Ethernet, when
     * disconnected, or when no manager exists. Unlike isWifiConnected, metered Wi-Fi still reports
     * "WIFI" here.
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return getRatTypeForCell(networkInfo.getSubtype());
                }
            }
        }
        return "";
    }


    /**
     * A subtype of NETWORK_TYPE_UNKNOWN is replaced by the subtype of the connected mobile
     * network. When no mobile network is connected it stays unknown and the result is false. Only
     * the listed EVDO, UMTS, HSPA-family, EHRPD and LTE subtypes give true; GPRS, EDGE, CDMA,
     * 1xRTT and any other value give false.
     */
    public static boolean is3GAndAbove(Context context, int subtype) {
        boolean bReadyFor3G = false;
        // unknown, take the subtype of the connected mobile network
        if (subtype == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = getNetworkInfo(cm, ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isConnected()) {
                subtype = networkInfo.getSubtype();
            }
        }
        switch (subtype) {
            // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
                bReadyFor3G = true;
                break;
            default:
                break;
        }

        return bReadyFor3G;
    }

    /**
     * Registering a null receiver for the sticky battery broadcast only returns its last value
     * without subscribing. Both the charging and full statuses count as on power; discharging, not
     * charging, unknown, a missing extra (-1) or any exception give false.
     */
    public static boolean isBatteryCharging(Context context) {
        try {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (batteryIntent == null)
                return false;

            return batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ==
                    BatteryManager.BATTERY_STATUS_CHARGING
                    ||
                    batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ==
                            BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception ignore) {
            return false;
        }
    }


    /**
     * Computes the percentage with integer division; level 45 of scale 50 gives 90, and level 1 of
     * scale 3 gives 33. A missing intent or a zero level or scale gives 0. Any exception gives
     * 100, so a failure reads as a full battery.
     */
    public static int getBatteryLevel(Context context) {
        try {
            Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null)
                return 0;

            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);

            // Guard against missing values and division by zero.
            if (level == 0 || scale == 0) {
                return 0;
            }

            return level * 100 / scale;
        } catch (Exception e) {
            return 100;
        }
    }

    /**
     * Walks every provider's last known fix and returns the one chosen below, or null when no
     * provider has a fix or any exception is thrown, for example a permission denial.
     */
    public static Location getLocation(Context context) {
        Location bestLocation = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();

            float minAccuracy = Float.MAX_VALUE;
            float accuracy;
            long bestLastUpdateTime = 0;
            long lastUpdatetime;

            for (String provider : providers) {
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                if (lastKnownLocation != null) {
                    accuracy = lastKnownLocation.getAccuracy();
                    lastUpdatetime = lastKnownLocation.getTime();
                    // A fix replaces the current best only if it is both strictly newer and
                    // strictly more accurate. With a gps fix at time 100 and accuracy 5 seen
                    // first, a network fix at time 200 and accuracy 30 is rejected, and so is an
                    // older but more accurate fix seen later.
                    if (lastUpdatetime > bestLastUpdateTime && accuracy < minAccuracy) {
                        // Newer and more accurate is better
                        bestLocation = lastKnownLocation;
                        minAccuracy = accuracy;
                        bestLastUpdateTime = lastUpdatetime;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return bestLocation;
    }


    /**
     * Builds a fixed prefix followed by the host app's versionName. When the package lookup fails,
     * only the prefix with its trailing space is returned.
     */
    public static String getUserAgentString(Context ctxt) {
        String version    = "com.akamai.anaina ";
        String userString = version;

        try {
            PackageManager manager  = ctxt.getPackageManager();
            PackageInfo info        = manager.getPackageInfo(ctxt.getPackageName(), 0);
            String versionname      = info.versionName;
            userString              = version + versionname;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Logger.MAP_SDK_TAG, LOG_TAG + ": Cannot find package info");
        }
        return userString;
    }


    /**
     * Reads the stored previous SDK version text, or "Unknown" when the key has never been
     * written.
     */
    public static String getOldBuildVersion(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getString("sdk_version_old", "Unknown");
    }


    /**
     * Returns the host app's versionName. Any failure is logged and yields an empty string instead
     * of an exception.
     */
    public static String getHostAppVersion(Context ctxt) {
        String versionname = "";
        try {
            PackageManager manager  = ctxt.getPackageManager();
            PackageInfo info        = manager.getPackageInfo(ctxt.getPackageName(), 0);
            versionname             = info.versionName;
        } catch (Exception e) {
            Logger.e(Logger.MAP_SDK_TAG, LOG_TAG + ": Cannot find package info");
            versionname = "";
        }
        return versionname;
    }


    /**
     * Splits the SIM operator code after the third character; "00101" becomes "MCC001,MNC01". A
     * string shorter than three characters makes substring throw, which is logged, and the result
     * stays empty. The result is also empty when there is no manager or no operator code.
     */
    private static String getMccMnc(Context context) {
        String mcc_mnc_string = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mcc_mnc = null;
        if (telephonyManager != null)
            mcc_mnc = telephonyManager.getSimOperator();
        if (mcc_mnc != null && !mcc_mnc.isEmpty()) {
            try {
                String mcc = mcc_mnc.substring(0, 3);
                String mnc = mcc_mnc.substring(3);
                mcc_mnc_string = "MCC" + mcc + "," + "MNC" + mnc;
            } catch (Exception ex) {
                Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Exception getting mnc/mcc", ex);
            }
        }
        return mcc_mnc_string;
    }



    /**
     * Returns the stored flavor text, or an empty string when none is set; isMockFlavor compares
     * this value.
     */
    public static String getProductFlavor(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getString("product_flavor", "");
    }

    /**
     * The product flavor "mock" points the SDK's servers (config, manifests, analytics, network
     * quality) at the mock server on this machine.
     */
    public static boolean isMockFlavor(Context ctx) {
        return "mock".equals(getProductFlavor(ctx));
    }


    /**
     * Returns the host app's versionCode, or 0 when the package cannot be found.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Could not get package name:", ex);
        }

        return 0;
    }

    /**
     * Writes a debug snapshot to the log and changes nothing. The disk figures are measured on the
     * media path, and it also calls getBatteryLevel and isWifiConnected, so it carries their
     * system-service costs and fallbacks.
     */
    public static void logCurrentState(Context context) {
        String path = VocUtils.getMediaPath(context, null);
        SharedPreferences settings = getSDKSharedPreferences(context);
        boolean useNewQuota = settings.getBoolean("use_new_quota_values", false);

        //version
        String version = getBuildVersion();
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Version " + version);

        //Time of day
        String tod = getTodPolicy(context);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": TOD " + tod);

        //Battery level
        int batteryLevel = getBatteryLevel(context);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Battery Level " + batteryLevel);

        //Total Memory
        long memTotal = AnaDiskUtils.totalMemory(path);
        // Converts bytes to megabytes as a float; 2147483648 bytes / 1048576 = 2048.0 MB.
        float mem = (float) memTotal/(1024.0f*1024.0f);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Total Memory  " + mem + " MB");

        //Used Memory
        long memUsed = AnaDiskUtils.usedMemory(path);
        mem = (float) memUsed/(1024.0f*1024.0f);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Used Memory  " + mem + " MB");

        //Free Memory
        long memFree = AnaDiskUtils.freeMemory(path);
        mem = (float) memFree/(1024.0f*1024.0f);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Free Memory  " + mem + " MB");

        //Device type
        String device = android.os.Build.MODEL;
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Device Type " + device);

        //OS version
        String androidOS = android.os.Build.VERSION.RELEASE;
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": OS Version " + androidOS);

        //Wifi status
        boolean wifiStatus = isWifiConnected(context);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Wifi Status " + wifiStatus);

        //Notification cancelled status
        boolean isAbort = settings.getBoolean("abortedNotification", false);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Aborted notification " + isAbort);

        //Pending sync
        boolean isPendingSync = settings.getBoolean("pending_sync", false);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Pending sync " + isPendingSync);

        //daily quota info
        if (!useNewQuota) {
            long dailyQuotaLimit = settings.getLong("daily_download_quota", -1);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Daily quota limit  " + dailyQuotaLimit);
            String dailyQuotaType = settings.getString("daily_quota_type", "");
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Daily quota type  " + dailyQuotaType);
            long dailyQuotaUsage = settings.getLong("daily_quota_usage", 0);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Daily quota usage  " + dailyQuotaUsage);
        } else {
            long dailyQuotaLimit = settings.getLong("daily_wifi_quota", -1);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Daily quota limit WiFi " + dailyQuotaLimit);
            long dailyQuotaUsage = settings.getLong("daily_quota_usage_wifi", 0);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Daily quota usage WiFi " + dailyQuotaUsage);
            dailyQuotaLimit = settings.getLong("daily_cellular_quota", -1);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Daily quota limit Cellular " + dailyQuotaLimit);
            dailyQuotaUsage = settings.getLong("daily_quota_usage_cellular", 0);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Daily quota usage Cellular " + dailyQuotaUsage);
        }
        long dailyQuotaTs = settings.getLong("daily_quota_ts", 0);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Daily quota timestamp " + dailyQuotaTs);

        //network preferences
        String networkPreferences = settings.getString("network_preference", "0");
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Network preference  " + networkPreferences);

        //Storage limit
        String storageLimit = settings.getString("prefetch_storage_limit", String.valueOf(0));
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Prefetch storage limit  " + storageLimit + " MB");

        //last cache fill
        long lastCacheFill = settings.getLong("last_cache_fill", 0);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": last cache fill  " + lastCacheFill);

        //ssl cert
        String crtFileName = settings.getString("sslCertificate", "");
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Current server ssl certificate " + crtFileName);

        //application level info
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getProcessMemoryInfo takes an array of pids and returns results in the same order, so
        // index 0 of the result belongs to this process.
        int pid = android.os.Process.myPid();
        int[] pids = new int[1];
        pids[0] = pid;
        // Starts as an empty array so that, when there is no ActivityManager, the length check
        // below skips the log line instead of failing. The three values logged are total PSS,
        // private dirty and shared dirty memory, which Debug.MemoryInfo reports in kilobytes.
        Debug.MemoryInfo[] memoryInfo = new Debug.MemoryInfo[0];
        if (activityManager != null)
            memoryInfo = activityManager.getProcessMemoryInfo(pids);
        if (memoryInfo != null && memoryInfo.length > 0)
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": Misc " + memoryInfo[0].getTotalPss() + " , " + memoryInfo[0].getTotalPrivateDirty() + " , " + memoryInfo[0].getTotalSharedDirty());
    }

    /**
     * Prefetch is allowed unless the stored flag has been set to false.
     */
    public static boolean isPrefetchAllowed(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getBoolean("prefetch_enabled", true);
    }


    /**
     * LTE defaults are 3 * 1024 * 1024 = 3145728 for high and 524288 for low. Values written by
     * storeCongestionThresholds are instead the server figure times 1000; for example, 3000 is
     * stored as 3000000.
     */
    public static long getLTECongHighThreshold(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getLong("cong_lte_high_threshold", 3 * 1024 * 1024);
    }


    public static long getLTECongLowThreshold(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getLong("cong_lte_low_threshold", 512 * 1024);
    }


    /**
     * Same pattern for 3G: high defaults to 1048576 and low to 524288 until
     * storeCongestionThresholds writes the "3G" entry.
     */
    public static long get3GCongHighThreshold(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getLong("cong_3g_high_threshold", 1024 * 1024);
    }


    public static long get3GCongLowThreshold(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getLong("cong_3g_low_threshold", 512 * 1024);
    }


    /**
     * The HSPA keys are filled from the "3.5G" entry of the server array, with defaults of 1048576
     * high and 524288 low.
     */
    public static long getHSPACongHighThreshold(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getLong("cong_hspa_high_threshold", 1024 * 1024);
    }


    public static long getHSPACongLowThreshold(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getLong("cong_hspa_low_threshold", 512 * 1024);
    }


    /**
     * The EDGE keys are filled from the "2G" entry of the server array, with defaults of 524288
     * high and 262144 low.
     */
    public static long getEDGECongHighThreshold(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getLong("cong_edge_high_threshold", 512 * 1024);
    }


    public static long getEDGECongLowThreshold(Context ctx) {
        SharedPreferences settings = getSDKSharedPreferences(ctx);
        return settings.getLong("cong_edge_low_threshold", 256 * 1024);
    }


    /**
     * Each array element needs "radio", "highThreshold" and "lowThreshold"; "timeout" is optional.
     * A null array does nothing. A missing or malformed field throws JSONException, which is
     * caught and logged. Because that skips apply(), entries already put stay unapplied in the
     * caller's editor. A radio listed twice is overwritten by its later entry, and unknown radio
     * labels are ignored.
     */
    public static void storeCongestionThresholds(JSONArray thresholds, SharedPreferences.Editor editor) {
        if (thresholds != null) {
            try {
                for (int i = 0; i < thresholds.length(); i++) {
                    int timeout = -1;
                    JSONObject threshold = thresholds.getJSONObject(i);
                    String radio = threshold.getString("radio");
                    // Scales the server figures by 1000; a highThreshold of 512 is stored as
                    // 512000.
                    int high = threshold.getInt("highThreshold") * 1000;
                    int low = threshold.getInt("lowThreshold") * 1000;
                    // -1 marks a missing timeout, and the positive checks below then leave the
                    // stored timeout key untouched.
                    if (threshold.has("timeout")) {
                        timeout = threshold.getInt("timeout");
                    }
                    // An entry whose low or high is zero or negative is dropped, and so is its
                    // radio's timeout.
                    if (low > 0 && high > 0) {
                        // The "2G" test is separate from the following else-if chain. Since the
                        // radio labels differ, at most one branch runs for each entry.
                        if (radio.equals("2G")) {
                            editor.putLong("cong_edge_low_threshold", low);
                            editor.putLong("cong_edge_high_threshold", high);

                            if (timeout > 0) {
                                editor.putInt("network_quality_2g_timeout", timeout);
                            }
                        }
                        if (radio.equals("3G")) {
                            editor.putLong("cong_3g_low_threshold", low);
                            editor.putLong("cong_3g_high_threshold", high);

                            if (timeout > 0) {
                                editor.putInt("network_quality_3g_timeout", timeout);
                            }
                        } else if (radio.equals("3.5G")) {
                            editor.putLong("cong_hspa_low_threshold", low);
                            editor.putLong("cong_hspa_high_threshold", high);

                            if (timeout > 0) {
                                editor.putInt("network_quality_3_5g_timeout", timeout);
                            }
                        } else if (radio.equals("4G")) {
                            editor.putLong("cong_lte_low_threshold", low);
                            editor.putLong("cong_lte_high_threshold", high);

                            if (timeout > 0) {
                                editor.putInt("network_quality_4g_timeout", timeout);
                            }
                        }
                    }
                }
                // Applied once, after every entry has been put, so the caller does not need to
                // commit the editor it passed in.
                editor.apply();
            } catch (Exception e) {
                Logger.e(Logger.MAP_SDK_TAG, LOG_TAG + ": storeCongestionThresholds ", e);
            }
        }
    }


    /**
     * Maps a telephony subtype to its name with a "MOBILE:" prefix; LTE gives "MOBILE:LTE". Any
     * subtype not listed gives just "MOBILE:" with an empty suffix.
     */
    private static String getRatTypeForCell(int networkType) {
        String nt;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                nt = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                nt = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                nt = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                nt = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                nt = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                nt = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                nt = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                nt = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                nt = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                nt = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                nt = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                nt = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                nt = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                nt = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                nt = "IWLAN";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                nt = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                nt = "IDEN";
                break;
            default:
                nt = "";
                break;
        }
        return "MOBILE:" + nt;
    }

    /**
     * Returns the stored test method, or "https" by default.
     */
    public static String getNetworkQualityMethod(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        return settings.getString("network_quality_method", "https");
    }

    /**
     * A stored URI always wins. Without one, the default depends on isMockFlavor, so changing
     * "product_flavor" changes the target only while "network_quality_uri" is unset.
     */
    public static String getNetworkQualityUri(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        return settings.getString("network_quality_uri", isMockFlavor(context)
                ? "127.0.0.1:8443/mobile/v1/network-quality-test" : "nq.example/mobile/v1/network-quality-test");
    }

    /**
     * Returns plain stored ints. The defaults are 5 for ping count, 2 for ping frequency, 30 for
     * duration and 5 for frequency; their units are set by the callers that use them.
     */
    public static int getNetworkQualityPingCount(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        return settings.getInt("network_quality_ping_count", 5);
    }

    public static int getNetworkQualityPingFrequency(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        return settings.getInt("network_quality_ping_frequency", 2);
    }

    public static int getNetworkQualityDuration(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        return settings.getInt("network_quality_duration", 30);
    }

    public static int getNetworkQualityFrequency(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        return settings.getInt("network_quality_frequency", 5);
    }

    /**
     * The four timeout getters read the keys that storeCongestionThresholds fills when an entry
     * carries a positive timeout. Their defaults are 1200 for 2G, 800 for 3G and 3.5G, and 600 for
     * 4G.
     */
    public static int get2GTestTimeout(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        return settings.getInt("network_quality_2g_timeout", 1200);
    }

    public static int get3GTestTimeout(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        return settings.getInt("network_quality_3g_timeout", 800);
    }

    public static int get3_5GTestTimeout(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        return settings.getInt("network_quality_3_5g_timeout", 800);
    }

    public static int get4GTestTimeout(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        return settings.getInt("network_quality_4g_timeout", 600);
    }

    /**
     * Returns the network operator name, or an empty string when there is no manager or an
     * exception is thrown.
     */
    public static String getCarrier(Context context) {
        String carrierName = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                carrierName = manager.getNetworkOperatorName();
            }
        } catch (Exception e) {
            Logger.e(Logger.MAP_SDK_TAG, LOG_TAG + ": Unable to get carrier info: " + e);
        }

        return carrierName;
    }

    /**
     * Looks up the feeds row whose _id equals requestId and turns its "billingheaders" JSON object
     * into a map of header name to value. A null context, an empty id, a null cursor or an empty
     * result all give an empty map. Invalid JSON is swallowed and keeps whatever pairs were
     * already added.
     */
    public static HashMap<String, String> getBillingHeaders(Context context, String requestId){
        HashMap<String, String> billingHeaders = new HashMap<>();
        if(context != null && !TextUtils.isEmpty(requestId)) {
            String[] projection = new String[] {"billingheaders"};
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(AnaProviderContract.CONTENT_URI_FEEDS, projection, "_id=?", new String[]{requestId}, null);
            if (cursor != null) {
                // On an empty cursor, moveToFirst leaves it after the last row, so the while loop
                // body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        String headers = cursor.getString(cursor.getColumnIndex("billingheaders"));
                        if (headers != null) {
                            JSONObject jsonHeaders = new JSONObject(headers);
                            for (Iterator<String> iterator = jsonHeaders.keys(); iterator.hasNext(); ) {
                                String key = iterator.next();
                                if (key != null && jsonHeaders.getString(key) != null) {
                                    billingHeaders.put(key, jsonHeaders.getString(key));
                                }

                            }
                        }
                    } catch (JSONException ignore) {
                    }
                    // The loop only ever reads the first row; the break exits right after it, even
                    // when more rows exist.
                    break;
                }
                cursor.close();
            }

        }
        return  billingHeaders;
    }

    /**
     * The flag is read from the default preferences on every call, so setting
     * "prefsCopyFailedOnUpgrade" sends every later read and write through these helpers to the
     * default file instead of the private named file.
     */
    public static SharedPreferences getSDKSharedPreferences(Context context) {
        // Get shared preferences. If the copy failed from default shared preferences,
        // use the default shared preferences
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultPrefs.getBoolean("prefsCopyFailedOnUpgrade", false)) {
            return defaultPrefs;
        } else {
            return context.getSharedPreferences("com.akamai.android.sdk.PCDPreferences", Context.MODE_PRIVATE);
        }
    }

    /**
     * The strategy is stored by its short name, and Least_Frequently_Used is used when no value is
     * stored; the conversion back to the enum is left to AkaEvictionStrategy.get.
     */
    public static AkaEvictionStrategy getEvictionStrategy(Context context){
        SharedPreferences preferences = getSDKSharedPreferences(context);
        String evictionStrategyString = preferences.getString("eviction_strategy", AkaEvictionStrategy.Least_Frequently_Used.getShortName());
        return AkaEvictionStrategy.get(evictionStrategyString);
    }

    /**
     * Seeds first-run values only while "server_ip_address" is absent; once that key exists,
     * nothing here writes again. Until then, every call overwrites the network preference, the
     * storage and file limits and the stored SDK version. "encryption_enabled" is written only if
     * it has never been set, so an existing choice is kept.
     */
    public static void loadDefaultPrefs(Context context) {
        SharedPreferences settings = getSDKSharedPreferences(context);
        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": loading default prefs");
        SharedPreferences.Editor editor = settings.edit();
        if (!settings.contains("server_ip_address")) {
            editor.putString("network_preference", "2");
            editor.putString("prefetch_storage_limit", String.valueOf(3000));
            editor.putString("file_limit", String.valueOf(100));
            editor.putString("sdk_version", getBuildVersion());
            if (!settings.contains("encryption_enabled")) {
                editor.putBoolean("encryption_enabled", true);
            }
            editor.apply();
        }
    }

    /**
     * Returns an empty string unless networkInfo is connected. From Lollipop on, it reads the
     * buffer sizes of the first connected network of the same type. On ICE_CREAM_SANDWICH_MR1
     * through KitKat it reads a system property instead, and on older versions it returns empty.
     * Text read through getProperty keeps its trailing newline.
     */
    public static String getTcpBuffSizes(ConnectivityManager cm, Context ctx, NetworkInfo networkInfo) {
        String ret = "";
        if (networkInfo != null && networkInfo.isConnected()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = cm.getAllNetworks();
                NetworkInfo nwInfo;
                for (Network network : networks) {
                    nwInfo = cm.getNetworkInfo(network);
                    if (nwInfo != null && nwInfo.getType() == networkInfo.getType() && nwInfo.isConnected()) {
                        // getLinkProperties can return null; the call below then throws inside the
                        // try and is logged, and the method returns empty.
                        LinkProperties linkProperties = cm.getLinkProperties(network);
                        try {
                            // hidden API, looked up by reflection
                            Method getTcpBufferSizes = linkProperties.getClass().getMethod("getTcpBufferSizes");
                            ret = (String) getTcpBufferSizes.invoke(linkProperties);
                            return ret;
                        } catch (Exception e) {
                            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": getTcpBuffSizes(): " + e);
                            return ret;
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                String buffSizeProp = "";
                // These checks look at the device's current default network, not at the
                // networkInfo passed in. A metered Wi-Fi therefore falls through to the cellular
                // branch and uses the passed subtype.
                if (isWifiConnected(ctx)) {
                    buffSizeProp = "net.tcp.buffersize.wifi";
                } else if (isCellularConnected(ctx)) {
                    buffSizeProp = getTcpBufferProperty(networkInfo.getSubtype());
                }

                if (!TextUtils.isEmpty(buffSizeProp)) {
                    try {
                        ret = getProperty(buffSizeProp);
                    } catch (Exception e) {
                        Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": getTcpBufferSize(): " + e);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Runs getprop with the given name and joins every output line, each followed by "\n"; a value
     * of "4096,87380" comes back as "4096,87380\n". A launch failure is logged and returns an
     * empty string. The process is destroyed in the finally block whether or not reading
     * succeeded.
     */
    public static String getProperty(String propertyName) {
        Process process = null;
        String propValue = "";
        try {
            process = Runtime.getRuntime().exec("/system/bin/getprop " + propertyName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line);
                    log.append("\n");
                }
            } catch (IOException e) {
                Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": getProperty " + e);
            }
            Logger.dd(Logger.MAP_SDK_TAG, LOG_TAG + ": getProperty(): " + log);
            propValue = log.toString();
        } catch (Exception e) {
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + ": getProperty " + e);
        } finally {
            // Destroy process if it's still not closed.
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ignore) {
                }
            }
        }

        return propValue;
    }

    /**
     * Maps a subtype to the name of its TCP buffer property; LTE shares the UMTS property. Any
     * other subtype gives an empty string, which makes getTcpBuffSizes skip the getprop call.
     */
    public static String getTcpBufferProperty(int networkType) {
        String bufferName = "";
        switch (networkType)
        {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                bufferName = "net.tcp.buffersize.gprs";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                bufferName = "net.tcp.buffersize.edge";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_LTE:
                bufferName = "net.tcp.buffersize.umts";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                bufferName = "net.tcp.buffersize.hsdpa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                bufferName = "net.tcp.buffersize.hspap";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                bufferName = "net.tcp.buffersize.hspa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                bufferName = "net.tcp.buffersize.hsupa";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                bufferName = "net.tcp.buffersize.evdo";
                break;
            default:
                bufferName = "";
        }

        return bufferName;

    }

    /**
     * Logs the Build fields and returns true if any one of them matches a known emulator or
     * virtual-device pattern. Any exception leaves the result false.
     */
    public static boolean isEmulator() {
        boolean ret = false;

        try {
            //Little hack to find out if we are running on an emulator
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + "PRODUCT:" + Build.PRODUCT);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + "MANUFACTURER :" + Build.MANUFACTURER);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + "BRAND :" + Build.BRAND);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + "DEVICE :" + Build.DEVICE);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + "MODEL :" + Build.MODEL);
            Logger.d(Logger.MAP_SDK_TAG, LOG_TAG + "FINGERPRINT :" + Build.FINGERPRINT);

            if (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || Build.MANUFACTURER.equals("unknown")
                    || Build.DEVICE.startsWith("generic")
                    || Build.DEVICE.equals("vbox86p") || Build.PRODUCT
                    .equals("google_sdk")
                    || Build.PRODUCT.equals("vbox86p")
                    || Build.PRODUCT.equals("sdk_google_phone_x86")
                    || Build.BRAND.contains("generic")) {
                ret = true;
            }
        } catch (Exception ignore) {
        }

        return ret;
    }

    /**
     * Drops the milliseconds by integer division; 1500 ms becomes 1.
     */
    public static long getCurrentUTCTimeInSeconds() {
        return getCurrentUTCTimeInMillis() / 1000L;
    }

    /**
     * Constant SDK version, seeded into preferences by loadDefaultPrefs and printed by
     * logCurrentState.
     */
    public static String getBuildVersion() {
        return "20.41.25";
    }

    /**
     * The labels returned match the radio labels used by storeCongestionThresholds. Every subtype
     * not listed gives "4G", including LTE, HSDPA, HSUPA, HSPAP and NETWORK_TYPE_UNKNOWN. Only
     * EVDO_B gives "3.5G".
     */
    public static String getNetworkGen(int networkType) {
        String gen = "4G";
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                gen = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                gen = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                gen = "3.5G";
                break;
            default:
                break;
        }
        return gen;
    }

}
