package com.akamai.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.sdk.internal.AnaDownloadPolicyManager;

import java.io.File;

/**
 * The SDK's content storage and its size: one directory in the app's internal storage, stored
 * as the media_path preference that VocUtils.getMediaPath reads, so downloads, serving and
 * deletion use the same files. Sizes are in bytes.
 */
public class AnaDiskUtils {

    private static final String MEDIA_DIR = "map_content";

    /**
     * Bytes used by the content directory, -1 until first counted.
     */
    private static long sUsedMemory = -1;

    public static String getInternalStoragePath(Context context) {
        return getInternalStoragePath(context, false);
    }

    /**
     * The content directory with a trailing "/", created when missing; the path is the same
     * whether or not the cache is being cleared.
     */
    public static String getInternalStoragePath(Context context, boolean forceClear) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        String path = prefs.getString("media_path", "");
        if (TextUtils.isEmpty(path)) {
            path = new File(context.getFilesDir(), MEDIA_DIR).getAbsolutePath() + "/";
            prefs.edit().putString("media_path", path).apply();
        }
        new File(path).mkdirs();
        return path;
    }

    /**
     * The SDK stores nothing on removable storage, so there is no such path ("").
     */
    public static String getRemovableStoragePath(Context context, boolean forceClear) {
        return "";
    }

    public static long totalMemory(String path) {
        return new File(path).getTotalSpace();
    }

    /**
     * Free bytes on the volume of path; 0 for a path that does not exist.
     */
    public static long freeMemory(String path) {
        return new File(path).getUsableSpace();
    }

    public static long usedMemory(String path) {
        return usedMemory(path, false);
    }

    /**
     * Bytes used in path: the running count, or counted again from the files when recalculate is
     * set or nothing was counted yet.
     */
    public static synchronized long usedMemory(String path, boolean recalculate) {
        if (recalculate || sUsedMemory < 0) {
            sUsedMemory = directorySize(new File(path));
        }
        return sUsedMemory;
    }

    public static synchronized void addToUsedMemory(long bytes) {
        if (sUsedMemory >= 0) {
            sUsedMemory += bytes;
        }
    }

    public static synchronized void forceRecalculateMemorySize(Context context) {
        sUsedMemory = directorySize(new File(getInternalStoragePath(context)));
    }

    /**
     * Space for size more bytes (an unknown, negative size counts as none): within the
     * prefetch_storage_limit (MB) together with what is stored, and free on the volume.
     */
    public static boolean isCacheStorageAvailable(long size, String path, Context context) {
        long needed = Math.max(0, size);
        float limitInMB = Float.parseFloat(AnaUtils.getSDKSharedPreferences(context).getString("prefetch_storage_limit",
                Integer.toString(AnaDownloadPolicyManager.PREFETCH_LIMIT_DEFAULT)));
        long limit = (long) (limitInMB * 1024 * 1024);
        return usedMemory(path) + needed <= limit && needed < freeMemory(path);
    }

    private static long directorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? directorySize(file) : file.length();
            }
        }
        return size;
    }
}
