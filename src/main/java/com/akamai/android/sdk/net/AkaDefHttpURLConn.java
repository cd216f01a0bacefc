/*
 * Every accessor reaches the platform connection through platform(), which connects on first use,
 * so reading a header or the status is enough to send the request. The start is reported once, at
 * the first connect; the end is reported once, guarded by mEndReported, whether it comes from a
 * failure, from disconnect or from logStats, which reportBytesRead also calls. Streams are wrapped
 * in AkaDefErrorStream with this connection, through which the first-byte time and bytes read can
 * be reported back. Failures go through fail, which keeps the exception and ends the request
 * without reading a response. Status and reason are cached as read so the end record carries them.
 */
package com.akamai.android.sdk.net;

import com.akamai.android.utils.AkaCommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Default (non-SDK) HTTP connection: a pass-through to the platform connection that reports the
 * request's start and end to AkaUrlStatCollector. The platform connection is opened at connect,
 * with the settings made on this object until then. Subclasses open their own delegate in
 * mUrlConnection and end their requests through logStats.
 */
public class AkaDefHttpURLConn extends HttpURLConnection {

    /**
     * Null until connect opens the platform connection, unless a subclass sets its own delegate
     * first, which connect then uses as it is.
     */
    protected URLConnection mUrlConnection;
    protected AkaDefOutputStream mOutputStream;
    /**
     * Each failure overwrites it, so the end record carries the latest one; a non-null value also
     * lets a request that never connected be reported as ended.
     */
    protected Exception mException;
    /**
     * Cleared for good by &= in connect, so once logging is off no start or end is ever reported.
     */
    protected boolean mLogStats = true;
    /**
     * 0 until the first connect; because it is set only once, a retried connect neither restarts
     * the clock nor reports a second start.
     */
    protected long mStartTime;
    protected URL mOriginalUrl;

    /**
     * The connection whose settings the platform connection takes: this one, or the HTTPS
     * connection that forwards to it.
     */
    private final HttpURLConnection mSettings;
    /**
     * Read only when the platform connection is opened, so it must be set before connect; null
     * opens it without an explicit proxy.
     */
    private Proxy mProxy;
    /**
     * 0 until the first report; only the earliest time is kept.
     */
    private long mFirstByteTime;
    private boolean mEndReported;
    /**
     * Set by inputFailed when the server sent a status even though reading the input failed.
     */
    private boolean mAnswered;
    private int mResponseCode;
    private String mReasonPhrase;

    public AkaDefHttpURLConn(URL url) {
        this(url, null);
    }

    /**
     * Used by AkaDefHttpsURLConn, which passes itself so the settings its caller made are the ones
     * copied at connect.
     */
    AkaDefHttpURLConn(URL url, HttpURLConnection settings) {
        super(url);
        mOriginalUrl = url;
        mSettings = (settings != null) ? settings : this;
    }

    protected void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    @Override
    public void connect() throws IOException {
        // A failed connect leaves connected false, so calling again retries, reusing
        // mUrlConnection if it was already opened.
        if (connected) {
            return;
        }
        if (mStartTime == 0) {
            mStartTime = AkaCommonUtils.getCurrentUTCTimeInMillis();
            // The header is read from mSettings, the HTTPS wrapper for HTTPS; a value of "false"
            // in any case, as setControlPathHeaders sets, turns statistics off for this request.
            mLogStats &= !"false".equalsIgnoreCase(mSettings.getRequestProperty(AkaHttpHelper.SDK_LOGGING_IDENTIFIER));
            if (mLogStats) {
                AkaUrlStat stat = new AkaUrlStat();
                stat.mUrl = mOriginalUrl;
                stat.mStartTime = mStartTime;
                // The collector keys the request by this object, and end passes the same object to
                // urlReqEnd.
                AkaUrlStatCollector.getInstance().urlReqStart(this, stat);
            }
        }
        try {
            if (mUrlConnection == null) {
                mUrlConnection = openPlatformConnection();
            }
            mUrlConnection.connect();
            connected = true;
        } catch (IOException e) {
            // connected is still false here, but the kept exception lets end report the failed
            // request.
            fail(e);
            throw e;
        }
    }

