/*
 * Groups the constants shared across the SDK internals: string keys, HTTP header names, broadcast
 * action strings, default setting values, and time and size units. Nothing here runs logic except
 * one path resolved when the class loads. Every other field is a compile-time constant that the
 * Java compiler copies into each class that reads it, so a changed value reaches callers only once
 * they are recompiled. The class cannot be instantiated and keeps no mutable state.
 */
package com.akamai.android.sdk.internal;

import android.os.Environment;

public class AkaConstants {

	public static final String COLUMN_BILLINGHEADERS = "billingheaders";
	public static final String SDK_CONTEXT = "sdk_ctx";
	public static final String SDK_VERSION_UNKNOWN = "Unknown";
	public static final String SDK_VERSION = "sdk_version";
	public static final String SDK_VERSION_OLD = "sdk_version_old";

	/**
	 * Package-qualified, unlike the short snake_case and camelCase keys that follow.
	 */
	public static final String PCD_PREFERENCES = "com.akamai.android.sdk.PCDPreferences";
	public static final String USER_EVENTS_COUNT = "user_events_count";
	public static final String LOG_EVENTS_COUNT = "log_events_count";
	public static final String HTTP_STATS_COUNT = "http_stats_count";
	/**
	 * Keys are matched by their exact string, not by the constant name, so snake_case and
	 * camelCase mix freely here; changing a string stops it matching anything written earlier
	 * under the old one.
	 */
	public static final String INTERNAL_PATH_FREE_SPACE = "internalPathFreeSpace";
	public static final String IDLE_DETECTION_TIME = "idleDetectionTime";
	public static final String PRIORITY_ORDER = "priorityOrder";
	public static final String TIMESTAMP_ORDER = "timestampOrder";
	public static final String DOWNLOAD_ORDER = "downloadOrder";
	public static final String PROTOCOL_CONFIG = "protocolConfig";
	public static final String ENABLE_POLICY_FOR_FOREGROUND_CACHING = "enablePolicyForegroundCaching";
    /* Category Manifest file support */
    public static final String ENABLE_CATEGORY_MANIFEST = "enableCategoryManifest";
	public static final String SERVER_STATE = "server_state";
	/**
	 * The string "isPurgeRequire" does not echo the constant name, so search by string as well as
	 * by name when tracing uses.
	 */
	public static final String PURGE_ACK = "isPurgeRequire";
	public static final String SETTINGS_LICENSE_HASH = "license_hash";
	public static final String SETTINGS_SKEY = "skey";
	public static final String SETTINGS_MEDIA_PATH = "media_path";
	public static final String SETTINGS_FG_SEGMENTS = "fg_segments";
	public static final String SETTINGS_CONFIG_TS = "config_ts";
	public static final String SETTINGS_CONFIG_IMS_TS = "config_ims_ts";
	public static final String SETTINGS_EVICTION_STRATEGY = "eviction_strategy";
	public static final String SETTINGS_DAILY_QUOTA_USAGE_CELLULAR = "daily_quota_usage_cellular";
	public static final String SETTINGS_DAILY_QUOTA_USAGE_WIFI = "daily_quota_usage_wifi";
	public static final String SETTINGS_USE_NEW_QUOTA_VALUES = "use_new_quota_values";
	public static final String SETTINGS_DAILY_DOWNLOAD_CELLULAR_QUOTA = "daily_cellular_quota";
	public static final String SETTINGS_DAILY_DOWNLOAD_WIFI_QUOTA = "daily_wifi_quota";
	/**
	 * Holds the same string as SETTING_FILE_LIMIT, so both constants name one and the same key; a
	 * value written through either is read back through the other.
	 */
	public static final String SETTINGS_INDIVIDUAL_FILE_LIMIT = "file_limit";
	public static final String SETTINGS_ENCRYPTION_ENABLED = "encryption_enabled";
	public static final String SETTINGS_PREFETCH_ENABLED = "prefetch_enabled";
	public static final String SETTINGS_USE_WEB_ACCELERATION = "enable_web_acceleration";
	public static final String SETTINGS_UPLOAD_ANALYTICS_OOP = "upload_analytics_oop";
	/**
	 * Despite the SETTINGS_ prefix, this and the other constants ending in _HDR hold HTTP header
	 * names such as "AMC-ID" rather than key strings; HTTP itself compares header names without
	 * regard to case.
	 */
	public static final String SETTINGS_AIC_DEBUG_HDR = "X-Image-Server-Product";
	public static final String SETTINGS_AMC_ID_HDR = "AMC-ID";
	public static final String SETTINGS_CONNECTIVITY_HDR = "Akamai-Mobile-Connectivity";
	public static final String SETTINGS_LAST_AMC_ID = "last_amc_id";
	public static final String SETTINGS_LASTANALYTICSUPLOAD_TS = "lastanalyticsupload_ts";
	public static final String SETTINGS_LASTSDKEVENTUPLOAD_TS = "lastsdkeventupload_ts";
	public static final String SETTINGS_LASTFG_TS = "last_fg_ts";
	public static final String SETTINGS_PENDING_SYNC = "pending_sync";
	public static final String SETTINGS_MAX_THREADS_FOR_SYNC = "max_threads_sync";
	public static final String SETTINGS_TOD_POLICY = "tod_policy";
	public static final String SETTINGS_KS_IN_USE = "ks_in_use";
	public static final String SETTINGS_KS_ALIAS = "aK@mA!";
	public static final String SETTINGS_UPLOAD_THRESHOLD = "upload_threshold";
	public static final String SETTINGS_UPLOAD_URL = "upload_url";
	public static final String SETTINGS_CELL_INFO_HDR = "Akamai-Cell-Info";
	public static final String SETTINGS_CONGESTION_CONTROL = "congestion_control";
	public static final String SETTINGS_CONGESTION_CONTROL_PORT = "congestion_server_port";
	public static final String SETTINGS_CONGESTION_CONTROL_INTERVAL = "congestion_control_interval";
	public static final String SETTINGS_CONGESTION_CONTROL_LOW_THRESHOLD = "congestion_control_low_threshold";
	public static final String SETTINGS_CONGESTION_CONTROL_HIGH_THRESHOLD = "congestion_control_high_threshold";
	public static final String SETTINGS_CONGESTION_CONTROL_RESP_THRESHOLD = "congestion_control_response_threshold";
	public static final String SETTINGS_CONGESTION_CONTROL_RETRY_INTERVAL = "congestion_control_retry_interval";
	public static final String SETTINGS_CONGESTION_CONTROL_WIFI = "congestion_control_wifi";
	/**
	 * From here the thresholds come in low/high pairs, one pair per radio class named in the
	 * strings (edge, 3g, hspa, lte), next to the generic low/high pair above.
	 */
	public static final String SETTINGS_CONG_EDGE_LOW_THRESHOLD = "cong_edge_low_threshold";
	public static final String SETTINGS_CONG_EDGE_HIGH_THRESHOLD = "cong_edge_high_threshold";
	public static final String SETTINGS_CONG_3G_LOW_THRESHOLD = "cong_3g_low_threshold";
	public static final String SETTINGS_CONG_3G_HIGH_THRESHOLD = "cong_3g_high_threshold";
	public static final String SETTINGS_CONG_HASPA_LOW_THRESHOLD = "cong_hspa_low_threshold";
	public static final String SETTINGS_CONG_HASPA_HIGH_THRESHOLD = "cong_hspa_high_threshold";
	public static final String SETTINGS_CONG_LTE_LOW_THRESHOLD = "cong_lte_low_threshold";
	public static final String SETTINGS_CONG_LTE_HIGH_THRESHOLD = "cong_lte_high_threshold";
	public static final String SETTINGS_SRC_ID = "unique_src_id";
	public static final String SETTINGS_LAST_SERVER_PROFILE = "last_server_profile";
	public static final String SETTINGS_LAST_CONN_HEADER_STRING = "last_conn_header_string";
	public static final String SETTINGS_LAST_URL_CONNECTED = "last_url_connected";
	public static final String SETTINGS_LAST_PING_FAIL_TS = "last_ping_fail_ts";
	public static final String SETTINGS_LAST_PING_FAIL_ERROR_CODE = "last_ping_fail_ec";
	public static final String SETTINGS_LAST_CTR_PATH_FAIL_EC = "last_ctr_path_fail_ec";
	public static final String SETTINGS_LAST_CTR_PATH_FAIL_URL = "last_ctr_path_fail_url";
	public static final String SETTINGS_LAST_DB_CORRUPTION_TS = "last_db_corruption_ts";
	public static final String SETTINGS_MULTIPATH_HDR = "Akamai-Multi-Path";
	public static final String SETTINGS_MULTIPATH_URL_LIST = "url_list";
	public static final String SETTINGS_MULTIPATH_MAX_CONTENT_LEN = "maxContentLen";
	public static final String SETTINGS_MULTIPATH_DNS = "dns";
	public static final String SETTINGS_MULTIPATH_STICKINESS_INTERVAL = "stickyTime";
	public static final String SETTINGS_FIRST_INSTALL = "first_install";
	public static final String SETTINGS_INIT_API_KEY = "publicKey";
	public static final String SETTING_PREFETCH_BATTERY_LEVEL = "prefetch_battery_level";
	public static final String SETTINGS_BATTERY_CHARGING_FOR_PREFETCH = "prefetch_battery_charging";
	public static final String SETTINGS_KILL_SWITCH = "kill_switch";
	public static final String SETTINGS_HOSTNAME_FILTER_MODE = "hostname_filter_mode";
	public static final String SETTINGS_HOSTNAME_FILTER_LIST = "hostname_filter_list";
	public static final String SETTINGS_NETWORK_QUALITY_URI = "network_quality_uri";
	public static final String SETTINGS_NETWORK_QUALITY_METHOD = "network_quality_method";
	public static final String SETTINGS_NETWORK_QUALITY_FREQUENCY = "network_quality_frequency";
	public static final String SETTINGS_NETWORK_QUALITY_DURATION = "network_quality_duration";
	/**
	 * One timeout key per network generation, with 3.5G written as "3_5g" in the string.
	 */
	public static final String SETTINGS_NETWORK_QUALITY_2G_TIMEOUT = "network_quality_2g_timeout";
	public static final String SETTINGS_NETWORK_QUALITY_3G_TIMEOUT = "network_quality_3g_timeout";
	public static final String SETTINGS_NETWORK_QUALITY_3_5G_TIMEOUT = "network_quality_3_5g_timeout";
	public static final String SETTINGS_NETWORK_QUALITY_4G_TIMEOUT = "network_quality_4g_timeout";
	public static final String SETTINGS_NETWORK_QUALITY_PING_FREQUENCY = "network_quality_ping_frequency";
	public static final String SETTINGS_NETWORK_QUALITY_PING_COUNT = "network_quality_ping_count";
	public static final String SETTINGS_DEFAULT_CONTENT_POLICY = "defaultContentPolicy";
	public static final String SETTINGS_REFERRER_HDR = "Akamai-Referrer";
	public static final String SETTINGS_WEBACC_USE_MASTER_AB = "use_master_ab";
	public static final String SETTINGS_WEBACC_USE_MASTER_AB_SERVER_FLAG = "use_master_ab_server_flag";
	public static final String SETTINGS_WEBACC_USE_AIC = "use_aic";
	public static final String SETTINGS_WEBACC_USE_IM = "use_IM";
	public static final String SETTINGS_WEBACC_UNIVERSAL_CACHE = "universal_cache";
	public static final String SETTINGS_WEBACC_IGNORE_QUERY_STRING = "ignore_query";
	public static final String SETTINGS_WEBACC_CAPTURE_APPLICATION_SESSION = "store_session";
	public static final String SETTINGS_WEBACC_LOCATION_CAPTURE_ALLOWED = "get_location";
	public static final String SETTINGS_WEBACC_USE_QUIC = "use_quic";
	public static final String SETTINGS_WEBACC_USE_MULTIPATH = "use_multipath";
	public static final String SETTINGS_WEBACC_TCP_OPTIMIZATION = "transport_opt";
	public static final String SETTINGS_WEBACC_USE_BROTLI = "use_brotli";
	public static final String SETTINGS_WEBACC_DEBUG_LOGS = "debug_logs";
	public static final String SETTINGS_WEBACC_LOG_ANALYTICS = "log_analytics";
	public static final String SETTINGS_WEBACC_GET_CARRIER_NAME = "get_carrier";
	public static final String SETTINGS_WEBACC_SIGSTRENGTH_CAPTURE_ALLOWED = "get_sigstrength";
	public static final String SETTINGS_WEBACC_ENABLE_FGSEGMENTS = "enable_fgsegments";
	public static final String SETTINGS_WEBACC_CONTENT_HOLD_TIME_IN_DAYS = "content_hold_time";
	public static final String SETTINGS_WEBACC_PREPOSITION = "preposition";
	public static final String SETTINGS_FCM_TOPICS = "fcm_subscribed_topics";
	public static final String SETTINGS_FCM_TIMESTAMP = "fcm_recv_ts";
	public static final String SETTINGS_ABORTED_SERVER_NOTIFICATION = "abortedNotification";
	public static final String SETTINGS_SKIP_POLICY = "skip_policy";
	public static final String SETTING_PREFETCH_STORAGE_LIMIT = "prefetch_storage_limit";
	public static final String SETTING_NETWORK_PREFERENCE = "network_preference";
	public static final String SETTING_NETWORK_PREFERENCE_USER_EDIT = "network_preference_user_edit";
	public static final String SETTING_PRODUCT_FLAVOR = "product_flavor";
    public static final String SETTING_SDCARD_PATH = "sdcardAvailable";
    public static final String SETTING_SERVER_IP_ADDRESS = "server_ip_address";
	public static final String SETTING_LAST_CACHE_FILL = "last_cache_fill";
	public static final String SETTING_DAILY_DOWNLOAD_QUOTA = "daily_download_quota";
	public static final String SETTING_DAILY_QUOTA_USAGE = "daily_quota_usage";
	public static final String SETTING_DAILY_QUOTA_TYPE = "daily_quota_type";
	public static final String SETTING_DAILY_QUOTA_TS = "daily_quota_ts";
	public static final String SETTING_FILE_LIMIT = "file_limit";

