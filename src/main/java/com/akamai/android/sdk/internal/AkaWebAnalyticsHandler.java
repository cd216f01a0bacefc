/*
 * Gathers rows from three provider tables (HTTP stats, user events, event log) into shared
 * buckets, and uploads them only when the SDK is enabled, the download policy or config allows it,
 * and the record count reaches the configured threshold. readRows fills the buckets table by
 * table, each bucket's rows go out as one JSON POST, and only after a 2xx answer are that bucket's
 * row ids deleted from each table. The first failed upload stops the run, leaving that bucket and
 * every later one stored for the next sync.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the stored request stats, user events and logged events to the analytics URL during a
 * full sync, in buckets of at most 400 records, and deletes each bucket's rows once the server has
 * taken it.
 */
class AkaWebAnalyticsHandler {
    private static final String LOG_TAG = "AkaWebAnalyticsHandler";

    static void sendWebAnalytics(Context context) {
        if (!AkaSessionHandler.isEnabled()) {
            return;
        }
        // The upload_threshold and upload_analytics_oop values read here are written by the config
        // handler when a config is applied.
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        // Out of the download policy the upload waits, unless the config allows it.
        if (new AnaDownloadPolicyManager(context).isDownloadPermitted() != AnaDownloadPolicyManager.POLICY_OK
                && !prefs.getBoolean("upload_analytics_oop", false)) {
            Logger.d("AkaSdkLogger-map", LOG_TAG + ": out of policy, upload skipped");
            return;
        }
        // One list serves all three tables, so a bucket that HTTP stats leave partly filled is
        // topped up with user events and then event log rows.
        List<AkaWebAnalyticsRecord> buckets = new ArrayList<>();
        try {
            // The kind argument, 0, 1 or 2, picks which of the bucket's data and id lists a row
            // goes into.
            readRows(context, AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, buckets, 0);
            readRows(context, AnaProviderContract.USER_EVENTS_URI, buckets, 1);
            readRows(context, AnaProviderContract.EVENT_LOG_URI, buckets, 2);
        } catch (JSONException e) {
            // A read failure aborts before any upload, so no row is deleted and all of them are
            // read again next time.
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": reading records", e);
            return;
        }
        // Sums the slots each bucket reports as used, which gives the number of records read
        // across all three tables.
        int count = 0;
        for (AkaWebAnalyticsRecord bucket : buckets) {
            count += AkaWebAnalyticsRecord.MAX_BUCKET_SZ - bucket.spaceLeft();
        }
        // Zero records never upload, even with a threshold of 0; with upload_threshold 50 and 30
        // stored records nothing is sent and the rows wait for a later sync.
        if (count == 0 || count < prefs.getInt("upload_threshold", 0)) {
            return;
        }
        String uploadUrl = AkaSessionHandler.getAnalyticsUploadUrl(context);
        for (AkaWebAnalyticsRecord bucket : buckets) {
            try {
                // Buckets go out in order; a refused or failed upload returns at once, so later
                // buckets are not attempted in this run.
                if (!upload(context, uploadUrl, bucket)) {
                    return;
                }
            } catch (Exception e) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": upload to " + uploadUrl, e);
                return;
            }
            // Runs only after a successful upload and removes just this bucket's ids, so rows
            // added to the tables while uploading stay for the next sync.
            delete(context, AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, bucket.getHttpRecordIds());
            delete(context, AnaProviderContract.USER_EVENTS_URI, bucket.getUserEventRecordIds());
            delete(context, AnaProviderContract.EVENT_LOG_URI, bucket.getLogEventRecordIds());
            // Written after each bucket, so it records the last successful bucket even when a
            // later one fails.
            prefs.edit().putLong("lastanalyticsupload_ts", System.currentTimeMillis()).apply();
            Logger.d("AkaSdkLogger-map", LOG_TAG + ": uploaded " + bucket);
        }
    }

    /**
     * Adds each row of the table, as an object of its columns, to the last bucket with space.
     */
    private static void readRows(Context context, Uri uri, List<AkaWebAnalyticsRecord> buckets,
                                 int kind) throws JSONException {
        // A null projection returns every column, and ascending _id order fills the buckets oldest
        // row first.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, "_id ASC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Columns of any type other than integer, float or string, such as NULL or
                    // BLOB values, are left out of the row object.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                // A new bucket starts when there is none yet or the last one reports itself full.
                if (buckets.isEmpty() || buckets.get(buckets.size() - 1).isFull()) {
                    buckets.add(new AkaWebAnalyticsRecord());
                }
                AkaWebAnalyticsRecord bucket = buckets.get(buckets.size() - 1);
                // Each row must have an integer _id column; without one getInt throws
                // JSONException, which ends the whole upload in sendWebAnalytics.
                int id = row.getInt("_id");
                if (kind == 0) {
                    bucket.getHttpRecordData().put(row);
                    bucket.getHttpRecordIds().add(id);
                } else if (kind == 1) {
                    bucket.getUserEventRecordData().put(row);
                    bucket.getUserEventRecordIds().add(id);
                } else {
                    bucket.getLogEventRecordData().put(row);
                    bucket.getLogEventRecordIds().add(id);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * POSTs one bucket as JSON; true when the server answered 2xx.
     */
    private static boolean upload(Context context, String uploadUrl, AkaWebAnalyticsRecord bucket)
            throws Exception {
        JSONObject body = new JSONObject();
        body.put("appId", context.getPackageName());
        body.put("license_hash", AkaSessionHandler.getLicenseHash());
        body.put("sdkVersion", AnaUtils.getBuildVersion());
        body.put("http", bucket.getHttpRecordData());
        body.put("userEvent", bucket.getUserEventRecordData());
        body.put("logEvent", bucket.getLogEventRecordData());
        // Encoded once here because the fixed length set below must be the byte count, not the
        // character count of the JSON text.
        byte[] data = body.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("x-akamai-log", "false");
            connection.setRequestProperty("x-user-type", "sdk");
            // Streams the body without buffering it; the length must equal the bytes written, or
            // the connection fails.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and succeeds, 304 gives 3
            // and fails.
            if (status / 100 != 2) {
                Logger.e("AkaSdkLogger-map", LOG_TAG + ": upload refused: HTTP " + status);
                return false;
            }
            return true;
        } finally {
            // Runs on success, refusal or exception alike; any exception here still reaches the
            // caller's catch.
            connection.disconnect();
        }
    }

    /**
     * Deletes with one placeholder per id, so ids 7, 8 and 9 give "_id IN (?,?,?)" with arguments
     * "7", "8" and "9".
     */
    private static void delete(Context context, Uri uri, List<Integer> ids) {
        // An empty id list makes no provider call at all, since this bucket held no rows from that
        // table.
        if (ids.isEmpty()) {
            return;
        }
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        String placeholders = TextUtils.join(",", Collections.nCopies(args.length, "?"));
        context.getContentResolver().delete(uri, "_id IN (" + placeholders + ")", args);
    }
}
