/*
 * Serves an HttpURLConnection-style request either from a stored copy on disk or from the network,
 * and records stats for each request. At construction, init() picks mType; setRequestProperty and
 * setRequestMethod can still change it until connect() runs. connect() acts on mType: a cached
 * entry opens its stored file and rebuilds its headers, an expired entry sends a conditional
 * request and falls back to the file on 304, and a network request goes through sendRequest.
 * sendRequest either opens a single delegate mUrlConnection or races two MultiPathRequest workers,
 * then blocks until onConnect picks a winner. Every response getter calls connect() first, then
 * answers from the stored headers or from the delegate. Read completion and failures reach
 * logStats on a worker task.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.cronet.IAkaCronetEngine;
import com.akamai.android.sdk.internal.AkaCacheHandler;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.internal.AnaBitRateCalculator;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaWebDebugRecord;
import com.akamai.android.sdk.internal.MapScope;
import com.akamai.android.sdk.internal.VocPolicyController;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.ErrorUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

/**
 * Fields used here but not declared in this class (mUrlConnection, mOutputStream, mStartTime,
 * mLogStats, mException, mOriginalUrl) come from the superclass chain. connected, url, doInput and
 * doOutput come from URLConnection. Configuration setters throw once connected is true, so every
 * setting must be made before the first getter.
 */
public class AkaURLConnection extends AkaDefHttpURLConn{


    private static final String TAG = "AkaURLConnection";

    /**
     * Chunk size used when setChunkedStreamingMode receives zero or a negative value.
     */
    private final static int DEFAULT_CHUNK_LENGTH = 1024;

    private static final String CONTENT_LENGTH_HEADER = "Content-Length";
    private static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
    private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    /**
     * Sent only when Brotli decoding is enabled for this request and the caller set no
     * Accept-Encoding header of its own.
     */
    private static final String ACCEPT_ENCODING_HEADER_VALUE = "gzip, br";
    /**
     * The platform adds this response header; isOSCached treats a value of CACHE, or
     * CONDITIONAL_CACHE with status 304, as an answer from the OS HTTP cache.
     */
    private static final String X_ANDROID_RESPONSE_HEADER = "X-Android-Response-Source";
    private static final String X_ANDROID_RESPONSE_HEADER_VALUE_CACHE = "CACHE";
    private static final String X_ANDROID_RESPONSE_HEADER_VALUE_COND_CACHE = "CONDITIONAL_CACHE";

    /**
     * setRequestMethod matches the method case-sensitively against this list and throws
     * ProtocolException for anything else, so "get" is rejected.
     */
    private final static String[] PERMITTED_USER_METHODS = { "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE" };

    /**
     * Values of mType. Only TYPE_CACHED reads the stored file; TYPE_CACHED_EXPIRED revalidates
     * over the network before it can become TYPE_CACHED.
     */
    static final int TYPE_CACHED = 0;
    private static final int TYPE_HTTP = 1;
    private static final int TYPE_HTTPS = 2;
    private static final int TYPE_CACHED_EXPIRED = 3;

    /**
     * Set in init only when the accelerator reports the URL as cached and ready, and set back to
     * null when the offline policy forbids serving it. Null means no stored copy is used.
     */
    private AnaFeedItem mFeedItem;
    /**
     * Built once, on the first getInputStream call, and returned again on later calls.
     * closeStreams closes it.
     */
    private AkaInputStream mInputStream;
    /**
     * Lowercase-keyed headers rebuilt from the stored entry. Filled only in the TYPE_CACHED branch
     * of connect, so header lookups on cached responses must lowercase the name first.
     */
    private Map<String, String> mResponseHeaders;
    /**
     * First-read time recorded by onUserReadStart. onReadComplete passes it to logStats as
     * dataReadStartTime to derive TTFB.
     */
    private long mTTFB = 0;

    /**
     * Caller headers are kept here, with the caller's key case, until createUrlConnection's
     * follow-up setDelegateRequestHeaders copies them to the delegate.
     */
    Map<String, String> mRequestHeaders;

    /**
     * The race request whose connection became the delegate: the winner, or the second failure
     * when both fail. Null on single-path requests; logStats uses null to mean single path.
     */
    private MultiPathRequest mMainRequest;

    private boolean mIsMultiPath;

    /**
     * Chosen in init and changed by setRequestProperty, setRequestMethod, connect and
     * getInputStream. Cached-versus-network decisions in every getter depend on its value at that
     * moment.
     */
    private int mType;          //TYPE_CACHED or TYPE_HTTP or TYPE_HTTPS or TYPE_CACHED_EXPIRED

    HostnameVerifier mHostnameVerifier;
    SSLSocketFactory mSSLSocketFactory;
    /**
     * Holds the first race failure seen before a winner exists. It is cleared when a winner
     * appears; otherwise connect rethrows it on every later call, before doing any other work.
     */
    private IOException mConnectException;
    /**
     * updateException compares against this by identity, so one exception object rethrown through
     * several getters reports stats only once.
     */
    private Exception mReportedException;
    /**
     * Set by the x-user-type request header. It forces the network, disables multipath, QUIC,
     * universal caching, debug logging and debug counters, and labels stats as an SDK download.
     */
    private boolean mIsCacheFill;
    private boolean mIsJpgRequest;
    /**
     * Path of the stored file, set in connect when the cached copy is usable, and opened by
     * getInputStream.
     */
    private String mPathToContent;
    boolean mIsSecureRequest;

    /**
     * Snapshot of a buffered POST body, taken at the start of sendRequest and written by
     * setPostData.
     */
    byte[] mPostData;

    String mUrlString;
    /**
     * Keeps the caller's URL while mUrlString may be rewritten by getAkaUrl in
     * createUrlConnection.
     */
    String mOriginalUrlString;

    String mRequestMethod = "GET";
    /**
     * -1 means "not set": timeouts are passed to the delegate only when they are not -1. A fixed
     * length of 0 or more takes precedence over a chunk length above 0.
     */
    int mReadTimeout = -1;
    int mConnectTimeout = -1;
    int mFixedContentLength = -1;
    int mChunkLength = -1;
    Proxy mProxy;

    /**
     * Computed once, in the static block at class load. sendRequest allows multipath only when it
     * is true.
     */
    static boolean sIsDNSLibraryPresent = false;
    /**
     * Runs the two race workers. A cached thread pool makes a new thread when none is idle, so
     * concurrent races do not queue behind each other.
     */
    static final ExecutorService sThreadPool = Executors.newCachedThreadPool();

    HashSet<String> mIPTested;
    private boolean mNoCacheRequest;       //true if no-cache request header is present
    private int mMultiPathMethod = -1;
    /**
     * Counts failed race requests under this object's lock. A value of 2 means both workers
     * failed.
     */
    private volatile int mErrorCount = 0;
    /**
     * Written under this object's monitor by onConnect. The wait loop in sendRequest exits once it
     * becomes true.
     */
    private volatile boolean mIsWinnerSelected;
    private boolean mWasSecondaryAbortedByGhost;
    private boolean mInstanceFollowRedirects = true;
    /**
     * True when a single-path request reused a remembered race winner IP. logStats then reports
     * the distinct multipath type for it.
     */
    private boolean mSinglePathUsingMPWinner = false;
    /**
     * Finally true only when the delegate was created by the Cronet engine: createUrlConnection
     * resets it otherwise. Cookie handling and the alt-svc parsing in logStats depend on it.
     */
    private boolean mIsQUIC;
    /**
     * Response cookies are handed to AkaHttpUtils.setCookies once, by whichever of getResponseCode
     * or getInputStream runs first.
     */
    private boolean mIsCookieUpdated = false;
    /**
     * Decided in setDelegateRequestHeaders. While true, the input stream is decoded here, and
     * Content-Encoding is hidden from getHeaderField, getHeaderFields and getContentEncoding so
     * callers do not decode the body a second time.
     */
    private boolean mIsBrotliEnabled = false;
    /**
     * Set only when a br decoder was actually stacked in getBrotliEnabledStream. It is reported
     * separately from mIsBrotliEnabled.
     */
    private boolean mIsBrotliUsed = false;
    private int mWinningIpType = -1;
    /**
     * Time of first contact with the server. updateConnectTime sets it once and later calls leave
     * it unchanged.
     */
    private long mConnectTime = 0;
    private boolean mUseCaches = true;
    private boolean mUniversalCacheEnabled;
    /**
     * Fixed at construction, so freshness in init and in Cache-Control handling is judged against
     * creation time, not connect time.
     */
    private long mRequestTime = System.currentTimeMillis();
    VocAccelerator mAccelerator;

    /**
     * Debug counters are updated under sLock in updateDebugStats; reset and reads are not locked.
     */
    public static int NETWORK_REQUESTS = 0;
    public static int CACHED_REQUESTS = 0;
    public static long NETWORK_DOWNLOAD_SZ = 0;
    public static long CACHED_DOWNLOAD_SZ = 0;
    public static long NETWORK_LOAD_TIME = 0;
    public static long CACHED_LOAD_TIME = 0;
    private static final Object sLock = new Object();
    private static volatile boolean ENABLE_DEBUG_STATS = false;


    static {
        // Multipath depends on the DNS wrapper being present when the class loads; a wrapper
        // installed later is not seen.
        sIsDNSLibraryPresent = DnsHandler.sDNSWrapperImpl != null;
    }

    /**
     * Package-private; instances are expected from the SDK's own URL handling. The accelerator
     * must be assigned before init runs, because init reads preferences and the feed store through
     * it.
     */
    AkaURLConnection(URL url) {
        super(url);
        this.mAccelerator = VocAccelerator.getInstance();
        if(mAccelerator.getAppContext() == null) {
            throw new IllegalStateException("SDK not initialized. Refer integration guide to see if there is any missing setup.");
        }
        init();
    }