	public static final String SETTING_DAILY_MANIFEST_COUNT = "daily_manifest_count";

	public static final String STATUS_HIGHTTFB5_STRING = "high_ttfb_5";
	public static final String STATUS_HIGHTTFB1_STRING = "high_ttfb_1";

    // SDK Events
    public static final String SDK_DOWNLOAD_IDENTIFIER = "x-user-type";
    /**
     * "sdk/fg" follows the type/subtype form of a MIME type.
     */
    public static final String SDK_FOREGROUND_DOWNLOADS_INITIAL_PROVIDER = "sdk";
    public static final String SDK_FOREGROUND_DOWNLOADS_INITIAL_MIME_TYPE = "sdk/fg";

    /**
     * Evaluated in int arithmetic before widening to long: 1000 * 60 * 60 * 24 = 86,400,000, well
     * under Integer.MAX_VALUE (2,147,483,647), so no overflow; a larger product would wrap before
     * widening unless one factor were a long such as 1000L.
     */
    public static final long ONE_DAY_IN_MS = 1000 * 60 * 60 * 24;
    /**
     * Written as a literal: 5 * 60 * 1000 = 300,000.
     */
    public static final long FIVE_MINS_IN_MS = 300000;
	/**
	 * 3 * 1000 * 60 * 60 = 10,800,000 ms, also computed in int and within range.
	 */
	public static final long THREE_HOURS_IN_MS = 3 * 1000 * 60 * 60;
	public static final long ONE_MIN_IN_MS = 60000;


