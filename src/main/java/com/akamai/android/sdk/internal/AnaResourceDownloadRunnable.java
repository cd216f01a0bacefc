/*
 * Downloads one feed item's resource into the local media folder and records the outcome in the
 * feeds content provider row. run registers the item with AnaDownloadManager, checks the download
 * policy, and for web content decides whether the cached copy is still fresh. When a fetch is
 * needed it calls downloadUrl, which attaches cookies and hands off to downloadMAPUrl. That method
 * retries the request, resumes media with a Range header, sends conditional requests for web
 * content, and rechecks policy while bytes arrive. Size, content type and caching values it learns
 * are kept in instance fields that run reads back when it writes the row, and the item is always
 * unregistered at the end.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.MapConnectionParameters;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.net.AkaSURLConnection;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Per-download state lives in instance fields, so one instance carries the results of one run for
 * its feed item.
 */
class AnaResourceDownloadRunnable implements Runnable {
	/**
	 * Counts attempts in downloadMAPUrl's loop; an exception, a response code other than 200, 206
	 * or 304, and an incomplete body each use up one attempt.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	/**
	 * Applied only after an exception; a non-success response code moves straight on to the next
	 * attempt with no wait.
	 */
	private static final int CONNECTION_RETRY_INTERVAL = 2000; // 2 seconds
	/**
	 * Set on the GET connection only; the HEAD probe in isRangeSupported uses the connection's
	 * default timeout.
	 */
	private static final int CONNECTION_READ_TIMEOUT = 10 * 1000; // 10 seconds
	private static final String MOBILE_USER_AGENT_STRING = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58K; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/46.0.2490.76 Mobile Safari/537.36";
	/**
	 * Expected byte count; run turns an unknown size into Long.MIN_VALUE, and downloadMAPUrl later
	 * replaces it with Content-Length or the real file length.
	 */
	private long mFeedSize = 0;
	private final Context mContext;

	private static final String GHOST_AUTH_SALT = "<GHOST_AUTH_SALT>";
	private static final String TEMP_GHOST_AUTH_SALT = "<TEMP_GHOST_AUTH_SALT>";
	/**
	 * Time to first byte, set once from the first chunk read; it is measured from before the retry
	 * loop, so earlier failed attempts count toward it.
	 */
	private long mTTFB;
	private long mDuration;
	/**
	 * First filled with the validators cached on the item, then merged with fresh response headers
	 * by updateResponseHeaders; run serializes it into the "responseheaders" column.
	 */
	private Map<String, String> mResponseHeaders;
	/**
	 * Freshness lifetime from the header parser, stored in seconds; the freshness check in run
	 * reads the stored value back through AkaHttpUtils.getMaxAge.
	 */
	private long mMaxAgeInSeconds = 0;
	private boolean mMustRevalidate;
	private static final int AUTH_WINDOW_IN_SECONDS = 50 * 60 *1;
	/**
	 * Content-Type of the latest response; run writes it to the row only when it is non-empty and
	 * differs from the item's type.
	 */
	private String mFeedType = "";

	private static final String LOG_TAG = "AnaResourceDndRunnable";
	/**
	 * Cached web content counts as stale once less than this margin of its max-age remains.
	 */
	private static final long sExpirationBuffer =  TimeUnit.MINUTES.toMillis(15); // 15 mins,

	private final boolean mRunning = true;
	private final AnaDownloadPolicyManager mDownloadPolicyManager;
	private final AnaFeedItem mFeedItem;

	/**
	 * Passed to removeFeed so the manager knows which kind of download is finishing.
	 */
	private boolean mForegroundDownload = false;

	/**
	 * Download Result Object, to hold download status such as disk full
	 * 
	 */
	private class DownloadResult {
		boolean isDiskSpaceNotEnough;
		int resultHttpResponseCode = -1;
		/**
		 * Always reset to false by downloadMAPUrl's final block.
		 */
		boolean resultCongestion;
		/**
		 * Holds the last policy code computed inside downloadMAPUrl.
		 */
		int resultPolicy;
	}

	/**
	 * isFG is kept for the removeFeed call that ends run.
	 */
	AnaResourceDownloadRunnable(final AnaFeedItem feedItem,
			final AnaDownloadPolicyManager downloadPolicyManager,
			final Context context, final Boolean diskSpaceFull, boolean isFG) {
		mForegroundDownload=false;
		mDownloadPolicyManager = downloadPolicyManager;
		mContext = context;
		mFeedItem = feedItem;
		diskSpaceFull.booleanValue();
		mForegroundDownload = isFG;
	}

