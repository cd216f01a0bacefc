/*
 * Routes content-resolver queries, inserts, updates, deletes and bulk inserts for feed items,
 * content sources, usage stats, events, feed policy, segments, deleted feeds and message lists to
 * an AnaDatabaseAccess instance, choosing the operation by matching the URI against a static
 * UriMatcher table. onCreate must run first: it initializes the contract, fills the matcher and
 * opens the database access object. Every later call first makes sure the database is reachable,
 * reopening it once if needed, and returns null or 0 when it still is not. Queries register the
 * request URI for change notification; insert, delete and update send change notifications on
 * chosen URIs.
 */
package com.akamai.android.sdk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.model.AnaFeedItem;

/**
 * Content provider that exposes the sqlite database.
 */
public class AnaContentProvider extends ContentProvider {

    //URIMatcher codes
    final static int FEED_ITEMS = 10;
    /**
     * Each code only has to differ from the others and from UriMatcher.NO_MATCH (-1); the numbers
     * carry no order. Codes without private are visible to other classes in this package.
     */
    final static int FEED_ITEM_ID = 20;
    private final static int FEED_ITEMS_FILTER = 30;
    final static int CONTENT_SOURCES = 40;
    private final static int CONTENT_SOURCE_FILTER = 60;
    private final static int CONTENT_SOURCE_ID = 50;
    final static int HTTP_STATS = 200;
    final static int SESSION_STATS = 210;
    final static int USER_EVENTS = 220;
    final static int LOG_EVENT = 230;
    final static int FEED_POLICY = 240;
    final static int SEGMENT_SUBSCRIPTION = 250;
    private final static int DELETED_FEEDS = 260;
    private final static int FEED_ITEMS_COUNT = 130;
    private final static int FEED_STATS = 290;
    final static int MESSAGE_LIST = 300;

    /**
     * Static, so it is shared by every provider instance; the root code NO_MATCH means any URI
     * that fits no registered pattern matches -1 and falls to each switch's default branch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);


    /**
     * Opened eagerly in onCreate and reopened on demand by setupDbAccessIfNeeded.
     */
    private AnaDatabaseAccess mDao;