    /**
     * Runs in the constructor. It fills the default request headers and resolves mType, so setters
     * called before connect start from this decision.
     */
    private void init() {
        mRequestHeaders = new HashMap<>();
        mUrlString = url.toString();
        mOriginalUrlString = url.toString();     //mUrlString may be replaced later
        this.mIsSecureRequest = url.getProtocol().equalsIgnoreCase("https");
        // Every request starts with a referrer header carrying the app package name; a caller
        // header with the same key replaces it.
        mRequestHeaders.put("Akamai-Referrer", VocAccelerator.sPackageName);
        this.mUniversalCacheEnabled =  mAccelerator.getSecurePreferenceBoolean("universal_cache", false);
        // The feed item is loaded only for URLs the accelerator reports as cached and ready;
        // otherwise mFeedItem stays null and the request goes to the network.
        if (mAccelerator.isURLCachedAndReady(mUrlString)) {
            this.mFeedItem = AnaFeedController.getWebFeedItemByUrl(mAccelerator.getAppContext(), mUrlString);
        }

        if (mFeedItem != null) {
            //check if content can be served offline
            if (TextUtils.isEmpty(AkaHttpUtils.getConnectionType())) {
                VocPolicyController policyController = new VocPolicyController();
                VocFeedPolicy policy = policyController.getPolicy(mAccelerator.getAppContext(), mFeedItem);
                if (policy != null) {
                    debugLog(TAG, policy);
                    if (!policy.isDisplayWhenOffline()) {
                        //Should not serve cached content if connection is not available
                        mFeedItem = null;
                    }
                }
            }
        }

        if (mFeedItem != null && mFeedItem.isResourceReady()) {
            if (mFeedItem.getScope() == MapScope.WEBCONTENT) {

                // Freshness is the refresh timestamp plus max-age in milliseconds. Example:
                // refreshed at 1,000,000 ms with max-age 60 s gives 1,060,000. A request created
                // at 1,050,000 is TYPE_CACHED, and one created at 1,070,000 is
                // TYPE_CACHED_EXPIRED.
                long maxCache = mFeedItem.getRefreshTimeStamp();
                maxCache += (TimeUnit.SECONDS.toMillis(AkaHttpUtils
                        .getMaxAge(mFeedItem, mAccelerator.getSharedPreferences())));

                if (mRequestTime <= maxCache) {
                    mType = TYPE_CACHED;
                    debugLog(TAG, "type: cached");
                } else {
                    mType = TYPE_CACHED_EXPIRED;
                    debugLog(TAG, "type: cached expired");
                }
            } else {
                // Items outside the web-content scope skip the max-age check and are served from
                // storage whatever their age.
                debugLog(TAG, "type: cached", "scope", mFeedItem.getScope());
                mType = TYPE_CACHED;
            }
        } else {
            // No usable stored copy: the protocol of the original URL decides between the two
            // network types.
            if(!this.mIsSecureRequest) {
                mType = TYPE_HTTP;
            } else {
                mType = TYPE_HTTPS;
            }
        }
    }

    /**
     * Diagnostic output is suppressed for SDK cache-fill requests and whenever stats logging is
     * switched off.
     */
    private void debugLog(Object...msgs) {
        if (mLogStats && !mIsCacheFill) {
            Logger.dd("AkaSdkLogger-map", msgs);
        }
    }

    @Override
    protected void setProxy(Proxy proxy) {
        // Stored only; it takes effect when createUrlConnection opens the delegate, so it must be
        // set before connect.
        mProxy = proxy;
    }

    /**
     * Setting either TLS hook makes hasCustomTLS true in sendRequest, which turns off multipath,
     * QUIC and reuse of remembered winner IPs for this request.
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        mHostnameVerifier = hostnameVerifier;
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        mSSLSocketFactory = sslSocketFactory;
    }

    protected boolean isConnected() {
        return connected;
    }

    int getType() {
        return mType;
    }

    protected URLConnection getConnection() {
        return mUrlConnection;
    }

    /**
     * Idempotent once connected is true. Each branch either completes and sets connected, or
     * changes mType and calls connect again to run another branch.
     */
    @Override
    public void connect() throws IOException {
        if (connected) {
            return;
        }

        // A stored race failure is rethrown to every caller until a new instance is made, because
        // connected never becomes true after it.
        if (mConnectException != null) {
            throw mConnectException;
        }
        // Stats start is recorded on a worker thread so connect is not delayed. It is keyed by
        // this connection, like its end in logStats.
        if(mLogStats) {
            mAccelerator.submitTask(new Runnable() {
                @Override
                public void run() {
                    AkaUrlStat stat = new AkaUrlStat();
                    // Stats are keyed by the original URL when one was recorded, not by any
                    // rewritten URL.
                    stat.mUrl = mOriginalUrl != null ? mOriginalUrl : url;
                    stat.mStartTime = mStartTime;
                    AkaUrlStatCollector.getInstance().urlReqStart(AkaURLConnection.this, stat);
                }
            });
        }

        try {
            switch (mType) {
                case TYPE_CACHED:
                    boolean cacheFound = false;
                    try {
                        String pathToFile = AnaDiskUtils.getInternalStoragePath(mAccelerator.getAppContext()) + mFeedItem.getVideoFileName();
                        File file = new File(pathToFile);
                        // The stored copy is used only if the file exists, is non-empty, and the
                        // caller has not called setUseCaches(false). Otherwise the request
                        // switches to the network below.
                        if (file.exists() && file.length() > 0 && mUseCaches) {
                            // The size recorded in the feed item wins over the file length. A
                            // recorded size of 0 or less falls back to the file length.
                            long contentLength = (mFeedItem.getSize() > 0) ? mFeedItem.getSize() : file.length();
                            mStartTime = AnaUtils.getCurrentUTCTimeInMillis();
                            mConnectTime = mStartTime;
                            cacheFound = true;
                            mPathToContent = pathToFile;
                            // Stored headers are parsed, then Content-Length and Content-Type are
                            // overwritten with lowercase keys so getHeaderField lookups, which
                            // lowercase the name, find them.
                            mResponseHeaders = AkaHttpUtils.parseHeadersFromString(mFeedItem.getRespHeaders());
                            mResponseHeaders.put(CONTENT_LENGTH_HEADER.toLowerCase(), Long.toString(contentLength));
                            mResponseHeaders.put("Content-Type".toLowerCase(), mFeedItem.getType());
                            mAccelerator.updateFeedStats(mFeedItem, mStartTime, true);
                        }
                    } catch (Exception e) {
                        Logger.e("AkaSdkLogger-map", TAG + ": File not found: Invalid cache entry");
                    }

                    if (!cacheFound) {
                        if(!this.mIsSecureRequest) {
                            mType = TYPE_HTTP;
                        } else {
                            mType = TYPE_HTTPS;
                        }
                        // Re-entry runs the TYPE_HTTP/TYPE_HTTPS branch, which calls sendRequest.
                        connect();  //Let's try connect again to fetch with network pipeline
                        return;
                    }
                    break;

                case TYPE_HTTP:
                case TYPE_HTTPS:
                    sendRequest(false);
                    break;
                case TYPE_CACHED_EXPIRED:{
                    // Without a Last-Modified or ETag in the stored headers no conditional request
                    // is possible, so the full resource is fetched from the network.
                    if(TextUtils.isEmpty(this.mFeedItem.getRespHeaders()) || !AkaHttpUtils.containsRevalidationHeaders(this.mFeedItem.getRespHeaders())) {

                        debugLog(TAG, "cache expired: no revalidation headers");

                        if(!this.mIsSecureRequest) {
                            mType = TYPE_HTTP;
                        } else {
                            mType = TYPE_HTTPS;
                        }

                        connect(); //send request
                        return;

                    } else {
                        // Builds a conditional GET from the stored validators: Last-Modified
                        // becomes If-Modified-Since, and ETag becomes a quoted If-None-Match.
                        Map<String,String> cachedHeaders = AkaHttpUtils.parseHeadersFromString(this.mFeedItem.getRespHeaders());
                        String lastModified = cachedHeaders.get("last-modified");
                        if(!TextUtils.isEmpty(lastModified)) {
                            this.mRequestHeaders.put("If-Modified-Since", lastModified);
                        }
                        String etag = cachedHeaders.get("etag");
                        if(!TextUtils.isEmpty(etag)) {
                            this.mRequestHeaders.put("If-None-Match", AkaHttpUtils.getQuotedString(etag));
                        }
                        // Passing true marks the request as a revalidation, which disables
                        // multipath and QUIC in sendRequest.
                        sendRequest(true);

                        // Reading the status forces the conditional request to be sent. A 304
                        // means the stored copy is still valid.
                        if(((HttpURLConnection) mUrlConnection).getResponseCode() == 304){

                            debugLog(TAG, "Content not modified, serve from cache");

                            // The 304's fresh headers are merged into the stored entry, then the
                            // delegate is dropped and connect re-enters as TYPE_CACHED to open the
                            // stored file.
                            Map<String, String> cleanHeaders = AkaHttpUtils.convertToWebViewHeaders(mUrlConnection.getHeaderFields(), true);
                            AkaHttpUtils.updateResponseHeaders(cleanHeaders, cachedHeaders, mAccelerator.getAppContext(), this.mFeedItem);
                            mType = TYPE_CACHED;    //Use cached resource
                            ((HttpURLConnection) mUrlConnection).disconnect();
                            connect();  //reprocess
                            return;
                        } else {
                            debugLog(TAG, "Content modified");

                            // On any status other than 304, the delegate opened by sendRequest
                            // stays in place and serves the response; only mType changes so later
                            // getters read from the delegate.
                            if(!this.mIsSecureRequest) {
                                mType = TYPE_HTTP;
                            } else {
                                mType = TYPE_HTTPS;
                            }
                        }
                    }
                }
            }
            // Set only after a branch completes. An early return from re-entry leaves it to the
            // inner call.
            connected = true;
        } catch (IOException e) {
            this.updateException(e);
            throw e;
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", TAG + ": connect() failed with : " + e);
        }
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.mInstanceFollowRedirects = followRedirects;
    }

    @Override
    public void setUseCaches(final boolean useCaches) {
        this.mUseCaches = useCaches;
    }

