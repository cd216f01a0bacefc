/*
 * Reads SDK state for diagnostics. Segment subscriptions come from a content provider query, and
 * the enabled flag comes from two secure preferences on the VocAccelerator singleton. The two log
 * methods gather preferences, feature flags and stored feed rows into logcat messages. Both run
 * checkIfDebug on the caller's thread, then queue their work on one shared single-thread executor,
 * so they return before anything is logged and queued tasks run one at a time in submission order.
 * The no-argument getSegments uses the application context held by VocAccelerator.
 */
package com.akamai.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.CommonUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that provides utility methods for logging the current configuration of the SDK,
 * as well as the content existing on the device. The logging methods are asynchronous: they
 * run on a single background thread and write into the logcat output.
 */
public class MapSdkInfo extends Logger {

	private static final String LOG_TAG = "MapSdkInfo";
	/**
	 * Shared by both log methods, and because it has one thread, one queued task's lines never
	 * interleave with another task's.
	 */
	private static final ExecutorService sLogThread = Executors.newSingleThreadExecutor();

	/**
	 * Returns the subscribed segment list.
	 * @return The subscribed segment names joined with commas, or an empty string.
	 */
	public static String getSegments () {
		// Joins with commas in the set's iteration order, which a HashSet does not fix, and an
		// empty set gives an empty string rather than null.
		final Set<String> segments = getSegments(VocAccelerator.getInstance().getAppContext());
		return (!segments.isEmpty() ? TextUtils.join(",", segments) : "");
	}

