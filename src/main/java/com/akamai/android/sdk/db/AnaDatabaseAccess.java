package com.akamai.android.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Data access layer for the SDK's database tables
 */
class AnaDatabaseAccess {

    private static final String LOG_TAG = "AnaDatabaseAccess";
    /**
     * The value SQLiteDatabase insert methods return when no row was written.
     */
    private static final int SQLITE_ERROR = -1;

    private SQLiteDatabase database; 
    private AnaDatabaseSchema databaseHelper;
    private final Context mContext;

    /**
     * Default projection for feed items. Cursor column positions follow the order of this array.
     */
    private final String[] feedItemColumns = {"_id", "provider", "title",
            "summary", "thumbfile", "url", "videofile", "feedtype", "size",
            "timestamp", "resourceready", "duration", "preference",
            "viewbookmark", "viewcount", "expirydate", "saved", "priority",
            "hidden", "shareurl", "creationtimestamp", "categories", "adserver",
            "tags", "preferredstream", "source","metadata","status","keyserver", "drmstatus","parentid","scope",
            "childid", "responseheaders","policyid", "refreshtimestamp", "maxage", "persisttoexpiration",
            "paused","contentId", "lowcost_map_use", "lowcost_map_url", "lowcost_map_host", "sourcePath"
            , "syncPending", "downloadState", "bytesDownloaded",
            "downloadFailureErrorCode","markForDownloadTimestamp","downloadCompletionTimestamp","accessts",
            "drmfile","maxdurationtocache","storagePreference","downloadInitiatedTimestamp","preferredquality", "availability_ts"
            ,"segment"};

    private final String[] contentSourceColumns = { "_id", "name", "url",
            "subscribed", "thumbfile", "signinrequired", "urlAuthRequired", "description", "language" };

    private final String[] httpStatsColumns = { "_id", "feedid", "url", "downloadtype",
            "timestamp","duration","ttfb","batterylevel","ischarging","connectiontype","location","signalstrength","respcode",
            "requestheadersize", "responseheadersize","contentlength", "mimetype",
            "mptype", "mpmethod","mpwinner","serverprofile", "amcid", "quicEnabled", "requestType",
            "v4Tries", "v6Tries", "contentLengthHeader", "maxRwnd", "brotliEnabled", "brotliUsed", "cacheable", "tpResult", "sessionId"
            , "exceptionMessage", "precached","redirected"};

    private final String[] sessionStatsColumns = { "_id", "timestamp", "duration", "name"};

    private final String[] userEventColumns = { "_id", "name", "starttime", "stoptime", "connectiontype", "sessionId"};

    private final String[] eventLogColumns = {"_id", "name", "timestamp", "sessionId"};

    private final String[] feedPolicyColumns = {"policyid", "policytype", "displaywhenoffline", "mincontentexpiry"};

    private final String[] segmentSubscriptionColumns = { "sgmntlname", "sgmntsname","httpts","timestamp", "subscribed", "downloadManifestTS","fgSegment"};

    private final String[] deletedFeedsColumns = { "_id","timestamp"};

    private final String[] messageListColumns = {"endpoint", "frequency", "timestamp"};

    /**
     * Constructor for AnaDatabaseAccess
     * @param context application context
     */
    AnaDatabaseAccess(Context context) {
        mContext = context;

        // The default handler acts when the platform detects a corrupt file. open adds its own
        // cleanup for failures that surface as exceptions.
        DatabaseErrorHandler errorHandler = new DefaultDatabaseErrorHandler();
        databaseHelper = new AnaDatabaseSchema(context, errorHandler);
    }

    /**
     * Opens the database for read and write access
     */
    public synchronized void open() throws SQLException {
        try {
            database = databaseHelper.getWritableDatabase();
            // Foreign key enforcement is a per-connection SQLite setting that starts off, so it
            // has to be reissued after every open, including the reopen below. VACUUM then
            // rebuilds the file, so opening costs time proportional to the database size.
            database.execSQL("PRAGMA foreign_keys=ON");
            database.execSQL("VACUUM");
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map",LOG_TAG +": open: ", e);
            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(mContext).edit();
            editor.putLong("last_db_corruption_ts"
                    ,Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis()).apply();
            // A null database means getWritableDatabase itself failed, so the file is treated as
            // unusable. It is deleted together with its journal, shared-memory and write-ahead
            // sidecars, so a new file is never paired with a stale journal.
            if (database == null) {
                // clear sqlite files as database has become corrupt
                String databasePath = mContext.getDatabasePath("feed.db").getPath();
                deleteFile(databasePath);
                deleteFile(databasePath+"-journal");
                deleteFile(databasePath+"-shm");
                deleteFile(databasePath+"-wal");
                // Only one retry is made. If it fails too, the exception is just logged and
                // database may stay null, which isDatabaseAccessible then reports.
                try {
                    database = databaseHelper.getWritableDatabase();
                    database.execSQL("PRAGMA foreign_keys=ON");
                    database.execSQL("VACUUM");
                } catch (Exception e1) {
                    Logger.e("AkaSdkLogger-map",LOG_TAG +": open: exception within exception handling: ", e1);
                }

                // invalidate the map cache
                AkaMap.getInstance().clearMapCache();
            } else {
                database.close();
                database = null;
            }
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map",LOG_TAG +": open: Non SQL exception: ", e);
        }
    }

