/*
 * Keeps per-segment manifest JSON files in the app data directory in step with the server, and
 * keeps the segment subscription table in step with the user's segment list. downloadMetaData
 * reads the subscribed rows that carry a positive server timestamp and sends one conditional GET
 * per segment. Each body is written to a temp file, which is then swapped in as the segment's
 * .json file while the previous one is kept as .json.old. The Last-Modified value is stored back
 * in the row's httpts column and is sent as If-Modified-Since on the next run. updateUserSegments
 * adds, re-enables or disables rows and removes the files of dropped segments, and removeData
 * wipes the SDK's counters and tables.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds no instance state; all per-segment state lives in the subscription table and in the files
 * under the data path.
 */
public class AkaSegmentManifestDownloader {

    private static final String LOG_TAG = "AkaSegmentManifestDownloader";
    private static final int HTTP_NOT_MODIFIED = 304;
    /**
     * Codes from 200 up to but not including 300 take the success branch below.
     */
    private static final int HTTP_REDIRECTION = 300;
    private static final int HTTP_SUCCESS = 200;

    /**
     * Read-only snapshot of one subscription row, taken at the cursor's current position.
     */
    static class SegmentInfo {
        final String mLongName;
        final String mHttpTS;
        final long mServerTS;
        final boolean mIsSubscribed;
        final boolean mIsFgSegment;

        SegmentInfo(Cursor c) {
            mLongName = c.getString(c.getColumnIndex("sgmntlname"));
            mHttpTS = c.getString(c.getColumnIndex("httpts"));
            mServerTS = c.getLong(c.getColumnIndex("timestamp"));
            // Flags are stored as integers and only the value 1 reads as true.
            mIsSubscribed = c.getInt(c.getColumnIndex("subscribed")) == 1;
            mIsFgSegment = c.getInt(c.getColumnIndex("fgSegment")) == 1;
        }

        @Override
        public String toString() {
            return mLongName;
        }
    }

    private static AkaSegmentManifestDownloader sInstance = null;

    /**
     * The method is synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized AkaSegmentManifestDownloader getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new AkaSegmentManifestDownloader();
        }
        return sInstance;
    }

    private AkaSegmentManifestDownloader() {

    }

    /**
     * Broadcasts the manifest-downloaded status only when at least one manifest file was replaced,
     * and returns that same flag.
     */
    public boolean downloadMetaData()
    {
        boolean modified = downloadManifests();
        if(modified) {
            final Context context = VocAccelerator.getInstance().getAppContext();
            Intent statusIntent = AkaStatusHelper.createManifestDownloadedIntent(context);
            context.sendBroadcast(statusIntent);

        }
        return modified;
    }

    /**
     * Downloads the manifests of all subscribed segments that have a server time stamp.
     * Returns true if at least one manifest was written.
     */
    private boolean downloadManifests() {
        boolean isChanged = false;
        // Segments whose server timestamp is still 0, such as rows newly inserted by
        // updateUserSegments, are not fetched.
        List<SegmentInfo> segmentList = getExistingSubscribedSegments(VocAccelerator.getInstance()
                .getAppContext());
        if(segmentList != null) {
            Logger.d("AkaSdkLogger-map", LOG_TAG + ": segmentList: " + segmentList);
            for(SegmentInfo segment : segmentList) {
                // The |= operator runs every download even after one has changed; a short-circuit
                // || would skip the rest.
                isChanged |= getDownloadManifestForSegment(segment.mLongName,
                        segment.mHttpTS,
                        segment.mServerTS);
            }
        }
        return isChanged;
    }

