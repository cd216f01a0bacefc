/*
 * Mutable record of one web request's URL, outcome, timing and size, filled by its callers and
 * handed to AkaUrlStatCollector listeners. toString prints every field except mException.
 */
package com.akamai.android.sdk.net;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Container class that holds information related to URL web requests
 */
public class AkaUrlStat {
    public URL mUrl;
    public int mResponseCode;
    public HttpURLConnection mConnection;
    public int mDuration;
    public int mTtfb;
    public long mContentSize;
    public Date mTimeStamp;
    public String mReasonPhrase;
    public long mStartTime;
    public Exception mException;

    @Override
    public String toString() {
        return "AkaUrlStat{" +
                "mUrl=" + mUrl +
                ", mResponseCode=" + mResponseCode +
                ", mConnection=" + mConnection +
                ", mDuration=" + mDuration +
                ", mTtfb=" + mTtfb +
                ", mContentSize=" + mContentSize +
                ", mTimeStamp=" + mTimeStamp +
                ", mReasonPhrase='" + mReasonPhrase + '\'' +
                ", mStartTime=" + mStartTime +
                '}';
    }
}