	@Override
	public void run() {
		AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(mContext);
		DownloadResult result = new DownloadResult();
		// When addFeed returns false the whole body is skipped, including the finally, so only a
		// run that registered the id also unregisters it.
		if (downloadManager.addFeed(mFeedItem.getId())) {
			try {
				// recording the feed size from the website only to compare
				// with the feed size after the download
				// if they differ after the download, then will update the
				// feed.db with the file size of download.
				long prevFeedSizeFromWebSite = mFeedItem.getSize();
				mFeedSize = prevFeedSizeFromWebSite;
				// A non-positive size from the site becomes Long.MIN_VALUE, so the "mFeedSize > 0"
				// tests below write no size unless the download learns a real one.
				if (mFeedSize <= 0) {
					mFeedSize = Long.MIN_VALUE;
				}
				// if download not enabled or requested abort download
				int policyStatus = mDownloadPolicyManager.isDownloadPermitted();
				// General permission is checked first; only when it passes is the size-specific
				// check run, and a failure there returns without touching the row. A general
				// failure instead reaches the final else branch, which hides the row.
				if(policyStatus == AnaDownloadPolicyManager.POLICY_OK) 
				{
					// check if the policy allows download
					mFeedItem.setSize(mFeedSize);
					if (isDownloadPolicyAllowed(mContext, mDownloadPolicyManager, mFeedSize, mFeedItem) != AnaDownloadPolicyManager.POLICY_OK) {
						return;
					}

				}
				ContentValues values = new ContentValues();
				if (policyStatus == AnaDownloadPolicyManager.POLICY_OK) {
					if (mFeedItem.getScope() == MapScope.WEBCONTENT) {
						boolean isPrepositionEnabled = VocAccelerator.getInstance().
								getSecurePreferenceBoolean("preposition", true);
						boolean isFgAllowed = VocAccelerator.getInstance()
								.getSecurePreferenceBoolean("enable_fgsegments", false);
						boolean isFgSegment = AkaSessionHandler.isFgSegment(mFeedItem.getSegment());
						// Background segments need "preposition" and foreground segments need
						// "enable_fgsegments"; for example, a foreground segment with
						// enable_fgsegments false fails here and returns below.
						if ((isPrepositionEnabled || isFgSegment) && (isFgAllowed || !isFgSegment)) {//if either isPrepositionEnabled for its bg segment or isFgAllowed for its fg segment
							// Stale when there is no refresh time, the resource is not ready, or
							// less than fifteen minutes of max-age remain. For example, a refresh
							// at T with a 3600 s max age checked at T+50 min leaves 10 minutes, so
							// the item is refetched.
							if ((mFeedItem.getRefreshTimeStamp() <= 0)
									|| !mFeedItem.isResourceReady()
									|| (mFeedItem.getRefreshTimeStamp() 
											+ TimeUnit.SECONDS.toMillis(AkaHttpUtils.getMaxAge(mFeedItem, 
													AnaUtils.getSDKSharedPreferences(mContext)))
													- System.currentTimeMillis()) < sExpirationBuffer) {
								// no timeStamp or resourceready is false or MaxAge expired
								values.clear();
								// The row stays not ready while it is refetched; it becomes ready
								// again only through the success branch below.
								values.put("resourceready",
										false);
								mContext.getContentResolver().update(
										Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()
												+ "/" + mFeedItem.getId()),
												values, null, null);
							} else {
								// cache direct without any refresh
								Logger.dd(LOG_TAG + ": Web Content not expired, url: " + mFeedItem.getUrl());
								// Still fresh: the row is marked ready and no network request is
								// made.
								values.clear();
								values.put("resourceready",
										true);
								mContext.getContentResolver().update(
										Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()
												+ "/" + mFeedItem.getId()),
												values, null, null);
								return;
							}
						} else if (!isPrepositionEnabled || 
								(!isFgAllowed && isFgSegment)){ 
							return;//return if isPrepositionEnabled false for bg segment or return if isFgAllowed false for fg segment
						}
					}
					if (downloadUrl()) {
						// downloaded, so make it ready
						values.clear();
						values.put("resourceready", true);
						values.put("status", 0);
						values.put("preferredstream", mFeedItem.getPreferredBitrate());
						// The size is written only when the download produced a positive size that
						// differs from the site's value. For example, a site value of 0 becomes
						// Long.MIN_VALUE, and a 5000-byte download then writes 5000.
						if (mFeedSize > 0 && (mFeedSize != prevFeedSizeFromWebSite)) {
							values.put("size", mFeedSize);
						}
						if (mFeedItem.getScope() == MapScope.WEBCONTENT) {
							// update feed db with response headers, max age 
							values.put("responseheaders", AkaHttpUtils.convertToStringHeaders(mResponseHeaders));
							values.put("maxage", mMaxAgeInSeconds);
							// The next run's freshness check measures max-age from this value.
							values.put("refreshtimestamp", System.currentTimeMillis());//get time only if data is downloaded
							if ((!TextUtils.isEmpty(mFeedType)) && (!mFeedType.equals(mFeedItem.getType()))) {
								values.put("feedtype", mFeedType);
							}
							values.put("mustRevalidate",mMustRevalidate?1:0);
						}
						mContext.getContentResolver().update(
								Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS
										.toString()
										+ "/"
										+ mFeedItem.getId()), values, null,
										null);

					} else {
						// download failed, so make it hidden
						values.put("hidden", 1);
						if (mFeedSize > 0 && (mFeedSize != prevFeedSizeFromWebSite)) {
							values.put("size", mFeedSize);
						}
						if (mFeedItem.getScope() == MapScope.WEBCONTENT && !TextUtils.isEmpty(mFeedType) &&
								(!mFeedType.equals(mFeedItem.getType()))) {
							values.put("feedtype", mFeedType);
						}
						mContext.getContentResolver().update(
								Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS
										.toString()
										+ "/"
										+ mFeedItem.getId()), values, null,
										null);

					}
				} else { // out of download policy
					// download failed, so make it hidden
					Logger.d(LOG_TAG + ":  Out of policy window, break " + mFeedItem.getVideoFileName());
					// The general policy refused the download, so the row is hidden without any
					// network work.
					values.put("hidden", 1);
					mContext.getContentResolver().update(
							Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS
									.toString()
									+ "/"
									+ mFeedItem.getId()), values, null, null);
				}

			} catch (Exception e) {
				// An exception ends the run with no row update; the finally block still
				// unregisters the feed.
				Logger.e("AkaSdkLogger-map", LOG_TAG, e);
				float freeSpace = AnaDiskUtils.freeMemory(mFeedItem
						.getSourcePath())
						* 1.048576E06F;
				if (freeSpace < 1.048576E06F) {
					result.isDiskSpaceNotEnough = true;
				}
			} finally {
				// The id is unregistered after every outcome, including the early returns above.
				downloadManager.removeFeed(mFeedItem.getId(),mForegroundDownload);
			}
		}

	}

	/**
	 * Download the url into destination file
	 * 
	 * @return true if file was downloaded, else false
	 */
	private boolean downloadUrl() {
		DownloadResult result = new DownloadResult();
		HashMap<String, String> requestHeaders = new HashMap<String, String>();
		addCookiesToRequestHeadersFor(mFeedItem.getUrl(), null, requestHeaders);
		return downloadMAPUrl(mFeedItem.getUrl(), null, requestHeaders, result);
	}

	/**
	 * Asks the cookie manager for the URL as rewritten by getUrl and joins the "Cookie" values
	 * with ";" and no space. For example, ["a=1", "b=2"] becomes "a=1;b=2". Any exception is
	 * swallowed, leaving requestHeaders as it was.
	 */
	private static void addCookiesToRequestHeadersFor(String urlString,
			String hostHeader, Map<String, String> requestHeaders) {
		Map<String, List<String>> cookieHeaders = null;
		try {
			AkaCookieManager cookieManager = AkaCookieManager.getInstance();
			cookieHeaders = cookieManager.get(new URI(getUrl(urlString, hostHeader)),
					convertToUrlConnectionHeaders(requestHeaders));

			if ((cookieHeaders != null) && (!cookieHeaders.isEmpty())) {
				List<String> cookies = cookieHeaders.get("Cookie");
				StringBuilder cookieNVPairs = new StringBuilder();

				for (String nvPair : cookies) {
					if (cookieNVPairs.length() > 0) {
						cookieNVPairs.append(";");
					}
					cookieNVPairs.append(nvPair);
				}
				requestHeaders.put("Cookie", cookieNVPairs.toString());
			}
		} catch (Exception e) {
		}
	}

	private static String getUrl(String urlString, String hostHeader) {
		if (!TextUtils.isEmpty(hostHeader)) {
			try {
				URL url = new URL(urlString);
				String urlHost = url.getHost();
				return urlString.replaceFirst(urlHost, hostHeader);
			} catch (Exception e) {
				return urlString;
			}
		}
		return urlString;
	}

	/**
	 * Wraps each single header value in a one-element list, the shape the cookie manager's get
	 * expects.
	 */
	private static Map<String, List<String>> convertToUrlConnectionHeaders(
			Map<String, String> requestHeaders) {
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
			String paramName = entry.getKey();
			String val = entry.getValue();
			List<String> nameValuePairs = new ArrayList<String>();
			nameValuePairs.add(val);
			headers.put(paramName, nameValuePairs);
		}
		return headers;
	}

	private boolean downloadMAPUrl(String requestURLString, String hostHeader,
			HashMap<String, String> requestHeaders, DownloadResult result) {
		
		// feed size expected when the download started
		long feedSize = mFeedSize;
		int downloadPolicy = 0;
		boolean isDownloadSuccess = false;
		long fileLength = 0;
		String absolutePath = VocUtils.getMediaPath(mContext, mFeedItem)+ mFeedItem.getVideoFileName();

		File destFile = new File(absolutePath);
		boolean isRangeSupported = false;
		final int bufferLen = 4096;
		boolean isWebContent = mFeedItem.getScope() == MapScope.WEBCONTENT;

		try {
			long startTime = System.currentTimeMillis();
			// The priority of the calling thread is lowered here and is not restored.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			for (int attempt = 0; attempt < MAX_RETRY_COUNT; attempt++) {
				byte[] data = new byte[bufferLen];
				HttpURLConnection httpConnection = null;
				BufferedOutputStream bufStrOut = null;
				try {
					// Policy is rechecked on every attempt; a refusal breaks out to the
					// file-length check after the loop.
					downloadPolicy = mDownloadPolicyManager.isDownloadPermitted();
					if (downloadPolicy == AnaDownloadPolicyManager.POLICY_OK) {
						mFeedItem.setSize(mFeedSize);
						downloadPolicy = isDownloadPolicyAllowed(mContext,mDownloadPolicyManager, mFeedSize,  mFeedItem);
					}
					if (downloadPolicy != AnaDownloadPolicyManager.POLICY_OK) {
						Logger.e("AkaSdkLogger-map" , LOG_TAG + 
								" downloadMAPUrl: Out of policy window, break "
								+ destFile.getName() + " " + destFile.length());
						break;
					}
					Logger.d( LOG_TAG
							+ ": downloadMAPUrl: downloading url = "
							+ requestURLString + " to path "
							+ mFeedItem.getSourcePath());
					boolean isSecureProtocol = new URL(requestURLString)
							.getProtocol().equalsIgnoreCase(
									"https");
					// The custom stream handler is told whether the scheme is https, so
					// openConnection can return the secure connection type.
					AkaURLStreamHandler streamHandler = new AkaURLStreamHandler(
							isSecureProtocol);
					URL url = new URL(null, requestURLString, streamHandler);
					httpConnection = (HttpURLConnection) url.openConnection();
					// Web content uses the WebView default agent on API 17 and later, while older
					// devices keep the fixed string; media requests use AnaUtils' agent.
					String reqUserAgent = MOBILE_USER_AGENT_STRING;
					if (isWebContent) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							reqUserAgent = WebSettings.getDefaultUserAgent(mContext);
						}
					}else // Assumption media url request
					{
						reqUserAgent = AnaUtils.getUserAgentString(mContext);
					}

					if (!isWebContent) {
						// A HEAD probe is sent before each media attempt to learn whether a
						// partial file can be resumed.
						isRangeSupported = isRangeSupported(requestURLString,
								hostHeader, requestHeaders); // Added to set the
																// 'Range' header
						// for progressive download
					}
					// A new file starts at length 0. An existing media file resumes from its
					// length, while an existing web file is refetched conditionally using the
					// cached ETag and Last-Modified.
					if (!destFile.exists()) {
						destFile.createNewFile();
						fileLength = 0;
					} else {
						if (!isWebContent) {
							fileLength = destFile.length();
						} else {
							// conditional request with the cached validators
							mResponseHeaders = AkaHttpUtils.parseHeadersFromString(mFeedItem.getRespHeaders());
							String eTag = mResponseHeaders.get("etag");
							if(!TextUtils.isEmpty(eTag)) {
								// The ETag is normalized by getQuotedString before it is used as
								// If-None-Match.
								String quotedString = AkaHttpUtils.getQuotedString(eTag);
								httpConnection.setRequestProperty("If-None-Match", quotedString);
							}
							String lastModified = mResponseHeaders.get("last-modified");
							if(!TextUtils.isEmpty(lastModified)) {
								httpConnection.setRequestProperty("If-Modified-Since", lastModified);
							}
						}

					}
					httpConnection.setRequestProperty("x-user-type",
							"sdk");
					httpConnection.setRequestProperty("User-Agent",
							reqUserAgent);
					// For HTTP connection, if hostHeader is available, set it as
					// the 'Host' request header.
					if (!TextUtils.isEmpty(hostHeader)) {
						httpConnection.setRequestProperty("Host",
								hostHeader);
					}
					// deliver connection parameters to url connection to handle
					// secure connection accordingly

					if ((httpConnection instanceof AkaSURLConnection) && (isWebContent)) {
						// if protocol is https, check if root CA and host name
						// verifier is added
						String host = new URI(requestURLString).getHost();
						if (!TextUtils.isEmpty(host)) {
							MapConnectionParameters connectionParams = AkaMap
									.getInstance().getConnectionParameters(host);
							if (connectionParams != null) {
								if (connectionParams.getSSLSocketFactory() != null) {
									// deliver factory instance to url
									((AkaSURLConnection) httpConnection)
											.setSSLSocketFactory(connectionParams
													.getSSLSocketFactory());
								}
								if (connectionParams.getHostnameVerifier() != null) {
									// deliver host name verifier to url
									((AkaSURLConnection) httpConnection)
											.setHostnameVerifier(connectionParams
													.getHostnameVerifier());
								}
							}
						}
					}
					httpConnection.setRequestMethod("GET");
					httpConnection.setReadTimeout(CONNECTION_READ_TIMEOUT);

					// Add Billing headers only if available.
					HashMap<String, String> billingHeader = AnaUtils.getBillingHeaders(mContext,mFeedItem.getId());
					// Billing headers are set before requestHeaders, so a later setRequestProperty
					// with the same key, including a Cookie or User-Agent entry, replaces the
					// earlier value.
					if (billingHeader != null && !billingHeader.isEmpty()) {
						for (Map.Entry<String, String> entry : billingHeader.entrySet()) {
							httpConnection.setRequestProperty(entry.getKey(), entry.getValue());
						}
					}

					// add the given request headers, if any.
					if (!requestHeaders.isEmpty()) {
						for (Map.Entry<String, String> entry : requestHeaders
								.entrySet()) {
							httpConnection.setRequestProperty(entry.getKey(),
									entry.getValue());
						}
					}

					// Resuming needs existing bytes, a HEAD answer of "bytes", and media scope.
					// For example, a 3000000-byte file sends "Range: bytes=3000000-" and opens the
					// file for appending.
					boolean isResumeAbr = fileLength > 0 && isRangeSupported
							&& !isWebContent;
					if (isResumeAbr) {
						// resume abr over same url
						Logger.d( LOG_TAG
								+ ": Resume download " + destFile.getName()
								+ " feed " + mFeedItem.getTitle() + " from "
								+ fileLength);
						httpConnection.setRequestProperty("Range",
								"bytes=" + fileLength + "-");
						bufStrOut = new BufferedOutputStream(new FileOutputStream(
								destFile, true));
					}

					httpConnection.connect();

					int responseCode = httpConnection.getResponseCode();
					mFeedType = httpConnection.getContentType();
					AkaResponseHeaderParser headerParser = null;
					// Other connection types leave the parser null, which skips the canDownload
					// check and makes updateResponseHeaders do nothing.
					if (httpConnection instanceof AkaSURLConnection) {
						Map<String, String> headers = ((AkaSURLConnection) httpConnection)
								.getResponseHeaders(true);
						headerParser = new AkaResponseHeaderParser(headers);
					} else if (httpConnection instanceof AkaURLConnection) {
						Map<String, String> headers = ((AkaURLConnection) httpConnection)
								.getResponseHeaders(true);
						headerParser = new AkaResponseHeaderParser(headers);
					}

					// Cookie management
					AkaCookieManager cookieManager = AkaCookieManager
							.getInstance();
					// Cookies are stored only for 200, 206 and 304 responses.
					if ((responseCode == HttpURLConnection.HTTP_OK)
							|| (responseCode == HttpURLConnection.HTTP_PARTIAL)) {
						cookieManager
								.put(new URI(getUrl(requestURLString, hostHeader)),
										httpConnection.getHeaderFields());
						if (isWebContent) {
							if (headerParser != null) {
								if (!headerParser.canDownload()) {
									Logger.e("AkaSdkLogger-map" , LOG_TAG
											+ ": Content not downloadable: "
											+ requestURLString);
									return false;
								}
							}
						}

						// A 200 to a range request carries the whole body, so the resume stream is
						// dropped. Without a resume stream, FileOutputStream truncates the file, so
						// the body rewrites it from the start.
						if (bufStrOut != null && responseCode == HttpURLConnection.HTTP_OK) {
							bufStrOut.close();
							bufStrOut = null;
						}
						if (bufStrOut == null) {
							bufStrOut = new BufferedOutputStream(
									new FileOutputStream(destFile));
						}
						InputStream is = httpConnection.getInputStream();
						// For web content over https the stream is wrapped by SecureWriter, so the
						// file holds what that wrapped stream yields rather than the raw body.
						if (isWebContent
								&& (url.getProtocol().equals("https"))) {
							is = new SecureWriter(mContext)
									.getEncryptedInputStream(is);
						}
						int contentLength = httpConnection.getContentLength();
						// If downloading web content, appusage update needs to be done
						// on basis of content length header.
						if (isWebContent && (contentLength > 0)) {
							mFeedSize = contentLength;
							mFeedItem.setSize(mFeedSize);
							if (isDownloadPolicyAllowed(mContext,
									mDownloadPolicyManager, mFeedSize,
									mFeedItem) != AnaDownloadPolicyManager.POLICY_OK) {
								// delete the partial file created during the
								// process to negate last modified httpheader
								// issues.
								if (destFile.exists()) {
									try {
										destFile.delete();
									} catch (Exception ignored) {
									}
								}
								return false;
							}
						}
						// Policy is rechecked whenever another 2 MB has been processed, before
						// that chunk is written. With 4096-byte reads the check fires at 2 MB and
						// again at 4 MB, and so on. A refusal deletes the file and throws to the
						// per-attempt catch, and the next attempt's policy check then breaks the
						// loop.
						long prevDayUpdatedBytes = 2 * 1024 * 1024; // 2 MB
						long downBytesProcessed = 0;
						int bytesRead = 0;
						while ((bytesRead = is.read(data)) > 0) {
							if (mTTFB <= 0) {
								mTTFB = System.currentTimeMillis()
										- startTime;
							}
							if (downBytesProcessed >= prevDayUpdatedBytes) {
								// re-check the policy after every 2 MB
								int dayPolicy = mDownloadPolicyManager.isDownloadPermitted();
								if (dayPolicy != AnaDownloadPolicyManager.POLICY_OK) {
									if (destFile.exists()) {
										try {
											destFile.delete();
										} catch (Exception e) {
										}
									}
									throw(new Exception("Out of Policy break, result: "+ AnaDownloadPolicyManager.valueOf(dayPolicy)));
								}

								prevDayUpdatedBytes = prevDayUpdatedBytes + 2 * 1024 * 1024;

								bufStrOut.write(data, 0, bytesRead);
								bufStrOut.flush();
								downBytesProcessed += bytesRead;
							} else {
								bufStrOut.write(data, 0, bytesRead);
								bufStrOut.flush();
								downBytesProcessed += bytesRead;
							}
						}// while
						is.close();
						// Differs when Content-Length was absent (-1) or the item is media. The
						// file length then becomes the size, and the size policy is checked again.
						if (mFeedSize != contentLength) {
							// update the feed size on basis of actual file length.
							mFeedSize = destFile.length();
							mFeedItem.setSize(mFeedSize);
							if (isDownloadPolicyAllowed(
									mContext, mDownloadPolicyManager, mFeedSize, mFeedItem) != AnaDownloadPolicyManager.POLICY_OK) {
								// delete the partial file created during the
								// process to negate last modified httpheader
								// issues.
								if (destFile.exists()) {
									try {
										destFile.delete();
									} catch (Exception e) {
									}
								}
								return false;
							}

						}
						// Runs after every finished read, so an attempt that is incomplete and
						// retried also adds its file length.
						AnaDiskUtils.addToUsedMemory(destFile.length());
						// Incomplete means shorter than the starting size and fewer bytes than
						// Content-Length. For example, 6 MB read out of an announced 10 MB loops
						// again, possibly resuming through Range. With Content-Length -1 this test
						// is false and the body is accepted.
						if ((destFile.length() < feedSize)
								&& (downBytesProcessed < contentLength)) {
							// incomplete download, retry with the next attempt
							continue;
						}
						mDuration = System.currentTimeMillis()
								- startTime;

						if (isResumeAbr) {
							Logger.d( LOG_TAG
									+ ": downloadMAPUrl: Range Downloaded  file with size "
									+ destFile.getName() + " "
									+ destFile.length() + " took "
									+ mDuration + " "
									+ downBytesProcessed);
						} else {
							Logger.d( LOG_TAG
									+ ": downloadMAPUrl: Downloaded  file with size "
									+ destFile.getName() + " "
									+ destFile.length() + " took "
									+ mDuration + " "
									+ downBytesProcessed);

						}
						// compare the file's size to the expected feed size
						if ((destFile.length() != feedSize)) {
							feedSize = destFile.length();
						}
						isDownloadSuccess = true;
						// Only the bytes of this attempt count toward day usage.
						mDownloadPolicyManager
								.updateDayUsage(downBytesProcessed);
						updateResponseHeaders(headerParser);
						break;

						// 304
					} else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

						cookieManager
								.put(new URI(getUrl(requestURLString, hostHeader)),
										httpConnection.getHeaderFields());
						mDuration = System.currentTimeMillis()
								- startTime;
						Logger.d( "AkaSdkLogger-map",
								LOG_TAG + ": 304 not modified: "
										+ requestURLString);
						updateResponseHeaders(headerParser);
						return true;
					}
					// other response codes: retry with the next attempt

				} catch (Exception e) {
					Logger.e( "AkaSdkLogger-map",
							LOG_TAG + ": " + e.getMessage());
					// The loop stops when freeMemory times this factor falls below 4096. Otherwise
					// the thread waits on this object's monitor for the retry interval.
					float freeSpace = AnaDiskUtils.freeMemory(mFeedItem
							.getSourcePath())
							* 1.048576E06F;
					if (freeSpace < 4096) {
						result.isDiskSpaceNotEnough = true;
						break;
					}

					// wait before the next retry
					synchronized (this) {
						try {
							Logger.d( LOG_TAG
									+ ": downloadMAPUrl: Cannot get connection, wait and attempt "
									+ attempt);
							this.wait(CONNECTION_RETRY_INTERVAL);
						} catch (InterruptedException ex) {
							// Interrupted (cancelled): keep the status and stop retrying.
							Thread.currentThread().interrupt();
							break;
						}
					}
				} finally {
					// Runs after every attempt, including the early returns, so the stream and
					// connection are never carried into the next attempt.
					if (bufStrOut != null) {
						try {
							bufStrOut.flush();
							bufStrOut.close();
						} catch (Exception e) {
						}
					}
					if (httpConnection != null) {
						httpConnection.disconnect();
					}

				}
			}
		} catch (Exception e) {
			Logger.d( LOG_TAG
					+ ": downloadMAPUrl: Cannot download file "
					+ destFile.getName());
		} finally {
			if (result != null) {
				result.resultCongestion = false;
				result.resultPolicy = downloadPolicy;
			}
		}

		// A file that matches the starting size counts as success even when no attempt succeeded.
		// For example, a complete file from an earlier run still returns true after a policy
		// break.
		if (destFile.length() != feedSize) {
			if (destFile.length() > 0) {
				Logger.d( LOG_TAG
						+ ": downloadMAPUrl: Partial download "
						+ destFile.getName() + " " + destFile.length()
						+ " took " + mDuration);
				// Bytes left from a partial download are also charged to day usage.
				mDownloadPolicyManager.updateDayUsage(destFile
						.length());
			}
			// A partial media file is kept for a later resume when the server accepts ranges;
			// otherwise, or when the file is empty, it is removed and false is returned.
			if (!isRangeSupported || destFile.length() == 0) { // delete only if
																// there was
																// only GET and
																// errored out
																// in the middle
																// of it
				Logger.e( "AkaSdkLogger-map",
						LOG_TAG + ": deleting file: " + destFile.getName()
								+ ", rangeSupported: " + isRangeSupported
								+ ", file len: " + destFile.length());
				// forcefully delete the file
				String path = destFile.getAbsolutePath();
				// The file is renamed to a timestamped path before it is deleted, so the original
				// name is freed even if the delete does not complete.
				String newPath = path + System.currentTimeMillis();
				File toBeDeleted = new File(newPath);
				destFile.renameTo(toBeDeleted);
				toBeDeleted.delete();
				isDownloadSuccess = false;
			}
		} else {
			isDownloadSuccess = true;
		}

		return isDownloadSuccess;
	}

	/**
	 * Merges new headers over the cached ones, with new values winning, and derives max-age and
	 * must-revalidate. An expiry of 3600000 ms is stored as 3600.
	 */
	private void updateResponseHeaders(AkaResponseHeaderParser headerParser) {
		if ((mFeedItem.getScope() == MapScope.WEBCONTENT)
				&& headerParser != null) {
			// update response headers for this feed item, for caching/freshness config values
			Map<String, String> headers = headerParser.getBareHeaders();
			if (mResponseHeaders == null) {
				mResponseHeaders = headers;
			} else {
				for (String key : headers.keySet()) {
					mResponseHeaders.put(key, headers.get(key));
				}
			}
			mMaxAgeInSeconds = headerParser.getExpiry() / 1000;
			mMustRevalidate = headerParser.mustRevalidate();
		}
	}

	/**
	 * Checks the size-specific policy against the media path. A POLICY_CACHE_FULL answer prunes
	 * the web cache but is still returned, so the caller still gives up on this attempt.
	 */
	public static int isDownloadPolicyAllowed(Context context , AnaDownloadPolicyManager downloadPolicyManager , long feedSize , AnaFeedItem item)
	{
		AnaDiskUtils.getInternalStoragePath(context);
		int downloadPolicy = downloadPolicyManager.isDownloadPermittedForSize(
				feedSize, item, VocUtils.getMediaPath(context, null));


		if (downloadPolicy != AnaDownloadPolicyManager.POLICY_OK) {
			Logger.d( LOG_TAG + ": WebContent: Download failed for url "
					+ item.getUrl() + ",  policy  "
					+ downloadPolicy);
			if (downloadPolicy == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
				// clear cache if needed
				AkaWebContentDownloader.pruneCacheIfNeeded(context,downloadPolicyManager);
			}
		}
		return downloadPolicy;
	}
	
	/**
	 * Sends a HEAD request with the same Host and request headers, through the default handler
	 * rather than the custom one. Only an exact "Accept-Ranges: bytes" counts as support, and an
	 * IOException gives false.
	 */
	private boolean isRangeSupported(String url, String hostHeader,
			HashMap<String, String> requestHeaders) {
		URL mapUrl = null;
		boolean acceptRanges;
		HttpURLConnection httpConnection = null;
		try {
			mapUrl = new URL(url);
			httpConnection = (HttpURLConnection) mapUrl.openConnection();
			httpConnection.setRequestMethod("HEAD");
			// For HTTP connection, if hostHeader is available, set it as the
			// 'Host' request header.
			if (!TextUtils.isEmpty(hostHeader)) {
				httpConnection.setRequestProperty("Host", hostHeader);
			}
			if (!requestHeaders.isEmpty()) {
				for (Map.Entry<String, String> entry : requestHeaders
						.entrySet()) {
					httpConnection.setRequestProperty(entry.getKey(),
							entry.getValue());
				}
			}
			httpConnection.getResponseCode();
			String acceptRange = httpConnection
					.getHeaderField("Accept-Ranges");
			if (acceptRange != null && acceptRange.equals("bytes")) {
				acceptRanges = true;
			} else {
				acceptRanges = false;
			}
		} catch (IOException e) {
			acceptRanges = false;
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		return acceptRanges;

	}

}