	// Version of stored preferences
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PREFS_COPY_FAILED_ON_UPGRADE = "prefsCopyFailedOnUpgrade";

    // Invalidation keys
    public static final String PURGE_TYPE_GLOBAL = "globalPurge";
    /**
     * Global, provider and identifier purges are told apart solely by these three distinct
     * strings.
     */
    public static final String PURGE_TYPE_PROVIDER = "providerPurge";
    public static final String PURGE_TYPE_IDS = "identifierPurge";

    // segmentType values
    public static final int SEGMENT_TYPE_USER = 0;
    /**
     * 0 and 1 are the only segment types defined here.
     */
    public static final int SEGMENT_TYPE_FOREGROUND = 1;

    /**
     * Three filter modes with 0 as no filtering; an int field left unset in Java is 0, so an
     * uninitialised mode reads as none.
     */
    public static final int URL_FILTER_MODE_NONE = 0;
    public static final int URL_FILTER_MODE_WHITELIST = 1;
    public static final int URL_FILTER_MODE_BLACKLIST = 2;

    public static final String DEFAULT_SERVER_ADDRESS = "server.example";
    /**
     * These congestion defaults are String constants, not numbers, so any numeric use must parse
     * them first, e.g. Integer.parseInt("50000") for the port, which must lie in 0 to 65535.
     */
    public static final String DEFAULT_CONGESTION_SERVER_PORT = "50000";
    public static final String DEFAULT_CONGESTION_CONTROL_RETRY_INTERVAL = "2000";
    public static final String DEFAULT_CONGESTION_CONTROL_HIGH_THRESHOLD = "80";
    public static final String DEFAULT_CONGESTION_CONTROL_LOW_THRESHOLD = "40";
    public static final String DEFAULT_SETTINGS_CONGESTION_CONTROL_INTERVAL = "60";
    public static final String DEFAULT_SETTINGS_CONGESTION_CONTROL_RESP_THRESHOLD = "1000";
    public static final String SETTINGS_MEDIUM_RESOLUTION = "5";

