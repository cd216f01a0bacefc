/*
 * Decides whether the SDK may download content right now, and keeps the daily download counters
 * behind that decision. isDownloadPermitted checks the active connection against the stored
 * network preference. isDownloadPermittedForSize then checks cache space, item priority and the
 * daily quota in that order, and returns the first failing status code. All state lives in the SDK
 * shared preferences: updateDayUsage adds bytes to the usage counters after
 * verifyDayUsageTimestamp zeroes them on a new UTC day, and isDayLimitAvailable reads the same
 * counters. The "use_new_quota_values" flag switches every quota method between one shared counter
 * and separate Wi-Fi and cellular counters.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class AnaDownloadPolicyManager {
	private static final String LOG_TAG = "AnaDownloadPolicyManager";

	/**
	 * Network preference values, matched against the integer parsed from the "network_preference"
	 * string preference.
	 */
	public static final int WIFI_ONLY = 1;

	public static final int WIFI_AND_CELLULAR = 2;

	private static final int WIFI_AND_CELLULAR_WHEN_CHARGING = 3;

	public static final int NO_DOWNLOAD = 4;

	public static final int WIFI_AND_3G = 5;

	public static final int CELLULAR_ONLY = 6;

	/**
	 * Status codes returned by the permission checks. They share numbers with the preference
	 * values above but are a separate set, and valueOf maps them to labels.
	 */
	private static final int POLICY_LOW_BATTERY = 1;

	private static final int POLICY_NO_WIFI = 2;

	private static final int POLICY_NOT_CHARGING = 3;

	public static final int POLICY_CACHE_FULL = 4;

	private static final int POLICY_NO_NETWORK = 5;

	private static final int POLICY_TOD_NOT_ALLOWED = 6;

	private static final int POLICY_DOWNLOAD_NOT_PERMITTED = 7;
	
	public static final int POLICY_INVALID_PRIORITY_FOR_CELL = 9;

	public static final int POLICY_OK = 0;

	/**
	 * Items whose priority is above this value count as low priority and are kept off
	 * cellular-only connections.
	 */
	private static final int PRIORITY_LOW_MAX = 10;

	private static final int POLICY_DAY_LIMIT_REACHED = 8;

	private static final int POLICY_DAY_RESIDUAL_LIMIT_REACHED = 10;

	/**
	 * Values of the "daily_quota_type" preference, used only when "use_new_quota_values" is false.
	 */
	private static final String DAILY_CELL_QUOTA_TYPE = "APPLY_TO_CELLULAR_ONLY";

	private static final String DAILY_CELL_WIFI_QUOTA_TYPE = "APPLY_TO_CELLULAR_AND_WIFI";

	// Cache usage threshold (%).
	private static final int CACHE_AT_THRESHOLD_PERCENTAGE = 80;

	private final Context mContext;

	/**
	 * Serves as the default storage limit string in getCacheUsagePercentage and as the manifest
	 * count above which the quota is cut by time of day.
	 */
	public final static int PREFETCH_LIMIT_DEFAULT = 3;

	public AnaDownloadPolicyManager(Context context) {
		mContext = context;
	}

	/**
	 * A missing preference parses as "0", which falls to the default case and allows the download.
	 * A non-numeric stored value makes Integer.parseInt throw NumberFormatException.
	 */
	public int isDownloadPermitted() {
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
		int pref = Integer.parseInt(prefs.getString("network_preference", "0"));

		// Stays POLICY_NO_NETWORK when no active connection exists, because the switch is skipped.
		int status = POLICY_NO_NETWORK;

		if (isNetworkAvailable()) {
			switch (pref) {
			case NO_DOWNLOAD:
				status = POLICY_DOWNLOAD_NOT_PERMITTED;
				break;
			case WIFI_AND_3G:
				// Wi-Fi or a 3G-or-better cellular link is enough; any other connected network
				// reports no network.
				if (AnaUtils.is3GAndAbove(mContext, 0) || AnaUtils.isWifiConnected(mContext)) {
					status = POLICY_OK;
				} else {
					status = POLICY_NO_NETWORK;
				}
				break;
			case CELLULAR_ONLY:
				// Passes only when cellular is up and Wi-Fi is not, so an active Wi-Fi link blocks
				// this mode.
				if (!AnaUtils.isWifiConnected(mContext) && AnaUtils.isCellularConnected(mContext)) {
					status = POLICY_OK;
				} else {
					status = POLICY_NO_NETWORK;
				}
				break;
			case WIFI_ONLY:
				if (AnaUtils.isWifiConnected(mContext)) {
					status = POLICY_OK;
				} else {
					status = POLICY_NO_WIFI;
				}
				break;
			case WIFI_AND_CELLULAR:
				if (AnaUtils.isCellularConnected(mContext) || AnaUtils.isWifiConnected(mContext)) {
					status = POLICY_OK;
				} else {
					status = POLICY_NO_NETWORK;
				}
				break;
			// Same test as WIFI_AND_CELLULAR, and on cellular without Wi-Fi the device must be charging.
			case WIFI_AND_CELLULAR_WHEN_CHARGING:
				status = (AnaUtils.isCellularConnected(mContext) || AnaUtils.isWifiConnected(mContext)) ? POLICY_OK : POLICY_NO_NETWORK;
				if (status == POLICY_OK && !AnaUtils.isWifiConnected(mContext) && !AnaUtils.isBatteryCharging(mContext)) {
					status = POLICY_NOT_CHARGING;
				}
				break;
			default:
				status = POLICY_OK;
				break;
			}
		}

		// The "skip_policy" flag overrides every result, including no network and the explicit
		// no-download preference.
		if (prefs.getBoolean("skip_policy", false)) {
			status = POLICY_OK;
		}

		return status;

	}

	/**
	 * Returns at the first failed check, so a full cache is reported before a priority or quota
	 * problem. It does not look at connectivity, which isDownloadPermitted covers.
	 */
	int isDownloadPermittedForSize(long size, AnaFeedItem item, String baseDir) {

		// check if cache size reached max
		if (!AnaDiskUtils.isCacheStorageAvailable(size, baseDir, mContext)) {
			return POLICY_CACHE_FULL;
		}

		if (!isItemPriorityValid(item)) {
			return POLICY_INVALID_PRIORITY_FOR_CELL;
		}

		// get daily quota info
		int available = isDayLimitAvailable(size, item);
		if (available != POLICY_OK) {
			return available;
		}
		return POLICY_OK;
	}

	/**
	 * For example, a value of 80.0 or more returns true, while 79.9 returns false.
	 */
	public boolean isCacheAtThreshold() {
		float percentUsed = getCacheUsagePercentage();
		return percentUsed >= CACHE_AT_THRESHOLD_PERCENTAGE;
	}

	@SuppressWarnings("boxing")
	private float getCacheUsagePercentage() {
		String storagePath = VocUtils.getMediaPath(mContext, null);
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
		// The used amount is divided by the "prefetch_storage_limit" preference times ONE_MB. With
		// a limit of "3", the divisor is 3 * ONE_MB. A non-numeric limit makes Float.parseFloat
		// throw.
		float usedInMB = AnaDiskUtils.usedMemory(storagePath, true);
		float totalInMB = Float.parseFloat(prefs.getString("prefetch_storage_limit", Integer.toString(PREFETCH_LIMIT_DEFAULT)))
				* AkaConstants.ONE_MB;
		return (usedInMB / totalInMB) * 100;
	}

	/**
	 * Returns false when the connectivity service is unavailable, when there is no active network,
	 * or when the active network is not connected.
	 */
	boolean isNetworkAvailable() {
		// Using ConnectivityManager to check for Network Connection
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
		}
		return false;
	}

	void updateDayUsage(long size) {
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
		
        // Runs first so that a counter left over from a previous UTC day is zeroed before this
        // download is added. apply updates the in-memory preferences at once, so the reads below
        // see the reset value.
        verifyDayUsageTimestamp();
		
		SharedPreferences.Editor edit = prefs.edit();

		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("utc"));
		long utcms = now.getTimeInMillis();

		// Sizes of zero or less change nothing, not even the timestamp.
		if (size > 0) {
			if (prefs.getBoolean("use_new_quota_values", false)){
				// Wi-Fi takes precedence. If neither link is connected, apply runs with an empty
				// editor and nothing changes.
				if (AnaUtils.isWifiConnected(mContext)) {
					long usage = prefs.getLong("daily_quota_usage_wifi", 0);
					usage += size;
					edit.putLong("daily_quota_usage_wifi", usage);
					edit.putLong("daily_quota_ts", utcms);
				}
				else if (AnaUtils.isCellularConnected(mContext)) {
					long usage = prefs.getLong("daily_quota_usage_cellular", 0);
					usage += size;
					edit.putLong("daily_quota_usage_cellular", usage);
					edit.putLong("daily_quota_ts", utcms);
				}
				edit.apply();
			} else {
				// With an empty type nothing is recorded. The cellular-only type counts bytes only
				// on cellular without Wi-Fi, and the cellular-and-Wi-Fi type counts them on any
				// connection.
				String type = prefs.getString("daily_quota_type", "");
	
				if (type.length() > 0) {
					long usage = prefs.getLong("daily_quota_usage", 0);
	
					if (type.equals(DAILY_CELL_QUOTA_TYPE)) {
						if (!AnaUtils.isWifiConnected(mContext) && AnaUtils.isCellularConnected(mContext)) {
							usage += size;
							edit.putLong("daily_quota_usage", usage);
							edit.putLong("daily_quota_ts", utcms);
							edit.apply();
						}
					} else if (type.equals(DAILY_CELL_WIFI_QUOTA_TYPE)) {
						usage += size;
						edit.putLong("daily_quota_usage", usage);
						edit.putLong("daily_quota_ts", utcms);
						edit.apply();
					}
				}
			}
		}
	}

	/*
	 * Returns POLICY_OK if the daily quota allows the download, otherwise the
	 * limit that was reached.
	 */
	@SuppressWarnings("boxing")
	private int isDayLimitAvailable(long size, AnaFeedItem item) {
		int available = POLICY_OK;
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
		String type = null;
		long quota = -1;
		long usage = -1;
		int count = -1;
		
		// In new-quota mode with neither Wi-Fi nor cellular connected, quota stays -1, so the
		// check below is skipped and the result is POLICY_OK.
		boolean useNewQuotaValues = prefs.getBoolean("use_new_quota_values", false);
		count = prefs.getInt("daily_manifest_count", 0);
		if (!useNewQuotaValues) {
			type = prefs.getString("daily_quota_type", "");
			quota = prefs.getLong("daily_download_quota", -1);
			usage = prefs.getLong("daily_quota_usage", 0);
		} else {
			if (AnaUtils.isWifiConnected(mContext)) {
				type = "wifi";
				quota = prefs.getLong("daily_wifi_quota", -1);
				usage = prefs.getLong("daily_quota_usage_wifi", 0);
			}
			else if (AnaUtils.isCellularConnected(mContext)){
				type = "cellular";
				quota = prefs.getLong("daily_cellular_quota", -1);
				usage = prefs.getLong("daily_quota_usage_cellular", 0);
			}
		}
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			int hr = cal.get(Calendar.HOUR_OF_DAY);
			// A quota of -1 means none is configured. For example, with a quota of 900, more than
			// 3 daily manifests and a UTC hour of 5, the limit becomes 300. At hour 12 it becomes
			// 600, and from hour 17 the full 900 applies with POLICY_DAY_LIMIT_REACHED.
			if (quota > -1) {
				int codeToSet = POLICY_DAY_LIMIT_REACHED;
				if (count > PREFETCH_LIMIT_DEFAULT) {
					if (hr <= 8) {
						quota /= 3;
						codeToSet = POLICY_DAY_RESIDUAL_LIMIT_REACHED;
							
					}
					else if (hr <=16) {
						// Multiplying before dividing keeps the integer result at two thirds. For
						// example, 900 * 2 / 3 gives 600.
						quota *=2;
						quota /=3;
						codeToSet = POLICY_DAY_RESIDUAL_LIMIT_REACHED;
							
					}
				}
				if (!useNewQuotaValues) {
					if (type.length() > 0) {
						if (type.equals(DAILY_CELL_WIFI_QUOTA_TYPE)) {
							// The limit counts as reached when this download would bring usage to
							// the quota or beyond, so usage 500 plus size 100 against a quota of
							// 600 is refused.
							if (usage + size >= quota) {
								available = codeToSet;
							}
						} else if (type.equals(DAILY_CELL_QUOTA_TYPE)) {
							// The cellular-only quota is checked only on cellular without Wi-Fi.
							// On Wi-Fi it never blocks.
							if (!AnaUtils.isWifiConnected(mContext) && AnaUtils.isCellularConnected(mContext)) {
								if (usage + size >= quota) {
									available = codeToSet;
								}
							}
						}
					}
				} else {
					if ((usage + size) >= quota) {
						available = codeToSet;
					}
				}
			}
		if (available != POLICY_OK){
			Logger.d("AkaSdkLogger-map","AnaDownloadPolicyManager: Daily quota false usage " + usage + " quota " + quota + " type " + type + " hr "+hr);
		}
		return available;
	}


	/**
	 * Items with priority 10 or less are always valid. For a priority of 11 or more, the item is
	 * rejected when the legacy quota type covers cellular and Wi-Fi, or when the device is on
	 * cellular without Wi-Fi.
	 */
	private boolean isItemPriorityValid(AnaFeedItem item) {
		boolean priorityValid = true;
		int priority = item.getPriority();

		// if priority is lowest values , restrict to WiFi
		if (priority > PRIORITY_LOW_MAX) {
			SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
			if (!prefs.getBoolean("use_new_quota_values", false)){
				String type = prefs.getString("daily_quota_type", "");
				if ((type.length() > 0) && (type.equals(DAILY_CELL_WIFI_QUOTA_TYPE))) {
					priorityValid = false;
				}
			}
			if (!AnaUtils.isWifiConnected(mContext) && AnaUtils.isCellularConnected(mContext)) {
				priorityValid = false;
			}
		}
		return priorityValid;
	}

	/* Check to see if the last update was done on a previous calendar day */
	void verifyDayUsageTimestamp() {
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);

		/* Verify if usage was updated on a previous calendar day */
		/* If so, reset daily usage value */

		long prev = prefs.getLong("daily_quota_ts", 0);
		// A timestamp of 0 means no usage has been recorded yet, so nothing is reset.
		if (prev > 0) {

			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("utc"));
			// Both the current date and the stored date are read in UTC. Year is compared as well
			// as day of year, so the same day number in a different year still resets the
			// counters.
			int day = now.get(Calendar.DAY_OF_YEAR);
			int year = now.get(Calendar.YEAR);
			now.setTimeInMillis(prev);
			// The UTC calendar day is compared. The timestamp itself is left alone, and the
			// next updateDayUsage rewrites it.
			if (day != now.get(Calendar.DAY_OF_YEAR) || year != now.get(Calendar.YEAR)) {
				SharedPreferences.Editor edit = prefs.edit();
				// Zeroes only the counters for the active quota mode. The counters of the other
				// mode are left untouched.
				if (!prefs.getBoolean("use_new_quota_values", false)) {
					edit.putLong("daily_quota_usage", 0);
				} else {
					edit.putLong("daily_quota_usage_wifi", 0);
					edit.putLong("daily_quota_usage_cellular", 0);
				}
				edit.apply();
			}
		}
	}

	/**
	 * Logs the current counters, last-update timestamp and daily manifest count for whichever
	 * quota mode is active. It does not change state.
	 */
	void dailyUsagePrefs() {
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
		if (!prefs.getBoolean("use_new_quota_values", false)) {
			Logger.d("AkaSdkLogger-map", "AnaDownloadPolicyManager: Sync parms "
					+ prefs.getString("daily_quota_type", "") + " "
					+ prefs.getLong("daily_quota_usage", 0) + " lastup "
					+ prefs.getLong("daily_quota_ts", 0) + " count " 
					+ prefs.getInt("daily_manifest_count", 0));
		} else {
			Logger.d("AkaSdkLogger-map", "AnaDownloadPolicyManager: Sync parms "
					+ "daily quota usage: wifi " + prefs.getLong("daily_quota_usage_wifi", 0)
					+ ", cellular " + prefs.getLong("daily_quota_usage_cellular", 0)
					+ " lastup "+ prefs.getLong("daily_quota_ts", 0) + " count " 
					+ prefs.getInt("daily_manifest_count", 0));
		}
	}

    /**
     * Maps a policy status code to a readable label. Any other number, for example -1, yields
     * "UNKNOWN".
     */
    static String valueOf(int policy) {
        switch(policy) {
        case POLICY_OK:  return "OK";
        case POLICY_LOW_BATTERY: return "Low Battery";
        case POLICY_NO_WIFI: return "No WiFi";
        case POLICY_NOT_CHARGING:  return "Not Charging";
        case POLICY_CACHE_FULL:  return "Cache Full";
        case POLICY_NO_NETWORK:  return "No Network";
        case POLICY_TOD_NOT_ALLOWED:  return "TOD Not Allowed";
        case POLICY_DOWNLOAD_NOT_PERMITTED:  return "Download not permitted";
        case POLICY_DAY_LIMIT_REACHED:  return "Day limit reached";
        case POLICY_INVALID_PRIORITY_FOR_CELL:  return "Invalid Priority for Cell";
        case POLICY_DAY_RESIDUAL_LIMIT_REACHED: return "Day residual limit reached";
        }
        
        return "UNKNOWN";
    }
}