    /**
     * delete file
     * @param path file path
     */
    private void deleteFile(String path) {
        File oldAnaFile = new File(path);
        // A missing file is not an error. The result of delete is ignored.
        if (!oldAnaFile.exists()) {
            return;
        }
        oldAnaFile.delete();
    }

    /**
     * Closes the database
     */
    private void close() {
        // The database field keeps its reference after this, so callers check isOpen rather than
        // null.
        databaseHelper.close();
    }

    /**
     * Adds a FeedItem to the database
     * @param feedDefinitionItem feed item to add
     */
    public Uri addFeedItem(final ContentValues feedDefinitionItem) {
        Uri uri = null;
        try {
            // insertOrThrow throws instead of returning -1, so the uri stays null and
            // VocAccelerator is not told about a row that was never stored.
            database.insertOrThrow("feeditem", null, feedDefinitionItem);
            // For example, _id "abc" gives "feeditems/abc".
            uri = Uri.parse("feeditems/" + feedDefinitionItem.getAsString("_id"));
            VocAccelerator.getInstance().onInsert(feedDefinitionItem.getAsString("_id"),feedDefinitionItem.getAsString("url"));
        } catch (SQLiteFullException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
            handleDiskIOError();
        }  catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
        }
        return uri;
    }

    /**
     * Adds a Content Source item to the database
     * @param contentSource content source item
     * @return true if successful
     */
    public boolean addContentSource(final ContentValues contentSource) {
        boolean added = false;
        try {
            database.insertOrThrow("contentsource", null, contentSource);
            added = true;
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
        }
        return added;
    }

    /**
     * Updates a feed item
     * @param id feed item id
     * @param feedDefinitionItem fields and values that are to be updated
     * @return number of updated items
     */
    public int updateFeed(String id, ContentValues feedDefinitionItem, String selection, String[] selectionArgs) {
        int number = 0;
        try {
            if (selection != null && !selection.isEmpty()) {
                // The quoted id is ANDed with the caller's selection, for example _id='a' and
                // <selection>. selectionArgs bind only placeholders in the caller's selection and
                // are dropped when there is none.
                number = database.update("feeditem", feedDefinitionItem, "_id=" + quotifyString(id) + " and " + selection, selectionArgs);
            } else {
                number = database.update("feeditem", feedDefinitionItem, "_id=" + quotifyString(id), null);
            }

            // VocAccelerator is told only when exactly one row changed and the update touched
            // resourceready.
            if (number == 1 && feedDefinitionItem.containsKey("resourceready")) {
                VocAccelerator.getInstance().onUpdate(id,feedDefinitionItem.getAsBoolean("resourceready"));
            }
        } catch (SQLiteFullException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
            handleDiskIOError();
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
        }
        return number;
    }

    /**
     * Updates a bunch of feed items
     * @param feedDefinitionItem fields and values that are to be updated
     * @return number of updated items
     */
    public int updateFeeds(ContentValues feedDefinitionItem, String selection, String[] selectionArgs) {
        int number = 0;
        try {
            number = database.update("feeditem", feedDefinitionItem, selection, selectionArgs);
        } catch (SQLiteFullException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
            handleDiskIOError();
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
        }
        return number;
    }

    /**
     * Update content source item
     * @param id id of item to update
     * @param contentSource fields and values that are to be updated
     * @return number of updated items
     */
    public int updateContentSource(String id, final ContentValues contentSource, String selection, String[] selectionArgs) {
        // Unlike updateFeed, nothing is caught here, so SQL errors reach the caller.
        int number = 0;
        if (selection != null && !selection.isEmpty()) {
            number = database.update("contentsource", contentSource, "_id=" + quotifyString(id) + " and " + selection, selectionArgs);
        } else {
            number = database.update("contentsource", contentSource, "_id=" + quotifyString(id), null);
        }

        return number;
    }
    /**
     * Update feed item's stats
     * @param feed fields and values that are to be updated
     * @param selection db selection
     * @param selectionArgs db selection arguments
     * @return number of updated items
     */
    public int updateFeedStats(ContentValues feed, String selection, String[] selectionArgs) {
        int number = 0;
        // An empty selection updates every feed row, and any args are ignored.
        if (!TextUtils.isEmpty(selection)) {
            number = database.update("feeditem", feed, selection, selectionArgs);
        } else {
            number = database.update("feeditem", feed, null, null);
        }
        return number;
    }

    /**
     * Update message list
     * @param message message
     * @param selection db selection
     * @param selectionArgs db selection arguments
     * @return number of updated items
     */
    public int updateMessageList(ContentValues message, String selection, String[] selectionArgs) {
        int number = 0;
        if (!TextUtils.isEmpty(selection)) {
            number = database.update("messagelist", message, selection, selectionArgs);
        } else {
            number = database.update("messagelist", message, null, null);
        }
        return number;
    }

    /**
     * Deletes a feed item from database
     * @param item the feed item that needs to be deleted
     */
    public void delete(AnaFeedItem item) {
        String feedDefinitionItemId = item.getId();
        database.delete("feeditem", "_id = " + quotifyString(feedDefinitionItemId), null);
    }

    /**
     * Deletes a content source item from database
     * @param item content source item to be deleted
     */
    public void delete(AnaContentSource item) {
        String contentSourceId = item.getId();
        database.delete("contentsource", "_id = " + quotifyString(contentSourceId), null);
    }

    /**
     * Deletes a feed item from database based on feed id
     * @param id id of the feed item that needs to be deleted
     */
    public void deleteFeedItem(String id) {
        database.delete("feeditem", "_id = " + quotifyString(id), null);
    }

    public int deleteFeeds(String selection, String[] selectionArgs) {
        int rows = 0;
        // Only a full wipe tells VocAccelerator to clear its cache. Selective deletes do not
        // notify it.
        if (selection != null && !selection.isEmpty()) {
            rows = database.delete("feeditem", selection, selectionArgs);
        } else {
            rows = database.delete("feeditem", null, null);
            VocAccelerator.getInstance().onClearCache();
        }

        return rows;
    }

    public int deleteFeedPolicy() {
        return database.delete("feedpolicy", null, null);
    }

    public int deleteSegment(String selection, String[] selectionArgs) {
        int rows = 0;
        if (selection != null && !selection.isEmpty()) {
            rows = database.delete("segment", selection, selectionArgs);
        } else {
            rows = database.delete("segment", null, null);
        }

        return rows;
    }

    public int deleteDeletedFeeds(String selection, String[] selectionArgs) {
        int rows = 0;
        if (selection != null && !selection.isEmpty()) {
            rows = database.delete("deletedfeeds", selection, selectionArgs);
        } else {
            rows = database.delete("deletedfeeds", null, null);
        }
        return rows;
    }

    public int deleteMessageList(String selection, String[] selectionArgs) {
        int rows = 0;
        if (!TextUtils.isEmpty(selection)) {
            rows = database.delete("messagelist", selection, selectionArgs);
        } else {
            rows = database.delete("messagelist", null, null);
        }
        return rows;
    }

    /**
     * Gets feed items
     *
     * @param uri
     *            - the query URL
     * @return a list of all feed items based on the parameters passed in the
     *         query
     */
    public Cursor getFeedItems(Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        // A null or empty projection falls back to every feed column. A missing sort order
        // defaults to newest first.
        if (projection == null || projection.length == 0) {
            projection = feedItemColumns;
        }

        if (sortOrder != null && !sortOrder.isEmpty()) {
            cursor = database.query("feeditem",
                    projection, selection, selectionArgs, null, null,
                    sortOrder, null);
        } else {
            cursor = database.query("feeditem",
                    projection, selection, selectionArgs, null, null,
                    "timestamp DESC", null);
        }

        return cursor;
    }
    
    public Cursor getFilteredCount(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        // The selection is appended verbatim after WHERE, so it must be a non-empty condition. The
        // cursor returns a single row holding the count.
        StringBuffer countQueryBuffer = new StringBuffer().append("SELECT count (*) from ")
                .append("feeditem").append(" WHERE ").append(selection);
        return database.rawQuery(countQueryBuffer.toString(), selectionArgs);
    }

    public Cursor getFilteredFeedItems(Uri uri, String selection) {
        Set<String> names = uri.getQueryParameterNames();
        StringBuffer whereQueryStringBuffer = new StringBuffer("");
        // Hidden rows are always excluded. Each known URI query parameter with a value then adds
        // one condition, in the order the parameters appear in the URI. For example,
        // ?provider=x&resourceready=true gives
        // "hidden=0 AND provider = 'x' AND resourceready !='0' ".
        whereQueryStringBuffer.append("hidden");
        whereQueryStringBuffer.append("=");
        whereQueryStringBuffer.append(0);
        String whereOperator = " AND ";
        String titleFilter= null;
        String summaryFilter= null;
        List<String> likeArgs = new ArrayList<>();
        boolean titleOpen = false;
        if (selection != null && !selection.isEmpty()) {
            whereQueryStringBuffer.append(whereOperator);
            whereQueryStringBuffer.append(selection);
        }

        Iterator<String> i = names.iterator();

        while (i.hasNext()) {
            String name = i.next();

            if (name.equals("provider")) {

                String providerQuery = uri.getQueryParameter(name);
                if (providerQuery != null && !providerQuery.isEmpty()) {
                    whereQueryStringBuffer.append(whereOperator);
                    whereQueryStringBuffer
                            .append("provider");
                    whereQueryStringBuffer.append(" = ");
                    whereQueryStringBuffer.append(quotifyString(providerQuery));
                }
            }
            if (name.equals("resourceready")) {

                String resourceReadyQuery = uri.getQueryParameter(name);
                if (resourceReadyQuery != null && !resourceReadyQuery.isEmpty()) {
                    whereQueryStringBuffer.append(whereOperator);
                    whereQueryStringBuffer
                    .append("resourceready");
                    // Only the exact string "true" selects ready rows. Any other non-empty value
                    // selects rows where resourceready is '0'.
                    if(resourceReadyQuery.equals("true")){
                        whereQueryStringBuffer.append(" !="+"'0' ");
                    }else{
                        whereQueryStringBuffer.append(" ='0' ");
                    }
                }
            }
            if (name.equals("categories")) {

                String catQuery = uri.getQueryParameter(name);
                if (catQuery != null && !catQuery.isEmpty()) {
                    whereQueryStringBuffer.append(whereOperator);

                    // Any categories value ending in "Saved" switches to the saved flag and
                    // ignores the category text.
                    if (catQuery.endsWith("Saved")) {
                        whereQueryStringBuffer
                                .append("saved");
                        whereQueryStringBuffer.append(" = ");
                        whereQueryStringBuffer.append(1);

                    } else {
                        whereQueryStringBuffer
                                .append("categories");
                        // Single quotes are doubled before the text is embedded, so kid's becomes
                        // '%kid''s%'.
                        whereQueryStringBuffer.append(" LIKE  ").append("'%");
                        whereQueryStringBuffer.append(catQuery.replace("'", "''"));
                        whereQueryStringBuffer.append("%'");

                    }
                }
            }
            
            if (name.equals("scope")) {
                String scopeQuery = uri.getQueryParameter(name);
                if (!TextUtils.isEmpty(scopeQuery)) {
                    whereQueryStringBuffer.append(whereOperator);
                    whereQueryStringBuffer.append("scope");
                    whereQueryStringBuffer.append(" = ");
                    whereQueryStringBuffer.append(quotifyString(scopeQuery));
                }
            }
            if (name.equals("title")) {
                titleFilter = uri.getQueryParameter(name);
                if (titleFilter != null && !titleFilter.isEmpty()) {
                    // The title condition opens a parenthesis that a summary filter following it
                    // closes, or else the end of the clause. From here on, parameters are joined
                    // with OR instead of AND.
                    whereQueryStringBuffer.append(whereOperator);
                    whereQueryStringBuffer.append("(");
                    whereQueryStringBuffer
                            .append("title");
                    whereQueryStringBuffer.append(" LIKE  ?");
                    likeArgs.add("%"+titleFilter+"%");
                    titleOpen = true;
                    whereOperator = " OR ";
                }
            }
            if (name.equals("summary")) {
                summaryFilter = uri.getQueryParameter(name);
                if (summaryFilter != null && !summaryFilter.isEmpty()) {
                    whereQueryStringBuffer.append(whereOperator);
                    whereQueryStringBuffer
                    .append("summary");
                    whereQueryStringBuffer.append(" LIKE  ?");
                    if (titleOpen) {
                        whereQueryStringBuffer.append(")");
                        titleOpen = false;
                    }
                    likeArgs.add("%"+summaryFilter+"%");
                    whereOperator = " OR ";

                }
            }

            if (name.equals("tags")) {
                String tagsQuery = uri.getQueryParameter(name);
                if (tagsQuery != null && !tagsQuery.isEmpty()) {
                    whereQueryStringBuffer.append(whereOperator);
                    whereQueryStringBuffer
                            .append("tags");
                    whereQueryStringBuffer.append(" LIKE  ").append("'%");
                    whereQueryStringBuffer.append(tagsQuery.replace("'", "''"));
                    whereQueryStringBuffer.append("%'");
                    whereOperator = " OR ";
                }
            }

        }
        if (titleOpen) {
            whereQueryStringBuffer.append(")");
        }
        String query = whereQueryStringBuffer.toString();
        String[] selArgs = null;
        // The placeholders are bound in text order, each value wrapped in % for a substring match.
        // For example, title "news" binds "%news%".
        if(!likeArgs.isEmpty()){
            selArgs = likeArgs.toArray(new String[0]);
        }
        return database.query("feeditem",
                feedItemColumns,query,
                selArgs, null, null, "timestamp DESC" , null);
    }

    /**
     * Gets the content sources
     *
     * @param uri
     *            - the query URL
     * @return a list of all content sources matching the selection
     */
    public Cursor getContentSources(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // The caller's projection and sort order are not applied. The result is always all
        // columns, ordered by _id ascending.
        return database.query("contentsource",
                contentSourceColumns, selection, selectionArgs, null, null,
                "_id ASC", null);
    }

    /**
     * Get an individual feed item
     *
     * @param guid
     *            - unique identifier for a feed item
     * @return the feed item as cursor
     */
    public Cursor getFeedItem(String guid) {
        return database.query("feeditem",
                feedItemColumns, "_id = " + quotifyString(guid), null, null, null,
                "_id DESC", null);
    }

    /**
     * Get an individual content source
     *
     * @param guid
     *            - unique identifier for a content source
     * @return the content source as cursor
     */
    public Cursor getContentSource(String guid) {
        return database.query("contentsource",
                contentSourceColumns, "_id = " + quotifyString(guid), null, null, null,
                "_id DESC", null);
    }

    /**
     * Get http consumption stats
     *
     * @param uri
     *            - the query URL
     * @return the stats as cursor
     */
    public Cursor getHttpConsumptionStats(Uri uri, String[] projection,String selection,
            String[] selectionArgs, String sortOrder) {
        // Only a projection that is exactly {"count (*)"} takes the count path. Any other
        // projection still returns the full column list.
        if(projection!=null && projection.length == 1 && projection[0].equals("count (*)")){
            return getCountOfHttpConsumptionStats(selection, selectionArgs);
        } else {
            return database.query("httpstats",
                    httpStatsColumns,selection,selectionArgs, null, null,
                    sortOrder, null);
        }
    }

    /**
     * Get count of http consumption stats
     *
     * @return the count as cursor
     */
    private Cursor getCountOfHttpConsumptionStats(String selection,String[] selectionArgs) {
        // The selection is appended after WHERE, so it must be non-empty.
        StringBuffer countQueryBuffer = new StringBuffer().append("SELECT count (*) from ")
                .append("httpstats").append(" WHERE ").append(selection);
        return database.rawQuery(countQueryBuffer.toString(), selectionArgs);
    }

    /**
     * Get Session Stats
     *
     * @param uri
     *            - the query URL
     * @return the stats as cursor
     */
    public Cursor getSessionStats(Uri uri, String[] projection,String selection,
            String[] selectionArgs, String sortOrder) {

        // Always oldest first, whatever sortOrder is passed.
        return database.query("sessionstats",
                sessionStatsColumns,selection,selectionArgs, null, null,
                "timestamp ASC", null);

    }

    /**
     * Get User Events
     *
     * @param uri
     *            - the query URL
     * @return the events as cursor
     */
    public Cursor getUserEvents(Uri uri, String[] projection,String selection,
            String[] selectionArgs, String sortOrder) {

        return database.query("userevents",
                userEventColumns,selection,selectionArgs, null, null,
                sortOrder, null);

    }

    /**
     * Get Event Logs
     *
     * @param uri
     *            - the query URL
     * @return the logs as cursor
     */
    public Cursor getEventLogs(Uri uri, String[] projection,String selection,
            String[] selectionArgs, String sortOrder) {

        return database.query("eventlog",
                eventLogColumns,selection,selectionArgs, null, null,
                sortOrder, null);

    }

    /**
     * Get feed policy
     * @param uri query uri
     * @param projection columns
     * @param selection selection column
     * @param selectionArgs selection params
     * @param sortOrder order
     *
     * @return feed policy query
     */
    public Cursor getFeedPolicy(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        return database.query("feedpolicy",
                feedPolicyColumns,selection,selectionArgs, null,
                null, null, null);
    }

    /**
     * Get segment
     *
     * @param uri query uri
     * @param projection columns
     * @param selection selection column
     * @param selectionArgs selection params
     * @param sortOrder order
     * @return the segments as cursor
     */
    public Cursor getSegment(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        return database.query("segment",
                segmentSubscriptionColumns, selection, selectionArgs, null,
                null, null, null);
    }

    /**
     * Get deleted feeds
     *
     * @param uri query uri
     * @param projection columns
     * @param selection selection column
     * @param selectionArgs selection params
     * @param sortOrder order
     * @return reqd feeds list
     */
    public Cursor getDeletedFeeds(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The defaults apply only to null. An empty projection or sort order is passed through
        // unchanged.
        if (projection == null) {
            projection = deletedFeedsColumns;
        }
        if (sortOrder == null) {
            sortOrder = "timestamp ASC";
        }

        return database.query("deletedfeeds",
                projection, selection, selectionArgs, null,
                null, sortOrder, null);
    }

    /**
     * Get message list
     * @param projection columns
     * @param selection selection column
     * @param selectionArgs selection params
     * @param sortOrder order
     * @return message list
     */
    public Cursor getMessageList(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            return database.query("messagelist",
                    messageListColumns, selection, selectionArgs, null, null, sortOrder, null);
        } else {
            return database.query("messagelist",
                    projection, selection, selectionArgs, null, null, sortOrder, null);
        }
    }

    /**
     * Adds the Stats to the table HttpStats
     *
     * @param triggerItem
     *            - trigger item
     * @return true, if successful
     */
    public boolean addHttpConsumptionStats(ContentValues triggerItem) {
        boolean added = false;
        try {
            // insertOrThrow throws on failure, so the -1 check is only a second guard.
            long insertId = database.insertOrThrow("httpstats", null, triggerItem);
            if (insertId != SQLITE_ERROR) {
                added = true;
            }
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
        }
        return added;
    }

    /**
     * Adds the Session Stats
     *
     * @param triggerItem
     *            - trigger item
     * @return true, if successful
     */
    public boolean addSessionStats(ContentValues triggerItem) {
        boolean added = false;
        try {
            long insertId = database.insertOrThrow("sessionstats", null, triggerItem);
            if (insertId != SQLITE_ERROR) {
                added = true;
            }
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
        }
        return added;
    }

    /**
     * Add user events
     *
     * @param triggerItem trigger item
     * @return true, if successful
     */
    public boolean addUserEvent(ContentValues triggerItem) {
        boolean added = false;
        try {
            long insertId = database.insertOrThrow("userevents", null, triggerItem);
            if (insertId != SQLITE_ERROR) {
                added = true;
            }
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
        }
        return added;
    }

    /**
     * Add log items
     *
     * @param triggerItem trigger item
     * @return true, if successful
     */
    public boolean addEventLog(ContentValues triggerItem) {
        boolean added = false;
        try {
            long insertId = database.insertOrThrow("eventlog", null, triggerItem);
            if (insertId != SQLITE_ERROR) {
                added = true;
            }
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
        }
        return added;
    }

    /**
     * Add or Update Policy
     * @param item channel policy
     * @return true, if added or updated successfully
     */
    public boolean addOrUpdateFeedPolicy(ContentValues item) {
        boolean added = false;
        try {
            // VALUES is positional, so the four values must follow the table's column order:
            // policyid, policytype, displaywhenoffline, mincontentexpiry. A row with a clashing
            // key is replaced, not duplicated.
            String stmt = "INSERT OR REPLACE INTO "+"feedpolicy"+" VALUES (?,?,?,?)";
            database.execSQL(stmt, new Object[] {
                    nonNullString(item.getAsString("policyid")),
                    nonNullString(item.getAsString("policytype")),
                    item.get("displaywhenoffline"),
                    item.get("mincontentexpiry") });
            added = true;
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + e.toString());
        }
        return added;
    }

    /**
     * Add or Update Segment
     * @param item segment
     */
    public void addOrUpdateSegment(ContentValues item) {
        try {
            // The seven positional values follow the table's declared column order. Here timestamp
            // is third and httpts is fourth, which differs from the order in
            // segmentSubscriptionColumns.
            String stmt = "INSERT OR REPLACE INTO "+"segment"+" VALUES (?,?,?,?,?,?,?)";
            database.execSQL(stmt, new Object[] {
                    nonNullString(item.getAsString("sgmntlname")),
                    nonNullString(item.getAsString("sgmntsname")),
                    item.get("timestamp"),
                    nonNullString(item.getAsString("httpts")),
                    item.get("subscribed"),
                    item.get("downloadManifestTS"),
                    item.get("fgSegment") });
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": addOrUpdateSegment: " + e);
        }
    }

    /**
     * Add AkaDeletedFeed
     * @param deletedFeedsItem DeletedFeedsItem
     * @return true, if successful
     */
    public boolean addDeletedFeeds(ContentValues deletedFeedsItem) {
        try {
            long insertId = database.insertOrThrow("deletedfeeds", null, deletedFeedsItem);
            if (insertId != SQLITE_ERROR) {
                return true;
            }
        } catch (SQLException e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": addDeletedFeeds" + e);
        }
        return false;
    }

    /**
     * Add or update message list, keeping the stored timestamp of the endpoint
     * @param message message
     */
    public void addOrUpdateMessageList(ContentValues message) {
        String endpoint = message.getAsString("endpoint");
        // A null or empty endpoint is skipped without writing anything.
        if (!TextUtils.isEmpty(endpoint)) {
            try {
                // The subquery reads the stored timestamp before REPLACE deletes the old row. An
                // existing endpoint therefore keeps its timestamp, while a new endpoint gets NULL.
                String stmt = "INSERT OR REPLACE INTO " + "messagelist" + " VALUES ( ?, ?, "
                        + "(SELECT timestamp FROM " + "messagelist" + " WHERE endpoint = ?)" + ")";
                database.execSQL(stmt, new Object[] { endpoint, message.get("frequency"), endpoint });
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": addOrUpdateMessageList: " + e);
            }
        }
    }

    /**
     * Deletes Stats from the table HttpStats
     *
     * @param selection
     * @param selectionArgs
     *
     */
    public void deleteHttpConsumptionStats(String selection, String[] selectionArgs) {
        // An empty selection deletes every row in the table, and selectionArgs are dropped with
        // it.
        database.delete("httpstats", (TextUtils.isEmpty(selection))?null:selection, (TextUtils.isEmpty(selection))?null:selectionArgs);
    }

    /**
     * Deletes Session Stats from the table sessionStats
     *
     * @param selection
     * @param selectionArgs
     */
    public void deleteSessionStats(String selection, String[] selectionArgs) {
        database.delete("sessionstats", (TextUtils.isEmpty(selection))?null:selection, (TextUtils.isEmpty(selection))?null:selectionArgs);
    }

    /**
     * Deletes User Event from the table UserEvent
     *
     * @param selection
     * @param selectionArgs
     */
    public void deleteUserEvents(String selection, String[] selectionArgs) {
        database.delete("userevents", (TextUtils.isEmpty(selection))?null:selection, (TextUtils.isEmpty(selection))?null:selectionArgs);
    }

    /**
     * Deletes Log Items from the table EventLog
     *
     * @param selection
     * @param selectionArgs
     */
    public void deleteEventLogs(String selection, String[] selectionArgs) {
        database.delete("eventlog", (TextUtils.isEmpty(selection))?null:selection, (TextUtils.isEmpty(selection))?null:selectionArgs);
    }

    /**
     * Update segment
     *
     * @param values contentvalues
     * @param selection selection column
     * @param selectionArgs selection params
     * @return number of rows affected
     */
    public int updateSegment(ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is caught here, so SQL errors propagate to the caller.
        return database.update("segment", values, selection, selectionArgs);
    }

    /**
     * Returns the string by wrapping it into single quotes, escaping embedded quotes
     * @param v string value
     * @return quotified string
     */
    private String quotifyString(final String v) {
        // Doubles embedded quotes so ids can be placed directly in SQL text. For example, O'Neil
        // becomes 'O''Neil'. A null value becomes an empty literal, so a null id matches rows
        // whose id is empty.
        return v != null ? ("'" + v.replace("'", "''") + "'") : "''";
    }

    /**
     * Returns the string, or an empty string if it is null
     * @param v string value
     * @return the value or an empty string
     */
    private String nonNullString(final String v) {
        return v != null ? v : "";
    }

    /**
     * Handle disk I/O error
     */
    private void handleDiskIOError() {
        Logger.e("AkaSdkLogger-map", LOG_TAG +": handleDiskIOError closing db");
        try {
            // Closing through the helper and reopening gives a fresh connection after a full-disk
            // error. open catches its own exceptions, so this catch only sees failures from close.
            close();
            open();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": handleDiskIOError ",e);
        }
    }

    /**
     * Implement the bulk insert
     * @param match type of data
     * @param values values
     * @return number of rows inserted
     */
    public int bulkInsert(int match, ContentValues[] values) {
        int returnCount = 0;
        // The match code selects the target table. An unrecognised code inserts nothing and
        // returns 0.
        if (match == AnaContentProvider.FEED_ITEMS || match == AnaContentProvider.FEED_ITEM_ID) {
            // feed items
            try {
                database.beginTransaction();
                for (ContentValues feedDefinitionItem : values) {
                    // addFeedItem catches its own SQLException, so a failed row neither aborts the
                    // transaction nor reduces the count. The count is rows attempted, not rows
                    // stored.
                    addFeedItem(feedDefinitionItem);
                    returnCount++;
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // rollback in case of intermittent errors
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": Database Transaction failed " + e);
                returnCount = 0;
            } finally {
                // end bulk database ops
                database.endTransaction();
            }
        } else if (match == AnaContentProvider.CONTENT_SOURCES) {
            // content sources
            try {
                database.beginTransaction();
                for (ContentValues contentSource : values) {
                    // Only this branch counts successful inserts. The other branches count every
                    // row they were given.
                    if(addContentSource(contentSource)) {
                        returnCount++;
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // rollback in case of intermittent errors
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": Database Transaction failed " + e);
                returnCount = 0;
            } finally {
                // end bulk database ops
                database.endTransaction();
            }
            // Observers are notified once the transaction has ended, so a query they run sees it.
            mContext.getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_SOURCES, null);
        } else if (match == AnaContentProvider.USER_EVENTS) {
            try {
                database.beginTransaction();
                for (ContentValues event : values) {
                    addUserEvent(event);
                    returnCount++;
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // rollback in case of intermittent errors
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": Database Transaction failed " + e);
                returnCount = 0;
            } finally {
                // end bulk database ops
                database.endTransaction();
            }
        } else if (match == AnaContentProvider.HTTP_STATS) {
            try {
                database.beginTransaction();
                for (ContentValues stats : values) {
                    addHttpConsumptionStats(stats);
                    returnCount++;
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // rollback in case of intermittent errors
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": Database Transaction failed " + e);
                returnCount = 0;
            } finally {
                // end bulk database ops
                database.endTransaction();
            }
        } else if (match == AnaContentProvider.SESSION_STATS) {
            try {
                database.beginTransaction();
                for (ContentValues stats : values) {
                    addSessionStats(stats);
                    returnCount++;
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // rollback in case of intermittent errors
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": Database Transaction failed " + e);
                returnCount = 0;
            } finally {
                // end bulk database ops
                database.endTransaction();
            }
        } else if (match == AnaContentProvider.LOG_EVENT) {
            try {
                database.beginTransaction();
                for (ContentValues event : values) {
                    addEventLog(event);
                    returnCount++;
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // rollback in case of intermittent errors
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": Database Transaction failed " + e);
                returnCount = 0;
            } finally {
                database.endTransaction();
            }
        } else if (match == AnaContentProvider.FEED_POLICY) {
            try {
                database.beginTransaction();
                for (ContentValues policy : values) {
                    addOrUpdateFeedPolicy(policy);
                    returnCount++;
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": Database Transaction failed " + e);
                returnCount = 0;
            } finally {
                database.endTransaction();
            }
        } else if (match == AnaContentProvider.SEGMENT_SUBSCRIPTION) {
            try {
                database.beginTransaction();
                for (ContentValues item : values) {
                    addOrUpdateSegment(item);
                    returnCount++;
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": Database Transaction failed " + e);
                returnCount = 0;
            } finally {
                database.endTransaction();
            }
        } else if (match == AnaContentProvider.MESSAGE_LIST) {
            try {
                database.beginTransaction();
                for (ContentValues item : values) {
                    addOrUpdateMessageList(item);
                    returnCount++;
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": Database Transaction failed " + e);
                returnCount = 0;
            } finally {
                database.endTransaction();
            }
        }
        return returnCount;
    }

    /**
     * Check if the database access is available or not
     * @return If db instance is not null && open
     */
    boolean isDatabaseAccessible() {
        // database is null after a failed open and closed after handleDiskIOError's close, so both
        // cases are checked.
        return (database != null && database.isOpen());
    }
}