    /**
     * Not a compile-time constant: computed once, when this class is first initialised, from
     * Environment.getExternalStorageDirectory() plus a trailing slash, so a file name can be
     * appended directly; it does not follow later changes to the storage location within the
     * process.
     */
    public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory()+"/";
    /**
     * The STATUS sub-actions extend ACTION_VOC_STATUS with a dotted suffix, e.g. ACTION_VOC_STATUS
     * + ".SYNC_DONE", so a prefix match catches all of them while equals() separates them.
     */
    public static final String ACTION_VOC_MANIFEST_DOWNLOAD = "com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD";
    public static final String ACTION_VOC_DOWNLOAD_STATUS = "com.akamai.android.sdk.ACTION_VOC_DOWNLOAD_STATUS";
    public static final String ACTION_VOC_CONG_STATUS = "com.akamai.android.sdk.ACTION_VOC_CONG_STATUS";
    public static final String ACTION_VOC_STATUS = "com.akamai.android.sdk.ACTION_VOC_STATUS";
    public static final String ACTION_VOC_STATUS_SYNC_START = "com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START";
    public static final String ACTION_VOC_STATUS_SYNC_DONE = "com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE";
    public static final String ACTION_VOC_STATUS_NEW_FEEDS = "com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS";
    public static final String ACTION_VOC_STATUS_NEW_FEED_IDS = "com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS";

