/*
 * Defines the SQLite schema of the feed database and moves stored files to it through Android's
 * SQLiteOpenHelper. Each table's shape is a CREATE statement built from the table and column name
 * constants. onCreate runs these statements on a fresh file. onUpgrade walks a fixed chain of
 * toDbVersionN steps, and each step acts only when the file's stored version is below the version
 * constant at which its change appeared. A new install gets only onCreate, so every CREATE
 * statement must already hold each column that later steps add; files upgraded from very old
 * versions therefore meet columns that already exist, and most steps catch and log that failure
 * instead of stopping.
 */
package com.akamai.android.sdk.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.MapScope;
import com.akamai.android.sdk.internal.MapStoragePreference;
import com.akamai.android.sdk.util.VocUtils;

/**
 * SQLiteOpenHelper opens the file lazily, compares the version stamped in it with
 * DATABASE_VERSION, and calls onCreate, onUpgrade or onDowngrade inside one transaction. The
 * methods here only issue SQL and never commit or roll back on their own, so a thrown exception
 * undoes every statement of that open.
 */
class AnaDatabaseSchema extends SQLiteOpenHelper {
    private static final String LOG_TAG = "AnaDatabaseSchema";
    /**
     * File name handed to SQLiteOpenHelper by both constructors; the helper resolves it in the
     * app's database directory.
     */
    static final String DATABASE_NAME = "feed.db";
    /**
     * SQLiteOpenHelper stamps this value into the file after a finished onCreate or onUpgrade, and
     * raising it is what makes the helper call onUpgrade on existing files. A new schema change
     * needs three things together: a step constant no greater than this value, a call in
     * onUpgrade's chain, and the same column or table in the matching CREATE statement for fresh
     * installs.
     */
    private static final int DATABASE_VERSION = 170;

    /**
     * Each constant is the version at which one step's change first exists, and a step runs only
     * when the old version is below its constant. A file stamped 119 skips toDbVersion119, because
     * 119 < 119 is false, but runs toDbVersion125 and every step after it.
     */
    private static final int DB_VERSION_AD_STATS = 12;
    private static final int DB_VERSION_FEED_TAGS = 13;
    private static final int DB_VERSION_CONSUMPTION = 14;
    private static final int DB_VERSION_HLS_SUPPORT = 15;
    private static final int DB_VERSION_USER_TOPICS = 16;
    private static final int DB_VERSION_FEED_META_DATA = 17;
    private static final int DB_VERSION_CONTENT_SOURCES = 30;
    private static final int DB_VERSION_SEARCH_WORDS = 31;
    private static final int DB_VERSION_DRM_STATUS = 32;
    private static final int DB_VERSION_GENERIC_CONTENT = 33;
    private static final int DB_VERSION_WEB_ACCELERATION = 34;
    /**
     * Gates toDbVersion35, which adds the display order to feedcategory and the
     * persist-to-expiration flag to feeditem.
     */
    private static final int QANTAS_DB_CHANGES = 35;
    private static final int DB_VERSION_STREAM_QUALITY = 36;
    private static final int DB_VERSION_MULTI_PATH = 37;
    private static final int DB_VERSION_BILLING_HEADERS = 38;
    private static final int DB_CONSUMPTION_STATUS = 39;
    private static final int DB_VERSION_MULTI_SEGMENT = 40;
    private static final int DB_VERSION_FEED_PAUSE = 41;
    private static final int DB_VERSION_CONTENT_ID = 42;
    private static final int DB_VERSION_LOWCOST_MAP = 45;
    private static final int DB_VERSION_SHARED_PREFS_UPGRADE = 46;
    private static final int DB_VERSION_DELETED_FEEDS_TABLE = 55;
    private static final int DB_VERSION_HLS_KEY_MIGRATION = 56;
    private static final int DB_VERSION_CONTENT_MIGRATION = 62;
    private static final int DB_VERSION_ANALYTICS_CONTENT_TYPE = 63;
    private static final int DB_VERSION_DOWNLOAD_STATUS_COLUMNS = 64;
    private static final int DB_VERSION_FILEGROUP = 65;
    private static final int DB_VERSION_DOWNLOAD_COMPLETION_TIMESTAMP_COLUMN = 66;
    private static final int DB_VERSION_UNIVERSAL_CACHE = 75;
    private static final int DB_VERSION_DRM_FILE = 80;
    private static final int DB_VERSION_COOKIE_MANAGER_UPGRADE = 81;
    private static final int DB_VERSION_MAX_CACHE_DURATION = 90;
    /**
     * Declared after the constant for 90 but smaller. onUpgrade calls toDbVersion85 before
     * toDbVersion90, so the chain follows numeric value, not the order of these declarations.
     */
    private static final int DB_VERSION_TCP_OPTIMIZATIONS = 85;
    private static final int DB_VERSION_SDCARD_UPGRADE = 95;
    private static final int DB_VERSION_AMC_ID = 100;
    private static final int DB_VERSION_MESSAGE_LIST = 105;
    private static final int DB_VERSION_ENHANCED_STATS = 110;
    private static final int DB_VERSION_TTFB_IN_DOWNLOAD_STATS = 115;
    private static final int DB_VERSION_SEGMENT_DOWNLOAD_MANIFEST_TS = 116;
    private static final int DB_QUIC_ANALYTICS_CHANGES = 117;
    private static final int DB_VERSION_IPTRIES = 118;
    private static final int DB_VERSION_FEED_PREFERRED_QUALITY_AND_AVAILABILITY_TS = 119;
    private static final int DB_VERSION_FEED_PREFERRED_TRACK = 125;
    private static final int DB_VERSION_CONTENT_LENGTH = 126;
    private static final int DB_VERSION_DASH_TRACK = 127;
    private static final int DB_VERSION_FEED_CATEGORY_LAST_MODIFIED = 128;
    private static final int DB_VERSION_BROTLI_CHANGES = 130;
    private static final int DB_VERSION_CACHABLE_HTTP_STATS = 135;
    private static final int DB_VERSION_FG_SEGMENTS = 140;
    private static final int DB_VERSION_FEED_SEGMENT = 141;
    private static final int DB_VERSION_TPRESULT_HTTP_STATS = 146;
    private static final int DB_VERSION_TPRESULT_HTTP_SESSIONSID = 150;
    private static final int DB_VERSION_HTTP_EXCEPTION_MESSAGE = 155;
    private static final int DB_VERSION_HTTP_PRECACHED = 160;
    private static final int DB_VERSION_HTTP_REDIRECT = 165;
    private static final int DB_VERSION_MUSTREVALIDATE = 170;
    /**
     * Holds the same value as DB_VERSION_MUSTREVALIDATE, so both names refer to version 170.
     */
    private static final int DB_VERSION_UNIFIEDSDK_V1 = DB_VERSION_MUSTREVALIDATE;

    /**
     * Gates toDbVersion96, which onUpgrade calls between the steps for 95 and 100.
     */
    private static final int DB_DOWNLOAD_INITIATED_TIMESTAMP = 96;

    /**
     * Table names are spliced directly into the SQL text, so each must stay a plain identifier. No
     * step renames a table, so changing one of these strings would make the ALTER steps address a
     * table that existing files do not have.
     */
    public static final String TABLE_FEEDITEM = "feeditem";
    public static final String TABLE_FEEDPOLICY = "feedpolicy";
    public static final String TABLE_CONTENT_SOURCE = "contentsource";
    private static final String TABLE_CONSUMPTION_STATS = "consumptionstats";
    private static final String TABLE_ADS_CONSUMPTION_STATS = "adsconsumptionstats";
    private static final String TABLE_DOWNLOAD_STATS = "downloadstats";
    private static final String TABLE_RATING_STATS = "ratingstats";
    private static final String TABLE_FEEDCATEGORY = "feedcategory";
    private static final String TABLE_FEEDTAG = "feedtag";
    private static final String TABLE_FEEDSTREAM = "feedstream";
    private static final String TABLE_FEEDITEM2TAG = "feeditem2tag";
    private static final String TABLE_CATEGORYKEYWORDS = "categorykeywords";
    private static final String TABLE_FEEDTOPICS = "feedtopics";
    private static final String TABLE_SEARCHWORDS = "searchwords";
    private static final String TABLE_HLS_TRACK = "track";
    private static final String TABLE_HLS_VARIANT = "variant";
    public static final String TABLE_DELETED_FEEDS = "deletedfeeds";
    public static final String TABLE_SESSION_STATS = "sessionstats";
    public static final String TABLE_USER_EVENTS = "userevents";
    public static final String TABLE_EVENT_LOG = "eventlog";
    public static final String TABLE_HTTP_STATS = "httpstats";
    public static final String TABLE_SEGMENT = "segment";
    private static final String TABLE_FILE_GROUP = "filegroup";
    private static final String TABLE_DASH_TRACK = "dashtrack";
    public static final String TABLE_MESSAGE_LIST = "messagelist";


