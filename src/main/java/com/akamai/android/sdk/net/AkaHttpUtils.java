package com.akamai.android.sdk.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AkaNetworkQualityHandler;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helpers of the SDK's connections: stored response headers, cookies, the request's device
 * facts and the statistics record.
 */
public class AkaHttpUtils extends AkaHttpHelper {

    private static final String LOG_TAG = "AkaHttpUtils";

    /**
     * AkaHttpStatsCollector keys and the httpstats columns they are stored in.
     */
    private static final String[][] STATS_COLUMNS = {
            {"s_url", "url"}, {"s_uniqueId", "feedid"}, {"s_type", "downloadtype"},
            {"l_timeStamp", "timestamp"}, {"l_duration", "duration"}, {"l_ttfb", "ttfb"},
            {"i_batteryLevel", "batterylevel"}, {"b_isCharging", "ischarging"},
            {"s_connectionType", "connectiontype"}, {"s_location", "location"},
            {"i_signalStrength", "signalstrength"}, {"i_responseCode", "respcode"},
            {"l_requestHeaderSize", "requestheadersize"}, {"l_responseHeaderSize", "responseheadersize"},
            {"l_contentLength", "contentlength"}, {"s_mimeType", "mimetype"}, {"i_mpType", "mptype"},
            {"i_mpMethod", "mpmethod"}, {"i_mpWinner", "mpwinner"}, {"s_serverProfile", "serverprofile"},
            {"s_amcId", "amcid"}, {"s_quic_enabled", "quicEnabled"}, {"s_requestType", "requestType"},
            {"s_ATries", "v4Tries"}, {"s_AAAATries", "v6Tries"}, {"s_contentLengthHeader", "contentLengthHeader"},
            {"l_maxRwnd", "maxRwnd"}, {"s_brotliEnabled", "brotliEnabled"}, {"s_brotliUsed", "brotliUsed"},
            {"s_cacheable", "cacheable"}, {"s_exception_message", "exceptionMessage"},
            {"s_pre_cached", "precached"}, {"s_redirected", "redirected"}};

    private static Context getContext() {
        return VocAccelerator.getInstance().getAppContext();
    }

