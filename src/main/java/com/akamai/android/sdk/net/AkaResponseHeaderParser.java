package com.akamai.android.sdk.net;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the caching rules of a response from its headers (lower-case keys).
 */
public class AkaResponseHeaderParser {

    /**
     * Headers that describe the transfer, not the stored body.
     */
    private static final String[] TRANSFER_HEADERS = {"content-length", "transfer-encoding", "connection", "keep-alive"};

    private final Map<String, String> mHeaders;
    private final String mCacheControl;

    public AkaResponseHeaderParser(Map<String, String> headers) {
        mHeaders = (headers == null) ? new HashMap<String, String>() : headers;
        String cacheControl = mHeaders.get("cache-control");
        mCacheControl = (cacheControl == null) ? "" : cacheControl.toLowerCase(Locale.ROOT);
    }

    /**
     * A response may be stored unless it is marked no-store or private.
     */
    public boolean canDownload() {
        return !hasDirective("no-store") && !hasDirective("private");
    }

    public String getContentType() {
        return mHeaders.get("content-type");
    }

    /**
     * The headers to store with the body.
     */
    public Map<String, String> getBareHeaders() {
        Map<String, String> bare = new HashMap<>(mHeaders);
        bare.remove(null);
        for (String header : TRANSFER_HEADERS) {
            bare.remove(header);
        }
        return bare;
    }

    /**
     * Freshness lifetime in milliseconds: s-maxage or max-age, else Expires minus Date; 0 for
     * no-cache or when none is given.
     */
    public long getExpiry() {
        if (hasDirective("no-cache")) {
            return 0;
        }
        long maxAge = getDirectiveSeconds("s-maxage");
        if (maxAge < 0) {
            maxAge = getDirectiveSeconds("max-age");
        }
        if (maxAge >= 0) {
            return maxAge * 1000L;
        }
        long expires = parseDate(mHeaders.get("expires"));
        if (expires > 0) {
            long date = parseDate(mHeaders.get("date"));
            long expiry = expires - ((date > 0) ? date : System.currentTimeMillis());
            return Math.max(0, expiry);
        }
        return 0;
    }

    public boolean mustRevalidate() {
        return hasDirective("must-revalidate") || hasDirective("proxy-revalidate") || hasDirective("no-cache");
    }

    private boolean hasDirective(String name) {
        for (String directive : mCacheControl.split(",")) {
            String trimmed = directive.trim();
            if (trimmed.equals(name) || trimmed.startsWith(name + "=")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The directive's value in seconds, -1 when absent or not a number.
     */
    private long getDirectiveSeconds(String name) {
        for (String directive : mCacheControl.split(",")) {
            String trimmed = directive.trim();
            if (trimmed.startsWith(name + "=")) {
                try {
                    return Long.parseLong(trimmed.substring(name.length() + 1).replace("\"", "").trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private static long parseDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