    /**
     * Key column whose type depends on the table. It is a text primary key in feeditem,
     * contentsource, downloadstats, ratingstats, feedcategory, feedtopics, feedtag and
     * deletedfeeds, and an autoincrementing integer in consumptionstats, adsconsumptionstats,
     * sessionstats, userevents, eventlog and httpstats.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_THUMBFILE = "thumbfile";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_DISPLAYNAME = "displayname";
    public static final String COLUMN_VIDEOFILE = "videofile";
    public static final String COLUMN_FEEDTYPE = "feedtype";
    private static final String COLUMN_FEED_SUBTYPE = "feedsubtype";
    public static final String COLUMN_DOWNLOADTYPE = "downloadtype";
    public static final String COLUMN_REDIRECTED = "redirected";
    public static final String COLUMN_PROVIDER = "provider";
    public static final String COLUMN_SUMMARY = "summary";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_CREATION_TIMESTAMP = "creationtimestamp";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_VIEWBOOKMARK = "viewbookmark";
    public static final String COLUMN_VIEWCOUNT = "viewcount";
    public static final String COLUMN_CATEGORIES = "categories";
    public static final String COLUMN_SAVED = "saved";
    private static final String COLUMN_PRIORITIZED = "prioritized";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_PRECACHED = "precached";
    public static final String COLUMN_PREFERENCE = "preference";
    public static final String COLUMN_CACHEABLE = "cacheable";
    public static final String COLUMN_HIDDEN = "hidden";
    public static final String COLUMN_REFRESH_TIMESTAMP = "refreshtimestamp";
    public static final String COLUMN_MAX_AGE = "maxage";
    public static final String COLUMN_PERSIST_TO_EXPIRATION = "persisttoexpiration";
    private static final String COLUMN_FEEDITEM_ID = "itemid";
    private static final String COLUMN_WHEN_WATCHED = "whenwatched";
    private static final String COLUMN_DURATION_START = "durationstart";
    private static final String COLUMN_DURATION_END = "durationend";
    private static final String COLUMN_FIRST_TIME = "firsttime";
    /**
     * Same column text as COLUMN_STATUS. This constant names the consumptionstats column that
     * toDbVersion39 adds, while COLUMN_STATUS names the feeditem column.
     */
    private static final String COLUMN_CONSUMPTION_STATUS = "status";
    public static final String COLUMN_ENDPOINT = "endpoint";
    public static final String COLUMN_FREQUENCY = "frequency";
    private static final String COLUMN_CLICKED = "urlclicked";
    private static final String COLUMN_TAG_ID = "tagid";
    private static final String COLUMN_TAG_SCORE = "score";
    /**
     * This constant and COLUMN_TRACK_TYPE both resolve to the column name type. feedtag stores it
     * as an integer, while track and dashtrack store it as text.
     */
    private static final String COLUMN_TAG_TYPE = "type";
    private static final String COLUMN_CATEGORY_ID = "categoryid";
    private static final String COLUMN_EVICTION_INFO = "evictioninfo";
    private static final String COLUMN_USER_RATING = "userrating";
    public static final String COLUMN_EXPIRYDATE = "expirydate";
    private static final String COLUMN_DOWNLOADQUALITY = "downloadquality";
    private static final String COLUMN_DOWNLOAD_DURATION = "downloadduration";
    private static final String COLUMN_DOWNLOAD_TIME = "downloadtime";
    private static final String COLUMN_DOWNLOAD_SIZE = "downloadsize";
    private static final String COLUMN_KEYWORD = "keyword";
    /**
     * A feeditem column whose text equals the segment table name. They do not clash, because one
     * is a column and the other a table.
     */
    public static final String COLUMN_FEED_SEGMENT = "segment";
    public static final String COLUMN_FEED_ID = "feedid";
    public static final String COLUMN_CONNECTION_TYPE = "connectiontype";
    private static final String COLUMN_NETWORK_TYPE = "network";
    private static final String COLUMN_SEARCHWORD = "searchword";
    public static final String COLUMN_BATTERY_LEVEL = "batterylevel";
    public static final String COLUMN_CHARGING = "ischarging";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_AD_SERVER = "adserver";
    public static final String COLUMN_TAGS = "tags";
    public static final String COLUMN_PREFERRED_STREAM = "preferredstream";
    public static final String COLUMN_PREFERRED_QUALITY = "preferredquality";
    public static final String COLUMN_SELECTED_SOURCE = "source";
    public static final String COLUMN_SHARE_URL = "shareurl";
    public static final String COLUMN_LOWCOST_MAP_USE = "lowcost_map_use";
    public static final String COLUMN_LOWCOST_MAP_URL = "lowcost_map_url";
    public static final String COLUMN_LOWCOST_MAP_HOST = "lowcost_map_host";
    public static final String COLUMN_META_DATA = "metadata";
    public static final String COLUMN_DRM_STATUS = "drmstatus";
    public static final String COLUMN_KEY_SERVER = "keyserver";
    public static final String COLUMN_PARENT_ID = "parentid";
    public static final String COLUMN_SCOPE = "scope";
    public static final String COLUMN_CHILD_ID = "childid";
    public static final String COLUMN_RESP_HEADERS = "responseheaders";
    public static final String COLUMN_POLICYID = "policyid";
    public static final String COLUMN_POLICY_TYPE = "policytype";
    public static final String COLUMN_DISPLAYWHENOFFLINE = "displaywhenoffline";
    public static final String COLUMN_MIN_CONTENT_EXPIRY = "mincontentexpiry";
    /**
     * SQLite matches column names without regard to case, so this mixed-case name and any
     * lower-case spelling refer to the same column.
     */
    public static final String COLUMN_CONTENT_ID = "contentId";
    public static final String COLUMN_SOURCE_PATH = "sourcePath";
    public static final String COLUMN_SYNC_PENDING = "syncPending";
    public static final String COLUMN_BYTES_DOWNLOADED = "bytesDownloaded";
    public static final String COLUMN_DOWNLOAD_STATE = "downloadState";
    public static final String COLUMN_DOWNLOAD_FAILURE_ERROR_CODE = "downloadFailureErrorCode";
    public static final String COLUMN_MARK_FOR_DOWNLOAD_TIMESTAMP = "markForDownloadTimestamp";
    public static final String COLUMN_DOWNLOAD_COMPLETION_TIMESTAMP = "downloadCompletionTimestamp";
    public static final String COLUMN_DOWNLOAD_INITIATED_TIMESTAMP = "downloadInitiatedTimestamp";
    public static final String COLUMN_MAX_CACHE_DURATION = "maxdurationtocache";
    public static final String COLUMN_STORAGE_PREFERENCE = "storagePreference";
    public static final String COLUMN_AMC_ID = "amcid";
    public static final String COLUMN_CONTENT_LENGTH_HEADER = "contentLengthHeader";

    private static final String COLUMN_INSTREAM_ID = "inStreamId";
    public static final String COLUMN_RESOURCEREADY = "resourceready";
    public static final String COLUMN_MAX_RWND = "maxRwnd";
    public static final String COLUMN_BROTLI_ENABLED = "brotliEnabled";
    public static final String COLUMN_BROTLI_USED = "brotliUsed";

    public static final String COLUMN_ACCESS_TS = "accessts";
    public static final String COLUMN_DRM_FILE = "drmfile";

    public static final String COLUMN_DOWNLOAD_MANIFEST_TS = "downloadManifestTS";
    public static final String COLUMN_FG_SEGMENT = "fgSegment";
    private static final String COLUMN_ICON = "icon";
    private static final String COLUMN_DISPLAY_ORDER = "displayorder";
    public static final String COLUMN_SUBSCRIBED = "subscribed";
    public static final String COLUMN_LANGUAGE = "language";

    public static final String COLUMN_MIME_TYPE = "mimetype";
    public static final String COLUMN_SERVER_PROFILE = "serverprofile";

    public static final String COLUMN_SIG_STRENGTH = "signalstrength";

    public static final String COLUMN_AVAILABILITY_TS = "availability_ts";

    public static final String COLUMN_REQUEST_TYPE = "requestType";
    public static final String COLUMN_IPV4_TRIES = "v4Tries";
    public static final String COLUMN_IPV6_TRIES = "v6Tries";

    public static final String COLUMN_RESPONSE_HEADER_SIZE = "responseheadersize";
    public static final String COLUMN_REQUEST_HEADER_SIZE = "requestheadersize";
    public static final String COLUMN_TPRESULT = "tpResult";
    public static final String COLUMN_RESPONSE_CODE = "respcode";
    public static final String COLUMN_TTFB = "ttfb";
    public static final String COLUMN_MULTIPATH_TYPE = "mptype";
    public static final String COLUMN_MULTIPATH_WINNER = "mpwinner";
    public static final String COLUMN_MULTIPATH_METHOD = "mpmethod";
    public static final String COLUMN_CONTENT_LENGTH = "contentlength";
    public static final String COLUMN_QUIC_ENABLED = "quicEnabled";
    public static final String COLUMN_SESSIONID = "sessionId";
    public static final String COLUMN_START_TIME = "starttime";
    public static final String COLUMN_STOP_TIME = "stoptime";

    private static final String COLUMN_FILE_NAME = "filename";
    private static final String COLUMN_AUTO_DOWNLOAD = "autodownload";
    private static final String COLUMN_ATTRIBUTE = "attribute";
    private static final String COLUMN_TRACK_TYPE = "type";
    private static final String COLUMN_GROUP_ID = "groupId";
    private static final String COLUMN_DEFAULT_RENDITION = "defaultRendition";
    private static final String COLUMN_AUTOSELECT = "autoselect";
    private static final String COLUMN_URI = "uri";
    private static final String COLUMN_ASSOC_LANGUAGE = "assocLanguage";
    private static final String COLUMN_FORCED = "forced";
    private static final String COLUMN_CHARACTERISTICS = "characteristics";
    private static final String COLUMN_CHANNELS = "channels";
    private static final String COLUMN_SELECT = "userSelect";
    private static final String COLUMN_BASE_URL = "baseUrl";
    private static final String COLUMN_BANDWIDTH = "bandwidth";
    private static final String COLUMN_AVG_BANDWIDTH = "avgBandwidth";
    private static final String COLUMN_AUDIO = "audioGroup";
    private static final String COLUMN_VIDEO = "videoGroup";
    private static final String COLUMN_SUBTITLES = "subtitlesGroup";
    private static final String COLUMN_RESOLUTION = "resolution";
    private static final String COLUMN_CODECS = "codecs";
    private static final String COLUMN_CLOSED_CAPTIONS = "closedCaptions";
    private static final String COLUMN_FRAME_RATE = "frameRate";
    private static final String COLUMN_HDCP_LEVEL = "hdcpLevel";
    private static final String COLUMN_ADAPTATIONSET_IDX = "adaptationSetIdx";
    private static final String COLUMN_REPRESENTATION_IDX = "representationIdx";
    private static final String COLUMN_LAST_MODIFIED_TS = "lastModified";

