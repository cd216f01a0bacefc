/*
 * A process-wide singleton holds the application context and the SDK services built from it, which
 * init creates: the secure preference reader, the multipath handler and the feed manager's setup.
 * Feed provider callbacks (insert, update, delete, clear) are forwarded to one AkaFeedManager,
 * which also answers cache-readiness queries. Timed events pair startEvent with stopEvent through
 * a concurrent map keyed by event name, and finished events, event logs and feed statistics are
 * written as rows through the app's ContentResolver. Methods that use mAppContext directly need
 * init to have run first.
 */
package com.akamai.android.sdk.net;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.cronet.AkaCronetEngine;
import com.akamai.android.sdk.cronet.IAkaCronetEngine;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's accelerator singleton: app context, secure preferences, feed bookkeeping, multipath,
 * background tasks and custom events. Usable before init, with defaults until then.
 */
public class VocAccelerator {

    private static final String LOG_TAG = "VocAccelerator";
    /**
     * Created eagerly when the class loads, so getInstance returns the same non-null object on
     * every call.
     */
    private static final VocAccelerator sInstance = new VocAccelerator();

    /**
     * Set by init and null until then.
     */
    public static String sPackageName;

    private final AkaFeedManager mFeedManager = new AkaFeedManager();
    /**
     * A cached pool starts a new thread whenever no idle one is free, so submitTask does not queue
     * work behind running tasks.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Maps an event name to its start time; a second startEvent under the same name overwrites the
     * first start.
     */
    private final Map<String, Long> mEventStarts = new ConcurrentHashMap<>();
    private final Map<String, Long> mQuicMaxAge = new ConcurrentHashMap<>();
    private final NetUtils mNetUtils = new NetUtils();
    private final AkaBrotliDecoder mBrotliDecoder = new AkaBrotliDecoder();
    /**
     * Guarded by this and created lazily in getCronetEngine.
     */
    private IAkaCronetEngine mCronetEngine;
    /**
     * These three are written under the init lock but read without it, so volatile makes the
     * values init writes visible to other threads.
     */
    private volatile Context mAppContext;
    private volatile SecurePreferenceReadHandler mSecurePreferences;
    private volatile AkaMultiPathHandler mMultiPathHandler;

    private VocAccelerator() {
    }

    public static VocAccelerator getInstance() {
        return sInstance;
    }

    /**
     * Each call builds new preference and multipath handlers, replacing any earlier ones.
     */
    public synchronized void init(Context appCtx, AkaMap map) {
        mAppContext = appCtx.getApplicationContext();
        sPackageName = mAppContext.getPackageName();
        mSecurePreferences = new SecurePreferenceReadHandler(mAppContext);
        mMultiPathHandler = new AkaMultiPathHandler(mAppContext);
        mFeedManager.init(mAppContext);
    }

    /**
     * Sign-out: forgets the feed map, the multipath winners, the QUIC lifetimes and open events.
     */
    public static void removeData(Context context) {
        // Works on the singleton, not on the given context, so it can run whether or not init has
        // happened.
        sInstance.mFeedManager.clearAll();
        sInstance.mEventStarts.clear();
        sInstance.mQuicMaxAge.clear();
        // The multipath handler exists only after init.
        if (sInstance.mMultiPathHandler != null) {
            sInstance.mMultiPathHandler.clearWinnerIps();
        }
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null; the loop finds this process by pid, and a
        // process not listed counts as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public void submitTask(Runnable task) {
        mExecutor.execute(task);
    }

    public SharedPreferences getSharedPreferences() {
        return AnaUtils.getSDKSharedPreferences(mAppContext);
    }

    public boolean getSecurePreferenceBoolean(String key, boolean defaultValue) {
        // As SecurePreferenceReadHandler.getBoolean reads it.
        return Boolean.parseBoolean(getSecurePreferenceString(key, Boolean.toString(defaultValue)));
    }