    /**
     * Copies every setting from mSettings onto a separate connection, since the platform
     * connection sees none of the setters called on this object.
     */
    private URLConnection openPlatformConnection() throws IOException {
        URL platformUrl = AkaHttpHelper.getURLWithDefaultHandlers(url.toString(), url.getProtocol().equalsIgnoreCase("https"));
        URLConnection conn = (mProxy == null) ? platformUrl.openConnection() : platformUrl.openConnection(mProxy);
        HttpURLConnection http = (HttpURLConnection) conn;
        http.setRequestMethod(mSettings.getRequestMethod());
        http.setInstanceFollowRedirects(mSettings.getInstanceFollowRedirects());
        conn.setDoInput(mSettings.getDoInput());
        conn.setDoOutput(mSettings.getDoOutput());
        conn.setUseCaches(mSettings.getUseCaches());
        conn.setAllowUserInteraction(mSettings.getAllowUserInteraction());
        conn.setIfModifiedSince(mSettings.getIfModifiedSince());
        conn.setConnectTimeout(mSettings.getConnectTimeout());
        conn.setReadTimeout(mSettings.getReadTimeout());
        // Streaming modes are read from this object's own fields, not from mSettings, so the HTTPS
        // wrapper forwards those setters; -1 means unset, and the long length wins over the int
        // one.
        if (fixedContentLengthLong != -1) {
            http.setFixedLengthStreamingMode(fixedContentLengthLong);
        } else if (fixedContentLength != -1) {
            http.setFixedLengthStreamingMode(fixedContentLength);
        } else if (chunkLength != -1) {
            http.setChunkedStreamingMode(chunkLength);
        }
        // Each value is added on its own so a header with several values keeps them all.
        for (Map.Entry<String, List<String>> header : mSettings.getRequestProperties().entrySet()) {
            for (String value : header.getValue()) {
                conn.addRequestProperty(header.getKey(), value);
            }
        }
        // Hostname verifier and socket factory are copied only when both sides are HTTPS, that is
        // when the settings come from AkaDefHttpsURLConn.
        if (conn instanceof HttpsURLConnection && mSettings instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setHostnameVerifier(((HttpsURLConnection) mSettings).getHostnameVerifier());
            ((HttpsURLConnection) conn).setSSLSocketFactory(((HttpsURLConnection) mSettings).getSSLSocketFactory());
        }
        return conn;
    }

    /**
     * A connect failure propagates out of here, and connect has already recorded it through fail.
     */
    private HttpURLConnection platform() throws IOException {
        connect();
        return (HttpURLConnection) mUrlConnection;
    }

    private void fail(Exception e) {
        mException = e;
        // readResponse is false so no status is read from a connection that just failed.
        end(AkaCommonUtils.getCurrentUTCTimeInMillis(), 0, false);
    }

    /**
     * Ends the request with the response the app has read, if any, without waiting for one.
     */
    @Override
    public void disconnect() {
        // Before connect there is no platform connection to close, and end then reports nothing
        // unless a failure was kept.
        if (mUrlConnection != null) {
            ((HttpURLConnection) mUrlConnection).disconnect();
        }
        end(AkaCommonUtils.getCurrentUTCTimeInMillis(), 0, false);
    }