    // Internal broadcast actions used to trigger SDK functionality
    public static final String ACTION_INIT_CACHE = "com.akamai.anaina.INIT_CACHE";
    public static final String ACTION_CLEAR_CACHE = "com.akamai.anaina.CLEAR_CACHE";
    public static final String ACTION_FULL_SYNC = "com.akamai.anaina.FULL_SYNC";
    public static final String ACTION_RESET_SDK = "com.akamai.anaina.RESET_SDK";

    /**
     * 1024 * 1024 = 1,048,576 bytes, computed in int and widened to long.
     */
    public static final long ONE_MB = 1024 * 1024;
    /**
     * Plain ints, while the matching key constants are strings; this class does not fix their
     * units.
     */
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_FREQUENCY = 5;
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_DURATION = 30;
    /**
     * The default URI has host and path but no scheme; the "https" value sits in the separate
     * method default below.
     */
    public static final String SETTINGS_NETWORK_QUALITY_DEFAULT_URI =
        "quality.example/mobile/v1/network-quality-test";
    public static final String SETTINGS_NETWORK_QUALITY_DEFAULT_METHOD = "https";
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_PING_FREQUENCY = 2;
    public static final int SETTINGS_NETWORK_QUALITY_DEFAULT_PING_COUNT = 5;

    /**
     * A dotted IPv4 string, not a host name, so using it needs no DNS lookup of its own.
     */
    public static final String SETTINGS_MULTIPATH_DEFAULT_DNS = "208.67.222.222";
    public static final int SETTINGS_MULTIPATH_DEFAULT_STICKINESS_INTERVAL = 0;
    /**
     * 256 * 1024 / 2 = 131,072 bytes, i.e. 128 KiB; the multiplication comes first, so the integer
     * division loses nothing.
     */
    public static final int SETTINGS_MULTIPATH_DEFAULT_MAX_CONTENT_LEN = 256*1024/2;


    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private AkaConstants() {

    }
}
