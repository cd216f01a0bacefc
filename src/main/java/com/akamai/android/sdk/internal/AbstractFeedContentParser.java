/*
 * Reads a manifest file into a map of row values for the feeds database, and lists the URLs of
 * stored feeds that have no pending sync. readJsonData reads the whole file with newline
 * characters dropped, parses it as AkaManifestData and passes each URL entry to
 * addFeedDataFromJson, which is expected to fill the map. The base version of that hook adds
 * nothing, so the map stays empty unless it is overridden. parseManifestAndInsertToDb is left for
 * subclasses to define.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

abstract class AbstractFeedContentParser {
    private static final String LOG_TAG = "AbsFeedContentParser";

    /**
     *  Parses the manifest and updates the local database
     */
    abstract void parseManifestAndInsertToDb();

    /**
     * Common data members for parsing manifest file
     */
    private final Context mContext;
    /**
     * Counts duplicate URLs; readJsonData logs it only when it is above zero and never resets it.
     */
    int mDupUrlCount;
    final HashSet<String> dupUrls;

    public static final String TIMESTAMP = "timeStamp";
    static final String URL = "url";

    /**
     * Limit on how large an individual file can be
     */
    final long mFileLimit;

    AbstractFeedContentParser(Context context) {
        this.mContext = context;
        this.dupUrls = new HashSet<>();
        // The per-file size limit is read once, at construction, through AnaUtils.
        mFileLimit = AnaUtils.getIndividualFileLimit(mContext);
    }

    /**
     * Reads JSON data
     *
     * @return Map containing <String, ContentValues>
     */
    @SuppressWarnings("StringConcatenationInLoop")
    Map<String, ContentValues> readJsonData(String manifestPath, String segment) {
        Map<String, ContentValues> map = new HashMap<>();
        File manifestFile = new File(manifestPath);

        BufferedReader reader = null;
        try {

            // A missing file is not an error: the map stays empty, but the change notification
            // below is still sent.
            if (manifestFile.exists()) {
                Logger.dd("AkaSdkLogger-map", "AbsFeedContentParser: Manifest file name :" + manifestFile.getName());
                InputStream inputStream = new FileInputStream(manifestFile);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder build = new StringBuilder();

                int x;
                char c;
                while ((x = reader.read()) != -1) {
                    c = (char) x;
                    // Only '\n' characters are dropped, so the whole file reaches the parser as
                    // one line; '\r' and other whitespace are kept.
                    if (c == '\n') {
                        continue;
                    }
                    build.append(c);
                }

                AkaManifestData manifestDataCollection = new AkaManifestData(build.toString());
                if (manifestDataCollection.getUrls() != null) {
                    for (Map.Entry<String, String> entry : manifestDataCollection.getUrls().entrySet()) {
                        addFeedDataFromJson(entry, manifestDataCollection, map, segment);
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse failure is logged and the map built so far is returned, so a
            // partly filled map is possible.
            Logger.e("AkaSdkLogger-map", "AbsFeedContentParser: " + "AbsFeedContentParser:" + e.toString());
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if(mDupUrlCount > 0){
                Logger.e("AkaSdkLogger-map", "AbsFeedContentParser: " + "AnaFeedContentParser: " + "dup size " +
                        mDupUrlCount);
            }
        }

        // Observers of the feeds URI are notified whether or not anything was parsed.
        mContext.getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDS, null);
        AkaLogger.in("AkaSdkLogger-map", "New Manifest Data for segment "+ segment + " is:" + map.entrySet());

        return map;
    }

    /**
     *
     * @param segment selected segment by user for filtering
     * @return List of URLs from DB that are not pending sync
     */
    static List<String> getNonUcUrlsFromDb(String segment, Context context) {

        String whereClause = "";
        String[] whereArgs = null;

        // The segment filter is added only for a non-empty segment: "news" gives "segment=? AND
        // syncPending=0" with one argument, while null or "" gives "syncPending=0" with no
        // arguments.
        String sel = "segment=? AND ";
        if (!TextUtils.isEmpty(segment)) {
            whereClause += sel;
            whereArgs = new String[]{segment};
        }

        whereClause += "syncPending=0";

        List<String> urlList = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                new String[]{"url"},
                whereClause, whereArgs, null);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    // The loop stops once the cursor passes the last row; a null or empty cursor
                    // yields an empty list.
                    if (cursor.isAfterLast()) {
                        break;
                    }

                    urlList.add(cursor.getString(0));
                    cursor.moveToNext();

                } while (true);
            }

            cursor.close();
        }

        return urlList;
    }

    /**
     * Adds feed data downloaded from JSON to a map of ContentValues to be inserted into DB
     */
    void addFeedDataFromJson(Map.Entry<String, String> entry, AkaManifestData header, Map<String, ContentValues>
            feedValues, String segment) {
    }
}
