/*
 * Caches downloaded content on internal storage and tracks which items are being fetched, as one
 * instance per process. Generic feeds go to a pool of download runnables sized by network type.
 * Content that arrives as a stream is written straight to a file, encrypted in one case, and its
 * database row is then updated with readiness, size and header data. Both paths share one map
 * keyed by item id, guarded by the instance lock, so an id is scheduled at most once at a time.
 * When disk space runs short, items are deleted in the eviction strategy's order until enough room
 * is free.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AnaDownloadManager {

    private static final String LOG_TAG = "DwnldMgr";
    /**
     * Pool size used by downloadGenericFeeds only when the network type reads "wifi"; any other
     * type gets a single thread.
     */
    private static final int THREAD_POOL_SIZE_WIFI = 3;

    /**
     * Rebuilt from the sources table by initContentSourceMap, keyed by each source's id.
     */
    private final Map<String, AnaContentSource> mContentSourceMap = new HashMap<>();
    /**
     * Set of visited feed keys; every access goes through a synchronized method.
     */
    private final HashSet<String> mFeedVisit = new HashSet<>();
    /**
     * Item id to its scheduled runnable. A null value is the marker downloadFromInputStream places
     * while a streamed write for that id runs; the presence of the key, not its value, is what
     * blocks rescheduling.
     */
    private final Map<String, AnaResourceDownloadRunnable> mDownloadRunnables = new HashMap<>();
    private static AnaDownloadManager sDownloadManager;
    private final Context mContext;
    private final AnaDownloadPolicyManager mDownloadPolicyManager;
    /**
     * Created with the instance and handed out by getUniversalCacheHandler for callers to submit
     * work to.
     */
    private final ExecutorService mUniversalCacheHandler = Executors.newSingleThreadExecutor();
    // 15 minutes
    private final long MIN_REFRESH_INTERVAL_IN_MS = TimeUnit.MINUTES.toMillis(15);
    private boolean mSignOut = false;

    private AnaDownloadManager(Context context) {
        // Keeps the application context, so the process-wide instance does not hold on to a
        // shorter-lived context passed in by the caller.
        mContext = context.getApplicationContext();
        mDownloadPolicyManager = new AnaDownloadPolicyManager(mContext);
        // Runs a content provider query on the thread that first calls getInstance.
        initContentSourceMap();
    }

    /**
     * Synchronized lazy creation, so concurrent first calls build one instance; the context passed
     * on later calls is ignored.
     */
    public static synchronized AnaDownloadManager getInstance(Context context) {
        if (sDownloadManager == null) {
            sDownloadManager = new AnaDownloadManager(context);
        }
        return sDownloadManager;
    }


    public ExecutorService downloadGenericFeeds(LinkedHashMap<String, AnaFeedItem> feeds) {
        VocAccelerator vocAccelerator = VocAccelerator.getInstance();
        ExecutorService executorService;
        String netType = vocAccelerator.getNetUtils().getNetworkType();
        // The isEmpty check keeps the equals call from running on a null type.
        if (!TextUtils.isEmpty(netType) && netType.equals("wifi")) {
            executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE_WIFI);
        } else {
            executorService = Executors.newSingleThreadExecutor();
        }

        for (AnaFeedItem feedItem : feeds.values()) {
            AnaResourceDownloadRunnable runnable = new AnaResourceDownloadRunnable(feedItem, mDownloadPolicyManager,
                    mContext, false, false);
            //prevent re-scheduling the same request
            if (addRunnable(feedItem.getId(), runnable)) {
                executorService.submit(runnable);
            }
        }

        // shutdown lets the submitted runnables finish but accepts no new ones; the caller gets
        // the executor back so it can await termination.
        executorService.shutdown();
        return executorService;
    }

    /**
     * Stores up to fileSize bytes of contentStream as the cached file for url and marks the feed
     * row ready. It does not close contentStream. Failures inside the body are printed, not
     * rethrown; only the final close can throw IOException.
     */
    public void downloadFromInputStream(String url, InputStream contentStream, AkaResponseHeaderParser headerParser, long fileSize) throws IOException {
        // If the foreground caching policy is enabled and download is not permitted; silently fail
        if (AnaUtils.getSDKSharedPreferences(mContext).getBoolean("enablePolicyForegroundCaching", false)) {
            // Any result other than POLICY_OK ends the call before a feed item is looked up or
            // created.
            int result = mDownloadPolicyManager.isDownloadPermitted();
            if (result != AnaDownloadPolicyManager.POLICY_OK) {
                Logger.dd(LOG_TAG + ": Universal caching: policy failure, skip reason: " + AnaDownloadPolicyManager.valueOf(result));
                return;
            }
        }
        long startTime = System.currentTimeMillis();
        AnaFeedItem feedItem = null;
        if (!TextUtils.isEmpty(url)) {
            // Looks up an existing row by url first; a new web feed item is created only when none
            // is found, named by the current time in milliseconds.
            feedItem = AnaFeedController.getAnaFeedItemByUrl(mContext, url);
        }

        if (feedItem == null) {
            feedItem = AnaFeedController.createWebFeedItem(mContext,
                    url,
                    String.valueOf(System.currentTimeMillis()), fileSize);
        }
        BufferedOutputStream bos = null;
        boolean marked = false;
        try {
            if (feedItem == null) {
                Logger.dd(LOG_TAG + ": Universal caching: feeditem null!, url: " + url);
                return;
            }
            // The upper bound exists because readContent buffers the whole payload in one byte
            // array, whose length is an int.
            if (fileSize < 0 || fileSize > Integer.MAX_VALUE) {
                Logger.dd(LOG_TAG + ": Universal caching: unsupported content size " + fileSize + ", url: " + url);
                return;
            }
            boolean isWebContent = (feedItem.getScope() == MapScope.WEBCONTENT);
            if (feedItem.isResourceReady()) {
                if (!isWebContent) {//generic definitely return
                    Logger.dd(LOG_TAG + ": Foreground caching: NON web content: already downloaded, skip id: "
                            + feedItem.getId());
                    return;
                } else {
                    // Example: a fetch 10 minutes ago gives 600000 ms, under 900000. With a
                    // max-age of 300 s the cache expired at 300000 ms, so the item is fetched
                    // again; with 3600 s it is skipped.
                    final long intervalSinceLastFetch = startTime - feedItem.getRefreshTimeStamp();
                    // skip download if interval (minTTL) is within 15 mins and the current cache is still valid
                    if ((intervalSinceLastFetch < MIN_REFRESH_INTERVAL_IN_MS) &&
                            (startTime < feedItem.getRefreshTimeStamp() + TimeUnit.SECONDS.
                                    toMillis(AkaHttpUtils.getMaxAge(feedItem, AnaUtils.
                                            getSDKSharedPreferences(mContext))))) {
                        Logger.dd(LOG_TAG + ": Foreground caching: skip web content download within min refresh interval for id: "
                                + feedItem.getId());
                        return;
                    }
                }
            }

            // This is the internal storage dir, not external storage. Finds disk availability
            String storagePath = AnaDiskUtils.getInternalStoragePath(mContext);
            //evict items if no space
            if (!AnaDiskUtils.isCacheStorageAvailable(fileSize, storagePath, mContext) && !makeSpace(fileSize)) {
                //delete any expired items if there are any
                Logger.dd(LOG_TAG + ": Removed " + AkaWebContentDownloader.removeExpiredContent(mContext).size()
                        + " expired contents");
                // After the expired content is removed, space is checked again only for the log
                // message; the method returns either way without writing.
                if (AnaDiskUtils.isCacheStorageAvailable(fileSize, storagePath, mContext)) {
                    Logger.dd(LOG_TAG + ": Space is available for further downloads");
                } else {
                    Logger.dd(LOG_TAG + ": Universal caching (MAP): No space, skip");
                }
                return;
            }
            // A null value marks this id as in progress, so a second call for the same id returns
            // here. The finally block removes the marker this call placed, so the id can be
            // downloaded again even after a failure.
            marked = addRunnable(feedItem.getId(), null);
            if (!marked) {
                Logger.dd(LOG_TAG + ": Universal caching: already in queue skip id: "
                        + feedItem.getId());
                return;
            }
            // The path is joined by plain concatenation, so the file lands directly under
            // storagePath only if that path ends with a separator.
            File file = new File(storagePath + feedItem.getVideoFileName());
            if (!file.exists()) {
                file.createNewFile();
            }
            bos = new BufferedOutputStream(new FileOutputStream(file));

            // The whole payload is read into memory before writing; a stream that ends early
            // yields fewer than fileSize bytes.
            byte[] content = readContent(contentStream, fileSize);
            // Only web content fetched over https is encrypted with SecureWriter; everything else
            // is written as read.
            if (isWebContent && url.startsWith("https")) {
                SecureWriter writer = new SecureWriter(mContext);
                byte[] encrypted = writer.encryptContent(content);
                bos.write(encrypted);
            } else {
                bos.write(content);
            }

            // Flushing before file.length() makes the measured size include bytes still held in
            // the buffer.
            bos.flush();
            //update the feed item
            final ContentValues values = new ContentValues();
            values.put("resourceready", true);

            long size = file.length();
            // Size is filled in only when the row recorded none and the written file is non-empty.
            if (feedItem.getSize() == 0) {
                if (size > 0) {
                    values.put("size", size);
                }
            }
            if (isWebContent) {
                String contentType = headerParser.getContentType();
                if (!TextUtils.isEmpty(contentType) && !contentType.equals(feedItem.getType())) {
                    values.put("feedtype", contentType);
                }
                values.put(
                        "responseheaders",
                        AkaHttpUtils.convertToStringHeaders(headerParser.getBareHeaders()));
                // Expiry is stored in seconds, e.g. 3600000 becomes 3600, matching the
                // seconds-to-milliseconds conversion in the freshness check above.
                values.put("maxage", headerParser.getExpiry() / 1000L);
                // The refresh time is taken after the write, so the next freshness check measures
                // from the end of this download.
                values.put("refreshtimestamp", System.currentTimeMillis());
                int mustRevalidate = headerParser.mustRevalidate() ? 1 : 0;
                values.put("mustRevalidate", mustRevalidate);
            }
            mContext.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()
                    + "/" + feedItem.getId()), values, null, null);
            // The usage counter grows only after the row update succeeds; an exception earlier
            // skips it.
            AnaDiskUtils.addToUsedMemory(file.length());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the call that placed the marker removes it, so a concurrent call that found the
            // id busy cannot clear another call's marker.
            if (marked) {
                synchronized (this) {
                    mDownloadRunnables.remove(feedItem.getId());
                }
            }
            if (bos != null) bos.close();
        }
    }

    /**
     * Reads in chunks of up to 8192 bytes until maxBytes are read or the stream ends. Example:
     * maxBytes 20000 with full chunks gives reads of 8192, 8192 and 3616. A maxBytes of 0 returns
     * an empty array without reading.
     */
    private static byte[] readContent(InputStream in, long maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long remaining = maxBytes;
        while (remaining > 0) {
            // The cast cannot overflow because the minimum is at most 8192.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * Deletes items whose rows have syncPending and resourceready set, one at a time in the
     * eviction strategy's sort order, and checks after each deletion whether bytesNeeded fits.
     * Returns true as soon as it does, and false when the rows run out or any exception occurs.
     * The check uses each deleted item's media path.
     */
    private boolean makeSpace(long bytesNeeded) {
        String sortOrder = AnaUtils.getEvictionStrategy(mContext).getSortOrder();
        Cursor cursor = null;
        try {
            cursor = mContext.getApplicationContext().getContentResolver().query(AnaProviderContract.
                            CONTENT_URI_FEEDS, null, "syncPending=? and resourceready=?",
                            new String[]{String.valueOf(1), "1"}, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    AnaFeedItem feedItem = new AnaFeedItem(cursor);
                    Logger.dd(LOG_TAG + ": Universal cache: deleting id: " + feedItem.getId() + ", "
                            + "url: " + feedItem.getUrl());
                    AnaFeedController.deleteFeed(mContext, feedItem.getUrl(), 1);

                    String mediaPath = VocUtils.getMediaPath(mContext, feedItem);
                    if (AnaDiskUtils.isCacheStorageAvailable(bytesNeeded, mediaPath,
                            mContext)) {
                        return true;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (cursor != null) cursor.close();
        }
        return false;
    }

    public ExecutorService getUniversalCacheHandler() {
        return mUniversalCacheHandler;
    }


    /**
     * Put-if-absent under the instance lock; a key that maps to null still counts as present.
     */
    private synchronized boolean addRunnable(String id, AnaResourceDownloadRunnable runnable) {
        //default map behavior is to replace for existing keys
        if (mDownloadRunnables.containsKey(id)) {
            return false;
        } else {
            mDownloadRunnables.put(id, runnable);
            return true;
        }
    }

    /**
     * Returns null both for an unknown id and for an id holding a streamed-download marker.
     */
    public synchronized AnaResourceDownloadRunnable getRunnable(String id) {
        return mDownloadRunnables.get(id);
    }

    public synchronized boolean addFeed(String itemId) {
        return mFeedVisit.add(itemId);
    }

    public synchronized boolean containsFeed(String url) {
        return mFeedVisit.contains(url);
    }

    /**
     * Removes the key from both the runnable map and the visited set; the return value reports
     * only whether the set held it.
     */
    public synchronized boolean removeFeed(String url, boolean remove) {
        mDownloadRunnables.remove(url);
        return mFeedVisit.remove(url);
    }

    /**
     * Clearing the runnable map also drops the markers of streamed downloads still running, so
     * those ids can be scheduled again at once.
     */
    public synchronized void clearFeeds() {
        mFeedVisit.clear();
        mDownloadRunnables.clear();
    }

    /**
     * Loads every row of the sources table with no filter or ordering; a null cursor leaves the
     * map empty.
     */
    private void initContentSourceMap() {
        mContentSourceMap.clear();
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = mContext.getContentResolver().query( // query and insert into content source map
                AnaProviderContract.CONTENT_URI_SOURCES,
                null,
                selection,
                selectionArgs,
                sortOrder);
        if (cursor != null) {

            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnaContentSource contentSource = new AnaContentSource(cursor);
                mContentSourceMap.put(contentSource.getId(), contentSource);
                cursor.moveToNext();
            }

            cursor.close();
        }
    }

    /**
     * Stores the flag that isSignOut reports; nothing else in this class reads it.
     */
    public void setSignOut(boolean signOut) {
        this.mSignOut = signOut;
    }

    public boolean isSignOut() {
        return mSignOut;
    }
}