    /**
     * Opens a connection to the segment's manifest url and stores the data into the segment's file.
     */
    private boolean getDownloadManifestForSegment(final String segmentFileName, String timeStamp,
                                                  long serverTimeStamp){
        final Context context = VocAccelerator.getInstance().getAppContext();
        HttpsURLConnection connection = null;
        BufferedWriter out = null;
        BufferedInputStream in = null;
        InputStreamReader isr = null;
        InputStream  is = null;
        BufferedReader reader = null;
        File tempFile = null;
        boolean isChanged = false;

        try {
            connection = (HttpsURLConnection) new URL(AkaSessionHandler
                    .getManifestUrl(context, segmentFileName)).openConnection();
            if (connection != null) {
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                // With no stored httpts the request is unconditional, so the server answers with
                // the full body rather than 304.
                if (!TextUtils.isEmpty(timeStamp)) {
                    connection.setRequestProperty("If-Modified-Since", timeStamp);
                }
                AkaHttpUtils.setControlPathHeaders(connection);
                is = connection.getInputStream();
                if (is == null) {
                    is = connection.getErrorStream();
                }
                // The code is read after the stream is opened; it decides which of three outcomes
                // below applies.
                int responseCode = connection.getResponseCode();
                Logger.d("AkaSdkLogger-map", LOG_TAG + ": getDownloadManifest: Status code: "
                        + responseCode + ", name: " + segmentFileName);

                String lastModified = "";
                // Codes outside 200..299 never touch the files: 304 only picks up Last-Modified,
                // and any other code is logged and leaves lastModified as "".
                if (responseCode < HTTP_SUCCESS || responseCode >= HTTP_REDIRECTION) {
                    if (responseCode == HTTP_NOT_MODIFIED) {
                        Logger.dd("AkaSdkLogger-map", LOG_TAG, " manifest " + segmentFileName + " not modified");
                        lastModified = connection.getHeaderField("Last-Modified");
                    }
                    else {
                        Logger.e("AkaSdkLogger-map", LOG_TAG
                                + ": getDownloadManifestForSegment: , name: " + segmentFileName );
                    }
                }
                else
                {
                    String rootPath = VocUtils.getDataPath(context);
                    // The body goes to a uniquely named temp file first, so the current manifest
                    // is replaced only after the write has finished.
                    tempFile = new File(rootPath + "temp_" + System.currentTimeMillis());
                    out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));
                    if (responseCode == HTTP_SUCCESS) {
                        in = new BufferedInputStream(is);
                        isr = new InputStreamReader(in);
                        reader = new BufferedReader(isr);
                        String data = null;
                        // readLine drops line terminators, so lines are joined together; for
                        // example "[\n{}\n]" is stored as "[{}]".
                        while( (data = reader.readLine()) != null){
                            out.write(data);
                        }

                        // Record the server time stamp of the downloaded manifest
                        ContentValues values = new ContentValues();
                        // downloadManifestTS records which server timestamp the file on disk
                        // matches, and it is set only when a 200 body was stored.
                        values.put("downloadManifestTS", serverTimeStamp);
                        context.getApplicationContext().getContentResolver().update(
                                AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION,
                                values, "sgmntlname=?",
                                new String[]{segmentFileName});
                    } else {
                        // Any other 2xx code, for example 204, replaces the manifest with an empty
                        // JSON array.
                        out.write("[]");
                    }

                    // The flush must come before the rename so that the buffered content reaches
                    // the temp file.
                    out.flush();
                    File manifest = new File(rootPath + segmentFileName + ".json");
                    if(manifest.exists()){
                        // The previous manifest is kept as .json.old before the new file takes its
                        // name.
                        File backup = new File(rootPath + segmentFileName + ".json.old");

                        manifest.renameTo(backup);
                    }

                    tempFile.renameTo(manifest);

                    lastModified = connection.getHeaderField("Last-Modified");
                    // This is set for every 2xx response, including the "[]" case.
                    isChanged = true;
                }
                // Worked case: with stored httpts "X" and a 500 response, lastModified is "",
                // which differs from "X", so httpts is cleared and the next request goes out
                // unconditional. A null header skips the update.
                if (lastModified != null && !lastModified.equalsIgnoreCase(timeStamp)) {
                    ContentValues values = new ContentValues(1);
                    values.put("httpts", lastModified);
                    context.getApplicationContext().getContentResolver().update(
                            AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION,
                            values, "sgmntlname=?",
                            new String[]{segmentFileName });
                }
            }
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": Exception downloading manifest " + e.toString());
            // A temp file left by a failed download is removed; once renamed it no longer exists.
            if (tempFile != null) {
                tempFile.delete();
            }
        } finally {
            // Streams are closed from the reader outward to the raw stream, then the writer, and
            // finally the connection is disconnected.
            try {
                if (reader != null) {
                    reader.close();
                }if (isr != null) {
                    isr.close();
                }if (in != null) {
                    in.close();
                }
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception ex) {
            }
        }
        return isChanged;
    }

    /**
     * Subscribes to the segments in segmentNames that are not yet subscribed and unsubscribes
     * the current segments that are no longer listed.
     * @param segmentNames Comma separated names of the Segments to subscribe to.
     * @param performSync performSync if true syncs the data incase if subscribed segments are changed.
     */
    public static void updateUserSegments(Context context, Set<String> currentSegments,
                                          String segmentNames, boolean performSync){
        // A blank segmentNames still splits into one empty name, which is not subscribed.
        // newSegments holds both the raw and the trimmed form of each name, so a current segment
        // matching either one stays subscribed.
        String[] newSegmentNames = segmentNames.split(",");
        Set<String> newSegments = new HashSet<String>(Arrays.asList(newSegmentNames));
        boolean cacheSyncRequired = false;
        for(String segment : newSegmentNames ){
            String sgmName = segment.trim();
            newSegments.add(sgmName);
            // Blank names and names already in currentSegments need no database work.
            if(!sgmName.isEmpty() && !currentSegments.contains(sgmName)) {
                AkaLogger.in("AkaSdkLogger-map", LOG_TAG + " subscribing the segment-" + sgmName);
                ContentValues values = new ContentValues();
                values.put("subscribed", 1);
                // Reset the TS
                values.put("downloadManifestTS", 0L);

                // An update is tried first; a count of 0 means no row exists for the name, so a
                // full row is inserted with timestamp 0.
                int count = context.getApplicationContext().getContentResolver().update(
                        AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION,
                        values, "sgmntlname=?",
                        new String[]{sgmName});
                if(count == 0) {
                    AkaLogger.in("AkaSdkLogger-map", LOG_TAG + " creating new segment record for " + sgmName);
                    values.put("sgmntlname", sgmName);
                    values.put("sgmntsname", sgmName);
                    values.put("fgSegment", 0);
                    values.put("timestamp", 0);
                    values.put("subscribed", 1);
                    values.put("downloadManifestTS", 0);
                    context.getApplicationContext().getContentResolver()
                            .insert(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, values);
                }
                // Only new subscriptions request a sync; unsubscribing alone never does.
                cacheSyncRequired = true;
            }
        }
        for(String segmentName : currentSegments){
            // A current segment absent from the new list is unsubscribed, and its URLs are deleted
            // first.
            if(!newSegments.contains(segmentName)) {
                // Delete the URLs associated with the unsubscribed segment
                AkaSegmentManifestParser.deleteUrlsAssociatedWithSegment(segmentName, context);
                ContentValues values = new ContentValues();
                values.put("subscribed", 0);
                // Reset the TS
                values.put("downloadManifestTS", 0L);
                // Clear the HTTP time stamp
                values.put("httpts", "");

                context.getApplicationContext().getContentResolver().update(
                        AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION,
                        values, "sgmntlname=?", new String[]{
                                segmentName});
                AkaLogger.in("AkaSdkLogger-map", LOG_TAG + " unsubscribing the segment-"
                        + segmentName);
                // Both the live manifest and its .json.old backup are removed; a failure here is
                // logged and the loop goes on to the next segment.
                String rootPath = VocUtils.getDataPath(context);
                try {
                    File manifest = new File(rootPath + segmentName + ".json");
                    if (manifest.exists()) {
                        manifest.delete();
                        AkaLogger.in("AkaSdkLogger-map", LOG_TAG + " segment files deleted");
                    }

                    File oldManifest = new File(rootPath + segmentName + ".json.old");
                    if (oldManifest.exists()) {
                        oldManifest.delete();
                    }

                } catch (Exception e) {
                    Logger.e("AkaSdkLogger-map", LOG_TAG + " addSegments: " + e.toString());
                }

            }
        }
        Logger.d("AkaSdkLogger-map","AkaSegmentManifestDownloaderMAP segments are:" + MapSdkInfo.getSegments(context));
        // The full sync runs only when a segment was newly subscribed and the caller asked for it.
        if(cacheSyncRequired && performSync) {
            AkaLogger.in("AkaSdkLogger-map", LOG_TAG + " Performing cache fill");
            AkaBackgroundService.getInstance(context).performFullSync(context, null, true);
        }
    }

    /**
     * Copies the elements from index i to the end into list; if i is at or past the length,
     * nothing is added.
     */
    private static void append(LinkedList<String> list, String[] newSegments, int i) {
        for(; i < newSegments.length; i++){
            list.add(newSegments[i]);
        }
    }

    /**
     * Returns the rows with subscribed=1 and timestamp>0, the set that downloadManifests fetches.
     * The list is empty rather than null when there are no rows or the cursor is null.
     */
    public static List<SegmentInfo> getExistingSubscribedSegments(Context context){
        List<SegmentInfo> segmentList = new ArrayList<SegmentInfo>();
        Cursor cursor = context.getApplicationContext().getContentResolver().query(
                AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, null,
                "subscribed=? AND timestamp>?",
                new String[]{"1", "0"}, null);
        // The cursor is closed once all its rows have been copied into SegmentInfo objects.
        if(cursor != null) {
            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast()){
                    segmentList.add(new SegmentInfo(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return segmentList;
    }

    /**
     * Same walk as getExistingSubscribedSegments but without the timestamp filter, so subscribed
     * rows still at timestamp 0 are included.
     */
    public static List<SegmentInfo> getSegments(Context context){
        List<SegmentInfo> sgmntSubList = new ArrayList<SegmentInfo>();
        Cursor cursor = context.getApplicationContext().getContentResolver()
                .query(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, null,
                        "subscribed=?",
                        new String[]{"1"}, null);
        if(cursor != null) {
            if(cursor.moveToFirst()){
                while(!cursor.isAfterLast()){
                    sgmntSubList.add(new SegmentInfo(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return sgmntSubList;
    }

    /**
     * Resets the three event counters, then deletes every row of seven provider tables, since a
     * null selection matches all rows. Manifest files on disk are left in place.
     */
    public static void removeData(Context context) {
        SharedPreferences.Editor sharedPreferenceEditor = AnaUtils.getSDKSharedPreferences(context).edit();
        sharedPreferenceEditor.putInt("http_stats_count", 0);
        sharedPreferenceEditor.putInt("log_events_count", 0);
        sharedPreferenceEditor.putInt("user_events_count", 0);
        // apply() writes the counter resets asynchronously, while the deletes below run right
        // away.
        sharedPreferenceEditor.apply();
        context.getContentResolver().delete(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, null, null);
        context.getContentResolver().delete(AnaProviderContract.USER_EVENTS_URI,null,null);
        context.getContentResolver().delete(AnaProviderContract.EVENT_LOG_URI,null,null);
        context.getContentResolver().delete(
                AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, null,
                null);
        context.getContentResolver().delete(AnaProviderContract.MESSAGELIST_URI,null,null);
        context.getContentResolver().delete(AnaProviderContract.DELETED_FEEDS_URI,null,null);
        context.getContentResolver().delete(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, null, null);
    }
}
