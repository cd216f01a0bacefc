package com.akamai.android.sdk.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single bucket which stores ready-to-send analytics data for the server in proper format.
 */
class AkaWebAnalyticsRecord {
    /**
     * Each data array is paired with an id list; only the id lists count toward the 400-record
     * limit.
     */
    private JSONArray mHttpRecordData = new JSONArray();
    private List<Integer> mHttpRecordIds = new ArrayList<>();
    private JSONArray mUserEventRecordData = new JSONArray();
    private List<Integer> mUserEventRecordIds = new ArrayList<>();
    private JSONArray mLogEventRecordData = new JSONArray();
    private List<Integer> mLogEventRecordIds = new ArrayList<>();
    /**
     * Null means no SDK event; isEmpty relies on this, and the event never counts toward the
     * bucket size.
     */
    private JSONObject mSdkEventRecordData = null;
    private AnaWebDebugRecord mWebDebugRecord;

    // Defines the limit
    static final int MAX_BUCKET_SZ = 400;

    public AkaWebAnalyticsRecord() {
    }

    public JSONArray getHttpRecordData() {
        return mHttpRecordData;
    }

    public void setHttpRecordData(JSONArray httpRecordData) {
        this.mHttpRecordData = httpRecordData;
    }

    /**
     * Returns the live list, so ids added through it change spaceLeft and isFull.
     */
    public List<Integer> getHttpRecordIds() {
        return mHttpRecordIds;
    }

    public void setHttpRecordIds(List<Integer> httpRecordIds) {
        this.mHttpRecordIds = httpRecordIds;
    }

    public JSONArray getUserEventRecordData() {
        return mUserEventRecordData;
    }

    public void setUserEventRecordData(JSONArray userEventRecordData) {
        this.mUserEventRecordData = userEventRecordData;
    }

    public List<Integer> getUserEventRecordIds() {
        return mUserEventRecordIds;
    }

    public void setUserEventRecordIds(List<Integer> userEventRecordIds) {
        this.mUserEventRecordIds = userEventRecordIds;
    }

    public JSONArray getLogEventRecordData() {
        return mLogEventRecordData;
    }

    public void setLogEventRecordData(JSONArray logEventRecordData) {
        this.mLogEventRecordData = logEventRecordData;
    }

    public void setSdkEventRecordData(JSONObject sdkEventRecordData) {
        this.mSdkEventRecordData = sdkEventRecordData;
    }

    public JSONObject getSdkEventRecordData() {
        return mSdkEventRecordData;
    }

    public List<Integer> getLogEventRecordIds() {
        return mLogEventRecordIds;
    }

    public void setLogEventRecordIds(List<Integer> logEventRecordIds) {
        this.mLogEventRecordIds = logEventRecordIds;
    }

    /*
     *   Get total bucket (record) size
     */
    private int getCurrentBucketSize() {
        // Counts ids, not JSON entries, so data replaced through a setter without matching ids
        // leaves the size unchanged.
        return mHttpRecordIds.size() +
                mUserEventRecordIds.size() + mLogEventRecordIds.size();
    }

    /**
     * How much space left (until the count reaches max limit) in this bucket for additional records?
     *
     * @return amount of space left in this bucket.
     */
    public int spaceLeft() {
        // Example: 150 http, 200 user event and 40 log ids leave 10.
        return MAX_BUCKET_SZ - getCurrentBucketSize();
    }

    /**
     * is this analytics record full?
     *
     * @return <code>true</code> if the bucket is full, <code>false></code> otherwise
     */
    public boolean isFull() {
        // True only when the count is exactly 400.
        return MAX_BUCKET_SZ == getCurrentBucketSize();
    }

    /**
     * Is this object have not data?
     *
     * @return <code>true</code> if all arrays inside the object are not have data, <code>false></code> otherwise
     */
    public boolean isEmpty() {
        // A bucket holding only the SDK event object is not empty, even though its size is 0.
        return getCurrentBucketSize() == 0 && mSdkEventRecordData == null;
    }

    @Override
    public String toString() {
        // Reports data array lengths, which may differ from the id counts used for the limit.
        return "Http: " + mHttpRecordData.length() + ", UserEvent: " + mUserEventRecordData.length() + ", LogEvent: " + mLogEventRecordData.length();
    }

    public AnaWebDebugRecord getDebugRecord() {
        return mWebDebugRecord;
    }

    public void setDebugRecord(AnaWebDebugRecord webDebugRecord) {
        this.mWebDebugRecord = webDebugRecord;
    }

}
