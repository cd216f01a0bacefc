/*
 * Collects per-request measurements as key/value pairs in one map that starts out holding the
 * request url. Callers add entries through insert under the KEY_ constants and read the whole map
 * back with getStats. toString prints a fixed subset of the entries for logging.
 */
package com.akamai.android.sdk.net;

import java.util.HashMap;
import java.util.Map;

public class AkaHttpStatsCollector {

	public static final String KEY_TYPE = "s_type";
	static final String KEY_URL = "s_url";
	public static final String KEY_CONNECTION_TYPE = "s_connectionType";
	public static final String KEY_RESPONSECODE = "i_responseCode";
	public static final String KEY_CONTENT_LENGTH = "l_contentLength";
	public static final String KEY_CONTENT_LENGTH_HEADER = "s_contentLengthHeader";
	
	public static final String KEY_START_TIME = "l_timeStamp";
	public static final String KEY_DURATION = "l_duration";
	
	public static final String KEY_TTFB = "l_ttfb";
	
	public static final String KEY_SIGNAL_STRENGTH = "i_signalStrength";
	
	public static final String KEY_BATTERYLEVEL = "i_batteryLevel";
	
	public static final String KEY_ISCHARGING = "b_isCharging";
	
	public static final String KEY_LOCATION = "s_location";
	
	public static final String KEY_REDIRECTED = "s_redirected";

	public static final String KEY_MIME_TYPE = "s_mimeType";

	public static final String KEY_UNIQUEID = "s_uniqueId";

	public static final String KEY_REQUEST_TYPE = "s_requestType";

	public static final String KEY_CACHEABLE = "s_cacheable";

	public static final String KEY_PRECACHED = "s_pre_cached";

	public static final String KEY_READSTARTTIME = "s_read_start_time";
	
	public static final String KEY_CONNECTTIME = "s_connect_time";
	
	public static final String KEY_SENTREQUEST = "s_sent_request";
	
	public static final String KEY_RCVDRESPONSE = "s_rcvd_response";
	
	public static final String KEY_SERVER_PROFILE = "s_serverProfile";
	
	public static final String KEY_MAX_RWND = "l_maxRwnd";
	
	public static final String KEY_BROTLI_ENABLED = "s_brotliEnabled";
	public static final String KEY_BROTLI_USED = "s_brotliUsed";

	public static final String KEY_QUIC_ENABLED = "s_quic_enabled";

	public static final String KEY_REQUEST_SIZE = "l_requestHeaderSize";

	public static final String KEY_RESPONSE_HEADER_SIZE = "l_responseHeaderSize";

	public static final String KEY_AAAA_TRIES = "s_AAAATries";

	public static final String KEY_A_TRIES = "s_ATries";

	public static final String KEY_MULTIPATH_TYPE = "i_mpType";

	public static final String KEY_MULTIPATH_METHOD = "i_mpMethod";

	public static final String KEY_MULTIPATH_WINNER = "i_mpWinner";

	public static final String KEY_EXCEPTION_MESSAGE = "s_exception_message";

	public static final String KEY_REASONPHRASE = "s_reason_phrase";

	public static final String KEY_AMC_ID = "s_amcId";
	
	/**
	 * Label strings kept beside the keys; three are visible only inside this package and two are
	 * public.
	 */
	static final String TYPE_USER_CACHED = "CACHE_FETCH";
	public static final String TYPE_USER_CACHED_ADHOC = "CACHE_FETCH_ADHOC";
	public static final String TYPE_USER_NETWORK = "CACHE_MISS";
	static final String TYPE_SDK_DOWNLOAD = "CACHE_FILL";
	static final String TYPE_USER_OSCACHE = "CACHE_FETCH_OS";
	
	/**
	 * A plain HashMap with no locking, so inserts from several threads at once need outside
	 * synchronization; a later insert under the same key replaces the earlier value.
	 */
	private final Map<String, Object> mStatsMap;
	
	/**
	 * A null url leaves KEY_URL absent, because insert drops null values.
	 */
	public AkaHttpStatsCollector(String url) {
		mStatsMap = new HashMap<String, Object>();
		insert(KEY_URL, url);
	}
	
	/**
	 * Null keys or values are ignored rather than stored, so a missing measurement never
	 * overwrites an existing entry with null.
	 */
	public void insert(String key, Object value) {
		if (key != null && value != null) {
			mStatsMap.put(key, value);
		}
	}

	/**
	 * Returns the live map, not a copy, so changes the caller makes show up in this collector and
	 * in toString.
	 */
	public Map<String, Object> getStats() {
		return mStatsMap;
	}
	
	/**
	 * Prints eight entries in a fixed order and prints null for any entry not inserted; for
	 * example, a fresh collector for url u prints URL: u, Type: null, Connection: null and so on
	 * through Ttfb: null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("URL: ");
		sb.append(mStatsMap.get(KEY_URL));
		sb.append(", Type: ");
		sb.append(mStatsMap.get(KEY_TYPE));
		sb.append(", Connection: ");
		sb.append(mStatsMap.get(KEY_CONNECTION_TYPE));
		sb.append(", RespCode: ");
		sb.append(mStatsMap.get(KEY_RESPONSECODE));
		sb.append(", ContentLength: ");
		sb.append(mStatsMap.get(KEY_CONTENT_LENGTH));
		sb.append(", StartTime: ");
		sb.append(mStatsMap.get(KEY_START_TIME));
		sb.append(", Duration: ");
		sb.append(mStatsMap.get(KEY_DURATION));
		sb.append(", Ttfb: ");
		sb.append(mStatsMap.get(KEY_TTFB));
		return sb.toString();
	}
}
