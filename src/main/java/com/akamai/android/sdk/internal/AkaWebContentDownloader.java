/*
 * Reads unsynced feed items from the content provider, filters them by preference flags and
 * foreground state, and queues as many as the download policy allows. The policy check uses a
 * running total of item sizes. Accepted items are keyed by id in insertion order. Their rows get
 * the hidden column reset before the download manager takes them. The calling thread then blocks
 * until that download run's executor ends, and clears the manager's feeds afterwards. The static
 * prune helper hands an empty id set to the inherited pruning routine.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class downloads web content.
 * Downloads files if policies allowed.
 */
class AkaWebContentDownloader extends AbstractContentDownloader {

    private static final String LOG_TAG = "AkaWebContentDownloader";

    AkaWebContentDownloader(Context context) {
        super(context);
    }

    @Override
    protected void downloadWebContent() {
        // Prepositioning defaults to on and foreground-segment prefetch defaults to off when the
        // preferences are unset.
        boolean prepositionAllowed = VocAccelerator.getInstance().getSecurePreferenceBoolean("preposition", true);
        boolean fgPrefetchEnabled = VocAccelerator.getInstance().getSecurePreferenceBoolean("enable_fgsegments", false);

        // With both flags off, the cursor loop below would accept no item, so the method returns
        // before any database or policy work.
        if (!AnaUtils.isPrefetchAllowed(mContext) || (!prepositionAllowed && !fgPrefetchEnabled)) {
            Logger.d("AkaSdkLogger-map",  LOG_TAG + ": " + "WebContent: prefetch not allowed");
            return;
        }


        // These run before isDownloadPermitted so the policy checks below see the day's usage
        // after any reset.
        mDownloadPolicyManager.verifyDayUsageTimestamp(); //reset daily download usage if required
        mDownloadPolicyManager.dailyUsagePrefs();

        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(AnaProviderContract.CONTENT_URI_FEEDS, null, "syncPending=?", new String[]{String.valueOf(0)}, null);
        Queue<AnaFeedItem> sortedFeeds = new LinkedList<>();
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    AnaFeedItem item = new AnaFeedItem(cursor);
                    // Foreground-segment items are kept only when foreground prefetch is on, and
                    // all other items only when prepositioning is on. Each branch must call
                    // moveToNext before continue, or the loop would stay on the same row forever.
                    if(AkaSessionHandler.isFgSegment(item.getSegment())){
                        if(fgPrefetchEnabled){
                            sortedFeeds.add(item);
                        }
                        cursor.moveToNext();
                        continue;
                    }
                    if(!prepositionAllowed){
                        cursor.moveToNext();
                        continue;
                    }
                    sortedFeeds.add(item);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        List<String> imageParentIds = new ArrayList<>();
        LinkedHashMap<String, AnaFeedItem> imageFeedsToBeDownloaded = new LinkedHashMap<>();

        long totalSize = 0;
        // If this first check is not POLICY_OK, the map stays empty, but the hidden-column update
        // and the download call below still run with no ids.
        int downloadPolicy = mDownloadPolicyManager.isDownloadPermitted();
        if (downloadPolicy == AnaDownloadPolicyManager.POLICY_OK) {
            boolean isAppForeground = VocAccelerator.getInstance().isAppInForeground();
            List<String> deleteIds = new ArrayList<>();
            while (!sortedFeeds.isEmpty()) {
                AnaFeedItem anaFeedItem = sortedFeeds.remove();
                String id =  anaFeedItem.getId();
                // A repeated id keeps its first entry and position. Foreground-segment items are
                // also dropped while the app is in the background, and their size is never added.
                if(imageFeedsToBeDownloaded.containsKey(id) ||
                        (!isAppForeground && !TextUtils.isEmpty(anaFeedItem.getSegment())&& (AkaSessionHandler.isFgSegment((anaFeedItem.getSegment()))))){
                    continue;
                }
                long itemSize = anaFeedItem.getSize();
                totalSize += itemSize;
                // The check uses the running total including this item. With sizes 100 and 200, it
                // is asked about 100 and then about 300.
                downloadPolicy = AnaResourceDownloadRunnable.isDownloadPolicyAllowed(mContext, mDownloadPolicyManager, totalSize,  anaFeedItem);
                if (downloadPolicy == AnaDownloadPolicyManager.POLICY_OK) {
                    imageFeedsToBeDownloaded.put(id, anaFeedItem);
                } else if (downloadPolicy == AnaDownloadPolicyManager.POLICY_INVALID_PRIORITY_FOR_CELL) {
                    // Skip this item but keep checking the remaining ones
                    totalSize -= itemSize;
                    continue;
                } else {
                    // Any other policy result stops the scan. Items already accepted stay queued,
                    // and the logged policy is the result that stopped it.
                    break;
                }
            }
        }
        Logger.d("AkaSdkLogger-map", LOG_TAG + ": WebContent: Queued for download, no of items" + imageFeedsToBeDownloaded.size() + ", policy  " + downloadPolicy);
        imageParentIds.addAll(imageFeedsToBeDownloaded.keySet());
        // Reset db status before queuing for download
        ContentValues values = new ContentValues();
        values.put("hidden", 0);
        // Only the queued ids have hidden set back to 0.
        mContext.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, values, AnaProviderContract.getIdSelectionClause(imageParentIds), null);

        AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(mContext);

        // The returned executor is awaited below, so this method does not return until those
        // downloads finish or the thread is interrupted.
        ExecutorService executorService = downloadManager.downloadGenericFeeds(imageFeedsToBeDownloaded);
        try {
            // Waits with no practical time limit. If interrupted, it stops waiting, keeps the
            // interrupt status and still clears the feeds.
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        downloadManager.clearFeeds();
        Logger.d("AkaSdkLogger-map", LOG_TAG + ": " + "WebContent: Done");
    }


    /**
     * Starts from an empty set of removed ids and returns whatever the inherited pruneFeedIds
     * produces.
     */
    @SuppressWarnings("unused")
    public static Set<String> pruneCacheIfNeeded(Context context, AnaDownloadPolicyManager downloadPolicyManager) {
        Set<String> runningRemovedIDs = new HashSet<>();
        return pruneFeedIds(context, runningRemovedIDs,  downloadPolicyManager);
    }
}
