/*
 * Keeps an in-memory index of feeds that maps each feed id to its url and back, plus the set of
 * urls whose resource is ready. init fills all three collections from the feeds content provider
 * and then sets mInitialized. The other methods update the index under the instance lock, so it
 * can be used from several threads.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.database.Cursor;

import com.akamai.android.sdk.db.AnaProviderContract;

import java.util.HashMap;
import java.util.HashSet;

class AkaFeedManager {
	private final HashMap<String, String> mIdToUrlMap;
	private final HashSet<String> mCachedAndReadySet;
	private final HashMap<String, String> mUrlToIdMap;
	/**
	 * Volatile, yet also written and read under the lock; once set it is never cleared, not even
	 * by clearAll.
	 */
	private volatile boolean mInitialized;
	
	public AkaFeedManager() {
		mIdToUrlMap = new HashMap<String, String>(100);
		mCachedAndReadySet = new HashSet<String>(100);
		mUrlToIdMap = new HashMap<String, String>(100);
	}
	
	public void init(Context ctx) {
		Cursor cursor = ctx.getContentResolver().query(
					AnaProviderContract.CONTENT_URI_FEEDS, 
					new String[] {"_id", "url", "resourceready"}, 
					null, null, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String id = cursor.getString(0);
					String url = cursor.getString(1);
					// Only a value of exactly 1 marks the url ready; any other number leaves it
					// out of the set.
					int readyInt = cursor.getInt(2);

					// The lock is taken per row rather than around the whole loop, so lookups from
					// other threads can run between rows while the cursor is walked.
					synchronized (this) {
						mIdToUrlMap.put(id, url);
						mUrlToIdMap.put(url, id);
						if (readyInt == 1) {
							mCachedAndReadySet.add(url);
						}
					}

					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		synchronized (this) {
			mInitialized = true;
		}
	}
	
	/**
	 * Leaves the ready set untouched, so a newly inserted feed reads as not ready until
	 * updateResourceReady marks it.
	 */
	public void insert(String id, String url) {
		synchronized (this) {
			mIdToUrlMap.put(id, url);
			mUrlToIdMap.put(url, id);
		}
	}
	
	public void removeFeedWithID(String feedId) {
		synchronized (this) {
			String url = mIdToUrlMap.get(feedId);
			if (url != null) {
				mIdToUrlMap.remove(feedId);
				mUrlToIdMap.remove(url);
				mCachedAndReadySet.remove(url);
			}
		}
	}
	
	public void updateResourceReady(String feedId, boolean isReady) {
		synchronized (this) {
			String url = mIdToUrlMap.get(feedId);
			if (url != null) {
				if (isReady) {
					mCachedAndReadySet.add(url);
				} else {
					mCachedAndReadySet.remove(url);
				}
			}
		}
	}
	
	/**
	 * Checks if the url exists as a feed and resource is ready.
	 * Returns true while <code>mInitialized</code> is not yet set.
	 */
	boolean isURLCachedAndReady(String url) {
		synchronized (this) {
			if (!mInitialized) {
				return true;
			}
			
			return mCachedAndReadySet.contains(url);
		}
	}

	public synchronized String getFeedID(String url) {
		return mUrlToIdMap.get(url);
	}
	
	public void clearAll() {
		synchronized (this) {
			mIdToUrlMap.clear();
			mCachedAndReadySet.clear();
			mUrlToIdMap.clear();
		}
	}
	
}