    /**
     * Sends the default cookie handler's cookies for url. The platform connection does this
     * itself for its own URL, so it is done here for QUIC and for connections to another URL
     * (an IP address); a request that already has a Cookie header keeps it.
     */
    public static void addCookies(URLConnection connection, URL url, boolean isQuic) {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler == null || connection == null || !isCookieHandledHere(connection, url, isQuic)
                || connection.getRequestProperty("Cookie") != null) {
            return;
        }
        try {
            List<String> cookies = cookieHandler.get(url.toURI(), connection.getRequestProperties()).get("Cookie");
            if (cookies != null && !cookies.isEmpty()) {
                connection.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
            }
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": addCookies", e);
        }
    }

    /**
     * Stores the response's cookies for url in the default cookie handler, where the platform
     * connection does not (see addCookies). A null connection (a cached response) stores none.
     */
    public static void setCookies(URLConnection connection, URL url, boolean isQuic) {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler == null || connection == null || !isCookieHandledHere(connection, url, isQuic)) {
            return;
        }
        try {
            cookieHandler.put(url.toURI(), connection.getHeaderFields());
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": setCookies", e);
        }
    }

    private static boolean isCookieHandledHere(URLConnection connection, URL url, boolean isQuic) {
        return isQuic || !url.getHost().equalsIgnoreCase(connection.getURL().getHost());
    }

    /**
     * "WIFI", the cell type, or "" when offline.
     */
    public static String getConnectionType() {
        Context context = getContext();
        return (context == null) ? "" : AnaUtils.getNetworkTypeName(context);
    }

    /**
     * The item's stored max-age in seconds.
     */
    public static int getMaxAge(AnaFeedItem item, SharedPreferences preferences) {
        return Math.max(0, item.getMaxAge());
    }

    /**
     * Reads headers stored by convertToStringHeaders into a mutable map with lower-case keys;
     * empty for null or unreadable text.
     */
    public static Map<String, String> parseHeadersFromString(String headers) {
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(headers)) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(headers);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key.toLowerCase(Locale.ROOT), json.getString(key));
            }
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": parseHeadersFromString", e);
        }
        return map;
    }

    public static String convertToStringHeaders(Map<String, String> headers) {
        return (headers == null) ? "" : new JSONObject(headers).toString();
    }

    public static boolean containsRevalidationHeaders(String headers) {
        Map<String, String> map = parseHeadersFromString(headers);
        return !TextUtils.isEmpty(map.get("last-modified")) || !TextUtils.isEmpty(map.get("etag"));
    }

    /**
     * An entity tag in quotes, as If-None-Match takes it; a quoted or weak tag is kept as it is.
     */
    public static String getQuotedString(String value) {
        if (value.startsWith("\"") || value.startsWith("W/")) {
            return value;
        }
        return "\"" + value + "\"";
    }

    /**
     * Flattens response headers to one value per name, joined with ", ", without the status
     * line. Set-Cookie values are kept apart as a JSON array.
     */
    public static Map<String, String> convertToWebViewHeaders(Map<String, List<String>> headers, boolean lowerCaseKeys) {
        Map<String, String> map = new HashMap<>();
        if (headers == null) {
            return map;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            if (key == null || entry.getValue() == null) {
                continue;
            }
            if (lowerCaseKeys) {
                key = key.toLowerCase(Locale.ROOT);
            }
            if (key.equalsIgnoreCase("set-cookie") || key.equalsIgnoreCase("set-cookie2")) {
                map.put(key, new JSONArray(entry.getValue()).toString());
            } else {
                map.put(key, TextUtils.join(", ", entry.getValue()));
            }
        }
        return map;
    }

    /**
     * After a 304: the fresh headers replace the cached ones of the same name, and the item's
     * headers, refresh time, max-age and must-revalidate are stored and set on the item.
     */
    public static void updateResponseHeaders(Map<String, String> freshHeaders, Map<String, String> cachedHeaders,
                                             Context context, AnaFeedItem item) {
        Map<String, String> merged = new HashMap<>(cachedHeaders);
        merged.putAll(freshHeaders);
        AkaResponseHeaderParser parser = new AkaResponseHeaderParser(merged);
        String headers = convertToStringHeaders(parser.getBareHeaders());
        long now = System.currentTimeMillis();
        int maxAge = (int) (parser.getExpiry() / 1000L);
        boolean mustRevalidate = parser.mustRevalidate();

        ContentValues values = new ContentValues();
        values.put("responseheaders", headers);
        values.put("refreshtimestamp", now);
        values.put("maxage", maxAge);
        values.put("mustRevalidate", mustRevalidate ? 1 : 0);
        context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + item.getId()),
                values, null, null);
        item.setRespHeaders(headers);
        item.setRefreshTimeStamp(now);
        item.setMaxAge(maxAge);
        item.setMustRevalidate(mustRevalidate);
    }

    /**
     * The Akamai-Mobile-Connectivity value: the network quality while congestion control is on,
     * "" (not sent) otherwise and for cache fills.
     */
    public static String getAMCHeaderString(boolean isCacheFill) {
        Context context = getContext();
        if (context == null || isCacheFill || !AnaUtils.isCongestionControlEnabled()) {
            return "";
        }
        return AkaNetworkQualityHandler.getInstance(context).getResponseStr();
    }

    public static boolean isJPGRequest(URI uri) {
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        path = path.toLowerCase(Locale.ROOT);
        return path.endsWith(".jpg") || path.endsWith(".jpeg");
    }

    /**
     * No rewrite of the request URL is configured, so the URL is kept (null).
     */
    public static String getAkaUrl(URL url, String method) {
        return null;
    }

    /**
     * The URL as reported in statistics: without its query while ignore_query is on.
     */
    public static String getUrl(String url) {
        int query = url.indexOf('?');
        if (query >= 0 && VocAccelerator.getInstance().getSecurePreferenceBoolean("ignore_query", false)) {
            return url.substring(0, query);
        }
        return url;
    }

    public static long getHeaderSize(Map<String, String> headers) {
        long size = 0;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            size += ((entry.getKey() == null) ? 0 : entry.getKey().getBytes().length)
                    + ((entry.getValue() == null) ? 0 : entry.getValue().getBytes().length);
        }
        return size;
    }

    public static int getBatteryLevel(Context context) {
        return AnaUtils.getBatteryLevel(context);
    }

    public static boolean isCharging(Context context) {
        return AnaUtils.isBatteryCharging(context);
    }

    /**
     * "latitude,longitude" of the last known fix while get_location is on, else "".
     */
    public static String getLocation() {
        Context context = getContext();
        if (context == null || !VocAccelerator.getInstance().getSecurePreferenceBoolean("get_location", false)) {
            return "";
        }
        Location location = AnaUtils.getLocation(context);
        return (location == null) ? "" : location.getLatitude() + "," + location.getLongitude();
    }

    /**
     * The cell signal level while get_sigstrength is on, else -1.
     */
    public static int getSignalStrength() {
        Context context = getContext();
        if (context == null || !VocAccelerator.getInstance().getSecurePreferenceBoolean("get_sigstrength", false)) {
            return -1;
        }
        return AnaUtils.getSignalStrength(context);
    }

    /**
     * The active network's maximum TCP receive buffer (the third of its TCP buffer sizes), 0 when
     * unknown.
     */
    public static long getRmemMax() {
        Context context = getContext();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String[] sizes = AnaUtils.getTcpBuffSizes(cm, context, cm.getActiveNetworkInfo()).trim().split(",");
            return (sizes.length > 2) ? Long.parseLong(sizes[2].trim()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Stores a request's statistics in the httpstats table for the analytics upload.
     */
    public static void insertHttpStats(AkaHttpStatsCollector data) {
        Context context = getContext();
        Map<String, Object> stats = data.getStats();
        ContentValues values = new ContentValues();
        for (String[] column : STATS_COLUMNS) {
            Object value = stats.get(column[0]);
            if (value != null) {
                values.put(column[1], value.toString());
            }
        }
        context.getContentResolver().insert(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, values);
    }

    /**
     * Marks an SDK control-path request: no request statistics, and a request of the SDK itself.
     */
    public static void setControlPathHeaders(HttpsURLConnection connection) {
        connection.setRequestProperty(SDK_LOGGING_IDENTIFIER, "false");
        connection.setRequestProperty("x-user-type", "sdk");
    }

    /**
     * Cache-Control directives of a request.
     */
    public static class CacheControlRequestParser {
        private boolean mNoStore;
        private boolean mNoCache;
        private int mMaxStale = Integer.MIN_VALUE;
        private int mMaxAge = -1;

        public CacheControlRequestParser(String value) {
            for (String directive : value.toLowerCase(Locale.ROOT).split(",")) {
                String[] parts = directive.trim().split("=", 2);
                String name = parts[0].trim();
                String argument = (parts.length > 1) ? parts[1].replace("\"", "").trim() : null;
                if (name.equals("no-store")) {
                    mNoStore = true;
                } else if (name.equals("no-cache")) {
                    mNoCache = true;
                } else if (name.equals("max-stale")) {
                    mMaxStale = (argument == null) ? -1 : toSeconds(argument, Integer.MIN_VALUE);
                } else if (name.equals("max-age")) {
                    mMaxAge = (argument == null) ? -1 : toSeconds(argument, -1);
                }
            }
        }

        private static int toSeconds(String argument, int invalid) {
            try {
                return Math.max(0, Integer.parseInt(argument));
            } catch (NumberFormatException e) {
                return invalid;
            }
        }

        public boolean isNoStore() {
            return mNoStore;
        }

        public boolean isNoCache() {
            return mNoCache;
        }

        /**
         * Seconds of staleness accepted: Integer.MIN_VALUE when absent, -1 for any.
         */
        public int getMaxStale() {
            return mMaxStale;
        }

        /**
         * Seconds, or -1 when absent.
         */
        public int getMaxAge() {
            return mMaxAge;
        }
    }
}
