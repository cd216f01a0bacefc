/*
 * Removes or invalidates the SDK's cached content, both files on disk and rows in the feeds
 * content provider. A full clear (clearCache, also reached through removeData, the globalPurge
 * mode and the background worker) empties the media, internal, removable-storage and data
 * directories, deletes every feed row, resets segment-subscription download markers and drops
 * selected preferences. Targeted paths find feed items by URL, provider or id, delete their files
 * and rows, and collect the deleted ids in a set. That set goes to VocAccelerator.onDelete once
 * per call when it is not empty. Invalidation instead sets maxage to 0 on matching rows, keeping
 * them but marking them stale.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AkaCacheHandler {

    /**
     * Keys read from each JSON item given to purgeCachedContentByUrl; an item lacking any of the
     * url, timestamp and type keys is logged and skipped.
     */
    private static final String PURGEBYURL_URL = "url";
    private static final String PURGEBYURL_TIMESTAMP = "timestamp";
    private static final String PURGEBYURL_TYPE = "type";
    private static final String PURGEBYURL_TYPE_DELETE = "DELETE";
    /**
     * Preference key holding the timestamp, in seconds, of the last universal-cache invalidation,
     * used to ignore timestamps that are not newer.
     */
    private static final String LAST_PURGE_TIME = "lastPurgeTime";

    public static final Object REGISTER_UPDATE_LOCK = new Object();
    private static final String LOG_TAG = "AkaCacheHandler";

    /**
     * Clear cache from internal storage
     * @param context Activity Context
     */
    public static void removeData(Context context) {
        // Passes forceClear false, which is handed on to AnaDiskUtils.getInternalStoragePath when
        // choosing the internal directory to empty.
        clearCache(context,false);
    }

    /**
     * timeStamp is in seconds and is scaled to milliseconds for the query; for example timeStamp
     * 100 marks rows with refreshtimestamp up to 100000 as stale.
     */
    public static void invalidateUCContent(final Context context, final long timeStamp) {
        SharedPreferences pref = AnaUtils.getSDKSharedPreferences(context);
        // The default 0 means the first call with any positive timestamp goes ahead.
        long purgeTimeStamp = pref.getLong(LAST_PURGE_TIME, 0);
         // An equal or older timestamp does nothing, so delivering the same purge twice updates
         // rows only once.
         if(timeStamp > purgeTimeStamp) {
            // invalidate the metadata only for the universal cache items
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues values = new ContentValues();
                        values.put("maxage", 0);
                        // Only rows with syncPending 1 and WEBCONTENT scope get maxage 0; the rows
                        // and their files are kept.
                        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS,
                                values,
                                "refreshtimestamp<=? and syncPending=? and scope=?",
                                new String[]{String.valueOf(timeStamp * 1000), String.valueOf(1), MapScope.WEBCONTENT.name()});
                        // The timestamp is saved only after the update has run on the worker
                        // thread.
                        pref.edit().putLong(LAST_PURGE_TIME, timeStamp).apply();
                    }
                }).start();

        }
    }

    /**
     * Purges or invalidates cached media resources whose URL matches an item of the given array,
     * if the item's timestamp (in seconds) is newer than the cached resource's refresh time.
     * Items of type DELETE are removed, all other types are invalidated.
     * @param context
     * @param items
     */
    public static void purgeCachedContentByUrl(Context context, JSONArray items) {
        // Deleted ids are gathered across all items so the accelerator is told once, after the
        // loop.
        Set<String> deletedIds = new HashSet<>();
        if((context != null) && (items != null)) {
            try {
                // A JSON error on any item jumps to the catch and skips the remaining items, but
                // ids deleted before it are still reported below.
                for (int index = 0; index < items.length();++index) {
                    JSONObject item = items.getJSONObject(index);
                    if ((item != null) && item.has(PURGEBYURL_URL) && item.has(PURGEBYURL_TIMESTAMP) && item.has(PURGEBYURL_TYPE)) {
                        String urlByRest = item.getString(PURGEBYURL_URL);
                        AnaFeedItem feedItem = AnaFeedController.getAnaFeedItemByUrl(context, urlByRest);
                        if(feedItem != null) {
                            long purgeTimeStamp = item.getLong(PURGEBYURL_TIMESTAMP);
                            // Refresh time is stored in milliseconds and cut to seconds for the
                            // comparison; with refresh 1500000 ms (1500 s), a purge timestamp of
                            // 1501 acts and 1500 does not.
                            long currentTimeStamp = feedItem.getRefreshTimeStamp() / 1000;
                            if( purgeTimeStamp> currentTimeStamp) {
                                String purgeType = item.getString(PURGEBYURL_TYPE);
                                // Type is matched without case; any value other than DELETE
                                // invalidates instead.
                                if (purgeType.equalsIgnoreCase(PURGEBYURL_TYPE_DELETE)) {
                                    AkaLogger.in("AkaSdkLogger-map", "AkaCacheHandler UC deleting url -" + urlByRest);
                                    deleteCachedContentByUrl(context, feedItem, deletedIds);
                                } else {
                                    AkaLogger.in("AkaSdkLogger-map", "AkaCacheHandler UC invalidating url -" + urlByRest);
                                    invalidateCachedContentByUrl(context, urlByRest);
                                }
                            }
                        }
                    }
                    else {
                        Logger.e("AkaSdkLogger-map","purgeCachedContentByUrl json content missing items");
                    }
                }
            }
            catch (Exception e) {
                Logger.e("AkaSdkLogger-map","purgeCachedContentByUrl exception parsing the item");
                e.printStackTrace();
            }
            if(!deletedIds.isEmpty()) {
                VocAccelerator.getInstance().onDelete(deletedIds);
            }
        }
        else {
            Logger.e("AkaSdkLogger-map","purgeCachedContentByUrl: invalid parameters");
        }
    }

    /**
     * Unlike purgeCachedContentByUrl, this deletes every known URL with no timestamp check; URLs
     * with no feed item are skipped.
     */
    public static void deleteSegmentContentByUrl(Context context, List<String> urls) {
        Set<String> deletedIds = new HashSet<>();
        if((context != null) && (urls != null)) {
            try {
                for (String url : urls) {
                    AnaFeedItem feedItem = AnaFeedController.getAnaFeedItemByUrl(context, url);
                    if(feedItem == null) {
                        continue;
                    }
                    deleteCachedContentByUrl(context, feedItem, deletedIds);
                }
            }
            catch (Exception e) {
                Logger.e("AkaSdkLogger-map","purgeCachedContentByUrl exception parsing the item");
                e.printStackTrace();
            }
            if(!deletedIds.isEmpty()) {
                VocAccelerator.getInstance().onDelete(deletedIds);
            }
        }
        else {
            Logger.e("AkaSdkLogger-map","deleteSegmentContentByUrl: invalid parameters");
        }
    }

    /**
     * globalPurge clears everything and ignores providerIds; other modes need a non-empty list,
     * and an unknown mode leaves the query empty so nothing is removed. For identifierPurge the
     * list holds feed ids.
     */
    static void purgeUniversalCache(String mode, ArrayList<String> providerIds, Context context) {
        if(mode.equals("globalPurge")) {
            clearCache(context,false);
            AnaDiskUtils.forceRecalculateMemorySize(context);
            SharedPreferences.Editor securityPref = AnaUtils.getSDKSharedPreferences(context).edit();
            securityPref.apply();
        }
        else {
            if(providerIds == null || providerIds.size() <= 0) {
                return;
            }

            String deleteQuery="";
            if(mode.equals("providerPurge")) {
                deleteQuery = AnaProviderContract.getProviderSelectionClause(providerIds);

            }
            else if(mode.equals("identifierPurge")) {
                deleteQuery = AnaProviderContract.getIdSelectionClause(providerIds);
            }
            if (!deleteQuery.isEmpty()) {
                Set<String> deletedContentIds = new HashSet<>();
                // Matching rows are read first, their files removed one by one, and then the rows
                // are deleted in a single call.
                Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, deleteQuery, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            AnaFeedItem feed = new AnaFeedItem(cursor);
                            // The level argument is not read by removeCacheEntry.
                            Set<String> deletedIds = removeCacheEntry(feed, 3, context);
                            for(String deletedId : deletedIds) {
                                deletedContentIds.add(deletedId);
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                if (deletedContentIds.size() > 0) {
                    Logger.dd("AkaSdkLogger-map", LOG_TAG, deletedContentIds.size() + " UC items deleted");
                    // Only ids whose file removal did not throw are in the set, so rows for failed
                    // items stay in the provider.
                    String query = AnaProviderContract.getIdSelectionClause(deletedContentIds);
                    if(!query.isEmpty()) {
                        // Removing the entry from VOC
                        VocAccelerator.getInstance().onDelete(deletedContentIds);
                        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, query, null);
                    }

                    AnaDiskUtils.forceRecalculateMemorySize(context);
                }
            }
        }
    }
    /**
     *  Clear cache from internal storage
     * @param context Activity Context
     */
    public  static void clearCache(Context context,Boolean forceClear) {

        // Clear cookie store
        try {
            // Cookies are cleared first; any failure, such as a default handler that is not a
            // CookieManager, is swallowed so the file and row clearing still runs.
            CookieManager cookieManager = (CookieManager) CookieManager.getDefault();
            cookieManager.getCookieStore().removeAll();
        } catch (Exception e) {

        }

        // From here on the application context is used for paths, the provider and preferences.
        context = context.getApplicationContext();
        String mapAppPath = VocUtils.getMediaPath(context,null);
        String mapNewAppPath = VocUtils.getDataPath(context);
        File mapFiles = new File(mapAppPath);

        // Checking if directory exists
        if (mapFiles.exists()) {
            // Only direct children are deleted; File.delete fails on non-empty subdirectories and
            // the results are ignored.
            File[] files = mapFiles.listFiles();
            if(files != null) {
                for (File file : files) { // clear your folder
                    file.delete();
                }
            }
        }

       // forceClear only affects which internal directory is chosen here.
       String imagePathName = AnaDiskUtils.getInternalStoragePath(context,forceClear);
       File imageRootDir = new File(imagePathName);

        if (imageRootDir.exists()) {
            File[] files = imageRootDir.listFiles(); // clear your folder
            if(files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }


        // clearing SdCard Cache
        String imagePathSDCard = AnaDiskUtils.getRemovableStoragePath(context,true);
        // An empty path means no removable storage directory, and that step is skipped.
        if(!TextUtils.isEmpty(imagePathSDCard)) {
            File imageSDCardRootDir = new File(imagePathSDCard);
            if (imageSDCardRootDir.exists()) {
                File[] files = imageSDCardRootDir.listFiles(); // clear your folder
                if(files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }


        File mapNewdir = new File(mapNewAppPath);

        if (mapNewdir.exists()) {
            File[] files = mapNewdir.listFiles();
            if(files != null) {
                for (File file : files) { // clear your folder
                    // Only files ending in .json or .json.old are removed from the data directory;
                    // other files there stay.
                    if (file.getName().endsWith(".json")) {
                        file.delete();
                    }
                    if (file.getName().endsWith(".json.old")) {
                        file.delete();
                    }
                }
            }
        }
        // Clear content provider
        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, null, null);
        // After every feed row is deleted, all segment-subscription rows get an empty httpts and a
        // downloadManifestTS of 0, clearing their stored download markers.
        ContentValues cv = new ContentValues();
        cv.put("httpts", "");
        cv.put("downloadManifestTS", 0L);
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, cv, null, null);

        final SharedPreferences.Editor securityPref = AnaUtils.getSDKSharedPreferences(context).edit();
        // AkaConfigHandler decides which preference keys are removed; the edit is applied
        // asynchronously.
        AkaConfigHandler.delPrefForclearCache(securityPref);
        securityPref.apply();
        AnaDiskUtils.forceRecalculateMemorySize(context);
    }

    /**
     * Cleans the cache entry and feed item associated with a given feed item.
     */
    static Set<String> removeCacheEntry(AnaFeedItem feedItem, Context context) {
        // Uses level 1, which removeCacheEntry does not read.
        return removeCacheEntry(feedItem, 1, context);
    }

    /**
     * Cleans the cache entry and feed item associated with a given feed item and returns the ids
     * of the deleted feeds.
     * @param feedItem  feed item to clean-up
     * @param level     level (depth) of sub feeds, currently not used
     * @param context   App context
     */
    private static Set<String> removeCacheEntry(AnaFeedItem feedItem, int level, Context context) {
        // The queue starts with the one given item and nothing else is added, so the loop runs
        // once. If file deletion throws, the id is left out, so callers keep that item's row.
        Set<String> deletedFeedIds = new HashSet<>();
        Queue<AnaFeedItem> queue = new LinkedList<>();
        queue.add(feedItem);

        while(!queue.isEmpty()) {
            AnaFeedItem feedItemToBeDeleted = queue.remove();
            try {

                AnaFeedController.deleteFeedInFileSystem(context, feedItemToBeDeleted);
                if (!deletedFeedIds.contains(feedItemToBeDeleted.getId())) {
                    deletedFeedIds.add(feedItemToBeDeleted.getId());
                }
            } catch (Exception ex) {
                Logger.e("AkaSdkLogger-map", "AkaCacheHandler: Cannot delete feed id: " + feedItemToBeDeleted.getId() + ", reason: " + ex);
            }
        }
        return deletedFeedIds;
    }

    /**
     * The media file is deleted only when the resource is ready, but the row is deleted and the id
     * recorded whether or not the file existed or was removed.
     */
    private static void deleteCachedContentByUrl(Context context, AnaFeedItem feedItem, Set<String> idSet) {
        if (feedItem.isResourceReady()) {
            // Check if file exist in File System
            String imagePathName = AnaDiskUtils.getInternalStoragePath(context);

            try {
                File file = new File(imagePathName + feedItem.getVideoFileName());
                if(file.exists()) {
                    boolean deleted = file.delete();
                    AkaLogger.in("AkaSdkLogger-map", "deleteCachedContentByUrl: file "+ file.getName()+" deleted "+(deleted?"successfully.":"failed."));
                }
                else {
                    Logger.e("AkaSdkLogger-map","deleteCachedContentByUrl: no such file "+ file.getName());
                }
            }
            catch (Exception e) {
                Logger.e("AkaSdkLogger-map","deleteCachedContentByUrl exception deleting cached file");
            }
        }
        // Deletes every feed row with this URL.
        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, "url=?", new String[]{feedItem.getUrl()});
        idSet.add(feedItem.getId());
        // Size is recalculated per deleted item, so purging N URLs recalculates N times.
        AnaDiskUtils.forceRecalculateMemorySize(context);
    }

    /**
     * Only rows with syncPending 1 are marked stale by setting maxage to 0.
     */
    private static void invalidateCachedContentByUrl(Context context, String url) {

        ContentValues values = new ContentValues();
        values.put("maxage", 0);
        context.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS,
                values,
                "url=? and syncPending=?",
                new String[]{url, "1"});
    }

}
