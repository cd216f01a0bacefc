/*
 * Holds one feed entry as a mutable record and moves it between a database row and an Android
 * Parcel. Three constructors fill it: an empty one that keeps the field defaults, and a Cursor one
 * that reads by fixed column position when the row has exactly TOTAL_COLUMN_COUNT columns and by
 * column name otherwise. The third is a private Parcel one, reached through CREATOR, which must
 * read fields in the order and widths writeToParcel writes them. A few methods derive values: DRM
 * type and offline-key status from drmStatus bits, status and sync checks, remaining bytes and a
 * thumbnail name from a hash.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.internal.MapScope;
import com.akamai.android.sdk.internal.MapStoragePreference;

import java.util.UUID;

public class AnaFeedItem implements Parcelable {
	/**
	 * Zero-based positions of each column in a full-width row. They are used only when the Cursor
	 * has exactly TOTAL_COLUMN_COUNT columns, so they must follow the projection's column order.
	 * Positions 0 to 49 are read through these constants. The later columns are numbered here as
	 * well, but both read paths locate them by name.
	 */
	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_PROVIDER = 1;
	private static final int COLUMN_INDEX_TITLE = 2;
	private static final int COLUMN_INDEX_SUMMARY = 3;
	private static final int COLUMN_INDEX_THUMBFILE = 4;
	private static final int COLUMN_INDEX_URL = 5;
	private static final int COLUMN_INDEX_VIDEOFILE = 6;
	private static final int COLUMN_INDEX_FEEDTYPE = 7;
	private static final int COLUMN_INDEX_SIZE = 8;
	private static final int COLUMN_INDEX_TIMESTAMP = 9;
	private static final int COLUMN_INDEX_RESOURCEREADY = 10;
	private static final int COLUMN_INDEX_DURATION = 11;
	private static final int COLUMN_INDEX_PREFERENCE = 12;
	private static final int COLUMN_INDEX_VIEWBOOKMARK = 13;
	private static final int COLUMN_INDEX_VIEWCOUNT = 14;
	private static final int COLUMN_INDEX_EXPIRYDATE = 15;
	private static final int COLUMN_INDEX_SAVED = 16;
	private static final int COLUMN_INDEX_PRIORITY = 17;
	private static final int COLUMN_INDEX_HIDDEN = 18;
	private static final int COLUMN_INDEX_SHARE_URL = 19;
	private static final int COLUMN_INDEX_CREATION_TIMESTAMP = 20;
	private static final int COLUMN_INDEX_CATEGORIES = 21;
	private static final int COLUMN_INDEX_AD_SERVER = 22;
	private static final int COLUMN_INDEX_TAGS = 23;
	private static final int COLUMN_INDEX_PREFERRED_STREAM = 24;
	private static final int COLUMN_INDEX_SELECTED_SOURCE = 25;
	private static final int COLUMN_INDEX_META_DATA = 26;
	private static final int COLUMN_INDEX_STATUS = 27;
	private static final int COLUMN_INDEX_KEY_SERVER = 28;
	private static final int COLUMN_INDEX_DRM_STATUS = 29;
	private static final int COLUMN_INDEX_PARENT_ID = 30;
	private static final int COLUMN_INDEX_SCOPE = 31;
	private static final int COLUMN_INDEX_CHILD_ID = 32;
	private static final int COLUMN_INDEX_RESP_HEADERS = 33;
	private static final int COLUMN_INDEX_POLICYID = 34;
	private static final int COLUMN_INDEX_REFRESH_TIMESTAMP = 35;
	private static final int COLUMN_INDEX_MAX_AGE = 36;
	private static final int COLUMN_INDEX_PERSIST_TO_EXPIRATION = 37;
	private static final int COLUMN_INDEX_PAUSED = 38;
	private static final int COLUMN_INDEX_CONTENT_ID = 39;
	private static final int COLUMN_INDEX_LOWCOST_MAP_USE = 40;
	private static final int COLUMN_INDEX_LOWCOST_MAP_URL = 41;
	private static final int COLUMN_INDEX_LOWCOST_MAP_HOST = 42;
	private static final int COLUMN_INDEX_SOURCE_PATH = 43;
	private static final int COLUMN_SYNC_PENDING = 44;
	private static final int COLUMN_DOWNLOAD_STATE = 45;
	private static final int COLUMN_BYTES_DOWNLOADED = 46;
	private static final int COLUMN_DOWNLOAD_FAILURE_ERROR_CODE = 47;
	private static final int COLUMN_MARK_FOR_DOWNLOAD_TIMESTAMP = 48;
	private static final int COLUMN_DOWNLOAD_COMPLETION_TIMESTAMP = 49;
	private static final int COLUMN_INDEX_ACCESS_TS = 50;
	private static final int COLUMN_INDEX_DRM_FILE = 51;
	private static final int COLUMN_INDEX_MAX_CONTENT_DURATION = 52;
	private static final int COLUMN_STORAGE_PREFERENCE = 53;
	private static final int COLUMN_DOWNLOAD_INITIATE_TIMESTAMP = 54;
	private static final int COLUMN_PREFERRED_QUALITY = 55;
	private static final int COLUMN_AVAILABILITY_TS = 56;
	private static final int COLUMN_FEED_SEGMENT = 57;
	private static final int COLUMN_FEED_MUSTREVALIDATE = 58;

	/**
	 * Width of the full row. A Cursor with exactly 59 columns takes the positional path, and any
	 * other count, for example 12, takes the by-name path. If the full projection gains a column,
	 * this value and a new constant must follow, or every full row falls into the by-name path.
	 */
	private static final int TOTAL_COLUMN_COUNT = 59;

	public static final String CONTENT_TYPE_HLS = "m3u8";

	public static final String CONTENT_TYPE_DASH = "mpd";

	public static final String CONTENT_TYPE_MP4 = "mp4";

	/**
	 * Parsed once when the class loads. UUID.fromString throws on malformed text, so the literal
	 * has to stay in the canonical hyphenated form.
	 */
	public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");


	/**
	 * Codes decoded from drmStatus by getDrmType. ADOBE and WIDEVINE_STREAMING_ONLY are matched by
	 * equality, while VERIMATRIX is tested as bit 0 of a mask. getDrmType returns only NONE,
	 * VERIMATRIX, ADOBE or WIDEVINE_STREAMING_ONLY.
	 */
	private static final int DRM_TYPE_NONE = 0;

	private static final int DRM_TYPE_VERIMATRIX = 1;

	private static final int DRM_TYPE_ADOBE = 2;

	public static final int DRM_TYPE_OTHER = 3;

	private static final int DRM_TYPE_WIDEVINE_STREAMING_ONLY = 4;


	/**
	 * String fields start as empty strings, so getters return non-null text on an item built by
	 * the no-argument constructor or from a null cursor. A setter can still store null. So can a
	 * Parcel read, when null was written.
	 */
	private String id = "";
	private String provider = "";
	private String title = "";
	private String summary = "";
	private String thumbFile = "";
	private String url = "";
	private String videoFileName = "";
	private String type = "";
	private long size;
	private long timeStamp;
	private long duration;
	private boolean resourceReady;
	private int preference;
	private int viewBookMark;
	private int viewCount;
	private long expiryDate;
	private int savedStatus;
	private int priority;
	private int hiddenStatus;
	private boolean useLowcostMap;
	private String lowcostMapUrl = "";
	private String lowcostMapHost = "";
	private String shareUrl = "";
	private long creationTimestamp;
	private String category = "";
	private String adServer = "";
	private String tag = "";
	private int preferredBitrate;
	private int selectedStreamPriority;
	private String metaData = "";
	private int status;
	private String keyServer = "";
	private String parentId = "";
	private String childId = "";
	/**
	 * No default, so scope stays null unless a Cursor supplies a scope column, a Parcel carries a
	 * name, or setScope is called. The scope column must hold a MapScope constant name, since
	 * valueOf throws otherwise.
	 */
	private MapScope scope;
	private String respHeaders = "";
	private String policyId = "";
	private long refreshTimeStamp;
	private int maxAge;
	private String sourcePath = "";
	private int syncPending;
	private long bytesDownloaded;
	private int downloadFailureErrorCode;
	private long downloadCompletionTimestamp;
	private long markForDownloadTimestamp;
	private long accessTs;
	private long downloadInitiateTimestamp;

	/**
	 * availabilityTS, segment and mustRevalidate are filled only when a Cursor has columns with
	 * these names. segment, like drmFilePath, starts null rather than empty.
	 */
	private long availabilityTS;
	private String segment;
	private boolean mustRevalidate;

	public int getPreferredQuality() {
		return preferredQuality;
	}

	public void setPreferredQuality(int preferredQuality) {
		this.preferredQuality = preferredQuality;
	}

	/**
	 * Declared below its accessors. It is read by name from a preferredquality column and travels
	 * in the Parcel right after downloadInitiateTimestamp.
	 */
	private int preferredQuality;
	public boolean isDownloadPaused() {
		return downloadPaused;
	}

	/**
	 * There is a getter but no setter in this class, so the flag changes only through the Cursor
	 * paused column or a Parcel.
	 */
	private boolean downloadPaused;
	private boolean persistToExpiration;
	/**
	 * -1 marks a state that was never loaded. It remains -1 for an item from the no-argument
	 * constructor, from a null cursor, or from a reduced row without a downloadState column.
	 */
	private int downloadState = -1;
	private int drmStatus;
	private String contentId = "";
	/**
	 * The PCD_DEFAULT default keeps this non-null when no storagePreference column is present.
	 * That matters because writeToParcel calls name() on it.
	 */
	private MapStoragePreference mapStoragePreference = MapStoragePreference.PCD_DEFAULT;


	/**
	 * Values of status: isMarkedForDownload checks 1 and isMarkedForDelete checks 2. Status 0
	 * matches neither.
	 */
	public static final int STATUS_DEFAULT = 0;
	private static final int STATUS_MARKED_FOR_DOWNLOAD = 1;

	public static final int STATUS_MARKED_FOR_DELETE = 2;
	/**
	 * Values of syncPending: 1 makes isSyncPending true and 2 makes isSyncPendingForDFL true.
	 * setSyncPending writes only 0 or 1, so 2 can only come from a Cursor or a Parcel.
	 */
	public static final int SYNC_DONE_METADATA = 0;
	public static final int SYNC_PENDING_METADATA = 1;
	private static final int SYNC_PENDING_DOWNLOAD_LATER = 2;
	/**
	 * No initializer, so it is null until a drmfile column, a Parcel or setDrmFilePath gives it a
	 * value. maxDurationToCache below likewise starts at 0.
	 */
	private String drmFilePath;
	private int maxDurationToCache;
	public static final int FEED_NOT_HIDDEN = 0;
	/**
     * Represents if the feed has been hidden.
     */
    public static final int FEED_HIDDEN = 1;

    /**
     * Represents whether the feed has been saved.
     */
    public static final int FEED_SAVED = 1;

	public static final int SYSTEM_EVICTED = 1;
	public static final int SYSTEM_PURGED = 3;

	/**
	 * Android's required static CREATOR hook. createFromParcel hands the Parcel to the private
	 * constructor. newArray only allocates an array whose slots are all null.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public AnaFeedItem createFromParcel(Parcel in) {
			return new AnaFeedItem(in);
		}

		public AnaFeedItem[] newArray(int size) {
			return new AnaFeedItem[size];
		}

	};

	/**
	 * Leaves every field at its declared default: empty strings, zero numbers and false flags.
	 * scope, drmFilePath and segment stay null, downloadState stays -1 and the storage preference
	 * stays PCD_DEFAULT.
	 */
	public AnaFeedItem() {
	}

	/**
	 * Fills the item from the Cursor's current row, which the caller must already have positioned.
	 * A null Cursor returns at once and leaves every default in place. Exactly 59 columns are read
	 * by fixed position; any other count is read by name, and each absent column keeps its
	 * default.
	 */
	public AnaFeedItem(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		final int count = cursor.getColumnCount();
		if (count == TOTAL_COLUMN_COUNT) {
			// The positional reads assume the full projection lists its columns in the order of
			// the COLUMN_INDEX constants. A reordered projection of the same width would load
			// values into the wrong fields.
			id = cursor.getString(COLUMN_INDEX_ID);
			provider = cursor.getString(COLUMN_INDEX_PROVIDER);
			title = cursor.getString(COLUMN_INDEX_TITLE);
			summary = cursor.getString(COLUMN_INDEX_SUMMARY);
			thumbFile = cursor.getString(COLUMN_INDEX_THUMBFILE);
			url = cursor.getString(COLUMN_INDEX_URL);
			videoFileName = cursor.getString(COLUMN_INDEX_VIDEOFILE);
			type = cursor.getString(COLUMN_INDEX_FEEDTYPE);
			size = cursor.getLong(COLUMN_INDEX_SIZE);
			timeStamp = cursor.getLong(COLUMN_INDEX_TIMESTAMP);
			duration = cursor.getLong(COLUMN_INDEX_DURATION);
			// Any nonzero stored integer, such as 1 or 2, counts as true, and only 0 gives false.
			// The other integer flags below follow the same rule.
			resourceReady = (cursor.getInt(COLUMN_INDEX_RESOURCEREADY) == 0)
					? false
					: true;
			preference = cursor.getInt(COLUMN_INDEX_PREFERENCE);
			viewCount = cursor.getInt(COLUMN_INDEX_VIEWCOUNT);
			viewBookMark = cursor.getInt(COLUMN_INDEX_VIEWBOOKMARK);
			expiryDate = cursor.getLong(COLUMN_INDEX_EXPIRYDATE);
			savedStatus = cursor.getInt(COLUMN_INDEX_SAVED);
			priority = cursor.getInt(COLUMN_INDEX_PRIORITY);
			hiddenStatus = cursor.getInt(COLUMN_INDEX_HIDDEN);
			shareUrl = cursor.getString(COLUMN_INDEX_SHARE_URL);
			creationTimestamp = cursor.getLong(COLUMN_INDEX_CREATION_TIMESTAMP);
			category = cursor.getString(COLUMN_INDEX_CATEGORIES);
			adServer = cursor.getString(COLUMN_INDEX_AD_SERVER);
			tag = cursor.getString(COLUMN_INDEX_TAGS);
			preferredBitrate = cursor.getInt(COLUMN_INDEX_PREFERRED_STREAM);
			selectedStreamPriority = cursor.getInt(COLUMN_INDEX_SELECTED_SOURCE);
			metaData = cursor.getString(COLUMN_INDEX_META_DATA);
			status = cursor.getInt(COLUMN_INDEX_STATUS);
			drmStatus = cursor.getInt(COLUMN_INDEX_DRM_STATUS);
			keyServer = cursor.getString(COLUMN_INDEX_KEY_SERVER);
			parentId = cursor.getString(COLUMN_INDEX_PARENT_ID);
			// valueOf needs the stored text to equal a MapScope constant name. A null or unknown
			// value throws and aborts construction. The Parcel path, by contrast, maps a null name
			// to a null scope.
			scope = MapScope.valueOf(cursor.getString(COLUMN_INDEX_SCOPE));
			childId = cursor.getString(COLUMN_INDEX_CHILD_ID);
			respHeaders = cursor.getString(COLUMN_INDEX_RESP_HEADERS);
			policyId = cursor.getString(COLUMN_INDEX_POLICYID);
			refreshTimeStamp = cursor.getLong(COLUMN_INDEX_REFRESH_TIMESTAMP);
			maxAge = cursor.getInt(COLUMN_INDEX_MAX_AGE);
			persistToExpiration = (cursor.getInt(COLUMN_INDEX_PERSIST_TO_EXPIRATION) == 0)
					? false
					: true;
			downloadPaused = (cursor.getInt(COLUMN_INDEX_PAUSED) != 0);
			useLowcostMap = cursor.getInt(COLUMN_INDEX_LOWCOST_MAP_USE) != 0;
			lowcostMapUrl = cursor.getString(COLUMN_INDEX_LOWCOST_MAP_URL);
			lowcostMapHost = cursor.getString(COLUMN_INDEX_LOWCOST_MAP_HOST);
			contentId = cursor.getString(COLUMN_INDEX_CONTENT_ID);
			sourcePath = cursor.getString(COLUMN_INDEX_SOURCE_PATH);
			syncPending = cursor.getInt(COLUMN_SYNC_PENDING);
			downloadState = cursor.getInt(COLUMN_DOWNLOAD_STATE);
			bytesDownloaded = cursor.getLong(COLUMN_BYTES_DOWNLOADED);
			downloadFailureErrorCode = cursor
					.getInt(COLUMN_DOWNLOAD_FAILURE_ERROR_CODE);
			markForDownloadTimestamp = cursor.getLong(COLUMN_MARK_FOR_DOWNLOAD_TIMESTAMP);
			downloadCompletionTimestamp = cursor
					.getLong(COLUMN_DOWNLOAD_COMPLETION_TIMESTAMP);
			// From here on even the full row is read by column name, so these columns are found
			// wherever they sit. A row that lacks one keeps that field's default.
			int index = cursor.getColumnIndex("accessts");
			if (index != -1) {
				accessTs = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("drmfile");
			if (index != -1) {
				drmFilePath = cursor.getString(index);
			}
			index = cursor.getColumnIndex("maxdurationtocache");
			if (index != -1) {
				maxDurationToCache = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("storagePreference");
			if (index != -1) {
				// The stored text must name a MapStoragePreference constant, or valueOf throws.
				// When the column is absent, PCD_DEFAULT stays.
				mapStoragePreference = MapStoragePreference.valueOf(cursor.getString(index));
			}

			index = cursor.getColumnIndex("downloadInitiatedTimestamp");
			if (index != -1) {
				downloadInitiateTimestamp = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("preferredquality");
			if (index != -1) {
				preferredQuality = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("availability_ts");
			if (index != -1) {
				availabilityTS = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("segment");
			if (index != -1) {
				segment = cursor.getString(index);
			}
			index = cursor.getColumnIndex("mustRevalidate");
			if (index != -1) {
				mustRevalidate = (cursor.getInt(index) != 0);
			}

		} else {
			// Reduced projection: each column is looked up by name and read only if getColumnIndex
			// finds it (not -1). Any subset of columns, in any order, is accepted. The names here
			// are the text keys of the same columns the full path reads by position.
			int index = cursor.getColumnIndex("_id");
			// reduced projection columns
			if (index != -1) {
				id = cursor.getString(index);
			}
			index = cursor.getColumnIndex("provider");
			if (index != -1) {
				provider = cursor.getString(index);
			}
			index = cursor.getColumnIndex("title");
			if (index != -1) {
				title = cursor.getString(index);
			}
			index = cursor.getColumnIndex("summary");
			if (index != -1) {
				summary = cursor.getString(index);
			}
			index = cursor.getColumnIndex("thumbfile");
			if (index != -1) {
				thumbFile = cursor.getString(index);
			}
			index = cursor.getColumnIndex("url");
			if (index != -1) {
				url = cursor.getString(index);
			}
			index = cursor.getColumnIndex("videofile");
			if (index != -1) {
				videoFileName = cursor.getString(index);
			}
			index = cursor.getColumnIndex("feedtype");
			if (index != -1) {
				type = cursor.getString(index);
			}
			index = cursor.getColumnIndex("size");
			if (index != -1) {
				size = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("timestamp");
			if (index != -1) {
				timeStamp = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("duration");
			if (index != -1) {
				duration = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("resourceready");
			if (index != -1) {
				resourceReady = cursor.getInt(index) != 0;
			}
			index = cursor.getColumnIndex("preference");
			if (index != -1) {
				preference = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("viewcount");
			if (index != -1) {
				viewCount = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("viewbookmark");
			if (index != -1) {
				viewBookMark = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("expirydate");
			if (index != -1) {
				expiryDate = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("saved");
			if (index != -1) {
				savedStatus = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("priority");
			if (index != -1) {
				priority = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("hidden");
			if (index != -1) {
				hiddenStatus = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("shareurl");
			if (index != -1) {
				shareUrl = cursor.getString(index);
			}
			index = cursor.getColumnIndex("creationtimestamp");
			if (index != -1) {
				creationTimestamp = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("categories");
			if (index != -1) {
				category = cursor.getString(index);
			}
			index = cursor.getColumnIndex("adserver");
			if (index != -1) {
				adServer = cursor.getString(index);
			}
			index = cursor.getColumnIndex("tags");
			if (index != -1) {
				tag = cursor.getString(index);
			}
			// The preferredstream column feeds preferredBitrate.
			index = cursor.getColumnIndex("preferredstream");
			if (index != -1) {
				preferredBitrate = cursor.getInt(index);
			}
			// The source column feeds selectedStreamPriority, the field behind getSource and
			// setSource.
			index = cursor.getColumnIndex("source");
			if (index != -1) {
				selectedStreamPriority = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("metadata");
			if (index != -1) {
				metaData = cursor.getString(index);
			}
			index = cursor.getColumnIndex("status");
			if (index != -1) {
				status = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("drmstatus");
			if (index != -1) {
				drmStatus = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("keyserver");
			if (index != -1) {
				keyServer = cursor.getString(index);
			}
			index = cursor.getColumnIndex("parentid");
			if (index != -1) {
				parentId = cursor.getString(index);
			}
			index = cursor.getColumnIndex("scope");
			if (index != -1) {
				// scope is set only when a scope column exists. A reduced row without one leaves
				// scope null, and writeToParcel writes that as a null name.
				scope = MapScope.valueOf(cursor.getString(index));
			}
			index = cursor.getColumnIndex("childid");
			if (index != -1) {
				childId = cursor.getString(index);
			}
			index = cursor.getColumnIndex("responseheaders");
			if (index != -1) {
				respHeaders = cursor.getString(index);
			}
			index = cursor.getColumnIndex("policyid");
			if (index != -1) {
				policyId = cursor.getString(index);
			}
			index = cursor.getColumnIndex("refreshtimestamp");
			if (index != -1) {
				refreshTimeStamp = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("maxage");
			if (index != -1) {
				maxAge = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("persisttoexpiration");
			if (index != -1) {
				persistToExpiration = cursor.getInt(index) != 0;
			}
			index = cursor.getColumnIndex("paused");
			if (index != -1) {
				downloadPaused = cursor.getInt(index) != 0;
			}
			index = cursor.getColumnIndex("lowcost_map_use");
			if (index != -1) {
				useLowcostMap = cursor.getInt(index) != 0;
			}
			index = cursor.getColumnIndex("lowcost_map_url");
			if (index != -1) {
				lowcostMapUrl = cursor.getString(index);
			}
			index = cursor.getColumnIndex("lowcost_map_host");
			if (index != -1) {
				lowcostMapHost = cursor.getString(index);
			}
			index = cursor.getColumnIndex("contentId");
			if (index != -1) {
				contentId = cursor.getString(index);
			}
			index = cursor.getColumnIndex("sourcePath");
			if (index != -1) {
				sourcePath = cursor.getString(index);
			}
			index = cursor.getColumnIndex("syncPending");
			if (index != -1) {
				syncPending = cursor.getInt(index);
			}
			// When this column is absent, downloadState keeps -1 rather than 0.
			index = cursor.getColumnIndex("downloadState");
			if (index != -1) {
				//noinspection MagicConstant
				downloadState = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("bytesDownloaded");
			if (index != -1) {
				bytesDownloaded = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("downloadFailureErrorCode");
			if (index != -1) {
				downloadFailureErrorCode = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("markForDownloadTimestamp");
			if (index != -1) {
				markForDownloadTimestamp = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("downloadCompletionTimestamp");
			if (index != -1) {
				downloadCompletionTimestamp = cursor.getLong(index);
			}
			// This tail repeats the full path's name-based reads, so both branches load the last
			// nine columns the same way.
			index = cursor.getColumnIndex("accessts");
			if (index != -1) {
				accessTs = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("drmfile");
			if (index != -1) {
				drmFilePath = cursor.getString(index);
			}
			index = cursor.getColumnIndex("maxdurationtocache");
			if (index != -1) {
				maxDurationToCache = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("storagePreference");
			if (index != -1) {
				mapStoragePreference = MapStoragePreference.valueOf(cursor.getString(index));
			}
			index = cursor.getColumnIndex("downloadInitiatedTimestamp");
			if (index != -1) {
				downloadInitiateTimestamp = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("preferredquality");
			if (index != -1) {
				preferredQuality = cursor.getInt(index);
			}
			index = cursor.getColumnIndex("availability_ts");
			if (index != -1) {
				availabilityTS = cursor.getLong(index);
			}
			index = cursor.getColumnIndex("segment");
			if (index != -1) {
				segment = cursor.getString(index);
			}
			index = cursor.getColumnIndex("mustRevalidate");
			if (index != -1) {
				mustRevalidate = (cursor.getInt(index) != 0);
			}

		}
	}

	/**
	 * Rebuilds an item from a Parcel filled by writeToParcel, reading each field with the same
	 * type at the same position. One mismatch shifts every later read. Booleans come back from
	 * single bytes, except useLowcostMap, which travels as an int.
	 */
	private AnaFeedItem(Parcel in) {
		id = in.readString();
		provider = in.readString();
		title = in.readString();
		summary = in.readString();
		thumbFile = in.readString();
		url = in.readString();
		videoFileName = in.readString();
		type = in.readString();
		resourceReady = in.readByte() != 0;
		size = in.readLong();
		timeStamp = in.readLong();
		duration = in.readLong();
		preference = in.readInt();
		viewBookMark = in.readInt();
		viewCount = in.readInt();
		expiryDate = in.readLong();
		savedStatus = in.readInt();
		priority = in.readInt();
		hiddenStatus = in.readInt();
		shareUrl = in.readString();
		creationTimestamp = in.readLong();
		category = in.readString();
		adServer = in.readString();
		tag = in.readString();
		preferredBitrate = in.readInt();
		selectedStreamPriority = in.readInt();
		metaData = in.readString();
		status = in.readInt();
		drmStatus = in.readInt();
		keyServer = in.readString();
		parentId = in.readString();
		String scopeName = in.readString();
		// A null name stands for a null scope, matching what writeToParcel writes for an item
		// without a scope. Any other text must be a MapScope constant name.
		scope = (scopeName == null) ? null : MapScope.valueOf(scopeName);
		childId = in.readString();
		respHeaders = in.readString();
		policyId = in.readString();
		refreshTimeStamp = in.readLong();
		maxAge = in.readInt();
		persistToExpiration = in.readByte() != 0;
		downloadPaused = in.readByte() != 0;
		useLowcostMap = in.readInt() != 0;
		lowcostMapUrl = in.readString();
		lowcostMapHost = in.readString();
		contentId = in.readString();
		sourcePath = in.readString();
		syncPending = in.readInt();
		downloadState = in.readInt();
		bytesDownloaded = in.readLong();
		downloadFailureErrorCode = in.readInt();
		markForDownloadTimestamp = in.readLong();
		downloadCompletionTimestamp = in.readLong();
		accessTs = in.readLong();
		drmFilePath = in.readString();
		maxDurationToCache = in.readInt();
		// There is no null check here because writeToParcel writes name() of the preference.
		// valueOf therefore receives a constant name.
		mapStoragePreference = MapStoragePreference.valueOf(in.readString());
		downloadInitiateTimestamp = in.readLong();
		preferredQuality = in.readInt();
		availabilityTS = in.readLong();
		segment = in.readString();
		mustRevalidate = in.readByte() != 0;

	}

	/**
	 * 0 declares that the flattened item holds no special objects such as file descriptors. Only
	 * strings and primitives are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getThumbFile() {
		return thumbFile;
	}

	/**
	 * Builds a local image name from the hash of thumbFile, or of id when thumbFile is empty. For
	 * example, an empty thumbFile with id "ab" gives 97*31 + 98 = 3105, so "img3105". A negative
	 * hash yields a name like "img-42". thumbFile must be non-null, and so must id when thumbFile
	 * is empty, since isEmpty and hashCode are called on them. Different strings can share a hash
	 * and so a name.
	 */
	public String getThumbFileName() {
		if (thumbFile.isEmpty()) {
			return "img" + id.hashCode();
		}

		return "img" + thumbFile.hashCode();
	}

	public void setThumbFile(String thumbFile) {
		this.thumbFile = thumbFile;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getVideoFileName() {
		return videoFileName;
	}

	public void setVideoFileName(String videoFileName) {
		this.videoFileName = videoFileName;
	}

	public boolean isResourceReady() {
		return resourceReady;
	}

	public void setResourceReady(boolean resourceReady) {
		this.resourceReady = resourceReady;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getPreference() {
		return preference;
	}

	public void setPreference(int preference) {
		this.preference = preference;
	}

	public int getViewBookMark() {
		return viewBookMark;
	}

	public void setViewBookMark(int viewBookMark) {
		this.viewBookMark = viewBookMark;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public long getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(long expiryDate) {
		this.expiryDate = expiryDate;
	}

	public int getSavedStatus() {
		return savedStatus;
	}

	public void setSavedStatus(int savedStatus) {
		this.savedStatus = savedStatus;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getHiddenStatus() {
		return hiddenStatus;
	}

	public void setHiddenStatus(int hiddenStatus) {
		this.hiddenStatus = hiddenStatus;
	}

	public boolean isUseLowcostMap() {
		return useLowcostMap;
	}

	public void setUseLowcostMap(boolean useLowcostMap) {
		this.useLowcostMap = useLowcostMap;
	}

	public String getLowcostMapUrl() {
		return lowcostMapUrl;
	}

	public void setLowcostMapUrl(String lowcostMapUrl) {
		this.lowcostMapUrl = lowcostMapUrl;
	}

	public String getLowcostMapHost() {
		return lowcostMapHost;
	}

	public void setLowcostMapHost(String lowcostMapHost) {
		this.lowcostMapHost = lowcostMapHost;
	}

	/**
	 * Every write here must have a matching read at the same position and width in the Parcel
	 * constructor. mapStoragePreference must be non-null, because its name() is called.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(provider);
		parcel.writeString(title);
		parcel.writeString(summary);
		parcel.writeString(thumbFile);
		parcel.writeString(url);
		parcel.writeString(videoFileName);
		parcel.writeString(type);
		// Booleans are narrowed to one byte, 1 or 0, and the reader treats any nonzero byte as
		// true.
		parcel.writeByte((byte) (resourceReady ? 1 : 0));
		parcel.writeLong(size);
		parcel.writeLong(timeStamp);
		parcel.writeLong(duration);
		parcel.writeInt(preference);
		parcel.writeInt(viewBookMark);
		parcel.writeInt(viewCount);
		parcel.writeLong(expiryDate);
		parcel.writeInt(savedStatus);
		parcel.writeInt(priority);
		parcel.writeInt(hiddenStatus);
		parcel.writeString(shareUrl);
		parcel.writeLong(creationTimestamp);
		parcel.writeString(category);
		parcel.writeString(adServer);
		parcel.writeString(tag);
		parcel.writeInt(preferredBitrate);
		parcel.writeInt(selectedStreamPriority);
		parcel.writeString(metaData);
		parcel.writeInt(status);
		parcel.writeInt(drmStatus);
		parcel.writeString(keyServer);
		parcel.writeString(parentId);
		// An item built from a null cursor, or from a reduced projection without a scope column,
		// has a null scope, written as null.
		parcel.writeString((scope == null) ? null : scope.name());
		parcel.writeString(childId);
		parcel.writeString(respHeaders);
		parcel.writeString(policyId);
		parcel.writeLong(refreshTimeStamp);
		parcel.writeInt(maxAge);
		parcel.writeByte((byte) (persistToExpiration ? 1 : 0));
		parcel.writeByte((byte) (downloadPaused ? 1 : 0));
		// useLowcostMap is written as a full int, not a byte, so the reader must use readInt at
		// this position.
		parcel.writeInt(useLowcostMap ? 1 : 0);
		parcel.writeString(lowcostMapUrl);
		parcel.writeString(lowcostMapHost);
		parcel.writeString(contentId);
		parcel.writeString(sourcePath);
		parcel.writeInt(syncPending);
		parcel.writeInt(downloadState);
		parcel.writeLong(bytesDownloaded);
		parcel.writeInt(downloadFailureErrorCode);
		parcel.writeLong(markForDownloadTimestamp);
		parcel.writeLong(downloadCompletionTimestamp);
		parcel.writeLong(accessTs);
		parcel.writeString(drmFilePath);
		parcel.writeInt(maxDurationToCache);
		parcel.writeString(mapStoragePreference.name());
		parcel.writeLong(downloadInitiateTimestamp);
		parcel.writeInt(preferredQuality);
		parcel.writeLong(availabilityTS);
		// segment and drmFilePath may be null. writeString accepts null, and readString gives it
		// back as null.
		parcel.writeString(segment);
		parcel.writeByte((byte) (mustRevalidate ? 1 : 0));
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * Stores into category, the value getCategory returns and the categories column feeds.
	 */
	public void setCategories(String category) {
		this.category = category;
	}

	public String getAdServer() {
		return adServer;
	}

	public void setAdServer(String adServer) {
		this.adServer = adServer;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getPreferredBitrate() {
		return preferredBitrate;
	}

	public void setPreferredBitrate(int preferredBitrate) {
		this.preferredBitrate = preferredBitrate;
	}

	public int getSource() {
		return selectedStreamPriority;
	}

	public void setSource(int selectedStreamPriority) {
		this.selectedStreamPriority = selectedStreamPriority;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	/**
	 * Maps drmStatus to one DRM type code, testing in order. Exactly 2 gives ADOBE. Otherwise any
	 * value with bit 0 set gives VERIMATRIX, for example 1, 3, 5 or 0x10001. Otherwise exactly 4
	 * gives WIDEVINE_STREAMING_ONLY, and everything else, such as 0, 6 or 8, gives NONE. The order
	 * matters: 5 also holds bit 2, yet it returns VERIMATRIX because the bit-0 test runs first.
	 */
	public int getDrmType() {
		int drmType = DRM_TYPE_NONE;

		if (drmStatus == DRM_TYPE_ADOBE) {
			drmType = DRM_TYPE_ADOBE;
		} else if ((drmStatus & DRM_TYPE_VERIMATRIX) != 0) {
			drmType = DRM_TYPE_VERIMATRIX;
		} else if (drmStatus == DRM_TYPE_WIDEVINE_STREAMING_ONLY) {
			drmType = DRM_TYPE_WIDEVINE_STREAMING_ONLY;
		}

		return drmType;
	}

	public boolean isPersistToExpirationSet() {
		return persistToExpiration;
	}

	/**
	 * Returns the status of key for playing the offline assets.
	 *
	 * @return - true, if offline key is downloaded. false, if key is not
	 * downloaded.
	 */
	public boolean getOfflineDrmKeyStatus() {
		boolean drmKeyDownloadStatus = false;

		// Shifting left by 16 lines each low bit j up with bit j+16, so the AND is nonzero when
		// both are set for some j. For 0x10001, the shift gives 0x00010000 after int overflow, and
		// the AND gives 0x10000, so the result is true. For 1, 1 & 0x10000 = 0, so false. 2 is
		// excluded outright, and the > 0 test rejects zero and negative values.
		if (drmStatus != DRM_TYPE_ADOBE && drmStatus > 0
				&& ((drmStatus & (drmStatus << 16)) != 0)) {
			drmKeyDownloadStatus = true;
		}

		return drmKeyDownloadStatus;
	}

	public String getKeyServer() {
		return keyServer;
	}

	public void setKeyServer(String keyServer) {
		this.keyServer = keyServer;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public String getRespHeaders() {
		return respHeaders;
	}

	public void setRespHeaders(String respHeaders) {
		this.respHeaders = respHeaders;
	}

	/**
	 * Null when no scope was loaded from a Cursor or Parcel and none was set.
	 */
	public MapScope getScope() {
		return scope;
	}

	public void setScope(MapScope scope) {
		this.scope = scope;
	}

	public String getChildId() {
		return childId;
	}

	public void setChildId(String childId) {
		this.childId = childId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public long getRefreshTimeStamp() {
		return refreshTimeStamp;
	}

	public void setRefreshTimeStamp(long refreshTimeStamp) {
		this.refreshTimeStamp = refreshTimeStamp;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public void setPersistToExpiration(boolean persistToExpiration) {
		this.persistToExpiration = persistToExpiration;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isMarkedForDownload() {
		return (status == STATUS_MARKED_FOR_DOWNLOAD);
	}

	public boolean isMarkedForDelete() {
		return (status == STATUS_MARKED_FOR_DELETE);
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public boolean isSyncPending() {
		return (syncPending == SYNC_PENDING_METADATA);
	}

	public boolean isSyncPendingForDFL() {
		return (syncPending == SYNC_PENDING_DOWNLOAD_LATER);
	}

	/**
	 * Writes only 1 or 0 and replaces a stored 2. So setSyncPending(false) on an item pending for
	 * download-later makes both isSyncPending and isSyncPendingForDFL return false.
	 */
	public void setSyncPending(boolean isPending) {
		syncPending = (isPending) ? SYNC_PENDING_METADATA : SYNC_DONE_METADATA;
	}

	/**
	 * Returns the raw code, including 2, which isSyncPending reports as false.
	 */
	public int getSyncPending() {
		return syncPending;
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public void setBytesDownloaded(long bytesDownloaded) {
		this.bytesDownloaded = bytesDownloaded;
	}

	/**
	 * A plain difference with no clamping: size 1000 with 250 bytes downloaded gives 750. If
	 * bytesDownloaded exceeds size the result is negative, and with size 0 it is minus the
	 * downloaded count.
	 */
	public long getBytesRemaining() {
		return size - bytesDownloaded;
	}

	public long getMarkForDownloadTimestamp () {
		return markForDownloadTimestamp;
	}

	public void setMarkForDownloadTimestamp (long markForDownloadTimestamp) {
		this.markForDownloadTimestamp = markForDownloadTimestamp;
	}

	public long getDownloadCompletionTimestamp() {
		return downloadCompletionTimestamp;
	}

	public void setDownloadCompletionTimestamp(long downloadCompletionTimestamp) {
		this.downloadCompletionTimestamp = downloadCompletionTimestamp;
	}

	public long getAccessTs() {
		return accessTs;
	}

	public void setAccessTs(long accessTs) {
		this.accessTs = accessTs;
	}

	/**
	 * Null unless a drmfile column, a Parcel or the setter supplied a value.
	 */
	public String getDrmFilePath() {
		return drmFilePath;
	}

	public void setDrmFilePath(String drmFilePath) {
		this.drmFilePath = drmFilePath;
	}

	public int getMaxDurationToCache() {
		return maxDurationToCache;
	}

	public void setMaxDurationToCache(int maxDurationToCache) {
		this.maxDurationToCache = maxDurationToCache;
	}

	public MapStoragePreference getMapStoragePreference() {
		return mapStoragePreference;
	}

	/**
	 * Keep this non-null, since writeToParcel calls name() on it.
	 */
	public void setMapStoragePreference(MapStoragePreference mapStoragePreference) {
		this.mapStoragePreference = mapStoragePreference;
	}

	public long getDownloadInitiateTimestamp() {
		return downloadInitiateTimestamp;
	}

	public void setDownloadInitiateTimestamp(long downloadInitiateTimestamp) {
		this.downloadInitiateTimestamp = downloadInitiateTimestamp;
	}

	public long getAvailabilityTS() {
		return availabilityTS;
	}

	public void setAvailabilityTS(long availabilityTS) {
		this.availabilityTS = availabilityTS;
	}

	/**
	 * Null unless a segment column, a Parcel or setSegment supplied a value.
	 */
	public String getSegment() {
		return segment;
	}

	public void setSegment(String segment) {
		this.segment = segment;
	}

	/**
	 * Only reports the flag loaded from the mustRevalidate column or a Parcel, or set through
	 * setMustRevalidate. It performs no check of its own.
	 */
	public boolean mustRevalidate() {
		return mustRevalidate;
	}

	public void setMustRevalidate(boolean mustRevalidate) {
		this.mustRevalidate = mustRevalidate;
	}

}