    public AnaContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // The contract is initialized with the context before the matcher table is built from
        // AnaProviderContract.AUTHORITY.
        AnaProviderContract.initialize(getContext());
        AnaContentProvider.initialize();
        mDao = new AnaDatabaseAccess(getContext());
        // If this open leaves the database unreachable, each later call retries the open through
        // setupDbAccessIfNeeded.
        mDao.open();
        return false;
    }

    /**
     * Returns true at once when the database is already accessible; otherwise calls open a single
     * time and reports whether that made it accessible.
     */
    private boolean setupDbAccessIfNeeded() {
        boolean canUseDb = mDao.isDatabaseAccessible();
        if (!canUseDb) {
            mDao.open();
            canUseDb = mDao.isDatabaseAccessible();
        } else {
            canUseDb = true;
        }
        return canUseDb;
    }

    /**
     * Returns null when the database cannot be reached; an unmatched URI throws
     * IllegalArgumentException instead.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor;

        if(!setupDbAccessIfNeeded())
            return null;

        switch (sURIMatcher.match(uri)) {

            case FEED_ITEMS:
                cursor = mDao.getFeedItems(uri, projection, selection,
                        selectionArgs,
                        sortOrder);
                break;
            case FEED_ITEM_ID:
                // A per-id lookup is honored only without a selection; any selection yields a null
                // cursor, not an error, so no notification URI is set either.
                if(TextUtils.isEmpty(selection)) {
                    cursor = mDao.getFeedItem(uri.getLastPathSegment());
                } else
                    cursor = null;
                break;

            case FEED_ITEMS_FILTER:
                // Only the URI and selection reach the DAO here; projection, selectionArgs and
                // sortOrder are dropped.
                cursor = mDao.getFilteredFeedItems(uri, selection);
                break;

            case CONTENT_SOURCES:
            // Both patterns share one call; the filter segment stays inside the URI handed to the
            // DAO.
            case CONTENT_SOURCE_FILTER:
                cursor = mDao.getContentSources(uri, projection, selection,
                        selectionArgs, sortOrder);
                break;

            case CONTENT_SOURCE_ID:
                // The last path segment is the source key, so contentsources/news reads the source
                // "news".
                cursor = mDao.getContentSource(uri.getLastPathSegment());
                break;
            case FEED_ITEMS_COUNT:
                cursor = mDao.getFilteredCount(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case HTTP_STATS:
                cursor = mDao.getHttpConsumptionStats(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case SESSION_STATS:
                cursor = mDao.getSessionStats(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case USER_EVENTS:
                cursor = mDao.getUserEvents(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case LOG_EVENT:
                cursor = mDao.getEventLogs(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case FEED_POLICY:
                cursor = mDao.getFeedPolicy(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case SEGMENT_SUBSCRIPTION:
                cursor = mDao.getSegment(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case DELETED_FEEDS:
                cursor = mDao.getDeletedFeeds(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case MESSAGE_LIST:
                // Unlike the other branches, the URI is not passed on.
                cursor = mDao.getMessageList(projection, selection, selectionArgs, sortOrder);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Make sure that potential listeners are getting notified
        if (cursor != null && getContext() != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Unlike query, an unmatched URI returns null rather than throwing; only the feed-item and
     * content-source branches can return a non-null URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        if(!setupDbAccessIfNeeded())
            return null;

        switch (sURIMatcher.match(uri)) {
            case FEED_ITEMS:
            case FEED_ITEM_ID:
                // The returned URI comes from the DAO, and this branch sends no change
                // notification.
                uri = mDao.addFeedItem(values);
                break;

            case CONTENT_SOURCES:
                // Only a successful add notifies observers and returns the original request URI.
                final boolean result = mDao.addContentSource(values);
                if (result) {
                    if (getContext() != null)
                        getContext().getContentResolver().notifyChange(uri, null);
                    return uri;
                }
                // if above condition fails,NULL is returned
                uri = null;
                break;

            // From here on, writes return null whatever their outcome and notify no one.
            case HTTP_STATS:
                mDao.addHttpConsumptionStats(values);
                uri = null;
                break;

            case SESSION_STATS:
                mDao.addSessionStats(values);
                uri = null;
                break;

            case USER_EVENTS:
                mDao.addUserEvent(values);
                uri = null;
                break;

            case LOG_EVENT:
                mDao.addEventLog(values);
                uri = null;
                break;

            case FEED_POLICY:
                mDao.addOrUpdateFeedPolicy(values);
                uri = null;
                break;

            case SEGMENT_SUBSCRIPTION:
                mDao.addOrUpdateSegment(values);
                uri = null;
                break;

            case DELETED_FEEDS:
                mDao.addDeletedFeeds(values);
                uri = null;
                break;
            case MESSAGE_LIST:
                mDao.addOrUpdateMessageList(values);
                uri = null;
                break;

            default:
                uri = null;
        }

        return uri;
    }

    /**
     * Returns 1 after any matched delete regardless of how many rows went, 0 only when the
     * database is unreachable, and throws for an unmatched URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        if(!setupDbAccessIfNeeded())
            return 0;

        switch (sURIMatcher.match(uri)) {
            case FEED_ITEMS:
                mDao.deleteFeeds(selection, selectionArgs);
                break;
            case FEED_ITEM_ID:
                // As in query, a per-id delete is skipped when a selection is given, yet the
                // method still returns 1.
                if (TextUtils.isEmpty(selection)) {
                    mDao.deleteFeedItem(uri.getLastPathSegment());

                    // Make sure that potential listeners are getting notified
                    if (getContext()!=null) {
                        // Observers of the feed list and of the deleted-feed URI are notified, not
                        // the item URI; no other delete branch notifies anyone.
                        getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDS, null);
                        getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
                    }
                }
                break;
            case HTTP_STATS:
                mDao.deleteHttpConsumptionStats(selection, selectionArgs);
                break;
            case SESSION_STATS:
                mDao.deleteSessionStats(selection, selectionArgs);
                break;
            case USER_EVENTS:
                mDao.deleteUserEvents(selection, selectionArgs);
                break;
            case LOG_EVENT:
                mDao.deleteEventLogs(selection, selectionArgs);
                break;
            case FEED_POLICY:
                // Selection and arguments are ignored; the policy is cleared through a call with
                // no filter.
                mDao.deleteFeedPolicy();
                break;
            case SEGMENT_SUBSCRIPTION:
                mDao.deleteSegment(selection, selectionArgs);
                break;
            case DELETED_FEEDS:
                mDao.deleteDeletedFeeds(selection, selectionArgs);
                break;
            case MESSAGE_LIST:
                mDao.deleteMessageList(selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Holds the DAO's row count, which is the return value.
        int updatedRows = 0;

        if(!setupDbAccessIfNeeded())
            return 0;

        switch (sURIMatcher.match(uri)) {
            case FEED_ITEMS:
                updatedRows = mDao.updateFeeds(values, selection, selectionArgs);
                break;
            case FEED_ITEM_ID:
                final String itemId = uri.getLastPathSegment();
                // The id comes from the last path segment and the selection is passed on as well,
                // so both may narrow the update.
                updatedRows = mDao.updateFeed(itemId, values, selection, selectionArgs);
                break;
            case CONTENT_SOURCE_ID:
                final String sourceName = uri.getLastPathSegment();
                updatedRows = mDao.updateContentSource(sourceName, values, selection,
                        selectionArgs);
                break;
            case FEED_STATS:
                updatedRows = mDao.updateFeedStats(values, selection, selectionArgs);
                break;
            case SEGMENT_SUBSCRIPTION:
                updatedRows = mDao.updateSegment(values, selection, selectionArgs);
                break;

            case MESSAGE_LIST:
                updatedRows = mDao.updateMessageList(values, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Make sure that potential listeners are getting notified
        if (values != null) {
            // getAsInteger yields null when the status key is missing or not convertible, which
            // skips the deleted-feed notification.
            final Integer feedState = values.getAsInteger("status");

            // status 2 marks a deleted feed
            if (feedState != null && feedState == AnaFeedItem.STATUS_MARKED_FOR_DELETE) {
                if (getContext()!=null)
                    getContext().getContentResolver().notifyChange
                            (AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
            }
        }
        // The request URI is notified after every matched update, even when updatedRows is 0.
        if (getContext()!=null)
            getContext().getContentResolver().notifyChange(uri, null);

        // Except for feed stats, observers of the feed filter URI with the query
        // ?resourceready=true appended are also notified.
        if (sURIMatcher.match(uri) != FEED_STATS) {
            Uri.Builder builder = AnaProviderContract.CONTENT_URI_FEEDS_FILTER.buildUpon();
            builder.appendQueryParameter("resourceready",
                    Boolean.toString(true));
            Uri feedSrcUri = builder.build();
            if (getContext()!=null)
                getContext().getContentResolver().notifyChange(feedSrcUri, null);
        }

        return updatedRows;
    }


    /**
     * The database check runs before the null check, so null arguments return 0 rather than
     * throwing when the database is unreachable.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if(!setupDbAccessIfNeeded())
            return 0;

        if (uri == null || values == null)
            throw new IllegalArgumentException("Method arguments cannot be null");

        // The raw match code goes to the DAO, so an unmatched URI arrives there as -1 instead of
        // throwing here.
        int match = sURIMatcher.match(uri);

        return mDao.bulkInsert(match, values);
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * UriMatcher tries sibling patterns in the order they were added, so the fixed "filter"
     * segments must come before the "*" wildcards; otherwise feeditems/filter would match
     * FEED_ITEM_ID. A bare contentsources/filter matches no code and falls to the default
     * branches.
     */
    private static void initialize() {
        // to get all items ie. feed items
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems", FEED_ITEMS);

        // to get all items with filtering option
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/filter", FEED_ITEMS_FILTER);
        // Any one extra segment still maps to the filter code, e.g. feeditems/filter/news.
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/filter/*", FEED_ITEMS_FILTER);

        // to get a specific feed item
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/*", FEED_ITEM_ID);

        // to get a number of items
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditemcount", FEED_ITEMS_COUNT);

        //to get all content sources
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources", CONTENT_SOURCES);

        //to get all content sources with filtering option
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources/filter/*", CONTENT_SOURCE_FILTER);

        //to get a specific content source
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources/*", CONTENT_SOURCE_ID);

        //to get http consumption stats
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "httpstats", HTTP_STATS);

        //for session stats
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "sessionstats", SESSION_STATS);

        //for user events
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "userevents", USER_EVENTS);

        //for log events
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "eventlogs", LOG_EVENT);
        //for user feed policy
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feedpolicy", FEED_POLICY);

        //for segments
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "segments", SEGMENT_SUBSCRIPTION);

        //for tracking deleted feeds
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "deletedfeeds", DELETED_FEEDS);

        //for feed stats
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "feedstats", FEED_STATS);

        //for message list
        sURIMatcher.addURI(AnaProviderContract.AUTHORITY, "messagelist", MESSAGE_LIST);
    }
}