    private static final String COLUMN_BILLING_HEADERS = "billingheaders";

    public static final String COLUMN_PAUSED = "paused";
    public static final String COLUMN_SIGNIN_REQUIRED = "signinrequired";
    public static final String COLUMN_URLAUTH_REQUIRED  = "urlAuthRequired";

    private static final String COLUMN_STREAM_QUALITY  = "quality";
    public static final String COLUMN_SEGMENT_LONG_NAME  = "sgmntlname";
    public static final String COLUMN_SEGMENT_SHORT_NAME  = "sgmntsname";
    public static final String COLUMN_SEGMENT_HTTP_TS  = "httpts";
    public static final String COLUMN_EXCEPTION_MESSAGE = "exceptionMessage";

    /**
     * Added to feeditem by toDbVersion170, the last step in the upgrade chain.
     */
    public static final String COLUMN_FEED_MUSTREVALIDATE = "mustRevalidate";

    /**
     * Current full shape of feeditem, used only by onCreate; existing files reach the same column
     * set through the ALTER steps. _id is a text key. url is declared unique, which lets track,
     * variant and dashtrack name feeditem(url) as their foreign key parent. The storagePreference
     * default is the enum constant's name written without quotes, the same text toDbVersion95
     * uses.
     */
    private static final String FEEDITEM_CREATE = "create table "
            + TABLE_FEEDITEM
            + "("
            + COLUMN_ID
            + " text not null primary key, "
            + COLUMN_PROVIDER
            + " text not null, "
            + COLUMN_TITLE
            + " text not null, "
            + COLUMN_SUMMARY
            + " text not null, "
            + COLUMN_THUMBFILE
            + " text not null, "
            + COLUMN_URL
            + " text not null unique, "
            + COLUMN_VIDEOFILE
            + " text not null, "
            + COLUMN_FEEDTYPE
            + " text not null, "
            + COLUMN_SIZE
            + " integer, "
            + COLUMN_TIMESTAMP
            + " integer, "
            + COLUMN_RESOURCEREADY
            + " integer, "
            + COLUMN_DURATION
            + " integer, "
            + COLUMN_PREFERENCE
            + " integer, "
            + COLUMN_VIEWBOOKMARK
            + " integer, "
            + COLUMN_VIEWCOUNT
            + " integer, "
            + COLUMN_EXPIRYDATE
            + " integer, "
            + COLUMN_CATEGORIES
            + " text, "
            + COLUMN_SAVED
            + " integer, "
            + COLUMN_PRIORITY
            + " integer, "
            + COLUMN_HIDDEN
            + " integer, "
            + COLUMN_SHARE_URL
            + " text not null,"
            + COLUMN_CREATION_TIMESTAMP
            + " integer,"
            + COLUMN_AD_SERVER
            + " text, "
            + COLUMN_TAGS
            + " text, "
            + COLUMN_PREFERRED_STREAM
            + " integer default -1, "
            + COLUMN_SELECTED_SOURCE
            + " integer default -1, "
            + COLUMN_LOWCOST_MAP_USE
            + " integer default 0, "
            + COLUMN_LOWCOST_MAP_URL
            + " text, "
            + COLUMN_LOWCOST_MAP_HOST
            + " text, "
            + COLUMN_STATUS
            + " integer default 0,"
            + COLUMN_META_DATA
            + " text,"
            + COLUMN_KEY_SERVER
            + " text,"
            + COLUMN_DRM_STATUS
            + " integer default 0,"
            + COLUMN_PARENT_ID
            + " text default '', "
            + COLUMN_SCOPE
            + " text, "
            + COLUMN_CHILD_ID
            + " text default '', "
            + COLUMN_RESP_HEADERS
            + " text, "
            + COLUMN_POLICYID
            + " text, "
            + COLUMN_REFRESH_TIMESTAMP
            + " integer, "
            + COLUMN_MAX_AGE
            + " integer, "
            + COLUMN_PERSIST_TO_EXPIRATION
            + " integer default 0,"
            + COLUMN_BILLING_HEADERS
            + " text default '', "
            + COLUMN_PAUSED
            + " integer default 0, "
            + COLUMN_CONTENT_ID
            + " text default '', "
            + COLUMN_SOURCE_PATH
            + " text default '', "
            + COLUMN_SYNC_PENDING
            + " integer default 0, "
            + COLUMN_DOWNLOAD_STATE
            + " integer default -1, "
            + COLUMN_BYTES_DOWNLOADED
            + " integer default 0, "
            + COLUMN_DOWNLOAD_FAILURE_ERROR_CODE
            + " integer default -1,"
            + COLUMN_MARK_FOR_DOWNLOAD_TIMESTAMP
            + " integer,"
            + COLUMN_DOWNLOAD_COMPLETION_TIMESTAMP
            + " integer, "
            + COLUMN_ACCESS_TS
            + " integer, "
            + COLUMN_DRM_FILE
            + " text default '', "
            + COLUMN_MAX_CACHE_DURATION
            + " integer default 0, "
            + COLUMN_STORAGE_PREFERENCE
            + " TEXT DEFAULT " + MapStoragePreference.PCD_DEFAULT.name() + ", "
            + COLUMN_DOWNLOAD_INITIATED_TIMESTAMP
            + " integer default 0, "
            + COLUMN_PREFERRED_QUALITY
            + " integer default -1, "
            + COLUMN_AVAILABILITY_TS
            + " integer default 0 , "
            + COLUMN_FEED_SEGMENT
            + " text default '', "
            + COLUMN_FEED_MUSTREVALIDATE
            + " integer default 0"
            + ");";

    /**
     * One row per pair of policy id and policy type, so inserting the same pair twice violates the
     * composite key. Files upgraded from below 34 get this table from toDbVersion34.
     */
    private static final String FEEDPOLICY_CREATE = "create table "
            + TABLE_FEEDPOLICY
            + "("
            + COLUMN_POLICYID
            + " text not null, "
            + COLUMN_POLICY_TYPE
            + " text not null, "
            + COLUMN_DISPLAYWHENOFFLINE
            + " integer, "
            + COLUMN_MIN_CONTENT_EXPIRY
            + " integer default 0, "
            + "PRIMARY KEY (" + COLUMN_POLICYID + ", " + COLUMN_POLICY_TYPE + ")" + ");";

    /**
     * Content sources keyed by text _id. Only onCreate creates this table; toDbVersion30 adds
     * description and language to files that hold an older form of it.
     */
    private static final String CONTENT_SOURCE_CREATE = "create table "
            + TABLE_CONTENT_SOURCE
            + "("
            + COLUMN_ID
            + " text not null primary key, "
            + COLUMN_NAME
            + " text not null, "
            + COLUMN_URL
            + " text, "
            + COLUMN_SUBSCRIBED
            + " integer, "
            + COLUMN_THUMBFILE
            + " text not null, "
            + COLUMN_SIGNIN_REQUIRED
            + " text, "
            + COLUMN_URLAUTH_REQUIRED
            + " integer, "
            + COLUMN_DESCRIPTION
            + " text, "
            + COLUMN_LANGUAGE
            + " text "
            + ");";

    /**
     * With AUTOINCREMENT, SQLite never reuses an id, even after rows are deleted. The status and
     * network columns reach older files through toDbVersion39 and toDbVersion110 with the same
     * defaults as here.
     */
    private static final String CONSUMPTION_STATS_CREATE = "create table "
            + TABLE_CONSUMPTION_STATS
            + "("
            + COLUMN_ID
            + " integer primary key AUTOINCREMENT,"
            + COLUMN_FEEDITEM_ID
            + " text not null, "
            + COLUMN_DURATION_START
            + " integer, "
            + COLUMN_DURATION_END
            + " integer, "
            + COLUMN_WHEN_WATCHED
            + " integer, "
            + COLUMN_FIRST_TIME
            + " integer, "
            + COLUMN_CONSUMPTION_STATUS
            + " integer default 0, "
            + COLUMN_NETWORK_TYPE
            + " text default '' "
            + ");";

    /**
     * toDbVersion12 creates this table for older files from this same statement. urlclicked is
     * stored as required text rather than an integer flag.
     */
    private static final String ADS_CONSUMPTION_STATS_CREATE = "create table "
            + TABLE_ADS_CONSUMPTION_STATS
            + "("
            + COLUMN_ID
            + " integer primary key AUTOINCREMENT,"
            + COLUMN_FEEDITEM_ID
            + " text not null, "
            + COLUMN_URL
            + " text not null, "
            + COLUMN_DURATION
            + " integer, "
            + COLUMN_WHEN_WATCHED
            + " integer, "
            + COLUMN_DURATION_END
            + " integer, "
            + COLUMN_CLICKED
            + " text not null "
            + ");";

    /**
     * One row per text _id, so a second insert for the same id conflicts. downloadquality and ttfb
     * reach older files through toDbVersion110 and toDbVersion115 with the same defaults, 5 and
     * -1.
     */
    private static final String DOWNLOAD_STATS_CREATE = "create table "
            + TABLE_DOWNLOAD_STATS
            + "("
            + COLUMN_ID
            + " text not null primary key, "
            + COLUMN_DOWNLOAD_TIME
            + " integer, "
            + COLUMN_DOWNLOAD_SIZE
            + " integer, "
            + COLUMN_DOWNLOAD_DURATION
            + " real, "
            + COLUMN_PRIORITIZED
            + " integer, "
            + COLUMN_DOWNLOADTYPE
            + " text, "
            + COLUMN_DOWNLOADQUALITY
            + " integer default 5, "
            + COLUMN_TTFB
            + " integer default -1 "
            + ");";

