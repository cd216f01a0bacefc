/*
 * Removes cached feed content from the feeds content provider and from its stored files when the
 * cache is full or items have expired, and turns register-update result codes into text.
 * pruneFeedIds is the entry point: when the policy manager reports the cache at its threshold, it
 * gathers IDs from removeExpiredContent and then from pruneLRUCache. It then deletes every
 * gathered row in one call and has the stored size recalculated. Both helpers remove each item's
 * files through AkaCacheHandler.removeCacheEntry and collect the IDs it returns.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.HashSet;
import java.util.Set;

abstract class AbstractContentDownloader {
    private static final String LOG_TAG = "AbstractContentDownloader";

    private static final int REGISTER_UPDATE_RESULT_SUCCESS = 0;
    private static final int REGISTER_UPDATE_RESULT_FAILURE = 1;
    private static final int REGISTER_UPDATE_RESULT_NOT_NEEDED = 2;

    final Context mContext;
    final AnaDownloadPolicyManager mDownloadPolicyManager;

    AbstractContentDownloader(Context context) {
        this.mContext = context;
        mDownloadPolicyManager = new AnaDownloadPolicyManager(mContext);
    }

    /**
     * Downloads cacheable content such as images and other web content
     */
    protected void downloadWebContent() {
        // Callers get this exception unless a subclass overrides the method.
        throw new UnsupportedOperationException("Not Implemented");
    }

    /**
     * Deletes content according to LRU or Expiry policy defined by APP
     */
    public static Set<String> pruneFeedIds(Context context, Set<String> feedIds,
                                           AnaDownloadPolicyManager downloadPolicyManager) {
        // A null set becomes an empty one; a non-null set is filled in place and the same object
        // is returned, so the caller's set gains the pruned IDs.
        if (feedIds == null) {
            feedIds = new HashSet<>();
        }

        //if we exceed total cache size then prune expired content and then by LRU algo
        if (downloadPolicyManager.isCacheAtThreshold()) {
            // Expired items go first, so the LRU pass that follows evicts live content only if the
            // cache is still at the threshold.
            feedIds.addAll(removeExpiredContent(context));
            feedIds.addAll(pruneLRUCache(context, downloadPolicyManager));
        }

        // IDs passed in by the caller are deleted here even when the cache is below the threshold;
        // with no IDs at all, nothing is notified or deleted.
        if (feedIds.size() > 0) {
            VocAccelerator.getInstance().onDelete(feedIds);
            Logger.d("AbstractContentDownloader: Prune cache size " + feedIds.size());
            context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, AnaProviderContract.getIdSelectionClause(feedIds), null);
            // Deleted rows and files change disk usage, so the stored size is recalculated rather
            // than left as it was.
            AnaDiskUtils.forceRecalculateMemorySize(context);
        }

        return feedIds;
    }

    /**
     * Selects the expired content present in the database
     * deletes both rows and 'actual' content associated with them
     *
     * @return Set of IDs deleted
     */
    static public Set<String> removeExpiredContent(Context context) {
        Set<String> deletedIds = new HashSet<>();
        Uri uri = AnaProviderContract.CONTENT_URI_FEEDS;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        if (null != cursor) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                AnaFeedItem feedItem = new AnaFeedItem(cursor);
                // The current UTC time is read again for each row, and an item counts as expired
                // only once that time is strictly past its expiry date.
                long currentTime = AnaUtils.getCurrentUTCTimeInMillis();

                if (currentTime > feedItem.getExpiryDate()) {
                    Set<String> ids = AkaCacheHandler.removeCacheEntry(feedItem, context);
                    for (String url : ids) {
                        deletedIds.add(url);
                    }
                }
            }
            cursor.close();
            if (deletedIds.size() > 0) {
                // Rows are deleted by the IDs that removeCacheEntry returned; with a null cursor
                // nothing is removed and the returned set is empty.
                context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, AnaProviderContract.getIdSelectionClause(deletedIds), null);
            }
        }
        return deletedIds;
    }

    /**
     * Prunes cache by applying LRU policy with the help of sort order on Feeds meta data
     */
    private static Set<String> pruneLRUCache(Context context, AnaDownloadPolicyManager downloadPolicyManager) {
        // The eviction strategy supplies the sort order, so the rows earliest in that order are
        // evicted first.
        String sortOrder = AnaUtils.getEvictionStrategy(context).getSortOrder();

        Set<String> deletedIds = new HashSet<>();

        /* Fetch only feeds that are not persisted to expiration */
        Uri uri = AnaProviderContract.CONTENT_URI_FEEDS;
        String whereClause = "persisttoexpiration=0";
        Cursor cursor = context.getContentResolver().query(uri, null, whereClause, null, sortOrder);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                // The threshold is rechecked only after each removal, so the first row is removed
                // even if the cache is already below it; the loop also ends once the cursor passes
                // its last row.
                do {
                    if (cursor.isAfterLast()) {
                        break;
                    }
                    AnaFeedItem feedItem = new AnaFeedItem(cursor);
                    Set<String> ids = AkaCacheHandler.removeCacheEntry(feedItem, context);
                    for (String url : ids) {
                        deletedIds.add(url);
                    }

                    cursor.moveToNext();
                } while (downloadPolicyManager.isCacheAtThreshold());
            }
            cursor.close();
        }
        return deletedIds;
    }

    /**
     * Converts a RegisterUpdateResult to it's string value
     *
     * @param value RegisterUpdateResult
     * @return String value of the RegisterUpdateResult
     */
    public static String valueOfRegisterUpdateResult(int value) {
        String stringValue;
        // Codes 0, 1 and 2 give success, failure and not needed; any other value gives an empty
        // string.
        switch (value) {
            case REGISTER_UPDATE_RESULT_SUCCESS:
                stringValue = "success";
                break;
            case REGISTER_UPDATE_RESULT_FAILURE:
                stringValue = "failure";
                break;
            case REGISTER_UPDATE_RESULT_NOT_NEEDED:
                stringValue = "not needed";
                break;
            default:
                stringValue = "";
        }
        return stringValue;
    }
}
