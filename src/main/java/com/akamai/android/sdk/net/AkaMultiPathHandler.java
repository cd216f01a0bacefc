/*
 * Decides which request urls take the multipath route and remembers, per host, which ip won a
 * race. Regex patterns come from a JSON array stored under url_list in the SDK shared preferences,
 * and match reparses them whenever that stored string changes. Winners are kept with an expiry
 * taken from stickyTime, and hosts with a race under way are tracked in a separate map.
 * selectMethod picks how a race is run from the current network quality.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AkaNetworkQualityHandler;
import com.akamai.android.sdk.internal.AnaNetworkQualityStatus;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class AkaMultiPathHandler {
    
	/**
	 * Method codes for races; selectMethod in this class only ever returns the first two.
	 */
	private static final int METHOD_CANCEL_LOSER = 0; //default
	public static final int METHOD_DOWNLD_ALL = 1;
	public static final int METHOD_USE_WINNING_IP = 2;
	public static final int METHOD_GHOST_ABORT = 3;
	public static final int METHOD_NO_DISTINCT_IP = 4;

	private final Context mContext;
    private final SharedPreferences mPreferences;
    private final CopyOnWriteArrayList<Pattern> mPatternList;
    private final ConcurrentHashMap<String, WinnerIP> mWinningIP;
    private final ConcurrentHashMap<String, String> mInProgressRaces;

	private static final String LOG_TAG = "MPathHandler";
	private String mUrlList = "";

	public AkaMultiPathHandler(Context context) {
		mContext = context.getApplicationContext();
		mPreferences = AnaUtils.getSDKSharedPreferences(mContext);
		mPatternList = new CopyOnWriteArrayList<>();
    	mWinningIP = new ConcurrentHashMap<>();
		mInProgressRaces = new ConcurrentHashMap<>();

		initPatterns();
	}
	
	public synchronized void initPatterns() {
		String urlList = mPreferences.getString("url_list", "");
		
		// Reparses only when the stored string differs from the last one seen, so repeated match
		// calls cost a preference read and a string compare; an unset preference equals the
		// initial mUrlList and parses nothing.
		if (!urlList.equals(mUrlList)) {
			mUrlList = urlList;
			try {
				JSONArray patternArray = new JSONArray(urlList);
				// The list is cleared only after the JSON parses, so malformed JSON keeps the
				// previous patterns, and since mUrlList is already updated the parse is not
				// retried until the stored string changes again.
				mPatternList.clear();
				for (int i = 0; i < patternArray.length(); ++i) {
					String curr = "";
					try {
						curr = patternArray.getString(i);
						mPatternList.add(Pattern.compile(curr));
					} catch (Exception e) {
						// A bad regex is skipped, and the rest of the array still loads.
						Logger.e("AkaSdkLogger-map", LOG_TAG + ": Invalid pattern: " + curr, e);
					}
				}
			} catch (Exception e) {
				Logger.e("AkaSdkLogger-map", LOG_TAG + ": initPattern", e);
			}
		}
	}
	
	public String getCompiledPatternList() {
		if (mPatternList != null) {
			return mPatternList.toString();
		}
		
		return "";
	}
	
	void addWinner(String hostname, String ip, int ipType) {
		// stickyTime is in seconds: 30 gives an expiry 30,000 ms after now, while 0 or an unset
		// value stores no winner at all.
		int timeout = mPreferences.getInt("stickyTime", 0);
		if (timeout > 0) {
			mWinningIP.put(hostname, new WinnerIP(ip, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeout), ipType));
		}
 	}
	
	WinnerIP getWinningIp(String host) {
		WinnerIP entry = mWinningIP.get(host);
		WinnerIP retVal = null;
		// Expired entries are not removed here, only ignored, and an entry with an empty ip counts
		// as no winner.
		if (entry != null && !TextUtils.isEmpty(entry.ip) && entry.expiry >= System.currentTimeMillis()) {
			retVal = entry;
		}
		
		return retVal;
	}
	
	void markRaceInProgress(String hostname) {
		try {
			mInProgressRaces.put(hostname, hostname);
		} catch (Exception e) {
			Logger.dd("AkaSdkLogger-map", "unable to mark race in progress " + e.getMessage());
		}
	}
	
	boolean isRaceInProgress(String hostname) {
		try {
			// ConcurrentHashMap.contains checks values, not keys; it still finds the host because
			// markRaceInProgress stores each hostname as its own value.
			return mInProgressRaces.contains(hostname);
		} catch (Exception e) {
			Logger.dd("AkaSdkLogger-map", "unable to check race in progress " + e.getMessage());
		}
		
		return false;
	}
	
	void clearRaceInProgress(String hostname) {
		try {
			mInProgressRaces.remove(hostname);
		} catch (Exception e) {
			Logger.dd("AkaSdkLogger-map", "unable to remove host from set " + e.getMessage());
		}
	}
	
	void clearWinnerIps() {
		mWinningIP.clear();
	}
	
	void removeWinningIp(String hostName) {
		mWinningIP.remove(hostName);
	}
	
	/**
	 * Checks if the URL has a match in the multipath patterns 
	 * @param url Must not be <code>null</code>.
	 */
	@SuppressWarnings("WeakerAccess")
	boolean match(String url) {
		// picks up a url_list changed by a config since the last request
		initPatterns();
		if (!mPatternList.isEmpty()) {
			for(Pattern pattern : mPatternList) {
				// find matches anywhere in the url, so a pattern needs anchors if it should match
				// only whole urls.
				if (pattern.matcher(url).find()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	int selectMethod()
	{
		AnaNetworkQualityStatus netQualStatus = AkaNetworkQualityHandler.getNetworkQuality(mContext);
		// Only a quality of 0 can lead to downloading on all paths, and even then not on a mobile
		// link whose subtype is unknown or below 3G.
		if (netQualStatus.networkQuality == 0)
		{
			if (netQualStatus.networkType == ConnectivityManager.TYPE_MOBILE
					&& (netQualStatus.networkSubType == TelephonyManager.NETWORK_TYPE_UNKNOWN
					|| !AnaUtils.is3GAndAbove(mContext, netQualStatus.networkSubType)))
			{ //mobile conn of unknown subtype or below 3g
				return METHOD_CANCEL_LOSER;
			}
			return METHOD_DOWNLD_ALL;
		}
		return METHOD_CANCEL_LOSER;
	}

	protected class WinnerIP {
		final String ip;
		final long expiry;
		final int ipType;
		
		WinnerIP(String ip, long expiry, int ipType) {
			this.ip = ip;
			this.expiry = expiry;
			this.ipType = ipType;
		}
	}
}