    /**
     * One rating row per text _id, holding the user's rating and an eviction value.
     */
    private static final String RATING_STATS_CREATE = "create table "
            + TABLE_RATING_STATS
            + "("
            + COLUMN_ID
            + " text not null primary key, "
            + COLUMN_USER_RATING
            + " integer, "
            + COLUMN_EVICTION_INFO
            + " integer "
            + ");";

    /**
     * displayorder defaults to 100, here and in toDbVersion35. lastModified is stored as text and
     * defaults to the empty string, matching toDbVersion128.
     */
    private static final String FEEDCATEGORY_CREATE = "create table "
            + TABLE_FEEDCATEGORY
            + "("
            + COLUMN_ID
            + " text not null primary key, "
            + COLUMN_DISPLAYNAME
            + " text, "
            + COLUMN_SUBSCRIBED
            + " integer, "
            + COLUMN_ICON
            + " text, " + COLUMN_DISPLAY_ORDER + " integer default 100, " + COLUMN_LAST_MODIFIED_TS + " text default '' "
            + ");";

    /**
     * A topic id with an integer subscribed flag that starts at 0. toDbVersion16 creates it on
     * older files with an equivalent inline statement.
     */
    private static final String FEEDTOPICS_CREATE = "create table "
            + TABLE_FEEDTOPICS
            + "("
            + COLUMN_ID
            + " text not null primary key, "
            + COLUMN_SUBSCRIBED
            + " integer DEFAULT 0"
            + ");";

    /**
     * toDbVersion13 builds an identical table inline and seeds it from feedcategory display names.
     */
    private static final String FEEDTAG_CREATE = "create table "
            + TABLE_FEEDTAG + "("
            + COLUMN_ID
            + " text not null primary key, "
            + COLUMN_TAG_SCORE
            + " integer,"
            + COLUMN_TAG_TYPE
            + " integer "
            + ");";

    /**
     * Join rows between feeditem and feedtag. Each cascade removes the link when either parent row
     * is deleted, but only on a connection that has SQLite foreign key enforcement turned on.
     */
    private static final String FEEDITEM2TAG_CREATE = "create table "
            + TABLE_FEEDITEM2TAG + "("
            + COLUMN_FEED_ID
            + " text not null, "
            + COLUMN_TAG_ID
            + " text not null, "
            + "PRIMARY KEY (" + COLUMN_FEED_ID + "," + COLUMN_TAG_ID + "),"
            + "FOREIGN KEY(" + COLUMN_FEED_ID + ") REFERENCES " + TABLE_FEEDITEM + "(" + COLUMN_ID
            + ") ON DELETE CASCADE,"
            + "FOREIGN KEY(" + COLUMN_TAG_ID + ") REFERENCES " + TABLE_FEEDTAG + "(" + COLUMN_ID
            + ") ON DELETE CASCADE"
            + ");";

    /**
     * One row per stream of a feed item, keyed by feed id and priority, so two streams of one item
     * cannot share a priority. toDbVersion15 creates the table from this statement, so a file
     * upgraded from below 15 already has quality and the low-cost map columns when toDbVersion36
     * and toDbVersion45 try to add them.
     */
    private static final String FEEDSTREAM_CREATE = "create table "
            + TABLE_FEEDSTREAM + "("
            + COLUMN_FEED_ID
            + " text not null, "
            + COLUMN_FEEDTYPE
            + " text not null, "
            + COLUMN_URL
            + " text not null, "
            + COLUMN_SIZE
            + " integer, "
            + COLUMN_PREFERRED_STREAM
            + " integer default -1, "
            + COLUMN_PRIORITY
            + " integer, "
            + COLUMN_LOWCOST_MAP_USE
            + " integer default 0, "
            + COLUMN_LOWCOST_MAP_URL
            + " text, "
            + COLUMN_LOWCOST_MAP_HOST
            + " text, "
            + COLUMN_STREAM_QUALITY
            + " integer default 5, "
            + "PRIMARY KEY (" + COLUMN_FEED_ID + "," + COLUMN_PRIORITY + "),"
            + "FOREIGN KEY(" + COLUMN_FEED_ID + ") REFERENCES " + TABLE_FEEDITEM + "(" + COLUMN_ID
            + ") ON DELETE CASCADE"
            + ");";

    /**
     * Each category and keyword pair appears once. Deleting a category cascades to its keywords
     * while foreign keys are enforced.
     */
    private static final String CATEGORYKEYWORDS_CREATE = "create table "
            + TABLE_CATEGORYKEYWORDS + "("
            + COLUMN_CATEGORY_ID
            + " text not null, "
            + COLUMN_KEYWORD
            + " text not null, "
            + "PRIMARY KEY (" + COLUMN_CATEGORY_ID + "," + COLUMN_KEYWORD + "),"
            + "FOREIGN KEY(" + COLUMN_CATEGORY_ID + ") REFERENCES " + TABLE_FEEDCATEGORY + "("
            + COLUMN_ID + ") ON DELETE CASCADE"
            + ");";

    /**
     * timestamp is an INTEGER PRIMARY KEY, which SQLite turns into the rowid. Two search words
     * with the same timestamp cannot both be stored, and inserting a null timestamp makes SQLite
     * assign the next free rowid instead.
     */
    private static final String SEARCHWORDS_CREATE = "create table "
            + TABLE_SEARCHWORDS
            + "("
            + COLUMN_SEARCHWORD
            + " text, "
            + COLUMN_TIMESTAMP
            + " integer primary key"
            + ");";

    /**
     * HLS tracks are keyed by uri alone, so one uri maps to one track across all feed items. The
     * flag columns hold text and default to 'NO', while userSelect is an integer starting at 0.
     * baseUrl points at feeditem.url, which is why that column is unique.
     */
    private static final String TRACKS_CREATE = "create table "
            + TABLE_HLS_TRACK
            + "("
            + COLUMN_BASE_URL + " text not null, "
            + COLUMN_TRACK_TYPE + " text not null, "
            + COLUMN_GROUP_ID + " text not null, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_DEFAULT_RENDITION + " " + "text default 'NO', "
            + COLUMN_AUTOSELECT + " " + "text default 'NO', "
            + COLUMN_LANGUAGE + " " + "text default '', "
            + COLUMN_URI + " text default '', "
            + COLUMN_ASSOC_LANGUAGE + " text default '', "
            + COLUMN_FORCED + " text default 'NO', "
            + COLUMN_INSTREAM_ID + " text default '', "
            + COLUMN_CHARACTERISTICS + " text default '', "
            + COLUMN_CHANNELS + " text default '', "
            + COLUMN_SELECT + " integer default 0, "
            + "PRIMARY KEY(" + COLUMN_URI + "), "
            + "FOREIGN KEY(" + COLUMN_BASE_URL + ") REFERENCES " + TABLE_FEEDITEM + "(" + COLUMN_URL
            + ") " + "ON DELETE CASCADE"
            + ");";

    /**
     * Variants are also keyed by uri. Besides baseUrl, only bandwidth and codecs are required;
     * every other attribute defaults to an empty string or 0. Deleting the feed item whose url
     * equals baseUrl cascades here while foreign keys are enforced.
     */
    private static final String VARIANTS_CREATE = "create table "
            + TABLE_HLS_VARIANT
            + "("
            + COLUMN_BASE_URL + " text not null, "
            + COLUMN_URI + " text not null primary key, "
            + COLUMN_BANDWIDTH + " integer not null, "
            + COLUMN_AVG_BANDWIDTH + " integer default 0, "
            + COLUMN_AUDIO + " text default '', "
            + COLUMN_VIDEO + " text default '', "
            + COLUMN_SUBTITLES + " text default '', "
            + COLUMN_RESOLUTION + " text default '', "
            + COLUMN_CODECS + " text not null, "
            + COLUMN_CLOSED_CAPTIONS + " text default '', "
            + COLUMN_FRAME_RATE + " text default '', "
            + COLUMN_HDCP_LEVEL + " text default '', "
            + COLUMN_SELECT + " integer default 0, "
            + COLUMN_STREAM_QUALITY + " integer default 0, "
            + "FOREIGN KEY(" + COLUMN_BASE_URL + ") REFERENCES " + TABLE_FEEDITEM + "(" + COLUMN_URL
            + ") ON DELETE CASCADE"
            + ");";

    /**
     * One row per deleted feed id, with a timestamp that defaults to 0. Files upgraded from below
     * 55 get this table from toDbVersion55.
     */
    private static final String DELETED_FEED_TABLE_CREATE = "create table "
            + TABLE_DELETED_FEEDS
            + "("
            + COLUMN_ID
            + " text not null primary key, "
            + COLUMN_TIMESTAMP
            + " integer default 0"
            + ");";

    /**
     * The long name and the short name must each be unique, so one short name cannot serve two
     * long names. toDbVersion40 creates this table from this statement, so upgraded files already
     * hold downloadManifestTS and fgSegment when toDbVersion116 and toDbVersion140 try to add
     * them.
     */
    private static final String SEGMENT_TABLE_CREATE = "create table "
            + TABLE_SEGMENT
            + "("
            + COLUMN_SEGMENT_LONG_NAME + " text not null unique, "
            + COLUMN_SEGMENT_SHORT_NAME + " text not null unique, "
            + COLUMN_TIMESTAMP + " integer default 0, "
            + COLUMN_SEGMENT_HTTP_TS + " text default '', "
            + COLUMN_SUBSCRIBED + " integer default 0, "
            + COLUMN_DOWNLOAD_MANIFEST_TS + " integer default 0, "
            + COLUMN_FG_SEGMENT + " integer default 0"
            + ");";

