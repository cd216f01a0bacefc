/*
 * Resolves storage paths and looks up feed records for the SDK. getMediaPath prefers the item's
 * own source path, then a saved media_path preference, then a folder under external storage.
 * getFeedIdByUrl queries the feeds content provider by URL, and getFeedItemByUrl passes its lookup
 * to AnaFeedController.
 */
package com.akamai.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.model.AnaFeedItem;

/**
 * Utility Class
 */
public class VocUtils {

    private static long sDownloadStatusInterval = 1000;

    /**
     * The app's data directory ("/data/data/<package>/" on a device), ending in "/". Any
     * failure, such as a null context, yields "".
     */
    public static String getDataPath(final Context context) {
        String dataPath = "";
        try {
            dataPath = context.getApplicationInfo().dataDir + "/";

        } catch (Exception e) {
            dataPath = "";
        }
        return dataPath;
    }

    // Returns the path where media is downloaded & stored to.

    public static String getMediaPath(final Context context, AnaFeedItem item) {
        String mediapath = "";
        // An item with a non-empty source path wins and no preferences are read; a null item or an
        // empty source falls through to the stored value.
        if(item!=null && !TextUtils.isEmpty(item.getSourcePath())){
            mediapath = item.getSourcePath();
        }else {
            try {
                SharedPreferences anapreferences = AnaUtils.getSDKSharedPreferences(context);
                mediapath = anapreferences.getString("media_path", "");
                if (!mediapath.isEmpty()) {
                    return mediapath;
                }
                String packageName = context.getPackageName();
                // Reached only when media_path is absent or empty. If any step throws, the method
                // returns whatever mediapath held at that point.
                mediapath = Environment.getExternalStorageDirectory() + "/Android/data/" + packageName + "/files/";

            } catch (Exception e) {
                // fall through with whatever path was resolved so far
            }
        }
        return mediapath;
    }

    public static String getFeedIdByUrl(final Context context, String url) {
        String feedId = null;

        String[] projection = {"_id"};
        String selection = "url=?";
        String[] selectionArgs = {url};
        // Yields the _id of the first row whose url equals the argument, or null when the cursor
        // is null or no row matches; further matching rows are ignored.
        Cursor c = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, projection,
                selection, selectionArgs, null);
        if (c != null) {
            if (c.moveToFirst()) {
                feedId = c.getString(0);
            }
            // Closed whether or not a row was found.
            c.close();
        }
        return feedId;
    }

    public static AnaFeedItem getFeedItemByUrl(final Context context, String url) {
        return AnaFeedController.getAnaFeedItemByUrl(context, url);
    }
}
