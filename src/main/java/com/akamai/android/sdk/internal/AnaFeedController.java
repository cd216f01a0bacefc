/*
 * Manages cached feed items stored through the feeds content provider, and their media files on
 * disk. Lookups by URL build AnaFeedItem objects from provider rows. deleteFeed combines notifying
 * the accelerator, removing files, deleting the row and recording a tombstone.
 * clearHttpsWebContent resets HTTPS web-content rows without deleting them. createWebFeedItem
 * inserts a hidden placeholder row for a web segment and reads it back by URL.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for performing FEED/ITEM related tasks
 */
public class AnaFeedController {

	private static final String LOG_TAG = "AnaFeedController";

	/**
	 * Deletes the cached HTTPS web content
	 * 
	 * @param context
	 *            activity context
	 */
	public static void clearHttpsWebContent(Context context) {
		// Selects only web-content rows whose URL starts with "https".
		String where = "scope='" + MapScope.WEBCONTENT.name() + "' and url like 'https%'";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, where, null, null);
			if (null != cursor && cursor.moveToFirst()) {
				// One set of values is built once and applied to every matching row. The row is
				// kept, but it is marked not ready and its stored response headers are cleared.
				ContentValues values = new ContentValues();
				values.put("resourceready", false);
				values.put("responseheaders", "");
				while (!cursor.isAfterLast()) {
					AnaFeedItem feedItem = new AnaFeedItem(cursor);
					String path = VocUtils.getMediaPath(context, null);
					File thumbFile = new File(path + feedItem.getThumbFileName());
					File videoFile = new File(path + feedItem.getVideoFileName());
					if (thumbFile.exists()) {
						thumbFile.delete();
					}
					if (videoFile.exists()) {
						videoFile.delete();
					}
					context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), values, null, null);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.e("AkaSdkLogger-map", LOG_TAG + ": clearHttpsContent: ", e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					// ignored
				}
			}
		}
	}

	/**
	 * Deletes feed and the dependent media files from the file system only.
	 * 
	 * @param context
	 *            activity context
	 * @param feedItem
	 *            item related to feed
	 */
	public static void deleteFeedInFileSystem(Context context, AnaFeedItem feedItem) {
		if (feedItem == null) {
			return;
		}

		// delete the thumb, video files
		String path = AnaDiskUtils.getInternalStoragePath(context);

		File thumbFile = new File(path + feedItem.getThumbFileName());
		File videoFile = new File(path + feedItem.getVideoFileName());
		if (thumbFile.exists()) {
			// The used-memory total is lowered by each file's length before the file is deleted,
			// since length is no longer available afterwards.
			AnaDiskUtils.addToUsedMemory(-thumbFile.length());
			thumbFile.delete();
		}
		if (videoFile.exists()) {
			AnaDiskUtils.addToUsedMemory(-videoFile.length());
			videoFile.delete();
		}
	}

	/**
	 * Returns the number of rows deleted, or 0 when no item has this URL.
	 */
	public static int deleteFeed(Context context, String url, int status) {

		AnaFeedItem feedItem = getAnaFeedItemByUrl(context, url);
		int rows = 0;

		if (feedItem != null) {

			// notify the accelerator of the feed to be deleted
			Set<String> feedSet = new HashSet<>();
			feedSet.add(feedItem.getId());

			VocAccelerator.getInstance().onDelete(feedSet);

			// mark the feed as deleted
			ContentValues values = new ContentValues();
			values.put("status", 2);
			values.put("paused", 0);
			values.put("resourceready", 0);
			// The id is kept so that it can be written to the deleted-feeds table after the row
			// itself is gone.
			String feedId = feedItem.getId();

			context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), values, null, null);

			// now delete the feed from the file system
			deleteFeedInFileSystem(context, feedItem);

			// delete feed from DB
			rows = context.getContentResolver().delete(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), null, null);

			values.clear();
			values.put("_id", feedId);
			values.put("timestamp", System.currentTimeMillis());
			// Records the deleted id with the current time in the deleted-feeds table.
			context.getContentResolver().insert(Uri.parse(AnaProviderContract.DELETED_FEEDS_URI.toString()), values);
		}
		return rows;
	}

	/**
	 * Removes children depth-first so that each directory is empty when it is deleted. A null
	 * listing is skipped.
	 */
	private static void deleteDirectory(File file) {
		Logger.d("AkaSdkLogger-map", LOG_TAG + "deleteDirectory: file = " + file.getAbsolutePath());
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteDirectory(f);
				}
			}
		}
		file.delete();
	}

	public static AnaFeedItem getAnaFeedItemByUrl(Context context, String url) {

		// Only the first matching row is used. The cursor is closed before returning, and null is
		// returned when nothing matches.
		Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, "url=?", new String[] { url }, null);

		AnaFeedItem feedItem = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				feedItem = new AnaFeedItem(cursor);
			}
			cursor.close();
		}

		return feedItem;

	}

	/**
	 * Retrieves the web feed item for the specified web page URL
	 * 
	 * @param context
	 *            activity context
	 * @param url
	 *            web page url
	 * @return web feed item
	 */
	public static AnaFeedItem getWebFeedItemByUrl(Context context, String url) {
		// Only rows whose resource is ready are returned. The finally block closes the cursor on
		// every path.
		Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, AnaProviderContract.WEBFEEDITEM_COLUMNS,
				"url=? and resourceready=?", new String[] { url, "1" }, null);

		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return createWebFeedItemFromCursor(cursor);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}	
		}

		return null;
	}

	/**
	 * Columns are read by position, so their order must match
	 * AnaProviderContract.WEBFEEDITEM_COLUMNS. An unknown scope name makes MapScope.valueOf throw
	 * IllegalArgumentException.
	 */
	private static AnaFeedItem createWebFeedItemFromCursor(Cursor cursor) {
		if (cursor == null) {
			return null;
		}

		AnaFeedItem feedItem = new AnaFeedItem();

		feedItem.setId(cursor.getString(0));
		feedItem.setUrl(cursor.getString(1));
		feedItem.setResourceReady(cursor.getInt(2) == 1);
		feedItem.setRefreshTimeStamp(cursor.getLong(3));
		feedItem.setMaxAge(cursor.getInt(4));
		feedItem.setParentId(cursor.getString(5));
		feedItem.setChildId(cursor.getString(6));
		feedItem.setRespHeaders(cursor.getString(7));
		feedItem.setPolicyId(cursor.getString(8));
		feedItem.setVideoFileName(cursor.getString(9));
		feedItem.setType(cursor.getString(10));
		feedItem.setScope(MapScope.valueOf(cursor.getString(11)));
		feedItem.setViewCount(cursor.getInt(12));
		feedItem.setAccessTs(cursor.getLong(13));
		feedItem.setSyncPending(cursor.getInt(14) == 1);
		feedItem.setSegment(cursor.getString(15));
		feedItem.setSize(cursor.getLong(16));
		feedItem.setMustRevalidate(cursor.getInt(17) == 1);

		return feedItem;
	}

	static AnaFeedItem createWebFeedItem(Context context, String url, String segmentId, long segmentSize) {
		ContentValues values = new ContentValues();
		int index = url.lastIndexOf("imformat=chrome");
		if (index > 0) {
			url = url.substring(0, index - 1); // remove the imformat parm
		}

		values.put("_id", segmentId);
		values.put("url", url);
		values.put("size", segmentSize);
		values.put("provider", "sdk");
		values.put("title", "");
		values.put("summary", "");
		values.put("thumbfile", "");
		values.put("duration", "0");
		values.put("feedtype", "sdk/fg");
		values.put("scope", MapScope.WEBCONTENT.name());
		values.put("timestamp", AnaUtils.getCurrentUTCTimeInMillis());
		// Use the default video file name as the segment id as there is no
		// actual file
		values.put("videofile", "file_" + segmentId);
		// assume 30 day expiration date
		values.put("expirydate", AnaUtils.getCurrentUTCTimeInMillis() + 30 * AkaConstants.ONE_DAY_IN_MS);
		values.put("viewbookmark", 0);
		values.put("viewcount", 0);
		values.put("resourceready", 0);
		// The row is hidden, not ready, and pending sync until the content is fetched.
		values.put("hidden", 1);
		values.put("shareurl", "");
		values.put("categories", "");
		values.put("tags", "");
		values.put("priority", "10");
		values.put("creationtimestamp", AnaUtils.getCurrentUTCTimeInMillis());
		values.put("syncPending", 1);
		try {
			context.getApplicationContext().getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDS, values);
		} catch (Exception e) {
			Logger.dd("AkaSdkLogger-map", LOG_TAG + ": createWebFeedItem, ex: " + e);
		}
		return getAnaFeedItemByUrl(context, url);

	}
}