    /**
     * No primary key: a feed item may own any number of file rows, and nothing stops a row from
     * repeating. Rows go away with their feed item through the cascade while foreign keys are
     * enforced.
     */
    private static final String FILEGROUP_CREATE = "create table "
            + TABLE_FILE_GROUP
            + "("
            + COLUMN_FEED_ID
            + " text not null, "
            + COLUMN_FEEDTYPE
            + " text not null, "
            + COLUMN_FEED_SUBTYPE
            + " text not null, "
            + COLUMN_FILE_NAME
            + " text not null, "
            + COLUMN_RESOURCEREADY
            + " integer default 0, "
            + COLUMN_ATTRIBUTE
            + " text default '', "
            + COLUMN_URL
            + " text not null, "
            + COLUMN_SIZE
            + " integer, "
            + COLUMN_AUTO_DOWNLOAD
            + " integer default 0, "
            + "FOREIGN KEY(" + COLUMN_FEED_ID + ") REFERENCES " + TABLE_FEEDITEM + "(" + COLUMN_ID
            + ")" + " ON DELETE CASCADE"
            + ");";

    /**
     * DASH track rows carry an adaptation set index and a representation index, both defaulting to
     * 0, plus a required bandwidth. With no primary key, the table accepts repeated rows for the
     * same baseUrl.
     */
    private static final String DASH_TRACKS_CREATE = "create table "
            + TABLE_DASH_TRACK
            + "("
            + COLUMN_BASE_URL + " text not null, "
            + COLUMN_TRACK_TYPE + " text not null, "
            + COLUMN_ADAPTATIONSET_IDX + " integer default 0, "
            + COLUMN_REPRESENTATION_IDX + " integer default 0, "
            + COLUMN_BANDWIDTH + " integer not null, "
            + COLUMN_LANGUAGE + " " + "text default '', "
            + COLUMN_SELECT + " integer default 0, "
            + "FOREIGN KEY(" + COLUMN_BASE_URL + ") REFERENCES " + TABLE_FEEDITEM + "(" + COLUMN_URL
            + ") " + "ON DELETE CASCADE"
            + ");";

    /**
     * Keyed by endpoint, so each endpoint has one row. Its frequency and timestamp both start at
     * 0.
     */
    private static final String MESSAGELIST_CREATE = "create table "
            + TABLE_MESSAGE_LIST
            + "("
            + COLUMN_ENDPOINT
            + " text not null primary key, "
            + COLUMN_FREQUENCY
            + " integer default 0, "
            + COLUMN_TIMESTAMP
            + " integer default 0"
            + ");";

    /**
     * timestamp, duration and name are required. sessionId defaults to the empty string, so rows
     * that predate toDbVersion150 read as empty text rather than null.
     */
    private static final String SESSION_STATS_CREATE = "create table "
            + TABLE_SESSION_STATS
            + "("
            + COLUMN_ID
            + " integer primary key AUTOINCREMENT,"
            + COLUMN_TIMESTAMP
            + " integer not null, "
            + COLUMN_DURATION
            + " integer not null, "
            + COLUMN_NAME
            + " text not null, "
            + COLUMN_SESSIONID
            + " text default ''"
            + ");";

    /**
     * One row per named event with required start and stop times. connectiontype and sessionId
     * default to empty text; toDbVersion63 and toDbVersion150 add them to older files.
     */
    private static final String USER_EVENTS_CREATE = "create table "
            + TABLE_USER_EVENTS
            + "("
            + COLUMN_ID
            + " integer primary key AUTOINCREMENT,"
            + COLUMN_NAME
            + " text not null, "
            + COLUMN_START_TIME
            + " integer not null, "
            + COLUMN_STOP_TIME
            + " integer not null, "
            + COLUMN_CONNECTION_TYPE
            + " text default '', "
            + COLUMN_SESSIONID + " text default ''"
            + ");";

    /**
     * Named log entries with a required timestamp. They are numbered by the autoincrementing _id,
     * so insertion order survives deletes.
     */
    private static final String EVENT_LOG_CREATE = "create table "
            + TABLE_EVENT_LOG
            + "("
            + COLUMN_ID
            + " integer primary key AUTOINCREMENT,"
            + COLUMN_NAME
            + " text not null, "
            + COLUMN_TIMESTAMP
            + " integer not null, "
            + COLUMN_SESSIONID
            + " text default ''"
            + ");";

    /**
     * The widest table in the schema. Every column after mimetype also reaches older files through
     * a later step with the same default, for example maxRwnd through toDbVersion126 and tpResult
     * through toDbVersion146. precached and redirected hold the text 'false' by default, not an
     * integer flag. When toDbVersion34 creates the table from this statement, all of those later
     * ALTERs meet existing columns and are only logged.
     */
    private static final String HTTP_STATS_CREATE = "create table "
            + TABLE_HTTP_STATS
            + "("
            + COLUMN_ID
            + " integer primary key AUTOINCREMENT,"
            + COLUMN_FEED_ID
            + " text,"
            + COLUMN_URL
            + " text not null,"
            + COLUMN_DOWNLOADTYPE
            + " text not null,"
            + COLUMN_TIMESTAMP
            + " integer not null, "
            + COLUMN_DURATION
            + " integer not null, "
            + COLUMN_TTFB
            + " integer, "
            + COLUMN_BATTERY_LEVEL
            + " integer, "
            + COLUMN_CHARGING
            + " text, "
            + COLUMN_CONNECTION_TYPE
            + " text, "
            + COLUMN_LOCATION
            + " text, "
            + COLUMN_SIG_STRENGTH
            + " integer, "
            + COLUMN_RESPONSE_CODE
            + " integer, "
            + COLUMN_REQUEST_HEADER_SIZE
            + " integer, "
            + COLUMN_RESPONSE_HEADER_SIZE
            + " integer, "
            + COLUMN_MULTIPATH_TYPE
            + " integer default -1, "
            + COLUMN_MULTIPATH_WINNER
            + " integer default -1, "
            + COLUMN_MULTIPATH_METHOD
            + " integer default -1, "
            + COLUMN_CONTENT_LENGTH
            + " integer, "
            + COLUMN_MIME_TYPE
            + " text, "
            + COLUMN_SERVER_PROFILE
            + " text default '', "
            + COLUMN_AMC_ID + " text default '', "
            + COLUMN_QUIC_ENABLED + " integer default 0, "
            + COLUMN_REQUEST_TYPE + " text default '', "
            + COLUMN_IPV4_TRIES + " integer default 0, "
            + COLUMN_IPV6_TRIES + " integer default 0, "
            + COLUMN_CONTENT_LENGTH_HEADER + " text default '', "
            + COLUMN_MAX_RWND + " integer default 0, "
            + COLUMN_BROTLI_ENABLED + " integer default 0, "
            + COLUMN_BROTLI_USED + " integer default 0, "
            + COLUMN_CACHEABLE + " integer default -1, "
            + COLUMN_TPRESULT + " integer default -1, "
            + COLUMN_SESSIONID + " text default '', "
            + COLUMN_EXCEPTION_MESSAGE + " text default '',"
            + COLUMN_PRECACHED + " text default 'false',"
            + COLUMN_REDIRECTED + " text default 'false'"
            + ");";

    /**
     * Read only by toDbVersion62, which needs a Context to look up the media path it writes into
     * existing rows.
     */
    private final Context mContext;

    /**
     * Builds the helper without a custom handler, so SQLiteOpenHelper uses its default corruption
     * handling.
     */
    private AnaDatabaseSchema(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Passes the handler on to SQLiteOpenHelper, which calls it when an opened file is found
     * corrupt.
     */
    public AnaDatabaseSchema(Context context, DatabaseErrorHandler errorHandler) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
        mContext = context;
    }

