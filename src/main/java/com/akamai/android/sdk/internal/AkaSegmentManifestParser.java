/*
 * Turns downloaded segment manifests into hidden feed rows and keeps the feed table in step with
 * them. parseManifestAndInsertToDb reads each subscribed segment's saved JSON through the
 * inherited readJsonData, merges the per-url maps, and passes the result to
 * insertParsedContentToDB. That method filters rows by two secure preference flags, bulk-inserts
 * urls not yet stored and queues a PurgeRunnable for stored urls that were not kept.
 * addFeedDataFromJson builds one row per url/timestamp entry, and deleteUrlsAssociatedWithSegment
 * reuses the same purge task for a single segment.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class AkaSegmentManifestParser extends AbstractFeedContentParser {

	static final int EXPIRY_IN_DAYS = 30;
	private static final String LOG_TAG="AkaSegmentManifestParser";

	private final Context mContext;

	AkaSegmentManifestParser(Context context)
	{
		super(context);
		mContext=context;
	}

	@Override
	void parseManifestAndInsertToDb()
	{
		// Segment order matters: with the merge below, a url's row, including its segment column,
		// comes from the first segment in this list that contains it.
		List<AkaSegmentManifestDownloader.SegmentInfo> segments=AkaSegmentManifestDownloader.getExistingSubscribedSegments(mContext);
		Map<String, ContentValues> finalDataMap= new HashMap<>();

		String dataPath = VocUtils.getDataPath(mContext);
		if (segments != null) {
			for (AkaSegmentManifestDownloader.SegmentInfo seg : segments) {
				// Each manifest is read from the data path followed by the segment's long name and
				// ".json", so a segment named news is read from dataPath + "news.json".
				String manifestPath = dataPath + seg.mLongName + ".json";
				Map<String, ContentValues> map = readJsonData(manifestPath, seg.mLongName);
				if (finalDataMap.isEmpty()) {
					finalDataMap.putAll(map);
				} else {
					// Earlier segments win for urls present in several segments
					Set<String> keys = map.keySet();
					for (String k : keys) {
						if (!finalDataMap.containsKey(k)) {
							finalDataMap.put(k, map.get(k));
						}
					}
				}
			}
		}

		insertParsedContentToDB(finalDataMap);
	}
	
	@Override
	protected void addFeedDataFromJson(Map.Entry<String, String> entry, AkaManifestData header, Map<String, ContentValues> feedValues, String segmentName)
	{
		String url="";
		try{
			url=entry.getKey();
			String creationTimestamp  = entry.getValue();
			// The id is the name-based UUID of the url bytes followed by the current millis, so
			// the same url gets a new id on every parse; the videofile value below reuses it.
			String id = UUID.nameUUIDFromBytes(url.getBytes()).toString()+System.currentTimeMillis();
			String provider =header.getSegmentType();
			String feedtype =header.getSegmentType();
			ContentValues values = new ContentValues();
			if(url==null)
				return ;
			// dupUrls is inherited state that this method fills, so a url that reaches this method
			// a second time on the same parser is only counted, not added again.
			if (!dupUrls.contains(url)) {
				dupUrls.add(url);
				String title = "";
				String description = "";
				String thumbnailFile = "";
				String scopeType =MapScope.WEBCONTENT.name();
				long timestamp = AnaUtils.getCurrentUTCTimeInMillis();
				String videoFile = "file_"+id;
				long size = 0;
				
				if (size > mFileLimit){
					Logger.e("AkaSdkLogger-map", "AkaSegmentManifestParser: Size > FileLimit...Skip: " + mFileLimit );
					return;
				}				
				
				// 30 days are 2,592,000,000 ms, which is larger than Integer.MAX_VALUE. ONE_DAY_IN_MS
				// is a long, so the product does not overflow.
				long expiryDate=AnaUtils.getCurrentUTCTimeInMillis()+(EXPIRY_IN_DAYS*AkaConstants.ONE_DAY_IN_MS);
				// Rows start hidden, with zero view and bookmark counts and resourceready 0;
				// creationtimestamp keeps the manifest's string value as is.
				values.put("_id", id);
				values.put("url", url);
				values.put("size",size);
				values.put("provider", provider);
				values.put("title", title);
				values.put("summary", description);
				values.put("thumbfile",  thumbnailFile);
				values.put("duration", "0");
				values.put("feedtype", feedtype);
				values.put("scope", scopeType);
				values.put("timestamp", timestamp);
				values.put("videofile", videoFile);
				values.put("expirydate",expiryDate);
				values.put("viewbookmark", 0);
				values.put("viewcount", 0);
				values.put("resourceready", 0);
				values.put("hidden", 1);
				values.put("shareurl","");
				values.put("categories","");
				values.put("tags","");
				values.put("priority","1");
				values.put("segment",segmentName);
				values.put("creationtimestamp",creationTimestamp);

				feedValues.put(url,values);
			} else {
				// This is still a valid url but its not been added to be downloaded
				mDupUrlCount++;
			}
		}
		catch(Exception e){
			Logger.e("AkaSdkLogger-map", "AkaSegmentManifestParser: Exception Parsing url: "+url);
			e.printStackTrace();
		}
	}
	
	private void insertParsedContentToDB(Map<String, ContentValues> data)
	{
		if(data == null){
			return;
		}
		// Holds the stored urls from the lookup with no segment filter; any entry still in this
		// list after the loop below is purged.
		List<String> oldUrlsList=getNonUcUrlsFromDb(null, mContext);

		boolean preposition = VocAccelerator.getInstance().getSecurePreferenceBoolean("preposition", true);
		boolean fgSegments = VocAccelerator.getInstance().getSecurePreferenceBoolean("enable_fgsegments", false);

		if (preposition || fgSegments) {
			try {
				List<ContentValues> list = new ArrayList<>();
				for (String key : data.keySet()) {
					ContentValues value = data.get(key);
					boolean fgSeg = AkaSessionHandler.isFgSegment(value.getAsString("segment"));
					// A row from a non-foreground segment is kept only when preposition is on, and
					// a row from a foreground segment only when enable_fgsegments is on. For
					// example, preposition true and fgSegments false keeps non-fg rows and drops
					// fg rows; a dropped url stays in oldUrlsList and is therefore purged.
					if ( (preposition || fgSeg) && (fgSegments || !fgSeg) ) {
						String url = value.getAsString("url");
						if(!oldUrlsList.contains(url)) {
							// New rows are inserted with syncPending 0; urls that are already
							// stored are neither inserted nor updated.
							value.put("syncPending", 0);
							list.add(value);
						} else{
							// Still listed, so keep it out of the purge list
							oldUrlsList.remove(url);
						}
					}
				}
				if (!list.isEmpty()) {
					AkaLogger.in("AkaSdkLogger-map", "New Segment Items inserted:" + list);
					ContentValues[] values = list.toArray(new ContentValues[list.size()]);
					mContext.getContentResolver().
							bulkInsert(AnaProviderContract.CONTENT_URI_FEEDS, values);

				}
			} catch (Exception e) {
				Logger.e("AkaSdkLogger-map", "AkaSegmentManifestParser: Error inserting/updating feeds: " + e);
				e.printStackTrace();
			}
		}

		// This is reached even when both flags are off, and then nothing was removed from
		// oldUrlsList, so every url it holds is purged.
		if(!oldUrlsList.isEmpty()){
			AkaLogger.in("AkaSdkLogger-map", "Delete Segment Items:"+ oldUrlsList);
			VocAccelerator.getInstance().submitTask(new PurgeRunnable(oldUrlsList, mContext));
		}
	}

	/**
	 * Deletes cached content for a fixed url list; it is handed to VocAccelerator.submitTask
	 * rather than run inline by the parsing code.
	 */
	static class PurgeRunnable implements Runnable {
		final List<String> mUrls;
		final Context mContext;

		PurgeRunnable(List<String> urls, Context context) {
			mUrls = urls;
			mContext = context;
		}

		@Override
		public void run()	{
			AkaCacheHandler.deleteSegmentContentByUrl(mContext, mUrls);
		}
	}

	/**
	 * Purges the stored urls for one segment, using the segment-filtered lookup instead of the
	 * null one used after parsing.
	 */
	public static void deleteUrlsAssociatedWithSegment(String segment, Context context) {
		List<String> oldUrlsList = getNonUcUrlsFromDb(segment, context);
		if (!oldUrlsList.isEmpty()) {
			AkaLogger.in("AkaSdkLogger-map", "Delete Segment Items:" + oldUrlsList);
			VocAccelerator.getInstance().submitTask(new PurgeRunnable(oldUrlsList, context));
		}
	}

}