    public String getSecurePreferenceString(String key, String defaultValue) {
        // Read into a local once so a concurrent init cannot change the reference between the null
        // check and the call.
        SecurePreferenceReadHandler prefs = mSecurePreferences;
        if (prefs == null) {
            return defaultValue;
        }
        // Any failure while reading or decrypting is logged, and the default is returned instead
        // of the exception.
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": secure preference " + key, e);
            return defaultValue;
        }
    }

    public boolean isURLCachedAndReady(String url) {
        return mFeedManager.isURLCachedAndReady(url);
    }

    AkaFeedManager getFeedManager() {
        return mFeedManager;
    }

    public void onInsert(String id, String url) {
        mFeedManager.insert(id, url);
    }

    public void onUpdate(String id, Boolean ready) {
        // A null ready flag is treated as false.
        mFeedManager.updateResourceReady(id, Boolean.TRUE.equals(ready));
    }

    public void onDelete(Set<String> ids) {
        for (String id : ids) {
            mFeedManager.removeFeedWithID(id);
        }
    }

    public void onClearCache() {
        mFeedManager.clearAll();
    }

    /**
     * Counts a view of a cached item and stamps its access time, the keys of LFU / LRU eviction.
     */
    public void updateFeedStats(AnaFeedItem item, long startTime, boolean cacheHit) {
        // Cache misses leave the stored statistics unchanged.
        if (!cacheHit) {
            return;
        }
        ContentValues values = new ContentValues();
        // The new count is one above the item's count: a count of 4 is stored as 5 in the row
        // whose _id matches the item.
        values.put("viewcount", item.getViewCount() + 1);
        values.put("accessts", startTime);
        mAppContext.getContentResolver().update(
                Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/feedstats"),
                values, "_id=?", new String[] {item.getId()});
    }

    public AkaMultiPathHandler getMultiPathHandler() {
        return mMultiPathHandler;
    }

    /**
     * The QUIC engine while use_quic is on and a Cronet provider is present, else null.
     */
    public IAkaCronetEngine getCronetEngine() {
        // The preference is read on every call: turning use_quic off makes this return null but
        // keeps any engine already made, and turning it back on returns that same engine.
        if (!getSecurePreferenceBoolean("use_quic", false)) {
            return null;
        }
        synchronized (this) {
            // A null result from create is not remembered, so the next call tries to create the
            // engine again.
            if (mCronetEngine == null) {
                mCronetEngine = AkaCronetEngine.create(mAppContext);
            }
            return mCronetEngine;
        }
    }

    public AkaBrotliDecoder getBrotliDecoder() {
        return mBrotliDecoder;
    }

    public NetUtils getNetUtils() {
        return mNetUtils;
    }

    public void updateQuicMaxAge(String host, long expiryMillis) {
        mQuicMaxAge.put(host, expiryMillis);
    }

    public void startEvent(String name, long time) {
        mEventStarts.put(name, time);
    }

    /**
     * Records the event begun by startEvent under the same name; a stop without a start is
     * dropped.
     */
    public void stopEvent(String name, long time) {
        // remove makes each stop use up its start, so a second stop under the same name is logged
        // and dropped.
        Long start = mEventStarts.remove(name);
        if (start == null) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": stopEvent without startEvent: " + name);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("starttime", start);
        values.put("stoptime", time);
        // The network type is taken when the event stops, not when it starts.
        values.put("connectiontype", mNetUtils.getNetworkType());
        mAppContext.getContentResolver().insert(AnaProviderContract.USER_EVENTS_URI, values);
    }

    public void logEvent(String name, long time) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("timestamp", time);
        mAppContext.getContentResolver().insert(AnaProviderContract.EVENT_LOG_URI, values);
    }

    /**
     * The current network type in lower case ("wifi", or the cell type), "" when offline.
     */
    public class NetUtils {
        /**
         * NetUtils is an inner class, so it reads the outer instance's mAppContext and needs init
         * first.
         */
        public String getNetworkType() {
            return AnaUtils.getNetworkTypeName(mAppContext).toLowerCase(Locale.ROOT);
        }
    }
}