    @Override
    public boolean usingProxy() {
        return mUrlConnection != null && ((HttpURLConnection) mUrlConnection).usingProxy();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            return new AkaDefErrorStream(platform().getInputStream(), this);
        } catch (IOException e) {
            // For an error status this records that the server answered, so the logStats call
            // below still reads the status and reason.
            inputFailed(e);
            logStats(AkaCommonUtils.getCurrentUTCTimeInMillis(), 0);
            throw e;
        }
    }

    /**
     * getInputStream throws for an error status too: the failure is kept, and a request the
     * server answered ends with its status.
     */
    protected void inputFailed(IOException e) {
        mException = e;
        try {
            // An error status such as 404 makes getInputStream throw while getResponseCode still
            // returns 404, which sets mAnswered; a status of -1 or a thrown exception leaves it
            // false.
            mAnswered = connected && mUrlConnection instanceof HttpURLConnection
                    && ((HttpURLConnection) mUrlConnection).getResponseCode() > 0;
        } catch (IOException ignored) {
            // no answer: the request ends with its failure
        }
    }

    @Override
    public InputStream getErrorStream() {
        // Does not connect: before connect there is no error stream.
        InputStream errorStream = (mUrlConnection == null) ? null : ((HttpURLConnection) mUrlConnection).getErrorStream();
        return (errorStream == null) ? null : new AkaDefErrorStream(errorStream, this);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            // Created once; later calls return the same wrapper.
            if (mOutputStream == null) {
                mOutputStream = new AkaDefOutputStream(platform().getOutputStream(), false);
            }
            return mOutputStream;
        } catch (IOException e) {
            fail(e);
            throw e;
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        try {
            mResponseCode = platform().getResponseCode();
            return mResponseCode;
        } catch (IOException e) {
            fail(e);
            throw e;
        }
    }

    @Override
    public String getResponseMessage() throws IOException {
        try {
            mReasonPhrase = platform().getResponseMessage();
            return mReasonPhrase;
        } catch (IOException e) {
            fail(e);
            throw e;
        }
    }

    @Override
    public String getHeaderField(String name) {
        try {
            return platform().getHeaderField(name);
        } catch (IOException e) {
            // Header accessors cannot throw IOException, so a failure ends the request and returns
            // null instead.
            fail(e);
            return null;
        }
    }

    @Override
    public String getHeaderField(int n) {
        try {
            return platform().getHeaderField(n);
        } catch (IOException e) {
            fail(e);
            return null;
        }
    }

    @Override
    public String getHeaderFieldKey(int n) {
        try {
            return platform().getHeaderFieldKey(n);
        } catch (IOException e) {
            fail(e);
            return null;
        }
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        try {
            return platform().getHeaderFields();
        } catch (IOException e) {
            fail(e);
            // Falls back to the base connection's header map rather than null.
            return super.getHeaderFields();
        }
    }

    void reportFirstByteTime(long time) {
        // A later report cannot move the first-byte time; left at 0, the end record's ttfb clamps
        // to 0.
        if (mFirstByteTime == 0) {
            mFirstByteTime = time;
        }
    }

    void reportBytesRead(long bytesRead) {
        // Ends the request with the current time as its end and bytesRead as the content size.
        logStats(AkaCommonUtils.getCurrentUTCTimeInMillis(), bytesRead);
    }

    /**
     * Ends the request in AkaUrlStatCollector, keyed like its start, once: only a request that
     * connected or failed has ended, and a request with stats logging off reports nothing. The
     * response is read only from a connection that connected without failure, or that the server
     * answered with an error status, so no request is sent again from here.
     */
    protected void logStats(long endTime, long contentLength) {
        end(endTime, contentLength, true);
    }

    private void end(long endTime, long contentLength, boolean readResponse) {
        // Only the check and the flag are locked, so exactly one caller goes on to build and send
        // the end record.
        synchronized (this) {
            // A disconnect before any connect or failure returns here; e.g. with connected false
            // and mException null nothing is reported.
            if (!mLogStats || mEndReported || (!connected && mException == null)) {
                return;
            }
            mEndReported = true;
        }
        AkaUrlStat stat = new AkaUrlStat();
        stat.mUrl = mOriginalUrl != null ? mOriginalUrl : url;
        stat.mConnection = this;
        stat.mStartTime = mStartTime;
        stat.mTimeStamp = new Date(mStartTime);
        // E.g. start 1000 and end 1350 give 350 ms; a negative difference is clamped to 0, as is
        // ttfb when no first byte was reported.
        stat.mDuration = (int) Math.max(0, endTime - mStartTime);
        stat.mTtfb = (int) Math.max(0, mFirstByteTime - mStartTime);
        stat.mContentSize = contentLength;
        stat.mException = mException;
        if (readResponse && connected && (mException == null || mAnswered)) {
            try {
                // platform() finds the connection already made, so nothing is sent again; if this
                // throws, fail calls end, which returns at once since mEndReported is already
                // true.
                mResponseCode = getResponseCode();
                mReasonPhrase = getResponseMessage();
            } catch (IOException ignored) {
                // the failure is reported by the call that met it
            }
        }
        // When not read here, the values cached by earlier getResponseCode and getResponseMessage
        // calls are used, or 0 and null if none were made.
        stat.mResponseCode = mResponseCode;
        stat.mReasonPhrase = mReasonPhrase;
        AkaUrlStatCollector.getInstance().urlReqEnd(this, stat);
    }
}