    /**
     * Runs for a file with no stored version, and again from onUpgrade's else branch after
     * dropAllTables. It reuses the same CREATE constants that several upgrade steps run, so both
     * paths produce identical table shapes.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Foreign key enforcement is a per-connection SQLite setting. The ON DELETE CASCADE
        // clauses in the statements below act only while it is on.
        db.execSQL("PRAGMA foreign_keys=ON");
        // feeditem is created before feedstream, filegroup, track, variant and dashtrack, whose
        // foreign keys name it.
        db.execSQL(FEEDITEM_CREATE);
        db.execSQL(FEEDPOLICY_CREATE);
        db.execSQL(CONTENT_SOURCE_CREATE);
        db.execSQL(CONSUMPTION_STATS_CREATE);
        db.execSQL(DOWNLOAD_STATS_CREATE);
        db.execSQL(RATING_STATS_CREATE);
        db.execSQL(FEEDCATEGORY_CREATE);
        db.execSQL(ADS_CONSUMPTION_STATS_CREATE);
        db.execSQL(FEEDTAG_CREATE);
        db.execSQL(FEEDSTREAM_CREATE);
        db.execSQL(CATEGORYKEYWORDS_CREATE);
        db.execSQL(FEEDTOPICS_CREATE);
        db.execSQL(SEARCHWORDS_CREATE);
        db.execSQL(HTTP_STATS_CREATE);
        db.execSQL(SESSION_STATS_CREATE);
        db.execSQL(USER_EVENTS_CREATE);
        db.execSQL(EVENT_LOG_CREATE);
        db.execSQL(SEGMENT_TABLE_CREATE);
        db.execSQL(DELETED_FEED_TABLE_CREATE);
        db.execSQL(FILEGROUP_CREATE);
        db.execSQL(MESSAGELIST_CREATE);
        db.execSQL(TRACKS_CREATE);
        db.execSQL(VARIANTS_CREATE);
        db.execSQL(DASH_TRACKS_CREATE);
    }

    /**
     * Receives the version stamped in the file and DATABASE_VERSION. Every step is called in
     * numeric order and decides from oldVersion whether to act, so one pass brings any older file
     * to the current shape; from 140, only the steps for 141 through 170 change anything. If a
     * step throws without catching, the helper's transaction rolls back all steps and the old
     * version stays stamped, so the next open retries the whole chain.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
        // Logs the version pair before any step runs, so a logged step failure can be matched to
        // the range being crossed.
        Logger.d(
                "AkaSdkLogger-map",
                AnaDatabaseSchema.class.getName() + ": Upgrading database from version "
                        + oldVersion + " to " + newVersion);
        // The else branch discards all stored data: it drops every table and rebuilds the schema
        // through onCreate.
        if(newVersion >  oldVersion) {
            // Order matters because later steps alter tables that earlier ones create.
            // toDbVersion36 alters the feedstream table from toDbVersion15, and toDbVersion116
            // alters the segment table from toDbVersion40.
            toDbVersion12(db, oldVersion);
            toDbVersion13(db, oldVersion);
            toDbVersion14(db, oldVersion);
            toDbVersion15(db, oldVersion);
            toDbVersion16(db, oldVersion);
            toDbVersion17(db, oldVersion);
            toDbVersion30(db, oldVersion);
            toDbVersion31(db, oldVersion);
            toDbVersion32(db, oldVersion);
            toDbVersion33(db, oldVersion);
            toDbVersion34(db, oldVersion);
            toDbVersion35(db, oldVersion);
            toDbVersion36(db, oldVersion);
            toDbVersion37(db, oldVersion);
            toDbVersion38(db, oldVersion);
            toDbVersion39(db, oldVersion);
            toDbVersion40(db, oldVersion);
            toDbVersion41(db, oldVersion);
            toDbVersion42(db, oldVersion);
            toDbVersion45(db, oldVersion);
            toDbVersion55(db, oldVersion);
            toDbVersion62(db, oldVersion);
            toDbVersion63(db, oldVersion);
            toDbVersion64(db, oldVersion);
            toDbVersion65(db, oldVersion);
            toDbVersion66(db, oldVersion);
            toDbVersion75(db, oldVersion);
            toDbVersion80(db, oldVersion);
            toDbVersion81(db, oldVersion);
            toDbVersion85(db, oldVersion);
            toDbVersion90(db, oldVersion);
            toDbVersion95(db, oldVersion);
            toDbVersion96(db, oldVersion);
            toDbVersion100(db, oldVersion);
            toDbVersion105(db, oldVersion);
            toDbVersion110(db, oldVersion);
            toDbVersion115(db, oldVersion);
            toDbVersion116(db, oldVersion);
            toDbVersion117(db, oldVersion);
            toDbVersion118(db, oldVersion);
            toDbVersion119(db, oldVersion);
            toDbVersion125(db, oldVersion);
            toDbVersion126(db, oldVersion);
            toDbVersion127(db, oldVersion);
            toDbVersion128(db, oldVersion);
            toDbVersion130(db, oldVersion);
            toDbVersion135(db, oldVersion);
            toDbVersion140(db, oldVersion);
            toDbVersion141(db, oldVersion);
            toDbVersion146(db, oldVersion);
            toDbVersion150(db, oldVersion);
            toDbVersion155(db, oldVersion);
            toDbVersion160(db, oldVersion);
            toDbVersion165(db, oldVersion);
            toDbVersion170(db, oldVersion);
        } else {
            // The drop must come first, because onCreate uses plain create table, which fails on a
            // name that already exists.
            dropAllTables(db);
            onCreate(db);
        }
    }

    /**
     * Drops the same tables that onCreate creates. IF EXISTS keeps each statement from failing
     * when a table is absent, as it is in files stamped before the step that creates it.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDCATEGORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDITEM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDPOLICY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTENT_SOURCE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONSUMPTION_STATS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_STATS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RATING_STATS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADS_CONSUMPTION_STATS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDTAG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDSTREAM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORYKEYWORDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDTOPICS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCHWORDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HTTP_STATS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SESSION_STATS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT_LOG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEGMENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DELETED_FEEDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE_GROUP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE_LIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HLS_TRACK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HLS_VARIANT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DASH_TRACK);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws, so overriding it lets a helper with a lower
     * DATABASE_VERSION open this file. The helper then stamps the lower version, and a later
     * upgrade runs the steps above it again against columns and tables that already exist.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Intentionally empty: a downgrade keeps the existing tables and data.
    }

    /**
     * Not wrapped in a try. If the ads table or the adserver column already exists, the
     * SQLException leaves onUpgrade and the helper rolls back the entire upgrade.
     */
    private void toDbVersion12(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_AD_STATS) {
            // Creates the ads table in its current shape from the shared constant, so no later
            // step needs to alter it.
            db.execSQL(ADS_CONSUMPTION_STATS_CREATE);
            db.execSQL("ALTER TABLE "
                    + TABLE_FEEDITEM
                    + " ADD COLUMN "
                    + COLUMN_AD_SERVER
                    + " TEXT DEFAULT ''");
        }
    }

    /**
     * Adds the tags column, then builds feedtag and seeds it from category display names. All four
     * statements share one try: if tags already exists, the exception skips creating and seeding
     * the table and is only logged.
     */
    private void toDbVersion13(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_FEED_TAGS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_TAGS
                        + " TEXT DEFAULT ''");
                // Same shape as FEEDTAG_CREATE, written out inline.
                db.execSQL("create table "
                        + TABLE_FEEDTAG + "("
                        + COLUMN_ID
                        + " text not null primary key, "
                        + COLUMN_TAG_SCORE
                        + " integer,"
                        + COLUMN_TAG_TYPE
                        + " integer "
                        + ");");
                // Copies each category's displayname as a tag id with score 100 and type 1. The
                // insert is a single statement, so one null or repeated displayname, which the
                // not-null primary key rejects, fails it as a whole, and the catch then also skips
                // the update that follows.
                db.execSQL("insert into "
                        + TABLE_FEEDTAG
                        + " ( "
                        + COLUMN_ID + "," + COLUMN_TAG_SCORE + "," + COLUMN_TAG_TYPE + " ) "
                        + " select " + TABLE_FEEDCATEGORY + "." + COLUMN_DISPLAYNAME + " , " + 100
                        + " , " + 1 + " from " + TABLE_FEEDCATEGORY + " ");
                // Switches the tag copied from a category named Saved to type 2. If no such
                // category exists, nothing is updated.
                db.execSQL("update " + TABLE_FEEDTAG + " set " + COLUMN_TAG_TYPE + "=" + 2 + " where " + COLUMN_ID + "='Saved'");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion13", e);
            }
        }
    }

    /**
     * Adds firsttime to consumptionstats with no default, so existing rows read null. If the
     * column already exists, the SQLException is only logged.
     */
    private void toDbVersion14(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_CONSUMPTION) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_CONSUMPTION_STATS + " ADD COLUMN "
                        + COLUMN_FIRST_TIME + " INTEGER ");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion14", e);
            }
        }
    }

    /**
     * Moves stream data out of feeditem into the new feedstream table. Like toDbVersion12, it has
     * no try, so any failure here aborts the whole upgrade transaction.
     */
    private void toDbVersion15(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_HLS_SUPPORT) {
            // Created in its current shape, which already includes the quality and low-cost map
            // columns that later steps add.
            db.execSQL(FEEDSTREAM_CREATE);
            // every existing item becomes a single mp4 stream
            db.execSQL("INSERT INTO "
                    + TABLE_FEEDSTREAM
                    + " ( feedid,feedtype,url,size,preferredstream,priority ) "
                    + " SELECT _id, 'mp4', url, size, -1, 1 FROM " + TABLE_FEEDITEM);
            // Added after the copy, so the insert above reads only columns that feeditem already
            // had. Existing rows read -1.
            db.execSQL("ALTER TABLE "
                    + TABLE_FEEDITEM
                    + " ADD COLUMN "
                    + COLUMN_PREFERRED_STREAM
                    + " INTEGER DEFAULT -1");
            // On an upgraded file, existing rows and later inserts that omit source read 1.
            db.execSQL("ALTER TABLE "
                    + TABLE_FEEDITEM
                    + " ADD COLUMN "
                    + COLUMN_SELECTED_SOURCE
                    + " INTEGER DEFAULT 1");
        }
    }

    /**
     * Creates feedtopics and categorykeywords with inline statements equal to FEEDTOPICS_CREATE
     * and CATEGORYKEYWORDS_CREATE. If feedtopics already exists, categorykeywords is skipped as
     * well.
     */
    private void toDbVersion16(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_USER_TOPICS) {
            try {
                db.execSQL("create table "
                        + TABLE_FEEDTOPICS
                        + "("
                        + COLUMN_ID + " text not null primary key, "
                        + COLUMN_SUBSCRIBED + " integer DEFAULT 0" + ");");
                db.execSQL("create table "
                        + TABLE_CATEGORYKEYWORDS
                        + "("
                        + COLUMN_CATEGORY_ID + " text not null, "
                        + COLUMN_KEYWORD + " text not null, "
                        + "PRIMARY KEY (" + COLUMN_CATEGORY_ID + "," + COLUMN_KEYWORD + "),"
                        + "FOREIGN KEY(" + COLUMN_CATEGORY_ID + ") REFERENCES "
                        + TABLE_FEEDCATEGORY + "(" + COLUMN_ID + ") ON DELETE CASCADE" + ");");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion16", e);
            }
        }
    }

    /**
     * Adds status, default 0, and metadata, which starts null, to feeditem. If status already
     * exists, metadata is not attempted.
     */
    private void toDbVersion17(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_FEED_META_DATA) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_STATUS
                        + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_META_DATA
                        + " TEXT ");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion17", e);
            }
        }
    }

    /**
     * Adds description and then language to contentsource, both starting null. A failure on the
     * first skips the second and is only logged.
     */
    private void toDbVersion30(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_CONTENT_SOURCES) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_CONTENT_SOURCE + " ADD COLUMN " + COLUMN_DESCRIPTION
                        + " TEXT ");
                db.execSQL("ALTER TABLE " + TABLE_CONTENT_SOURCE + " ADD COLUMN " + COLUMN_LANGUAGE
                        + " TEXT ");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion30", e);
            }
        }
    }

    /**
     * Creates searchwords with an inline statement matching SEARCHWORDS_CREATE, including the
     * timestamp rowid key.
     */
    private void toDbVersion31(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_SEARCH_WORDS) {
            try {
                db.execSQL("create table "
                        + TABLE_SEARCHWORDS
                        + "("
                        + COLUMN_SEARCHWORD + " text, "
                        + COLUMN_TIMESTAMP + " integer primary key"
                        + ");");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion31", e);
            }
        }
    }

    /**
     * Adds keyserver, which starts null, and drmstatus, which defaults to 0, to feeditem.
     */
    private void toDbVersion32(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_DRM_STATUS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_KEY_SERVER
                        + " TEXT");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_DRM_STATUS
                        + " INTEGER DEFAULT 0");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion32", e);
            }
        }
    }

    /**
     * Adds seven feeditem columns in one try, so the first that already exists stops the rest.
     * scope defaults to the name of MapScope.VIDEO, spliced in without quotes. From this step on,
     * most steps catch Exception rather than only SQLException, so any runtime failure inside is
     * logged too.
     */
    private void toDbVersion33(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_GENERIC_CONTENT) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_PARENT_ID
                        + " TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_SCOPE
                        + " TEXT DEFAULT " + MapScope.VIDEO.name());
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_CHILD_ID
                        + " TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_RESP_HEADERS
                        + " TEXT");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_POLICYID
                        + " TEXT");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN "
                        + COLUMN_REFRESH_TIMESTAMP + " INTEGER");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_MAX_AGE
                        + " INTEGER");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion33", e);
            }
        }
    }

    /**
     * Creates five tables from their current statements; an existing table stops the ones after it
     * in this list. These statements already hold every column that later steps add to httpstats,
     * userevents, eventlog and sessionstats, so on files upgraded through here those later ALTERs
     * fail and are only logged.
     */
    private void toDbVersion34(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_WEB_ACCELERATION) {
            try {
                db.execSQL(HTTP_STATS_CREATE);
                db.execSQL(SESSION_STATS_CREATE);
                db.execSQL(USER_EVENTS_CREATE);
                db.execSQL(EVENT_LOG_CREATE);
                db.execSQL(FEEDPOLICY_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion34", e);
            }
        }
    }

    /**
     * Gives existing feedcategory rows a display order of 100 and existing feeditem rows a
     * persist-to-expiration value of 0. If displayorder already exists, the feeditem column is
     * skipped.
     */
    private void toDbVersion35(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < QANTAS_DB_CHANGES) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDCATEGORY + " ADD COLUMN "
                        + COLUMN_DISPLAY_ORDER + " INTEGER DEFAULT 100");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN "
                        + COLUMN_PERSIST_TO_EXPIRATION + " INTEGER DEFAULT 0");
            } catch (SQLException e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion35", e);
            }
        }
    }

    /**
     * Gives every existing feedstream row quality 5. On a file upgraded from below 15, the column
     * already exists and the failure is only logged.
     */
    private void toDbVersion36(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_STREAM_QUALITY) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDSTREAM + " ADD COLUMN " + COLUMN_STREAM_QUALITY
                        + " INTEGER DEFAULT 5");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion36", e);
            }
        }
    }

    /**
     * Adds three multipath columns to httpstats, each -1 for existing rows. If the table came from
     * toDbVersion34, the first ALTER fails and the other two are skipped, since they are already
     * present.
     */
    private void toDbVersion37(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_MULTI_PATH) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_MULTIPATH_TYPE + " INTEGER DEFAULT -1");
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_MULTIPATH_METHOD + " INTEGER DEFAULT -1");
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_MULTIPATH_WINNER + " INTEGER DEFAULT -1");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion37", e);
            }
        }
    }

    /**
     * Adds billingheaders to feeditem, defaulting to an empty string for existing rows.
     */
    private void toDbVersion38(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_BILLING_HEADERS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_BILLING_HEADERS
                        + " TEXT DEFAULT ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion38", e);
            }
        }
    }

    /**
     * Adds the consumption status column, default 0, to consumptionstats.
     */
    private void toDbVersion39(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_CONSUMPTION_STATUS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_CONSUMPTION_STATS + " ADD COLUMN "
                        + COLUMN_CONSUMPTION_STATUS + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion39", e);
            }
        }
    }

    /**
     * Creates the segment table in its current shape, which already includes the columns that
     * toDbVersion116 and toDbVersion140 add.
     */
    private void toDbVersion40(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_MULTI_SEGMENT) {
            try {
                db.execSQL(SEGMENT_TABLE_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion40", e);
            }
        }
    }

    /**
     * Adds paused to feeditem; existing items read 0.
     */
    private void toDbVersion41(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_FEED_PAUSE) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_PAUSED
                        + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion41", e);
            }
        }
    }

    /**
     * Adds contentId to feeditem; existing items read an empty string.
     */
    private void toDbVersion42(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_CONTENT_ID) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_CONTENT_ID
                        + " TEXT DEFAULT ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion42", e);
            }
        }
    }

    /**
     * Adds the three low-cost map columns to feeditem first, then to feedstream. On a file
     * upgraded from below 15, feedstream already has them: the feeditem ALTERs succeed, and the
     * first feedstream ALTER fails and is only logged.
     */
    private void toDbVersion45(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_LOWCOST_MAP) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_LOWCOST_MAP_USE
                        + " " + "integer default 0");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_LOWCOST_MAP_URL
                        + " " + "text");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_LOWCOST_MAP_HOST
                        + " " + "text");
                db.execSQL("ALTER TABLE " + TABLE_FEEDSTREAM + " ADD COLUMN " + COLUMN_LOWCOST_MAP_USE
                        + " " + "integer default 0");
                db.execSQL("ALTER TABLE " + TABLE_FEEDSTREAM + " ADD COLUMN " + COLUMN_LOWCOST_MAP_URL
                        + " " + "text");
                db.execSQL("ALTER TABLE " + TABLE_FEEDSTREAM + " ADD COLUMN " + COLUMN_LOWCOST_MAP_HOST
                        + " " + "text");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion45", e);
            }
        }
    }

    /**
     * Creates deletedfeeds from its shared statement.
     */
    private void toDbVersion55(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_DELETED_FEEDS_TABLE) {
            try {
                db.execSQL(DELETED_FEED_TABLE_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion55", e);
            }
        }

    }

    /**
     * Adds sourcePath and syncPending, then sets sourcePath on every existing row, with no WHERE
     * clause, to the media path that VocUtils.getMediaPath returns for mContext. The path is
     * placed inside single quotes in the SQL text. If either ALTER fails, the update does not run
     * and rows keep the empty default.
     */
    private void toDbVersion62(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_CONTENT_MIGRATION) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_SOURCE_PATH
                        + " " + "TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_SYNC_PENDING
                        + " " + "INTEGER DEFAULT 0");
                db.execSQL("update " + TABLE_FEEDITEM + " set " + COLUMN_SOURCE_PATH + " = '"
                        + VocUtils.getMediaPath(mContext, null) + "'");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion62", e);
            }
        }
    }

    /**
     * Adds connectiontype to userevents; it is already present when userevents came from
     * toDbVersion34.
     */
    private void toDbVersion63(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_ANALYTICS_CONTENT_TYPE) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_USER_EVENTS + " ADD COLUMN "
                        + COLUMN_CONNECTION_TYPE + " TEXT DEFAULT ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion63", e);
            }
        }
    }

    /**
     * Adds four download tracking columns to feeditem. For existing rows, state and failure code
     * read -1, bytes downloaded reads 0, and the mark-for-download timestamp reads null.
     */
    private void toDbVersion64(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_DOWNLOAD_STATUS_COLUMNS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_DOWNLOAD_STATE
                        + " integer default -1");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN "
                        + COLUMN_BYTES_DOWNLOADED + " integer default 0");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN "
                        + COLUMN_DOWNLOAD_FAILURE_ERROR_CODE + " integer default -1");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN "
                        + COLUMN_MARK_FOR_DOWNLOAD_TIMESTAMP + " integer");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion64", e);
            }
        }
    }

    /**
     * Creates filegroup, whose rows cascade away with their feed item.
     */
    private void toDbVersion65(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_FILEGROUP) {
            try {
                db.execSQL(FILEGROUP_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion65", e);
            }
        }
    }

    /**
     * Adds the download completion timestamp; existing rows read null.
     */
    private void toDbVersion66(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_DOWNLOAD_COMPLETION_TIMESTAMP_COLUMN) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN "
                        + COLUMN_DOWNLOAD_COMPLETION_TIMESTAMP + " integer");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion66", e);
            }
        }
    }

    /**
     * Adds the access timestamp to feeditem with no default, so existing rows read null until
     * written.
     */
    private void toDbVersion75(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_UNIVERSAL_CACHE) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_ACCESS_TS
                        + " integer");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion75", e);
            }
        }
    }

    /**
     * Adds drmfile to feeditem, defaulting to an empty string.
     */
    private void toDbVersion80(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_DRM_FILE) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_DRM_FILE
                        + " text default ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion80", e);
            }
        }
    }

    /**
     * Marks as not ready every feed item whose stored response headers contain set-cookie.
     * SQLite's LIKE ignores ASCII case, so Set-Cookie matches as well; rows with null headers do
     * not match and keep their value.
     */
    private void toDbVersion81(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_COOKIE_MANAGER_UPGRADE) {
            try {
                db.execSQL("update " + TABLE_FEEDITEM + " set " + COLUMN_RESOURCEREADY + " = 0 " + "where "
                        + COLUMN_RESP_HEADERS + " like '%set-cookie%'");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion81", e);
            }
        }
    }

    /**
     * Adds serverprofile to httpstats; it is already present when httpstats came from
     * toDbVersion34.
     */
    private void toDbVersion85(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_TCP_OPTIMIZATIONS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_SERVER_PROFILE + " text default ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion85", e);
            }
        }
    }

    /**
     * Adds the maximum cache duration to feeditem; existing rows read 0.
     */
    private void toDbVersion90(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_MAX_CACHE_DURATION) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_MAX_CACHE_DURATION + " integer default 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion90", e);
            }
        }
    }

    /**
     * Adds storagePreference with the same unquoted enum-name default that FEEDITEM_CREATE uses,
     * so upgraded and fresh files agree.
     */
    private void toDbVersion95(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_SDCARD_UPGRADE) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_STORAGE_PREFERENCE
                        + " TEXT DEFAULT " + MapStoragePreference.PCD_DEFAULT.name());
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion95", e);
            }
        }
    }

    /**
     * Adds the download initiated timestamp, default 0, to feeditem.
     */
    private void toDbVersion96(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_DOWNLOAD_INITIATED_TIMESTAMP) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN " + COLUMN_DOWNLOAD_INITIATED_TIMESTAMP
                        + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion96", e);
            }
        }
    }

    /**
     * Adds amcid to httpstats, defaulting to an empty string.
     */
    private void toDbVersion100(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_AMC_ID) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_AMC_ID + " text default ''");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion100", e);
            }
        }
    }

    /**
     * Creates messagelist, keyed by endpoint.
     */
    private void toDbVersion105(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_MESSAGE_LIST) {
            try {
                db.execSQL(MESSAGELIST_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion105", e);
            }
        }
    }

    /**
     * Adds network to consumptionstats, then downloadquality, default 5, to downloadstats. A
     * failure on the first skips the second.
     */
    private void toDbVersion110(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_ENHANCED_STATS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_CONSUMPTION_STATS + " ADD COLUMN "
                        + COLUMN_NETWORK_TYPE + " text default ''");
                db.execSQL("ALTER TABLE " + TABLE_DOWNLOAD_STATS + " ADD COLUMN "
                        + COLUMN_DOWNLOADQUALITY + " integer default 5");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion110", e);
            }
        }
    }

    /**
     * Adds ttfb to downloadstats; existing rows read -1.
     */
    private void toDbVersion115(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_TTFB_IN_DOWNLOAD_STATS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_DOWNLOAD_STATS + " ADD COLUMN "
                        + COLUMN_TTFB + " integer default -1 ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion115", e);
            }
        }
    }

    /**
     * Adds downloadManifestTS to segment. On a file whose segment table came from toDbVersion40,
     * the column already exists and the error is only logged.
     */
    private void toDbVersion116(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_SEGMENT_DOWNLOAD_MANIFEST_TS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_SEGMENT + " ADD COLUMN "
                        + COLUMN_DOWNLOAD_MANIFEST_TS + " integer default 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion116", e);
            }
        }
    }

    /**
     * Adds quicEnabled to httpstats; existing rows read 0.
     */
    private void toDbVersion117(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_QUIC_ANALYTICS_CHANGES) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_QUIC_ENABLED + " integer default 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion117", e);
            }
        }
    }

    /**
     * Adds requestType and the two try counters to httpstats in that order. The first column that
     * already exists stops the rest.
     */
    private void toDbVersion118(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_IPTRIES) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_REQUEST_TYPE + " text default ''");
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_IPV4_TRIES + " integer default 0");
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_IPV6_TRIES + " integer default 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion118", e);
            }
        }
    }

    /**
     * Adds preferredquality, default -1, and availability_ts, default 0, to feeditem.
     */
    private void toDbVersion119(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_FEED_PREFERRED_QUALITY_AND_AVAILABILITY_TS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN "
                        + COLUMN_PREFERRED_QUALITY + " integer default -1");
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN "
                        + COLUMN_AVAILABILITY_TS + " integer default 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion119", e);
            }
        }
    }

    /**
     * Creates track and then variant. If track already exists, variant is skipped too.
     */
    private void toDbVersion125(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_FEED_PREFERRED_TRACK) {
            try {
                db.execSQL(TRACKS_CREATE);
                db.execSQL(VARIANTS_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion125", e);
            }
        }
    }

    /**
     * Adds contentLengthHeader, as text, and maxRwnd, default 0, to httpstats.
     */
    private void toDbVersion126(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_CONTENT_LENGTH) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_CONTENT_LENGTH_HEADER + " text default ''");
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_MAX_RWND + " integer default 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion126", e);
            }
        }
    }

    /**
     * Creates dashtrack from its shared statement.
     */
    private void toDbVersion127(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_DASH_TRACK) {
            try {
                db.execSQL(DASH_TRACKS_CREATE);
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion127", e);
            }
        }
    }

    /**
     * Adds lastModified to feedcategory as text, defaulting to an empty string.
     */
    private void toDbVersion128(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_FEED_CATEGORY_LAST_MODIFIED) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDCATEGORY + " ADD COLUMN "
                        + COLUMN_LAST_MODIFIED_TS + " text default '' ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion128", e);
            }
        }
    }

    /**
     * Adds the two brotli flags to httpstats, both 0 for existing rows.
     */
    private void toDbVersion130(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_BROTLI_CHANGES) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_BROTLI_ENABLED + " integer default 0");
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_BROTLI_USED + " integer default 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion130", e);
            }
        }
    }

    /**
     * Adds cacheable to httpstats; existing rows read -1.
     */
    private void toDbVersion135(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_CACHABLE_HTTP_STATS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_CACHEABLE + " integer default -1");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion135", e);
            }
        }
    }

    /**
     * Adds fgSegment to segment; it is already present when the table came from toDbVersion40.
     */
    private void toDbVersion140(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_FG_SEGMENTS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_SEGMENT + " ADD COLUMN "
                        + COLUMN_FG_SEGMENT + " integer default 0");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion140", e);
            }
        }
    }

    /**
     * Adds the segment column to feeditem, defaulting to an empty string.
     */
    private void toDbVersion141(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_FEED_SEGMENT) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN "
                        + COLUMN_FEED_SEGMENT + " text default '' ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion141", e);
            }
        }
    }

    /**
     * Adds tpResult to httpstats; existing rows read -1.
     */
    private void toDbVersion146(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_TPRESULT_HTTP_STATS) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_TPRESULT + " integer default -1");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion146", e);
            }
        }
    }

    /**
     * The four ALTERs share one try. If httpstats already has sessionId, the exception skips the
     * eventlog, userevents and sessionstats ALTERs as well.
     */
    private void toDbVersion150(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_TPRESULT_HTTP_SESSIONSID) {
            try {
                // When all four tables came from toDbVersion34, each already has sessionId, so the
                // ALTERs that get skipped add nothing that is absent.
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_SESSIONID + " text default '' ");
                db.execSQL("ALTER TABLE " + TABLE_EVENT_LOG + " ADD COLUMN "
                        + COLUMN_SESSIONID + " text default '' ");
                db.execSQL("ALTER TABLE " + TABLE_USER_EVENTS + " ADD COLUMN "
                        + COLUMN_SESSIONID + " text default '' ");
                db.execSQL("ALTER TABLE " + TABLE_SESSION_STATS + " ADD COLUMN "
                        + COLUMN_SESSIONID + " text default '' ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion150", e);
            }
        }
    }

    /**
     * Adds exceptionMessage to httpstats, defaulting to an empty string.
     */
    private void toDbVersion155(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_HTTP_EXCEPTION_MESSAGE) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_EXCEPTION_MESSAGE + " text default '' ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion155", e);
            }
        }
    }

    /**
     * Adds precached to httpstats as text defaulting to 'false', matching HTTP_STATS_CREATE.
     */
    private void toDbVersion160(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_HTTP_PRECACHED) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_PRECACHED + " text default 'false' ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion160", e);
            }
        }
    }

    /**
     * Adds redirected to httpstats as text defaulting to 'false', matching HTTP_STATS_CREATE.
     */
    private void toDbVersion165(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_HTTP_REDIRECT) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_HTTP_STATS + " ADD COLUMN "
                        + COLUMN_REDIRECTED + " text default 'false' ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion165", e);
            }
        }
    }

    /**
     * Last step in the chain. Its constant equals DATABASE_VERSION, so after it runs the helper
     * stamps 170 and later opens skip onUpgrade.
     */
    private void toDbVersion170(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < DB_VERSION_MUSTREVALIDATE) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_FEEDITEM + " ADD COLUMN "
                        + COLUMN_FEED_MUSTREVALIDATE + " integer default 0 ");
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": " + "toDbVersion170", e);
            }
        }
    }
}