	/**
	 * Returns the subscribed segment list.
	 * @param context Context
	 * @return The subscribed segment list.
	 */
	public static Set<String> getSegments (final Context context) {
		// A HashSet, so names that are equal after trimming are returned once; for example " news"
		// and "news" both become "news".
		final Set<String> result = new HashSet<>();
		// Selects only the name column of segment subscription rows where subscribed is 1 and
		// fgSegment is 0, and index 0 below is that single projected column.
		Cursor segList = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, new String [] {"sgmntlname"}, "subscribed=? AND fgSegment=?", new String [] {"1", "0"}, null);
		// A null cursor is treated as no subscriptions, and the empty set is returned.
		if (segList != null) {
			if (segList.moveToFirst()) {
				while (!segList.isAfterLast()){
					String name = segList.getString(0);
					if (!TextUtils.isEmpty(name))
						name = name.trim();
					result.add(name);
					segList.moveToNext();
				}
			}
			segList.close();
		}
		return result;
	}

	/***
	 * Checks whether SDK is enabled, i.e. web acceleration is enabled and the kill switch is off.
	 * @return true if SDK is enabled.
	 */
	public static boolean isEnabled(){
		// Both flags default to false, so with neither preference stored the SDK reports disabled;
		// acceleration true with kill switch true also gives false.
		final boolean bWebAcceleration = VocAccelerator.getInstance().getSecurePreferenceBoolean("enable_web_acceleration", false);
		final boolean bKillSwitch = VocAccelerator.getInstance().getSecurePreferenceBoolean("kill_switch", false);
		return (bWebAcceleration && !bKillSwitch);
	}

	public void enableSdk(boolean enable) {
	}

	public void kill() {
	}

	/**
	 * Logs the information about current configuration of the SDK, including Akamai Map features
	 * that are configured. The logging operation is performed in a separate thread.
	 * @param context
	 * @throws Exception
	 */
	public static void logCurrentConfiguration(final Context context) throws Exception {
		// Runs on the calling thread before anything is queued, and everything after it is
		// collected on the executor thread.
		checkIfDebug();
		// Only the application context is captured by the task, so the passed context is not held
		// while the task waits in the queue.
		final Context appContext = context.getApplicationContext();
		sLogThread.submit(new Runnable() {
			@Override
			public void run() {
				// The whole report goes into one string and is written with a single Logger.d call
				// at the end.
				final StringBuilder builder = new StringBuilder();
				final VocAccelerator vocAccelerator = VocAccelerator.getInstance();
				final SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(appContext);
				CommonUtils.append(builder, "***Logging Current Configuration***", ":");
				CommonUtils.append(builder, "SDK Version", AnaUtils.getBuildVersion(), true);
				CommonUtils.append(builder, "App Version", AnaUtils.getHostAppVersion(appContext), true);
				// The license key and the four timestamps below come from the plain SDK shared
				// preferences, with an empty string or 0 when absent.
				CommonUtils.append(builder, "SDK license key", sharedPreferences.getString("publicKey", ""), true);
				CommonUtils.append(builder, "Server Config Ts", sharedPreferences.getLong("config_ts", 0), true);
				CommonUtils.append(builder, "Last Fcm Ts", sharedPreferences.getLong("fcm_recv_ts", 0), true);
				CommonUtils.append(builder, "Last Cache Fill", sharedPreferences.getLong("last_cache_fill", 0), true);
				CommonUtils.append(builder, "Last Analytics Upload Ts", sharedPreferences.getLong("lastanalyticsupload_ts", 0), true);


				// The feature flags below come from the secure preferences held by VocAccelerator,
				// each false when unset, while the stickiness interval comes from the plain
				// preferences with 0 as default.
				CommonUtils.append(builder, "WebAcceleration", vocAccelerator.getSecurePreferenceBoolean("enable_web_acceleration", false), true);

				CommonUtils.append(builder, "Master A/B ", vocAccelerator.getSecurePreferenceBoolean("use_master_ab", false), true);
				CommonUtils.append(builder, "MultiPath", vocAccelerator.getSecurePreferenceBoolean("use_multipath", false), true);
				CommonUtils.append(builder, "MultiPath: StickinessInterval (sec)", sharedPreferences.getInt("stickyTime", 0), true);
				CommonUtils.append(builder, "MultiPath: Patterns", vocAccelerator.getMultiPathHandler().getCompiledPatternList(), true);

				CommonUtils.append(builder, "Preposition", vocAccelerator.getSecurePreferenceBoolean("preposition", false), true);
				CommonUtils.append(builder, "Precache", vocAccelerator.getSecurePreferenceBoolean("enable_fgsegments", false), true);
				CommonUtils.append(builder, "Precache Segments", vocAccelerator.getSecurePreferenceBoolean("enable_fgsegments", false), true);
				CommonUtils.append(builder, "Universal Cache", vocAccelerator.getSecurePreferenceBoolean("universal_cache", false), true);

				CommonUtils.append(builder, "TransportOpt", vocAccelerator.getSecurePreferenceBoolean("transport_opt", false), true);

				CommonUtils.append(builder, "Image Manager support enabled ", vocAccelerator.getSecurePreferenceBoolean("use_IM", false));
				CommonUtils.append(builder, "AIC support enabled ", vocAccelerator.getSecurePreferenceBoolean("use_aic", false));

				CommonUtils.append(builder, "Quic", vocAccelerator.getSecurePreferenceBoolean("use_quic", false), true);
				// Reports whether VocAccelerator holds an engine instance, separately from whether
				// the matching feature flag is on; the Brotli pair works the same way.
				CommonUtils.append(builder, "Quic library added ", vocAccelerator.getCronetEngine() != null);
				CommonUtils.append(builder, "Brotli", vocAccelerator.getSecurePreferenceBoolean("use_brotli", false), true);
				CommonUtils.append(builder, "Brotli library added ", vocAccelerator.getBrotliDecoder() != null);

				CommonUtils.append(builder, "NetworkQuality", AnaUtils.isCongestionControlEnabled(), true);
				CommonUtils.append(builder, "NetworkQuality: Method", AnaUtils.getNetworkQualityMethod(appContext), true);
				CommonUtils.append(builder, "NetworkQuality: URI", AnaUtils.getNetworkQualityUri(appContext), true);

				// Holds one object per network type, each with its low and high thresholds and
				// test timeout read through AnaUtils.
				final JSONArray thresholdArr = new JSONArray();
				// If building an object throws, the catch keeps the objects already added; for
				// example, a failure while building the 3G object leaves only the 2G entry.
				try {
					thresholdArr.put(new JSONObject().put("type", "2G")
							.put("low", AnaUtils.getEDGECongLowThreshold(appContext))
							.put("high", AnaUtils.getEDGECongHighThreshold(appContext))
							.put("timeout", AnaUtils.get2GTestTimeout(appContext)));
					thresholdArr.put(new JSONObject().put("type", "3G")
							.put("low", AnaUtils.get3GCongLowThreshold(appContext))
							.put("high", AnaUtils.get3GCongHighThreshold(appContext))
							.put("timeout", AnaUtils.get3GTestTimeout(appContext)));
					thresholdArr.put(new JSONObject().put("type", "3.5G")
							.put("low", AnaUtils.getHSPACongLowThreshold(appContext))
							.put("high", AnaUtils.getHSPACongHighThreshold(appContext))
							.put("timeout", AnaUtils.get3_5GTestTimeout(appContext)));
					thresholdArr.put(new JSONObject().put("type", "4G")
							.put("low", AnaUtils.getLTECongLowThreshold(appContext))
							.put("high", AnaUtils.getLTECongHighThreshold(appContext))
							.put("timeout", AnaUtils.get4GTestTimeout(appContext)));
				} catch (Exception e) {
					// suppress
				}
				// The thresholds line is skipped only when not even the 2G object was added.
				if (thresholdArr.length() > 0) {
					CommonUtils.append(builder, "NetworkQuality: Thresholds", thresholdArr, true);
				}

				CommonUtils.append(builder, "Analytics", vocAccelerator.getSecurePreferenceBoolean("log_analytics", false), true);
				CommonUtils.append(builder, "Analytics: IgnoreQueryString", vocAccelerator.getSecurePreferenceBoolean("ignore_query", false), true);
				CommonUtils.append(builder, "Analytics: Location", vocAccelerator.getSecurePreferenceBoolean("get_location", false), true);
				CommonUtils.append(builder, "Analytics: Carrier", vocAccelerator.getSecurePreferenceBoolean("get_carrier", false), true);
				CommonUtils.append(builder, "Analytics: SessionLength", vocAccelerator.getSecurePreferenceBoolean("store_session", false), true);
				Logger.d(LOG_TAG, builder.toString());
			}
		});
	}


    
    /**
     * Logs all of the content that exists on the device with information about the content type,
     * as well as the downloaded state for each entry. Each entry is output as a separate line.
     * The logging operation is performed in a separate thread.
     * 
     * @param context Context
     * @throws Exception
     */
    public static void logExistingContent(final Context context) throws Exception {
		// Follows the same pattern as logCurrentConfiguration: the check runs on the caller's
		// thread and the cursor work runs on the executor.
		checkIfDebug();
		final Context appContext = context.getApplicationContext();
		sLogThread.submit(new Runnable() {
            @Override
            public void run() {
				final StringBuilder builder = new StringBuilder();
                // The header, the segment list and the column caption are logged as one message
                // before any feed rows.
                CommonUtils.append (builder, "***Logging Existing Content***", ":");
                // getSegments queries the provider here on the executor thread and appends the
                // resulting set.
                CommonUtils.append(builder, "Subscribed Segments", getSegments(appContext), true);
				CommonUtils.append(builder, "Id, Url, Type, Downloaded", "", true);
				Logger.d(LOG_TAG, builder.toString());
				builder.setLength(0);
				// The projection order fixes the indices read below: 0 _id, 1 contentId, 2 url, 3
				// feedtype, 4 resourceready, 5 syncPending, 6 segment.
				Cursor feedCursor = appContext.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, new String [] {"_id", "contentId", "url", "feedtype", "resourceready", "syncPending", "segment" }, null, null, null);
                // A null cursor logs nothing beyond the header, and an empty one logs "No Content
                // on the device" instead of rows.
                if (feedCursor != null) {
					if (feedCursor.moveToFirst()) {
						// Loop through all of the feeds
						while (!feedCursor.isAfterLast()) {
							String id = feedCursor.getString(0);
							feedCursor.getString(1);
							String url = feedCursor.getString(2);
							String type = feedCursor.getString(3);
							// Integer flags are compared with 1, so any other value, including 0,
							// reads as false.
							boolean isResourceReady = (feedCursor.getInt(4) == 1);
                            // Here a syncPending value of 1 marks the row as universal cache, and
                            // its segment column is then not read.
                            boolean isUniversalCache = (feedCursor.getInt(5) == 1);

                            // get segment name, consider fg segment as precache
                            String segment = "Universal Cache";
                            if (!isUniversalCache) {
                                segment = feedCursor.getString(6);
                                // Segments that AkaSessionHandler.isFgSegment accepts get the
                                // "Precache " prefix and all others get "Preposition "; an
                                // accepted segment news gives "Precache news".
                                segment = (AkaSessionHandler.isFgSegment(segment) ? "Precache " : "Preposition ") + segment;
                            }

							// For id 12, type image, resourceready 1 and segment "Precache news",
							// this builds "12, <url>, image, resourceReady-true ,Precache news".
							final String line = id+", "+url+", "+type+", resourceReady-"+isResourceReady+" ,"+ segment;
							// Each row is a separate Logger.d call, so rows appear as individual
							// log messages.
							Logger.d(LOG_TAG, line +"\n");
							feedCursor.moveToNext();
						}
					} else {
						Log.d (LOG_TAG, "No Content on the device");
					}
					// Closed once all rows are logged or the no-content message is written.
					feedCursor.close();
				}
			}
		});
    }

}