    @Override
    public boolean getUseCaches() {
        return mUseCaches;
    }

    /**
     * Prepares the delegate connection, either on one path or through a two-way race. is304Request
     * is true for revalidation, and also for retries that must not start another race.
     */
    private void sendRequest(boolean is304Request) throws IOException {
        mIsMultiPath = false;
        //Add connectivity header if not present
        if (!mRequestHeaders.containsKey("Akamai-Mobile-Connectivity")) {
            String amcHeaderString = AkaHttpUtils.getAMCHeaderString(mIsCacheFill);
            if (!TextUtils.isEmpty(amcHeaderString)) {
                mRequestHeaders.put("Akamai-Mobile-Connectivity", amcHeaderString);
            }
        }

        //Add x-akamai headers for jpg images
        if (Logger.getCurrentLogLevel() == Logger.LEVEL.DEBUG) {
            try {
                if (AkaHttpUtils.isJPGRequest(getURL().toURI())) {
                    this.mIsJpgRequest = true;
                    mRequestHeaders.put("Pragma", "Pragma: akamai-x-flush-log, akamai-x-cache-on, akamai-x-get-cache-key,akamai-x-check-cacheable, akamai-x-serial-no, akamai-x-get-extracted-values,akamai-x-get-true-cache-key, akamai-x-get-request-id, akamai- x-cache-remote-on, x-akamai-logging-mode: verbose");
                }
            } catch (Exception e) {

            }
        }

        // Only a buffered POST stream (see getOutputStream) holds a body at this point. Streamed
        // output has already gone to the delegate.
        mPostData = (mOutputStream == null) ? null : mOutputStream.getPostData();

        // hasDataSupport is true for GET, or for POST with a buffered body. Only such requests may
        // use QUIC.
        boolean hasData = mRequestMethod.equals("POST") && mPostData != null;
        boolean isGetMethod = mRequestMethod.equals("GET");
        boolean hasDataSupport = isGetMethod || hasData;

        boolean hasCustomTLS = mHostnameVerifier != null || mSSLSocketFactory != null;
        // A race needs every one of these: DNS library present, no custom TLS, not a revalidation
        // or cache fill, GET, the multipath preference on, a URL matching the multipath handler's
        // rules, and no race already running for the same host.
        boolean isMultiPathAllowed = (sIsDNSLibraryPresent
                && !hasCustomTLS
                && !is304Request
                && (!this.mIsCacheFill)
                && isGetMethod
                && mAccelerator.getSecurePreferenceBoolean("use_multipath", false)
                && mAccelerator.getMultiPathHandler().match(mUrlString)
                && !mAccelerator.getMultiPathHandler().isRaceInProgress(url.getHost()));


        Logger.dd("AkaSdkLogger-map", "Request headers for Url: " + mUrlString + mRequestHeaders.entrySet().toString());

        //multipath; a remembered winner IP is not used with caller TLS settings, which its
        //connection would replace with its own socket factory
        AkaMultiPathHandler.WinnerIP winner = mAccelerator.getMultiPathHandler().getWinningIp(url.getHost());
        String winnerIp = "";
        // A remembered winner IP is used only without caller TLS hooks; otherwise winnerIp stays
        // empty and the host is resolved normally.
        if (winner != null && !hasCustomTLS) {
            winnerIp = winner.ip;
            mWinningIpType = winner.ipType;
        }

        if (!isMultiPathAllowed) {
            try {
                // QUIC is requested only when the preference is on and the request is a plain,
                // non-revalidating GET or buffered POST without custom TLS. createUrlConnection
                // resets it when no Cronet engine exists.
                mIsQUIC = !hasCustomTLS && !this.mIsCacheFill &&
                        !is304Request && hasDataSupport
                        && mAccelerator.getSecurePreferenceBoolean("use_quic", false);

                mSinglePathUsingMPWinner = !TextUtils.isEmpty(winnerIp);
                debugLog(TAG, "Single path using previous multipath winner: " + mSinglePathUsingMPWinner);

                // The order matters: method and headers must be on the delegate before setPostData
                // writes the body, because writing the body sends the request.
                createUrlConnection(winnerIp);
                setDelegateRequestMethod();
                setDelegateRequestHeaders();
                AkaHttpUtils.addCookies(mUrlConnection, super.getURL(), mIsQUIC);
                setPostData();

                // The start time is taken after any body has been written, so request upload time
                // is not counted in TTFB or duration.
                mStartTime = AnaUtils.getCurrentUTCTimeInMillis();

            } catch (IOException e) {
                // A failure through a remembered winner IP drops that IP and retries the request;
                // any other failure fails the request.
                if (!TextUtils.isEmpty(winnerIp)) {
                    mAccelerator.getMultiPathHandler().removeWinningIp(url.getHost());
                    // The whole method runs again with the remembered IP removed.
                    sendRequest(is304Request);
                } else {
                    throw e;
                }
            }
        } else {
            mIsMultiPath = true;
            debugLog(TAG, "MultiPath: true");

            // With a remembered winner for this host, that IP is used directly and no race is
            // started. logStats reports this as METHOD_USE_WINNING_IP.
            if (!TextUtils.isEmpty(winnerIp)) {
                debugLog(TAG, "Multipath using previous winner", winnerIp, "for request", mUrlString);
                try {
                    createUrlConnection(winnerIp);
                    setDelegateRequestMethod();
                    setDelegateRequestHeaders();
                    AkaHttpUtils.addCookies(mUrlConnection, super.getURL(), false);
                    setPostData();
                    mStartTime = AnaUtils.getCurrentUTCTimeInMillis();
                    mMultiPathMethod = AkaMultiPathHandler.METHOD_USE_WINNING_IP;
                    return;
                } catch (IOException e) {
                    //remove the previous winner
                    mAccelerator.getMultiPathHandler().removeWinningIp(url.getHost());
                }
            }

            // Host used by the secondary racer for DNS lookups, read from preferences with a
            // built-in default. An empty value skips the race: passing true makes the retry
            // single-path.
            String secondHost = mAccelerator.getSharedPreferences().getString("dns", "208.67.222.222");
            if (TextUtils.isEmpty(secondHost)) {
                sendRequest(true);
                return;
            }
            mIPTested = new HashSet<>(4);
            // The method picked here later decides, in onConnect, whether the losing request still
            // downloads its body.
            mMultiPathMethod = mAccelerator.getMultiPathHandler().selectMethod();

            mStartTime = AnaUtils.getCurrentUTCTimeInMillis();
            // Marks the host busy so concurrent connections for it fail the isRaceInProgress check
            // and go single-path until clearRaceInProgress.
            mAccelerator.getMultiPathHandler().markRaceInProgress(url.getHost());
            // Primary resolves the host through local DNS. Secondary resolves it through
            // secondHost. Both call back into onConnect from pool threads.
            sThreadPool.submit(new MultiPathRequest(this, MultiPathRequest.DNS_LOCAL, "", MultiPathRequest.TYPE_PRIMARY));
            sThreadPool.submit(new MultiPathRequest(this, MultiPathRequest.DNS_SECONDARY, secondHost, MultiPathRequest.TYPE_SECONDARY));
            // onConnect sets mIsWinnerSelected and calls notifyAll under this same monitor. The
            // loop guards against spurious wakeups. Interrupts are swallowed, so this thread waits
            // until a worker reports.
            synchronized (this) {
                while (!mIsWinnerSelected) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
            }
            mAccelerator.getMultiPathHandler().clearRaceInProgress(url.getHost());
            // The delegate becomes the winner's connection, or the second failed request's
            // connection when both failed.
            mUrlConnection = mMainRequest.getConnection();
            // Both racers failed. If the secondary was aborted by the server side, the request is
            // retried single-path with true; otherwise the first recorded failure is thrown.
            if (mErrorCount == 2) {
                if (mWasSecondaryAbortedByGhost) {
                    mWasSecondaryAbortedByGhost = false;
                    sendRequest(true);
                    return;
                } else if (mConnectException != null) {
                    throw mConnectException;
                }
            }
        }
    }
    /**
     * Called once by each race worker, on its own thread. The first success under the lock becomes
     * the winner and wakes sendRequest; any later result is handled as a loser or a failure.
     */
    void onConnect(MultiPathRequest multiPathRequest) {
        if (!multiPathRequest.isError()) {
            synchronized (this) {
                if (!this.mIsWinnerSelected) {
                    this.mIsWinnerSelected = true;
                    multiPathRequest.setWinner(true);
                    mConnectException = null;
                    mMainRequest = multiPathRequest;
                    updateConnectTime();
                    this.notifyAll();
                }
            }

            if (!multiPathRequest.isWinner()) {
                // Losers keep downloading only under METHOD_DOWNLD_ALL and only when their content
                // length is within the preference limit, default 131072 bytes; otherwise their
                // stream is closed. Either way their stats are logged and they are disconnected.
                int maxContentLen = mAccelerator.getSharedPreferences().getInt("maxContentLen", 131072);
                if (mMultiPathMethod == AkaMultiPathHandler.METHOD_DOWNLD_ALL) {
                    if (multiPathRequest.getContentLength() <= maxContentLen) {
                        multiPathRequest.executeDownload(maxContentLen);
                    } else {
                        multiPathRequest.closeInputStream();
                    }
                } else {
                    multiPathRequest.closeInputStream();
                }
                logStats(multiPathRequest, AnaUtils.getCurrentUTCTimeInMillis());
                multiPathRequest.disconnect();
            } else {
                // The winner's server IP and racer type are remembered per host, so later requests
                // can skip the race and connect to that IP.
                mAccelerator.getMultiPathHandler().addWinner(url.getHost(), multiPathRequest.getEndServerIp(), multiPathRequest.getRequestType());
            }
        } else {
            boolean shouldAbort = false;
            long endTime = AnaUtils.getCurrentUTCTimeInMillis();
            // Recorded before taking the lock, so the ghost flag is already visible when the
            // second failure decides shouldAbort.
            if (multiPathRequest.getRequestType() == MultiPathRequest.TYPE_SECONDARY && multiPathRequest.isAbortedByGhost()) {
                mWasSecondaryAbortedByGhost = true;
            }
            synchronized (this) {
                mErrorCount++;
                // Only the first failure that arrives before any winner is kept, so the caller
                // receives the earliest error.
                if (mConnectException == null && multiPathRequest.getException() != null && !this.mIsWinnerSelected) {
                    mConnectException = multiPathRequest.getException();
                }
                // The second failure wakes the waiting thread with this request as the main one.
                // Unless the secondary was ghost-aborted, its connection becomes the delegate, so
                // it is neither logged nor disconnected here.
                if (mErrorCount == 2) {
                    shouldAbort = !mWasSecondaryAbortedByGhost;
                    this.mIsWinnerSelected = true;
                    mMainRequest = multiPathRequest;
                    this.notifyAll();
                }
            }
            if (!shouldAbort) {
                logStats(multiPathRequest, endTime);
                multiPathRequest.disconnect();
            }
        }
    }

