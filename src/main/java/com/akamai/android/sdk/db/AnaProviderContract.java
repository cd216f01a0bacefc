/*
 * Builds the content URIs of the SDK's provider from the app package, and turns string collections
 * into SQL IN clauses with quoted literals. Every URI field, and AUTHORITY, stays null until
 * initialize runs, so it must be called before any of them is read.
 */
package com.akamai.android.sdk.db;

import android.content.Context;
import android.net.Uri;

import java.util.Collection;

/**
 * The authority and URIs of AnaContentProvider. The authority follows the app's package, so the
 * manifest declares the provider as "&lt;package&gt;.anaprovider".
 */
public class AnaProviderContract {

    /**
     * Null until initialize; after it, the package name followed by ".anaprovider".
     */
    public static String AUTHORITY;

    public static Uri CONTENT_URI_FEEDS;
    public static Uri CONTENT_URI_FEEDS_FILTER;
    public static Uri CONTENT_URI_FEED_DELETED;
    public static Uri CONTENT_URI_SOURCES;
    public static Uri CONTENT_URI_FEED_POLICY;
    public static Uri CONTENT_URI_SEGMENT_SUBSCRIPTION;
    public static Uri DELETED_FEEDS_URI;
    public static Uri HTTP_CONSUMPTION_STATS_URI;
    public static Uri ACTIVITY_SESSION_STATS_URI;
    public static Uri USER_EVENTS_URI;
    public static Uri EVENT_LOG_URI;
    public static Uri MESSAGELIST_URI;

    /**
     * The columns AnaFeedController reads by position when it builds a web feed item.
     */
    public static final String[] WEBFEEDITEM_COLUMNS = {"_id", "url", "resourceready",
            "refreshtimestamp", "maxage", "parentid", "childid", "responseheaders", "policyid",
            "videofile", "feedtype", "scope", "viewcount", "accessts", "syncPending", "segment",
            "size", "mustRevalidate"};

    /**
     * Synchronized so two callers initializing at once do not interleave their field writes; each
     * call rebuilds the authority and every URI.
     */
    public static synchronized void initialize(Context context) {
        AUTHORITY = context.getPackageName() + ".anaprovider";
        CONTENT_URI_FEEDS = uri("feeditems");
        CONTENT_URI_FEEDS_FILTER = uri("feeditems/filter");
        CONTENT_URI_SOURCES = uri("contentsources");
        CONTENT_URI_FEED_POLICY = uri("feedpolicy");
        CONTENT_URI_SEGMENT_SUBSCRIPTION = uri("segments");
        DELETED_FEEDS_URI = uri("deletedfeeds");
        CONTENT_URI_FEED_DELETED = DELETED_FEEDS_URI;
        HTTP_CONSUMPTION_STATS_URI = uri("httpstats");
        ACTIVITY_SESSION_STATS_URI = uri("sessionstats");
        USER_EVENTS_URI = uri("userevents");
        EVENT_LOG_URI = uri("eventlogs");
        MESSAGELIST_URI = uri("messagelist");
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    /**
     * A whole selection, "_id IN ('a','b')", for callers that pass no selection arguments; an
     * empty collection matches nothing.
     */
    public static String getIdSelectionClause(Collection<String> ids) {
        return inClause("_id", ids);
    }

    public static String getProviderSelectionClause(Collection<String> providers) {
        return inClause("provider", providers);
    }

    /**
     * Builds the clause as text, without selection arguments, so each value is embedded as a
     * quoted literal.
     */
    private static String inClause(String column, Collection<String> values) {
        StringBuilder clause = new StringBuilder(column).append(" IN (");
        String separator = "";
        for (String value : values) {
            // Single quotes are doubled so a value cannot end its literal early; the separator is
            // empty before the first value and a comma after, so column provider with {"x","it's"}
            // gives provider IN ('x','it''s').
            clause.append(separator).append('\'').append(value.replace("'", "''")).append('\'');
            separator = ",";
        }
        return clause.append(')').toString();
    }
}