    /**
     * Reads bytes, connection and TTFB on the calling thread, then logs on a worker. The failure
     * or disconnect time is passed as both the end time and the connect time.
     */
    private void logStats(MultiPathRequest request, long endTime) {
        final int bytesRead = request.getBytesRead();
        final URLConnection urlConnection = request.getConnection();
        final long ttfb = request.getTTFB();
        mAccelerator.submitTask(new Runnable() {
            @Override
            public void run() {
                logStats(bytesRead, ttfb, endTime, urlConnection, request, endTime);
            }
        });
    }

    /**
     * A non-empty IP pins the delegate to that address; an empty string means ordinary single-path
     * resolution. Timeouts, streaming mode, redirects and caching are then copied onto whichever
     * delegate was opened.
     */
    private void createUrlConnection(String multiPathIp) throws IOException {
        if (!multiPathIp.equals("")) {
            String hostIp = "";
            String urlString = mUrlString;
            String host = url.getHost();
            if (!mIsSecureRequest) {
                hostIp = multiPathIp; //put the IP in the URL and keep the host in the Host header
                if (hostIp.contains(":")) {       //IPv6 address needs enclosing in box brackets
                    hostIp = "[" + multiPathIp + "]";
                }
                urlString = mUrlString.replaceFirst(host, hostIp);

                mUrlConnection = mProxy == null ? AkaHttpUtils.getURLWithDefaultHandlers(urlString, mIsSecureRequest).openConnection()
                        : AkaHttpUtils.getURLWithDefaultHandlers(urlString, mIsSecureRequest).openConnection(mProxy);
                mUrlConnection.setRequestProperty("Host", host);
            } else {
                // For HTTPS the URL keeps the host name so certificate checks use it, and the
                // custom socket factory connects to the chosen IP instead.
                mUrlConnection = mProxy == null ? AkaHttpUtils.getURLWithDefaultHandlers(urlString, mIsSecureRequest).openConnection()
                        : AkaHttpUtils.getURLWithDefaultHandlers(urlString, mIsSecureRequest).openConnection(mProxy);
                //SSL hostname is matched with host, so set custom socket factory
                MultiPathRequest.CustomSSLSocketFactory sslSocketFactory = new MultiPathRequest.CustomSSLSocketFactory(multiPathIp, host, mProxy, mConnectTimeout);
                ((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(sslSocketFactory);
            }
            ((HttpURLConnection) mUrlConnection).setInstanceFollowRedirects(false);
        } else {    //single path is used
            // The URL may be rewritten here; mOriginalUrlString keeps the caller's.
            String akaUrl = AkaHttpUtils.getAkaUrl(url, mRequestMethod);
            // An empty rewrite result keeps the current mUrlString.
            if (!TextUtils.isEmpty(akaUrl)) {
                mUrlString = akaUrl;
            }
            IAkaCronetEngine cronetEngine = mAccelerator.getCronetEngine();
            if (mIsQUIC && cronetEngine != null) {
                mUrlConnection = cronetEngine.getUrlConnection(mAccelerator.getAppContext(),new URL(mUrlString));
                debugLog(TAG, "Request served using Cronet library", mUrlString);
            } else {
                // Without a Cronet engine the request falls back to a platform connection, and
                // mIsQUIC is cleared so stats and cookie handling treat it as a regular
                // connection.
                mIsQUIC = false;
                mUrlConnection = mProxy == null ? AkaHttpUtils.getURLWithDefaultHandlers(mUrlString, mIsSecureRequest).openConnection()
                        : AkaHttpUtils.getURLWithDefaultHandlers(mUrlString, mIsSecureRequest).openConnection(mProxy);
                // Caller TLS hooks are applied only on this path, which sendRequest reaches only
                // when no winner IP is in use.
                if (mUrlConnection instanceof HttpsURLConnection) {
                    if (mHostnameVerifier != null) {
                        ((HttpsURLConnection) mUrlConnection).setHostnameVerifier(mHostnameVerifier);
                    }
                    if (mSSLSocketFactory != null) {
                        ((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(mSSLSocketFactory);
                    }
                }
            }
        }

        if (mConnectTimeout != -1) {
            mUrlConnection.setConnectTimeout(mConnectTimeout);
        }
        if (mReadTimeout != -1) {
            mUrlConnection.setReadTimeout(mReadTimeout);
        }
        // doInput and doOutput are the URLConnection fields the caller may have set on this
        // wrapper.
        mUrlConnection.setDoInput(doInput);
        mUrlConnection.setDoOutput(doOutput);

        // Fixed-length mode wins when both were configured. Neither is applied while they keep
        // their -1 defaults.
        if (mFixedContentLength >= 0) {
            ((HttpURLConnection) mUrlConnection).setFixedLengthStreamingMode(mFixedContentLength);
        } else if (mChunkLength > 0) {
            ((HttpURLConnection) mUrlConnection).setChunkedStreamingMode(mChunkLength);
        }
        ((HttpURLConnection) mUrlConnection).setInstanceFollowRedirects(mInstanceFollowRedirects);
        mUrlConnection.setUseCaches(mUseCaches);
    }

    /**
     * An empty method leaves the delegate's default method in place.
     */
    private void setDelegateRequestMethod() throws ProtocolException {
        if (!TextUtils.isEmpty(this.mRequestMethod)) {
            ((HttpURLConnection) mUrlConnection).setRequestMethod(this.mRequestMethod);
        }
    }

    /**
     * Brotli is offered when a decoder exists, the request is not served from storage, and the
     * preference is on. A caller-supplied Accept-Encoding, in any letter case, turns it off
     * because that header is passed unchanged.
     */
    private void setDelegateRequestHeaders() {
        mIsBrotliEnabled = mAccelerator.getBrotliDecoder() != null &&
                    mType != AkaURLConnection.TYPE_CACHED && mAccelerator.getSecurePreferenceBoolean("use_brotli", false);
        if (this.mRequestHeaders != null && this.mRequestHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : this.mRequestHeaders.entrySet()) {
                mUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                if (mIsBrotliEnabled && entry.getKey().equalsIgnoreCase(ACCEPT_ENCODING_HEADER)) {
                    mIsBrotliEnabled = false;
                }
            }
        }
        if (mIsBrotliEnabled) {
            mUrlConnection.setRequestProperty(ACCEPT_ENCODING_HEADER, ACCEPT_ENCODING_HEADER_VALUE);
            debugLog(TAG, "Enabling brotli");
        }
    }

    /**
     * Writes the buffered POST body, and closes the stream even if the write fails.
     */
    private void setPostData() throws IOException {
        if (mRequestMethod.equals("POST") && mPostData != null) {
            OutputStream out = mUrlConnection.getOutputStream();
            try {
                out.write(mPostData);
                out.flush();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Returns 200 for stored content without any network access, and -1 when there is no delegate
     * or a non-IO error occurs.
     */
    @Override
    public int getResponseCode() throws IOException {
        int responseCode = -1;
        try {
            connect();
            // Ask mType after connect(), because connect can switch a cached request to the
            // network or an expired one back to cached.
            if (mType == TYPE_CACHED) {
                responseCode = HttpURLConnection.HTTP_OK;
            } else if (mUrlConnection != null) {
                responseCode = ((HttpURLConnection) mUrlConnection).getResponseCode();
                updateConnectTime();
                if (!mIsCookieUpdated) {
                    AkaHttpUtils.setCookies(mUrlConnection, super.getURL(), mIsQUIC);
                    mIsCookieUpdated = true;
                }
            }
        } catch (IOException e) {
            this.updateException(e);
            throw e;
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", TAG, e);
        }
         return  responseCode;
    }

    /**
     * Connects first, then builds the wrapped stream once. Stored content may be decrypted,
     * network content may be Brotli/gzip-decoded, and both are buffered and wrapped in
     * AkaInputStream with this connection.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        try {
            if (mInputStream == null) {
                InputStream in;
                if (mType == TYPE_CACHED) {
                    in = new FileInputStream(mPathToContent);
                    boolean isWebContent = (mFeedItem.getScope() == MapScope.WEBCONTENT);
                    // Decryption applies only to HTTPS web content, and only while the encryption
                    // preference is on (default true). handleBadPaddingException turns it off
                    // after a cipher failure.
                    boolean isEncrypted = AnaUtils.getSDKSharedPreferences(mAccelerator.getAppContext()).getBoolean("encryption_enabled", true);
                    if (mIsSecureRequest && isWebContent && isEncrypted) {
                        //Decrypt content
                        Cipher cipher = new AkaCryptoHandler(mAccelerator.getAppContext()).getCipher(Cipher.DECRYPT_MODE);
                        if (cipher != null) {
                            in = new CipherInputStream(in, cipher);
                        } else {
                            // With no cipher available, the file is closed and the request is
                            // redone over HTTPS: clearing connected lets the recursive call run
                            // connect again through sendRequest.
                            Logger.d("AkaSdkLogger-map", TAG + ": Can't decrypt, switch");
                            in.close();
                            connected = false;
                            mType = TYPE_HTTPS;
                            return getInputStream(); //call again, this time it will be served from the network
                        }
                    }
                } else {
                    in = mUrlConnection.getInputStream();
                    updateConnectTime();
                }

                // mIsBrotliEnabled reflects the decision made when the delegate's headers were
                // set.
                if (mIsBrotliEnabled) {
                    mInputStream = new AkaInputStream(new BufferedInputStream(getBrotliEnabledStream(in)), this);
                } else {
                    mInputStream = new AkaInputStream(new BufferedInputStream(in), this);
                }

            }

            // Runs on every call; the flag limits cookie storage to once per connection.
            if (!mIsCookieUpdated) {
                AkaHttpUtils.setCookies(mUrlConnection, super.getURL(), mIsQUIC);
                mIsCookieUpdated = true;
            }

        } catch (IOException e) {
            // A stored file that fails to read has no status of its own.
            if (mType != TYPE_CACHED) {
                // inputFailed lets the superclass see network read failures before the exception
                // is reported and rethrown.
                inputFailed(e);
            }
            this.updateException(e);
            throw e;

        } catch (IllegalArgumentException e) {
            this.updateException(e);
            throw e;
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", TAG, e);
            return null;
        }
        return mInputStream;
    }

    /**
     * Records when the caller started reading; onReadComplete passes it on as the TTFB reference.
     */
    protected void onUserReadStart(long startTime) {
        mTTFB = startTime;
    }
    /**
     * Stats go to a worker. On single path mMainRequest is null, so logStats treats the request as
     * single path.
     */
    protected void onReadComplete(final long bytesRead){
        final long endTime = AnaUtils.getCurrentUTCTimeInMillis();
        mAccelerator.submitTask(new Runnable() {
            @Override
            public void run() {
                logStats(bytesRead, mTTFB, endTime, mUrlConnection, mMainRequest, mConnectTime);
            }
        });
    }

    /**
     * Empty map for a null connection or on failure, so header-size and cacheability checks in
     * logStats still run.
     */
    private Map<String, String> getResponseHeadersForLogging(URLConnection urlConnection) {
        Map<String, String> headers = new HashMap<>();
        if (urlConnection == null) {
            return headers;
        }
        try {
            headers = AkaHttpUtils.convertToWebViewHeaders(urlConnection.getHeaderFields(), false);
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", TAG, e);
        }
        return headers;
    }

    /**
     * Stored content reports its recorded Content-Type through this class's getters; network
     * requests ask the given connection.
     */
    private String getContentTypeForLogging(URLConnection urlConnection) {
        String contentType = "";
        try {
            if (mType == TYPE_CACHED) {
                contentType = getContentType();
            } else if (urlConnection != null) {
                contentType = urlConnection.getContentType();
            }
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", TAG, e);
        }
        return contentType;
    }

    /**
     * Synchronized so overlapping stats tasks for one connection build their records one at a
     * time. Race requests are always logged, and the connection's own request only while logging
     * is enabled.
     */
    private synchronized void logStats(long contentLength, long dataReadStartTime, long endTime, URLConnection urlConnection, MultiPathRequest request, long connectTime) {
        if (!mLogStats && request == null) {
            return;
        }
        long contentTransTime = 0;
        long ttfb = 0;

        // Durations are measured from mStartTime and stay 0 if it is unset or later. Example:
        // start 1000, first read 1150, end 1400 gives ttfb 150 ms and duration 400 ms.
        if (endTime > mStartTime && mStartTime > 0)
            contentTransTime = endTime - mStartTime;
        if (dataReadStartTime > mStartTime && mStartTime > 0)
            ttfb = dataReadStartTime - mStartTime;

        //bit rate calculation
        try {
            // Uses the platform's sent/received timestamp headers as RTT. Example: 50,000 bytes
            // are 400,000 bits over a 400 ms transfer. A missing header or a null connection
            // throws, and the sample is skipped.
            long reqStartTimeMs = Long.parseLong(urlConnection.getHeaderField("X-Android-Sent-Millis"));
            long resEndTimeMs = Long.parseLong(urlConnection.getHeaderField("X-Android-Received-Millis"));
            long rttMs = resEndTimeMs - reqStartTimeMs;
            long contentLenBits = contentLength * 8;
            if (contentLenBits > 0 && contentTransTime > 0 && rttMs > 0) {
                AnaBitRateCalculator.getInstance().addBitRate(contentLenBits, contentTransTime, rttMs);
            }

        } catch (Exception e) {
            //ignore
        }

        boolean quicEnabled = false;
        if (this.mIsQUIC) {
            // Only Cronet responses are checked for alt-svc and quic-version.
            quicEnabled = updateQuicMaxAgeifEnabled(urlConnection);
        }

        Context appContext = mAccelerator.getAppContext();
        boolean isLogAnalyticsEnabled = mAccelerator.getSecurePreferenceBoolean("log_analytics", false);
        String statsUrl = AkaHttpUtils.getUrl(mUrlString);
        AkaHttpStatsCollector data = new AkaHttpStatsCollector(statsUrl);

        super.logStats(endTime, contentLength);

        // The record is built when analytics logging is on or the session handler is disabled;
        // otherwise only the superclass stats and the tail of this method run.
        if (isLogAnalyticsEnabled || !AkaSessionHandler.isEnabled()) {
            String requestType;
            int responseCode;
            if (mType == TYPE_CACHED) {
                // Stored content whose sync is still pending is labelled as an ad-hoc cached
                // request.
                if(mFeedItem.isSyncPending()){
                    requestType = AkaHttpStatsCollector.TYPE_USER_CACHED_ADHOC;
                }else {
                    requestType = AkaHttpStatsCollector.TYPE_USER_CACHED;
                }
                responseCode = HttpURLConnection.HTTP_OK;
            } else {
                requestType = (isOSCached(urlConnection)) ? AkaHttpStatsCollector.TYPE_USER_OSCACHE : AkaHttpStatsCollector.TYPE_USER_NETWORK;
                responseCode = 0;
                try {
                    responseCode = ((HttpURLConnection)urlConnection).getResponseCode();
                } catch (Exception ignore) {

                }
            }

            // Cache-fill requests are labelled as SDK downloads whatever their source.
            requestType = (mIsCacheFill) ? AkaHttpStatsCollector.TYPE_SDK_DOWNLOAD : requestType;
            data.insert(AkaHttpStatsCollector.KEY_QUIC_ENABLED, (quicEnabled) ? 1 : 0);
            // The feed id is reported only for synced stored items; otherwise it is an empty
            // string.
            String uniqueId = ((mFeedItem == null) || mFeedItem.isSyncPending()) ? "" : mFeedItem.getId();
            data.insert(AkaHttpStatsCollector.KEY_UNIQUEID, uniqueId);
            // A -1 status (no response) is reported as 0.
            responseCode = (responseCode < 0) ? 0 : responseCode;
            data.insert(AkaHttpStatsCollector.KEY_RESPONSECODE, responseCode);
            data.insert(AkaHttpStatsCollector.KEY_REQUEST_SIZE, getRequestSize());
            // Stored responses measure their rebuilt headers; network ones measure the given
            // connection's headers.
            long headerSize = AkaHttpUtils.getHeaderSize((mType == TYPE_CACHED) ? getResponseHeaders(false) : getResponseHeadersForLogging(urlConnection));
            data.insert(AkaHttpStatsCollector.KEY_RESPONSE_HEADER_SIZE, headerSize);
            data.insert(AkaHttpStatsCollector.KEY_CONTENT_LENGTH, contentLength);
            data.insert(AkaHttpStatsCollector.KEY_START_TIME, mStartTime);
            data.insert(AkaHttpStatsCollector.KEY_DURATION, contentTransTime);
            data.insert(AkaHttpStatsCollector.KEY_TTFB, ttfb);
            data.insert(AkaHttpStatsCollector.KEY_TYPE, requestType);
            data.insert(AkaHttpStatsCollector.KEY_BATTERYLEVEL, AkaHttpUtils.getBatteryLevel(appContext));
            data.insert(AkaHttpStatsCollector.KEY_ISCHARGING, AkaHttpUtils.isCharging(appContext));
            data.insert(AkaHttpStatsCollector.KEY_CONNECTION_TYPE, AkaHttpUtils.getConnectionType());
            data.insert(AkaHttpStatsCollector.KEY_LOCATION, AkaHttpUtils.getLocation());
            data.insert(AkaHttpStatsCollector.KEY_SIGNAL_STRENGTH, AkaHttpUtils.getSignalStrength());
            String contentType = getContentTypeForLogging(urlConnection);
            contentType = (TextUtils.isEmpty(contentType)) ? "" : contentType;
            data.insert(AkaHttpStatsCollector.KEY_MIME_TYPE, contentType);

            String serverProfile = "";
            String amcId = "";
            String contentLengthHeader = "";

            // Server profile, AMC id and Content-Length headers exist only on network responses;
            // stored ones report empty strings.
            if(mType != TYPE_CACHED) {
                serverProfile = getHeaderField(urlConnection, "Akamai-Mobile-Connectivity");
                amcId = getHeaderField(urlConnection, "AMC-ID");
                contentLengthHeader = getHeaderField(urlConnection, CONTENT_LENGTH_HEADER);
            }

            data.insert(AkaHttpStatsCollector.KEY_SERVER_PROFILE, serverProfile);
            data.insert(AkaHttpStatsCollector.KEY_AMC_ID, amcId);
            data.insert(AkaHttpStatsCollector.KEY_CONTENT_LENGTH_HEADER, contentLengthHeader);

            // Insert rwnd_buffer
            data.insert(AkaHttpStatsCollector.KEY_MAX_RWND, AkaHttpUtils.getRmemMax());

            // The last server profile, AMC id and URL are kept in SDK preferences with apply,
            // which writes asynchronously.
            SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(mAccelerator.getAppContext()).edit();
            editor.putString("last_server_profile", serverProfile);
            editor.putString("last_amc_id", amcId);
            editor.putString("last_url_connected", statsUrl);

            editor.apply();

            // Defaults of -1 mean "not applicable". Single-path requests still get a multipath
            // type, plain or winner-reuse.
            int mpType = -1;
            int isWinner = -1;
            int mpMethod = -1;
            int aTries = 0;
            int aaaaTries = 0;
            if (mIsMultiPath) {
                mpMethod = mMultiPathMethod;
                // A reused winner IP always counts as a winner, typed by the IP type remembered
                // with it.
                if (mMultiPathMethod == AkaMultiPathHandler.METHOD_USE_WINNING_IP) {    // previous winner used
                    mpType = mWinningIpType;
                    isWinner = 1;
                } else if (request != null) {
                    mpType = request.getRequestType();
                    isWinner = (request.isWinner()) ? 1 : 0;
                    // A server-side abort or an empty end-server IP replaces the race method in
                    // the report.
                    if(request.isAbortedByGhost()){
                        mpMethod = AkaMultiPathHandler.METHOD_GHOST_ABORT;
                    } else if(TextUtils.isEmpty(request.getEndServerIp())){
                        mpMethod = AkaMultiPathHandler.METHOD_NO_DISTINCT_IP;
                    }
                    aaaaTries = request.getAAAATries();
                    aTries = request.getATries();
                }
            } else if (this.mSinglePathUsingMPWinner) {
                mpType = MultiPathRequest.TYPE_SINGLE_PATH_USING_MULTIPATH_WINNER;
            } else {
                mpType = MultiPathRequest.TYPE_SINGLE_PATH;
            }

            //init cacheable with -1
            int cacheable = -1;

            // Cacheability is judged only for network responses: 1 when the response headers
            // permit download and the body is under the foreground cache buffer limit, otherwise
            // 0. Stored content stays -1.
            if (mType == TYPE_HTTP || mType == TYPE_HTTPS) {    //non cached data
                AkaResponseHeaderParser parser = new AkaResponseHeaderParser(getResponseHeadersForLogging(urlConnection));
                cacheable = (parser.canDownload() && (contentLength < AkaInputStream.FOREGROUND_CACHE_BUFFER_LIMIT)) ? 1 : 0;
            }
            data.insert(AkaHttpStatsCollector.KEY_CACHEABLE, cacheable);
            data.insert(AkaHttpStatsCollector.KEY_MULTIPATH_TYPE, mpType);
            data.insert(AkaHttpStatsCollector.KEY_MULTIPATH_WINNER, isWinner);
            data.insert(AkaHttpStatsCollector.KEY_MULTIPATH_METHOD, mpMethod);

            data.insert(AkaHttpStatsCollector.KEY_A_TRIES, aTries);
            data.insert(AkaHttpStatsCollector.KEY_AAAA_TRIES, aaaaTries);
            data.insert(AkaHttpStatsCollector.KEY_BROTLI_ENABLED, (mIsBrotliEnabled) ? 1 : 0);
            data.insert(AkaHttpStatsCollector.KEY_BROTLI_USED, (mIsBrotliUsed) ? 1 : 0);
            data.insert(AkaHttpStatsCollector.KEY_REQUEST_TYPE, mRequestMethod);

            // mException is whatever updateException last recorded for this connection.
            data.insert(AkaHttpStatsCollector.KEY_EXCEPTION_MESSAGE, (mException == null) ? "" : ErrorUtils.getError(mException));

            String preCached = "false";

            // The pre-cached flag comes from the stored item's segment; requests with no item
            // report false.
            if (mFeedItem != null) {
                preCached = (AkaSessionHandler.isFgSegment(mFeedItem.getSegment())) ? "true" : "false";
            }

            data.insert(AkaHttpStatsCollector.KEY_PRECACHED, preCached);

            String redirected = "false";

            try {
                // Compared with mUrlString, which may already be the rewritten URL, so only
                // redirects and IP substitution mark a request as redirected.
                if (!urlConnection.getURL().toString().equals(mUrlString)){
                    redirected = "true";
                }
            } catch (Exception e){}

            data.insert(AkaHttpStatsCollector.KEY_REDIRECTED, redirected);

            AkaHttpUtils.insertHttpStats(data);

            // TTFB above 60 s is recorded for debugging, with a flag saying whether it stayed
            // below 300 s.
            if (ttfb > 60000) {
                AnaWebDebugRecord.setHighTtfbRecord(mUrlString,mStartTime,connectTime,
                        dataReadStartTime,(ttfb < 300000),mAccelerator.getAppContext());
            }

            // Debug counters count only single-path requests and race winners, so each user
            // request is counted once.
            if (request == null || request.isWinner()) {
                updateDebugStats(contentLength, endTime);
            }
        }

        if (!mIsCacheFill) {
            // For the DEBUG-level JPEG requests, logs whether the image-server product header
            // names the image converter.
            if (mIsJpgRequest && urlConnection != null) {

                String product = getHeaderField(urlConnection, "X-Image-Server-Product");
                Logger.dd("AkaSdkLogger-map", TAG, "AIC", (!TextUtils.isEmpty(product) && product.equalsIgnoreCase("aic")));
            }
            if (request != null) {
                Logger.dd("AkaSdkLogger-map", TAG, "Stats", data, "MultiPath related info", request);
            } else {
                Logger.dd("AkaSdkLogger-map", TAG, "Stats", data);
            }
        }

        // Runs on every stats pass, so a cipher failure seen during reading disables encryption by
        // the next request.
        handleBadPaddingException(appContext);
    }


    /**
     * Matches cipher failures by message text. On a match, the whole cache is cleared and
     * encryption is switched off with a synchronous commit, so later stored reads skip decryption.
     */
    private void handleBadPaddingException(Context appContext) {
        SharedPreferences sharedPreferences = AnaUtils.getSDKSharedPreferences(appContext);

        sharedPreferences.getString("media_path", "");
        if (mException != null && mException instanceof IOException && ("Error while finalizing cipher".equals(mException.getMessage()) || (mException.getMessage() != null && mException.getMessage().contains("javax.crypto.BadPaddingException")))) {
            //BadPaddingException while reading cached content. Clear cache and switch off encryption
            AkaCacheHandler.clearCache(mAccelerator.getAppContext(), true);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Logger.d("AkaSdkLogger-map", "AkaURLConnectionHandling BadPaddingException. Clearing cache and turn off encryption flag");
            editor.putBoolean("encryption_enabled", false);
            editor.commit();

        }
    }

    /**
     * Returns an empty string instead of null, and logs instead of throwing, so stats fields are
     * never null.
     */
    private String getHeaderField(URLConnection urlConnection, String headerName) {
        String retval = "";
        try {
            String value = urlConnection.getHeaderField(headerName);
            if (value != null) {
                retval = value;
            }
        } catch (Exception e) {
            AkaLogger.in("AkaSdkLogger-map", TAG, e);
        }

        return retval;
    }
    private long getRequestSize() {
        long reqSize = 0;

        for (Map.Entry<String,String> entry : mRequestHeaders.entrySet()) {
            reqSize += (entry.getKey().getBytes().length + entry.getValue().getBytes().length);
        }
        reqSize +=  (mOutputStream != null) ?  mOutputStream.getBytesWritten() : 0;

        return reqSize;
    }

    /**
     * Closing the stream first lets its completion stats run before the delegate is released.
     */
    @Override
    public void disconnect() {
        //close streams before releasing the connection
        closeStreams();
        releaseConnection();
    }

    private void closeStreams(){
        if(mInputStream != null) {
            try {
                mInputStream.close();
            } catch (Exception e) {

            }
        }else{
            // A request whose body was never read still reports stats, with 0 bytes.
            onReadComplete(0);
        }
    }
    private void releaseConnection(){
        if(mUrlConnection != null){
            try {
                ((HttpURLConnection)mUrlConnection).disconnect();
            }catch (Exception e){
                //ignore
            }

        }
    }

    @Override
    public String getContentEncoding() {
        // Goes through this class's getHeaderField, so the value is null while Brotli decoding is
        // enabled.
        return getHeaderField(CONTENT_ENCODING_HEADER);
    }


    /**
     * Connects first. Stored headers are looked up by lowercase name; network headers come from
     * the delegate. Returns null on any failure.
     */
    @Override
    public String getHeaderField(String name) {
        String value = null;
        try {
            connect();
            if (mType == TYPE_CACHED) {
                name = name.toLowerCase();
                value = mResponseHeaders.get(name);
                // Stored Set-Cookie values are JSON arrays, and only the first cookie is returned.
                // A value that is not an array is returned unchanged.
                if (name.equals("set-cookie") || name.equals("set-cookie2")) {
                    try {
                        //cached Set-Cookie header values are stored as a JSONArray
                        JSONArray jsonArray = new JSONArray(value);
                        value = jsonArray.getString(0);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            } else {
                value = mUrlConnection.getHeaderField(name);
                updateConnectTime();
            }
            //Patch for content-encoding in brotli
            if(name != null && name.equalsIgnoreCase(CONTENT_ENCODING_HEADER) && mIsBrotliEnabled){
               return null;
            }
        } catch (Exception ex) {
            Logger.e("AkaSdkLogger-map", TAG, ex);
            return null;
        }
        return value;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // Stays empty on failure, so callers get an empty map instead of null or an exception.
        Map<String, List<String>> headers = Collections.emptyMap();
        try {
            connect();
            if (mType == TYPE_CACHED) {
               headers = convertToUrlConnectionHeaders(this.mResponseHeaders, false);
            } else {
                headers = mUrlConnection.getHeaderFields();
            }
            //Patch for content-encoding in brotli
            if(headers != null && !headers.isEmpty() && mIsBrotliEnabled){
                Map<String, List<String>> customHeaders = new HashMap<>();
                Set<String> keys = headers.keySet();
                for(String key: keys){
                    if(key != null && key.equalsIgnoreCase(CONTENT_ENCODING_HEADER)){
                        continue;
                    }
                    customHeaders.put(key,headers.get(key));
                }
                headers = Collections.unmodifiableMap(customHeaders);
            }
        } catch (Exception ex) {
            Logger.e("AkaSdkLogger-map", TAG, ex);
            return Collections.emptyMap();
        }
        return headers;
    }
    /**
     * The stored header map itself, not a copy, is returned only for connected cached requests
     * asking for lowercase keys. Every other case converts getHeaderFields, which connects if
     * needed.
     */
    public Map<String, String> getResponseHeaders(boolean lowerCaseKey) {
        if(this.isConnected()
                && this.mType == TYPE_CACHED
                && lowerCaseKey){

            return this.mResponseHeaders;

        }else{
            return AkaHttpUtils.convertToWebViewHeaders(this.getHeaderFields(), lowerCaseKey);
        }
    }

    /**
     * Returns true whenever the response has a quic-version header and parsing succeeds, even with
     * no alt-svc. A max-age is stored only when alt-svc advertises QUIC.
     */
    private boolean updateQuicMaxAgeifEnabled(URLConnection urlConnection) {
        if (urlConnection == null) {
            return false;
        }
        boolean isQuicEnabled = false;
        try {
            //check if QUIC is enabled for this host name
            String altService = urlConnection.getHeaderField("alt-svc");
            String quicVersion = urlConnection.getHeaderField("quic-version");
            if (TextUtils.isEmpty(quicVersion)){
                return  false;
            }
            if (!TextUtils.isEmpty(altService)) {
                Logger.d("AkaSdkLogger-map", TAG + " alt-svc received " + altService  + " quic version " + quicVersion);
                long maxAge = 0;
                // Parts are split on ';'. Example: quic=":443"; ma=600 marks QUIC and parses 600,
                // so the host's QUIC expiry becomes now plus 600,000 ms.
                String[] parts = altService.split(";");
                for (String part : parts) {
                    if (part.contains("quic")) {
                        isQuicEnabled = true;
                    } else if (part.contains("ma")) {
                        maxAge = Long.parseLong(part.split("=")[1]);
                    }
                }

                if (isQuicEnabled && maxAge > 0) {
                    this.mAccelerator.updateQuicMaxAge(url.getHost(), System.currentTimeMillis() + maxAge*1000);
                }
            }

            return true;
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", TAG, e);
        }
        return false;
    }


    /**
     * Setter for caller headers. It throws once connected, rejects a null key, ignores a null
     * value, and may change mType to follow cache directives.
     */
    @Override
    public void setRequestProperty(String key, String value) {

        if (this.connected) {
            throw new IllegalStateException("Already connected");
        }

        if (key == null) {
            throw new NullPointerException("key is null");
        }

        if (null == key || null == value) {
            //Dont add header
            return;
        }
        // This header is not sent. It marks the request as a cache fill and forces a cached or
        // expired request onto the network.
        if (key.equalsIgnoreCase("x-user-type")) {
            mIsCacheFill = true;
            if(mType == TYPE_CACHED || mType == TYPE_CACHED_EXPIRED){
                 //switch to network stack
                if(!this.mIsSecureRequest) {
                    this.mType  = TYPE_HTTP;
                } else {
                    this.mType  = TYPE_HTTPS;
                }
            }
            return;
        } else if(key.equalsIgnoreCase("x-akamai-log")){
            boolean log = true;
            try{
                log = Boolean.parseBoolean(value);
            }catch (Exception e){
                //ignore
            }
            mLogStats = log;
            return;
        }

        // Stored under the caller's key case; a later call with the same exact key replaces the
        // value.
        mRequestHeaders.put(key, value);

        if (key.equalsIgnoreCase("pragma")) {
            if (value.toLowerCase().contains("no-cache")) {
                mNoCacheRequest = true;
                if (mType == TYPE_CACHED) {
                    debugLog(TAG, "Revalidate cached content");
                    //Was serving file from mobile
                    //Mandatory for no-cache request
                    mType = TYPE_CACHED_EXPIRED;
                }
            }
        } else if (key.equalsIgnoreCase("cache-control")) {
            //Can contain directives like max-age, max-stale, min-fresh,
            //no-cache, no-store, no-transform, only-if-cached
            AkaHttpUtils.CacheControlRequestParser parser = new AkaHttpUtils.CacheControlRequestParser(value);
            // no-store disables universal caching and also implies no-cache for this request.
            if (parser.isNoStore()) {
                mUniversalCacheEnabled = false;
                mNoCacheRequest = true;
            }

            if (parser.isNoCache() || mNoCacheRequest) {
               mNoCacheRequest = true;
                if (mType == TYPE_CACHED) {
                    debugLog(TAG, "Revalidate cached content");
                    //Was serving file from mobile
                    //Mandatory for no-cache request
                    mType = TYPE_CACHED_EXPIRED;
                }
            } else if (mType == TYPE_CACHED || mType == TYPE_CACHED_EXPIRED) {
                // max-stale is ignored when the stored item must be revalidated.
                int maxStale = 0;
                if (!mFeedItem.mustRevalidate()) {
                    maxStale = parser.getMaxStale();
                }

                // The parser's Integer.MIN_VALUE result counts as zero extra staleness. A result
                // of -1 serves the stored copy whatever its age.
                if (maxStale == Integer.MIN_VALUE) {
                    maxStale = 0;
                } else if (maxStale == -1) {
                    if (mType == TYPE_CACHED_EXPIRED) {
                        debugLog(TAG, "Serve stale content");
                    }
                    mType = TYPE_CACHED; //ignore max-age
                    return;

                }

                int reqMaxAge = parser.getMaxAge();
                int orgMaxAge = AkaHttpUtils.getMaxAge(mFeedItem, mAccelerator.getSharedPreferences());
                // A request max-age can only shorten the origin max-age, and max-stale is then
                // added. Example: request 30 s, origin 60 s, stale 10 s gives 40 s. A request
                // created 45 s after refresh becomes TYPE_CACHED_EXPIRED.
                int expiryOffset = (reqMaxAge >= 0) ? Math.min(reqMaxAge, orgMaxAge) : orgMaxAge;
                expiryOffset += maxStale;

                long maxCache = mFeedItem.getRefreshTimeStamp();
                maxCache += (TimeUnit.SECONDS.toMillis(expiryOffset));
                if (mRequestTime > maxCache) {
                    //Expired
                    if (mType == TYPE_CACHED) {
                        debugLog(TAG, "Revalidate cached content");
                    }
                    mType = TYPE_CACHED_EXPIRED;
                } else {
                    if (mType == TYPE_CACHED_EXPIRED) {
                        debugLog(TAG, "Serve stale content");
                    }
                    //Still valid
                    mType = TYPE_CACHED;
                }
            }
        }
    }

    @Override
    public void addRequestProperty(String key, String value) {
        if (null == key) {
            throw new NullPointerException("key is null");
        }
        if (null == value) {
            //Dont add header
            return;
        }

        // The lookup is case-sensitive. A repeated key joins values with ';': "a" then "b" gives
        // "a;b".
        if(mRequestHeaders.containsKey(key)){
            //Concat to existing property
            value = mRequestHeaders.get(key) + ";" + value;
        }
        setRequestProperty(key, value);
    }

    @Override
    public void setRequestMethod(final String method) throws ProtocolException {

        if (this.connected) {
            throw new ProtocolException("Already connected");
        }
        boolean valid = false;
        for (String permittedMethod : PERMITTED_USER_METHODS) {
            if (permittedMethod.equals(method)) {
                // if the method is a match, the method is valid. We don't need to iterate anymore
                valid = true;
                break;
            }
        }

        if (valid) {
            this.mRequestMethod = method;

            // Stored content is served only for GET, so any other method moves the request to the
            // network.
            if ((mType == TYPE_CACHED || mType == TYPE_CACHED_EXPIRED)
                    && ! method.equals("GET")) {   //cached content is served only for GET requests
                debugLog(TAG, "non-GET request: Serve from network");
                if(!this.mIsSecureRequest) {
                    this.mType = TYPE_HTTP;
                } else {
                    this.mType = TYPE_HTTPS;
                }
            }
        } else {
            throw new ProtocolException("Unknown method '" + method + "'; must be one of " + Arrays.toString(PERMITTED_USER_METHODS));
        }
    }

    @Override
    public String getRequestMethod() {
        return this.mRequestMethod;
    }

    @Override
    public boolean usingProxy() {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        boolean usingProxy = false;
        // Stored responses never go through a proxy.
        if (mType == TYPE_CACHED) {
            return usingProxy;
        }
        try {
            if (mUrlConnection != null) {
                usingProxy = ((HttpURLConnection) mUrlConnection).usingProxy();
            }
        } catch (Exception ex) {
            usingProxy = false;
        }

        return usingProxy;
    }

    /**
     * True only when the final mType is TYPE_CACHED, including after a 304 revalidation.
     */
    public boolean isResponseFromCache() {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        boolean fromCache = false;
        if (mType == TYPE_CACHED) {
            fromCache = true;
        }
        return fromCache;
    }

    public boolean isUsingMultiPath() {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        return mIsMultiPath;
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        // The value is checked before the connected state, so a negative value throws
        // IllegalArgumentException even after connecting.
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }

        if (this.connected) {
            throw new IllegalStateException("Already connected");
        }

        this.mReadTimeout = timeoutMillis;

    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }

        if (this.connected) {
            throw new IllegalStateException("Already connected");
        }

        this.mConnectTimeout = timeoutMillis;

    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        // Both streaming modes are refused once an output stream exists, because getOutputStream
        // may already have chosen buffering.
        if (this.connected || mOutputStream != null) {
            throw new IllegalStateException("Already connected");
        }

        if (mChunkLength > 0) {
            throw new IllegalStateException("Already in chunked mode");
        }

        if (contentLength < 0) {
            throw new IllegalArgumentException("contentLength < 0");
        }

        mFixedContentLength = contentLength;
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {

        if (this.connected || mOutputStream != null) {
            throw new IllegalStateException("Already connected");
        }

        if (mFixedContentLength >= 0) {
            throw new IllegalStateException("Already in fixed-length mode");
        }

        // Zero or a negative value selects the 1024-byte default.
        if (chunkLength <= 0) {
            mChunkLength = DEFAULT_CHUNK_LENGTH;
        } else {
            mChunkLength = chunkLength;
        }
    }

    /**
     * A POST that is not chunked and not yet connected is buffered in memory without connecting;
     * sendRequest later sends it through setPostData. Other cases connect first and write straight
     * to the delegate.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            boolean isPost = mRequestMethod.equals("POST");
            // Fixed-length mode does not count as streaming here, so such POST bodies are still
            // buffered.
            boolean isStreaming = (mChunkLength != -1);

            boolean bufferOutput = (isPost && !isStreaming && !connected);

            if (!bufferOutput) {
                connect();
            }

            if (mOutputStream == null) {
                // Stored responses accept no body and return null.
                if (mType == TYPE_CACHED) {
                    return null;
                }
                OutputStream out;
                if (bufferOutput) {
                    out = new ByteArrayOutputStream();
                } else {
                    out = mUrlConnection.getOutputStream();
                }
                mOutputStream = new AkaDefOutputStream(out, bufferOutput);

            }

        } catch (Exception e) {
            if (e instanceof IOException) {
                this.updateException(e);
                throw (IOException) e;
            } else {
                Logger.e("AkaSdkLogger-map", TAG, e);
                return null;
            }
        }

        return mOutputStream;
    }

    @Override
    public String getResponseMessage() throws IOException {
        try {
            connect();
            // Stored responses report "OK" to match the 200 from getResponseCode.
            if (mType == TYPE_CACHED) {
                return "OK";
            } else if (mUrlConnection != null) {
                return ((HttpURLConnection) mUrlConnection).getResponseMessage();
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                this.updateException(e);
                throw (IOException) e;
            } else {
                Logger.e("AkaSdkLogger-map", TAG, e);
            }
        }
        return null;
    }

    @Override
    public InputStream getErrorStream() {
        // Checked before connect(), so a request that starts as TYPE_CACHED returns null even if
        // connect would later move it to the network.
        if (mType == TYPE_CACHED) {
            return null;
        }

        try {
            connect();
            if (mUrlConnection != null && ((HttpURLConnection) mUrlConnection).getErrorStream() != null) {
                return new AkaDefErrorStream(((HttpURLConnection) mUrlConnection).getErrorStream(), this);
            }

        } catch (IOException e) {
            this.updateException(e);

        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", TAG, e);
        }

        return null;
    }

    /**
     * Exact-case lookup in the caller's header map, which may differ from the name the caller
     * uses.
     */
    @Override
    public String getRequestProperty(String field) {
        if (null != field) {
            if (null != mRequestHeaders && mRequestHeaders.containsKey(field)) {
                return mRequestHeaders.get(field);
            }
        }
        return null;
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        // Passing true keeps Set-Cookie request values as plain strings instead of parsing them as
        // JSON.
        return convertToUrlConnectionHeaders(mRequestHeaders, true);
    }

    /**
     * After connect this is the delegate's URL, which may be a rewritten URL, an IP-substituted
     * URL or a redirect target, not the caller's URL.
     */
    @Override
    public URL getURL() {
        if (mUrlConnection != null) {
            return mUrlConnection.getURL();
        }

        return super.getURL();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return mInstanceFollowRedirects;
    }

    @Override
    public String getHeaderFieldKey(int n) {
        try {
            connect();
            // Stored responses expose no indexed headers; only name lookups work for them.
            if (mType == TYPE_CACHED) {
                return null;
            }
            return mUrlConnection.getHeaderFieldKey(n);
        } catch (IOException e) {
            this.updateException(e);
        } catch (Exception ex) {
            Logger.e("AkaSdkLogger-map", TAG + ": connect() failed with : " + ex);
        }

        return null;
    }

    @Override
    public String getHeaderField(int n) {
        String result = null;
        try {
            connect();
            if (mType == TYPE_CACHED) {
                return null;
            }
            result = mUrlConnection.getHeaderField(n);
        } catch (Exception ex) {
            Logger.e("AkaSdkLogger-map", TAG, ex);
        }

        return result;
    }

    /**
     * Eligible only for a non-cache-fill GET served from the network with universal caching
     * enabled and a 200 status. Checking the status may connect, and any failure counts as status
     * 0.
     */
    boolean shouldAddToUniversalCache() {

        boolean canUniversalCache = true;
        if (mIsCacheFill || !mUniversalCacheEnabled
                || mType == AkaURLConnection.TYPE_CACHED
                || !mRequestMethod.equals("GET")) {
            canUniversalCache = false;
        }
        if (canUniversalCache) {
            int resCode = 0;
            try {
                resCode = this.getResponseCode();

            } catch (Exception e) {
                //ignore
            }
            if (resCode != 200) {
                canUniversalCache = false;
            }
        }
        return canUniversalCache;
    }

    /**
     * Each value becomes a one-element list, except response Set-Cookie values, which expand from
     * their stored JSON array.
     */
    private Map<String, List<String>> convertToUrlConnectionHeaders(Map<String, String> headers, boolean isRequest) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            List<String> valuesList = new ArrayList<String>();
            if ((key.equalsIgnoreCase("set-cookie") || key.equalsIgnoreCase("set-cookie2")) && !isRequest) {
                valuesList = getCookiesFromJson(value);
            } else {
                valuesList.add(value);
            }
            map.put(entry.getKey(), valuesList);
        }
        return map;
    }

    /**
     * Invalid JSON is logged and gives an empty list, so that cookie header appears with no
     * values.
     */
    private List<String> getCookiesFromJson(String cookieHeaderValue) {
        List<String> list = new ArrayList<>(1);
        try {
            JSONArray array = new JSONArray(cookieHeaderValue);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            }
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", TAG, e);
        }
        return list;
    }
    private void updateDebugStats(long contentLength, long endTime) {
        // Counters change only after resetDebugLog has enabled them, and never for cache-fill
        // requests.
        if( !ENABLE_DEBUG_STATS){
            return;
        }
        if(mIsCacheFill){
            return;
        }
        long loadTime = 0;
        if (endTime > mStartTime && mStartTime > 0)
            loadTime = endTime - mStartTime;
        synchronized (sLock) {
            if (mType == TYPE_CACHED) {
                CACHED_REQUESTS++;
                CACHED_DOWNLOAD_SZ += contentLength;
                CACHED_LOAD_TIME += loadTime;
            } else {
                NETWORK_REQUESTS++;
                NETWORK_DOWNLOAD_SZ += contentLength;
                NETWORK_LOAD_TIME += loadTime;
            }
        }

    }

    public static void disableDebugLog(){
        ENABLE_DEBUG_STATS = false;
    }

    /**
     * Enables the counters and zeroes them without taking sLock.
     */
    public static void resetDebugLog(){
        ENABLE_DEBUG_STATS = true;
        NETWORK_REQUESTS = 0;
        CACHED_REQUESTS  = 0;
        NETWORK_DOWNLOAD_SZ = 0;
        CACHED_DOWNLOAD_SZ = 0;
        NETWORK_LOAD_TIME = 0;
        CACHED_LOAD_TIME = 0;
    }


    /**
     * Decoders are stacked in the reverse of the order the Content-Encoding header lists them,
     * the last encoding applied being undone first. Example: "gzip, br" is decoded as br, then
     * gzip. A stream with no Content-Encoding is returned undecoded.
     */
    private InputStream getBrotliEnabledStream(InputStream inputStream) throws IOException {
        // Unknown encodings such as identity match no case and are left undecoded. Only gzip and
        // br are unwrapped.
        if (mUrlConnection != null && mUrlConnection.getContentEncoding() != null ) {
            InputStream localInputStream = inputStream;
            List<String> encodings = Arrays.asList(mUrlConnection.getContentEncoding().split("\\s*,\\s*"));
            Collections.reverse(encodings);
            for (String encoding : encodings) {
                switch (encoding) {
                    case "gzip":
                        localInputStream = new GZIPInputStream(localInputStream);
                        break;
                    case "br":
                        localInputStream = mAccelerator.getBrotliDecoder().getDecodedStream(localInputStream);
                        mIsBrotliUsed = true;
                        break;
                }
            }
            return localInputStream;
        }
        return inputStream;
    }


    /**
     * Every reported failure also reports stats with 0 bytes, once: the same failure rethrown to a
     * later call is not reported again.
     */
    protected void updateException(Exception ex){
        if (ex == mReportedException) {
            return;
        }
        mReportedException = ex;
        // logStats and handleBadPaddingException read this value.
        mException = ex;
        //report stats, as any exception deems the connection a failure
        onReadComplete(0);
    }

    private void updateConnectTime(){
        if(mConnectTime == 0){
            mConnectTime = AnaUtils.getCurrentUTCTimeInMillis();
        }
    }

    /**
     * Splits the platform response-source header at the first space. Example: "CONDITIONAL_CACHE
     * 304" is OS-cached, while "CONDITIONAL_CACHE 200" and "NETWORK 200" are not. A non-numeric
     * status leaves false.
     */
    private boolean isOSCached(URLConnection urlConnection) {
        boolean cached = false;
        if (urlConnection != null) {
            String responseSource = urlConnection.getHeaderField(X_ANDROID_RESPONSE_HEADER);
            if (!TextUtils.isEmpty(responseSource)) {
                String[] parts = responseSource.split(" ", 2);

                if (X_ANDROID_RESPONSE_HEADER_VALUE_CACHE.equals(parts[0])) {
                    cached = true;
                } else if (parts.length != 1) {
                    try {
                        cached = X_ANDROID_RESPONSE_HEADER_VALUE_COND_CACHE.equals(parts[0])
                                && Integer.parseInt(parts[1]) == HttpURLConnection.HTTP_NOT_MODIFIED;
                    } catch (NumberFormatException ignore) {

                    }
                }
            }
        }
        return cached;
    }

}
