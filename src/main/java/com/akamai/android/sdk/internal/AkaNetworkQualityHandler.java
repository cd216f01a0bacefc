/*
 * Rates network quality as a level (0 good, 1 stable, 2 poor, -1 unknown) by timing small probe
 * requests to a configured server, either over a reused TCP socket or over HTTP(S). Each probe
 * becomes a bit-rate estimate, which is compared with thresholds for the network generation. One
 * shared instance keeps the latest AnaNetworkQualityStatus under a single key; getStatus reads it
 * and, once it is older than a minute, marks it unknown and schedules startDetection.
 * startDetection runs hasCongestion in a loop on a background thread, while detectCongestion runs
 * one five-ping pass when that loop is idle. hasCongestion uses averages from AnaBitRateCalculator
 * or pings, keeps a per-cell bit-rate history, and settles middle cases with a Trendline and a
 * random draw before updateNetworkQuality stores and broadcasts the result.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.R;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AkaNetworkQualityHandler {

	/**
	 * Fallback TCP receive-window sizes picked by getDefaultTcpBufferSize. They are in the same
	 * units as getTcpBufferSize's byte-times-8 values, which downloadSpeed divides by elapsed
	 * milliseconds.
	 */
	private static final long DEFAULT_RWIN_1_5MBPS = 127776L;
	private static final long DEFAULT_RWIN_2_15MBPS = 255552L;
	private static final long DEFAULT_RWIN_10_30MBPS = 511104L;
	private static final long DEFAULT_RWIN_2MPBS = 63888L;
	private final String LOGTAG = "CngDtctr";
	private final Context mContext;
	private final String CONGESTION_FLAG = "CongestionFlag";
	/**
	 * Holds a single status under CONGESTION_FLAG and is never emptied. getStatus, canDownload and
	 * the change check in updateNetworkQuality all read it.
	 */
	private final Hashtable<String, AnaNetworkQualityStatus> mCongestionTable = new Hashtable<String, AnaNetworkQualityStatus>();
	/**
	 * Per-cell bit-rate history keyed by mCurrentCellKey, for at most 10 cells with
	 * least-recently-used eviction. hasCongestion keeps up to the last 30 samples per list and
	 * compares each run's average against it.
	 */
	private final LruCache<String, LinkedList<Long>> mCongestionMap = new LruCache<String, LinkedList<Long>>(10);
	/**
	 * Age after which getStatus treats the stored status as expired: 60 000 ms.
	 */
	private static final long TIME_DELTA_IN_MS = 60 * 1000;
	/**
	 * Set by prepareRequest to the cell id (or the CDMA base longitude), a dash and the subtype,
	 * e.g. "42-13". It stays empty until a cell location is read, and the empty key never gets a
	 * history list.
	 */
	private String mCurrentCellKey = "";
	/**
	 * Network type and subtype seen by the previous hasCongestion run. A change clears the
	 * AnaBitRateCalculator before its averages are read.
	 */
	private int mCurrentNetworkType = -1;
	private int mCurrentCellSubType = 0;
	/**
	 * Cache of getTcpBufferSize results keyed by the subtype as a decimal string. An entry is
	 * stored once and then returned as is, including defaults kept after a failed read.
	 */
	private final Hashtable<String, Long[]> mTcpBufferTable = new Hashtable<String, Long[]>();
	/**
	 * Keeps a second detection thread from starting. startDetection sets it and the thread's
	 * finally block clears it.
	 */
	private volatile boolean mCongRunning = false;
	/**
	 * Starts true and is overwritten by the hostname verifier on each HTTPS handshake. While it is
	 * false invokeHttpRequest uses http, so the verifier does not run and the value stays false.
	 */
	private boolean mHostNameVerified = true;
	private HostnameVerifier mHostnameVerifier;
	/**
	 * Level meaning the server gave no usable cell load, so the client decides from its own
	 * measurements. It lies outside the 0 to 2 range stored for callers.
	 */
	private static final int RESULT_RETRY = 3;
	/**
	 * Made once per process: 40 random digits sent as the echo query parameter in every HTTP
	 * probe.
	 */
	private static final String sEchoPayload = randomString(40);
	private static final String PARAM_ECHO = "echo";
	private final ConnectivityManager mConnectivityManager;
	private static AkaNetworkQualityHandler sInstance;
	
	
	/**
	 * Returns the a AkaNetworkQualityHandler instance.
	 * 
	 * @param context
	 *            The context.
	 */
	public static synchronized AkaNetworkQualityHandler getInstance(Context context) {
		// The constructor keeps only the application context, so the first caller's context is not
		// held. Later calls ignore their argument.
		if (sInstance == null) {
			sInstance = new AkaNetworkQualityHandler(context);
		}
		
		return sInstance;
	}
	
	/**
	 * @param context
	 * @return current network quality status.
	 */
	public static AnaNetworkQualityStatus getNetworkQuality(Context context) {
		// getStatus may schedule a new detection, so reading the quality can start background
		// probing.
		return AkaNetworkQualityHandler.getInstance(context).getStatus();
	}
	
	/**
	 * This method will start the background thread to start detecting the Ping time.
	 * @param context
	 */
	public static void startNQDetection(Context context) {
		getInstance(context).startDetection();
	}
	
	private AkaNetworkQualityHandler(Context context) {
		mContext = context.getApplicationContext();
		// Seeds the table so that getStatus and canDownload always find an entry.
		mCongestionTable.put(CONGESTION_FLAG, new AnaNetworkQualityStatus());
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Starts the background congestion detection thread, which runs while congestion control is enabled and the
	 * app is in the foreground.
	 */
	public synchronized void startDetection() {
		
		// If Congestion control is not enabled return and do nothing
		if (!AnaUtils.isCongestionControlEnabled()) {
			return;
		}
		
		// The check and the set happen under the instance lock, so concurrent callers start at
		// most one thread.
		if (!mCongRunning) {
			mCongRunning = true;
			final Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// An initial single-ping pass gives a result before the configured loop
						// starts. Because pingCount is 1, its first sample is kept.
						hasCongestion(1, true);
						final int pingCount = AnaUtils.getNetworkQualityPingCount(mContext);
						final int time = 1000 * AnaUtils.getNetworkQualityFrequency(mContext);
						// Each cycle runs pingCount pings and then sleeps for the configured
						// frequency in seconds. The loop ends when congestion control is disabled
						// or the app leaves the foreground; an interruption or other exception
						// also ends it.
						while (AnaUtils.isCongestionControlEnabled()
								&& VocAccelerator.getInstance().isAppInForeground()) {
							hasCongestion(pingCount, true);
							Thread.sleep(time);
						}
					} catch (Exception e) {
						Logger.e("AkaSdkLogger-map", LOGTAG + ": startDetection", e);
					} finally {
						setCongestionRunning(false);
					}
				}
			});
			
			t.start();
		}
	}
	
	/**
	 * @return the mCongRunning
	 */
	private synchronized boolean isCongestionRunning() {
		return mCongRunning;
	}
	
	/**
	 * @param isCongRunning
	 *            the isCongRunning to set
	 */
	private synchronized void setCongestionRunning(boolean isCongRunning) {
		this.mCongRunning = isCongRunning;
	}
	
	public void reset() {
		mCongestionTable.put(CONGESTION_FLAG, new AnaNetworkQualityStatus());
	}
	
	/**
	 * @return the current network quality status; an expired status is marked unknown and a new detection is
	 *         started.
	 */
	private AnaNetworkQualityStatus getStatus() {
		AnaNetworkQualityStatus status = mCongestionTable.get(CONGESTION_FLAG);
		
		// The returned object is the stored one, so setting networkQuality to -1 here also changes
		// what canDownload reports until the next update. If the loop is already running,
		// startDetection returns at once.
		if ((System.currentTimeMillis() - status.timeStamp) > TIME_DELTA_IN_MS) {
			// Flag has expired.
			status.networkQuality = -1;
			VocAccelerator.getInstance().submitTask(new Runnable() {
				
				@Override
				public void run() {
					startDetection();
				}
			});
		}
		
		return status;
		
	}
	
	/**
	 * @return the current network quality level
	 */
	private int canDownload() {
		return mCongestionTable.get(CONGESTION_FLAG).networkQuality;
		
	}
	
	private int getReadTimeOutForNetwork(final int connectionType) {
		// 600 is kept only when the generation string matches none of the checks below. Subtype 0,
		// which getCurrentNetworkSubType returns when there is no active network, uses the 4G
		// timeout.
		int timeout = 600;
		String mobileNw = AnaUtils.getNetworkGen(connectionType);
		
		if (connectionType == 0) {
			timeout = AnaUtils.get4GTestTimeout(mContext);
		} else if (mobileNw.toLowerCase().contains("2g")) {
			timeout = AnaUtils.get2GTestTimeout(mContext);
		} else if (mobileNw.toLowerCase().contains("3g")) {
			timeout = AnaUtils.get3GTestTimeout(mContext);
		} else if (mobileNw.toLowerCase().contains("3.5g")) {
			timeout = AnaUtils.get3_5GTestTimeout(mContext);
		} else if (mobileNw.toLowerCase().contains("4g")) {
			timeout = AnaUtils.get4GTestTimeout(mContext);
		}
		
		return timeout;
	}
	
	/**
	 * Runs a five-ping pass on the caller's thread, which may block through the ping sleeps, and
	 * only while the background loop is idle. isLastPing false means no broadcast is sent.
	 */
	public void detectCongestion() {
		try {
			if (!isCongestionRunning()) {
				hasCongestion(5, false);
			}
		} catch (Exception e) {
			Logger.e("AkaSdkLogger-map", LOGTAG + ": detectCongestion", e);
		}
		
	}
	
	public String getResponseStr() {
		// The millisecond fields are fixed at -1; only the level comes from the stored status.
		return "-1ms,-1 ms, cong:" + canDownload();
	}
	
	private boolean isCongestionCheckEnabled() {
		return AnaUtils.isCongestionControlEnabled();
	}
	
	/**
	 * Measures once and stores the result through updateNetworkQuality. The level is -1 when
	 * checks are off or WiFi tests are disabled on WiFi. Positive cached averages from
	 * AnaBitRateCalculator are used as they are; otherwise it pings up to pingCount times. A level
	 * the server reports through Cellload ends the pinging early; otherwise the bit rates are
	 * averaged and, in the middle band, weighed with a random draw and the trend against this
	 * cell's history.
	 */
	private void hasCongestion(int pingCount, boolean isLastPing) {
		final int pingIntervalTime = AnaUtils.getNetworkQualityPingFrequency(mContext) * 1000; // seconds to ms
		final String method = AnaUtils.getNetworkQualityMethod(mContext);
		CongResponse resp = new CongResponse();
		final AnaBitRateCalculator brc = AnaBitRateCalculator.getInstance();
		int congLevel = -1;
		long averageBitrate = -1;
		long averageRtt = -1;
		String gen = "";
		int totalRespTime = 0;
		// numOfSample starts at 1 and is raised after each use, so pingRtt is a running mean.
		// Response times of 100 then 200 give 100/1, then 300/2 = 150 ms.
		int numOfSample = 1;
		AnaNetworkQualityStatus status = new AnaNetworkQualityStatus();
		
		int currentNetworkType = -1;
		// WiFi wins if both report connected; the type is -1 when neither is connected.
		if (AnaUtils.isWifiConnected(mContext)) {
			currentNetworkType = ConnectivityManager.TYPE_WIFI;
		} else if (AnaUtils.isCellularConnected(mContext)) {
			currentNetworkType = ConnectivityManager.TYPE_MOBILE;
		}
		status.networkType = currentNetworkType;
		
		int subType = getCurrentNetworkSubType();
		// The previous run's type and subtype are compared before being overwritten below, so a
		// network change clears the calculator whose averages are read further down.
		if ((mCurrentNetworkType != currentNetworkType) || (mCurrentCellSubType != subType)) {
			brc.clear();
		}
		
		mCurrentCellSubType = subType;
		mCurrentNetworkType = currentNetworkType;
		
		if (!isCongestionCheckEnabled()) {
			// Network Congestion test is not enabled
			congLevel = -1;
			averageRtt = -1;
			status.networkQuality = -1;
			mCongestionTable.put(CONGESTION_FLAG, status);
		} else {
			/* Check if user has disabled Network Quality tests over WiFi */
			if (!AnaUtils.isCongestionControlEnabledWifi(mContext) && AnaUtils.isWifiConnected(mContext)) {
				congLevel = -1;
				averageRtt = -1;
				status.networkQuality = -1;
			} else {
				// Thresholds are divided by 1000 to match downloadSpeed's per-millisecond rates.
				// Both come from the subtype's generation, with defaults when it matches no known
				// generation.
				final long highThreshold = getHighThreshold(mCurrentCellSubType) / 1000;
				final long lowThreshold = getLowThreshold(mCurrentCellSubType) / 1000;
				gen = AnaUtils.getNetworkGen(mCurrentCellSubType);
				ArrayList<Long> xAxisValues = null;
				ArrayList<Long> yAxisValues = null;
				Trendline trendLine = null;
				boolean isSlopeSet = false;
				double progressiveDegradation = 0.0;
				averageBitrate = brc.getAverageBitRate();
				averageRtt = brc.getAverageRTT();
				// Pinging happens only when the calculator lacks a positive bit rate or RTT. If no
				// trend gets built, averageBitrate keeps the calculator's value for the checks
				// below.
				if (averageBitrate <= 0 || averageRtt <= 0) {
					xAxisValues = new ArrayList<Long>(5);
					yAxisValues = new ArrayList<Long>(5);
					int lastCongLevel = RESULT_RETRY;
					int pingRtt = 0;
					int count = 0;
					for (; count < pingCount; count++) {
						try {
							// prepareRequest must run first because it sets mCurrentCellKey and
							// creates the cell's history list, which the sample step below reads.
							// For TCP, its output is the probe line.
							final String request = prepareRequest();
							if (method.equalsIgnoreCase("tcp")) {
								resp = invokeTcpRequest(request);
							} else {
								resp = invokeHttpRequest();
							}
							lastCongLevel = resp.congLevel;
							long bitRate = resp.bitRate;
							
							if (resp.responseTime > 0) {
								totalRespTime += resp.responseTime;
								pingRtt = (totalRespTime / numOfSample);
								numOfSample++;
							}
							
							// A timeout (bitRate 0) publishes level 2 at once and skips the sleep.
							// Any other failure (-1) adds no sample and also skips the sleep, so
							// the next ping follows immediately.
							if (bitRate == 0) {
								// Request timed out: report poor quality and keep pinging.
								updateNetworkQuality(status, 2, -1, AnaUtils.getNetworkGen(mCurrentCellSubType),
										isLastPing);
								congLevel = 2;
								continue;
							}
							// The first ping's rate is used only when it is the only ping;
							// pingCount 5 keeps at most four samples. x is the time in whole
							// seconds, for the Trendline.
							if ((bitRate > 0) && ((count > 0) || (pingCount == 1))) {
								yAxisValues.add(bitRate);
								xAxisValues.add(System.currentTimeMillis() / 1000);
								if (mCongestionMap.get(mCurrentCellKey) != null) {
									final LinkedList<Long> bandwidth = mCongestionMap.get(mCurrentCellKey);
									// Caps the cell history at 30 by dropping the oldest sample
									// before appending.
									if (bandwidth.size() == 30) {
										bandwidth.removeFirst();
									}
									bandwidth.addLast(bitRate);
								}
								
								if (lastCongLevel != RESULT_RETRY) {
									// if cong is known dont bother pinging the server any more. return the
									// result
									congLevel = lastCongLevel;
									break;
								}
								
								// do not sleep if it is the last ping
								if ((count + 1) < pingCount) {
									Thread.sleep(pingIntervalTime);
								}
							}
						} catch (Exception e) {
							Logger.e("AkaSdkLogger-map", LOGTAG + ": hasCongestion(): ", e);
						}
					}
					
					// A trend is built only when no server level came back, the loop ran to
					// pingCount and at least one sample exists. progressiveDegradation is the
					// percent change of this run's average from the cell history, which already
					// holds this run's samples: a history of 1000 and a run of 600 give -40.
					if ((lastCongLevel == RESULT_RETRY) && (count >= pingCount) && (yAxisValues.size() > 0)) {
						trendLine = new Trendline(yAxisValues, xAxisValues);
						if ((mCongestionMap.get(mCurrentCellKey) != null)
								&& (calculateAverage(mCongestionMap.get(mCurrentCellKey)) > 0)) {
							progressiveDegradation = (trendLine.avg - calculateAverage(mCongestionMap
									.get(mCurrentCellKey)))
									/ (double) calculateAverage(mCongestionMap.get(mCurrentCellKey));
							progressiveDegradation = progressiveDegradation * 100;
						}
						averageBitrate = trendLine.avg;
					}
					// averageRtt becomes the running mean; when no ping reported a response time
					// it is 0.
					averageRtt = pingRtt;
					// Marks that this run measured by pinging, which enables the randomised
					// middle-band check. Cached averages take the plain stable branch instead.
					isSlopeSet = true;
				}
				
				// With no positive bit rate the level is whatever the loop last set: -1 if
				// nothing, 2 after a timeout, or the server's level after an early break.
				if (averageBitrate > 0) {
					if (averageBitrate >= highThreshold) {
						// good
						congLevel = 0;
					} else if (averageBitrate <= lowThreshold) {
						// poor
						congLevel = 2;
					} else if (isSlopeSet) {
						// How far the rate sits below the high threshold, as a percent of the
						// band. High 1000, low 500 and rate 600 give (400*100)/500 = 80.
						long localCongestionValue = ((highThreshold - averageBitrate) * 100)
								/ (highThreshold - lowThreshold);
						Random random = new Random();
						int randomNumber = random.nextInt(100);
						
						// Checked against nextInt(100), which draws 0 to 99. Values of 80 or more
						// give level 2 for 41 of 100 draws, 60 to 79 for 21, 40 to 59 for 6, 21 to
						// 39 for none, and 20 or less for 1.
						if ((localCongestionValue >= 80 && randomNumber <= 40)
								|| (localCongestionValue >= 60 && randomNumber <= 20)
								|| (localCongestionValue >= 40 && randomNumber <= 5)
								|| (localCongestionValue <= 20 && randomNumber == 0)) {
							congLevel = 2;
						} else {
							congLevel = 1;
						}
						// check if values are to be corrected for slope
						if (congLevel == 1) {
							// A stable result turns poor in three cases: the stored level was poor
							// and the rate is below history, the rate fell over 30% with a slope
							// below -50, or it fell over 60% with any falling slope.
							// progressiveDegradation stays 0 when no trend was built, so these
							// checks short-circuit before trendLine is read.
							if (((mCongestionTable.get(CONGESTION_FLAG).networkQuality == 2) && (progressiveDegradation < 0))
									|| ((progressiveDegradation < -30) && (trendLine.slope < -50))
									|| ((progressiveDegradation < -60) && (trendLine.slope < 0))) {
								congLevel = 2;
							}
						}
					} else {
						// stable
						congLevel = 1;
					}
				}
			}
		}
		// Each completed run ends here, so the timestamp is renewed even for a -1 result. After
		// timeouts this is a further update of the same status object.
		updateNetworkQuality(status, congLevel, (int) averageRtt, gen, isLastPing);
	}
	
	private void updateNetworkQuality(AnaNetworkQualityStatus status, int congLevel, int rtt, String gen,
			boolean isLastPing) {
		// If congestion status has changed
		if ((congLevel != mCongestionTable.get(CONGESTION_FLAG).networkQuality) && isLastPing) {
			mContext.sendBroadcast(AkaStatusHelper.createCongestionStatusIntent(mContext, congLevel));
		}
		status.networkQuality = congLevel;
		status.rtt = rtt;
		status.networkSubType = mCurrentCellSubType;
		status.networkGen = gen;
		status.timeStamp = System.currentTimeMillis();
		mCongestionTable.put(CONGESTION_FLAG, status);
		Logger.dd("AkaSdkLogger-map", "NetworkQualityStatus: " + status.toString());
	}
	
	/**
	 * Integer mean of the list. An empty list gives 0, which hasCongestion treats as no history.
	 */
	private long calculateAverage(LinkedList<Long> congestionEntry) {
		long average = 0;
		int size = congestionEntry.size();
		if (size > 0) {
			for (Long entry : congestionEntry) {
				average += entry;
			}
			
			average = average / congestionEntry.size();
		}
		
		return average;
	}
	
	/**
	 * Reads comma-separated key=value fields such as "Cellload=75". With thresholds of 70 and 30,
	 * a load of 75 gives 2, 30 or less gives 0, and anything in between gives 1. A missing, zero
	 * or negative load leaves RESULT_RETRY; a field without '=' or with a non-numeric value throws
	 * to the caller.
	 */
	private int processResponse(String resp) throws NumberFormatException {
		Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis();
		
		long serverTimeMs = 0;
		long cellLoad = 0;
		int congLevel = RESULT_RETRY;
		if (resp != null) {
			String[] parts = resp.split(",");
			
			for (String part : parts) {
				if (part.startsWith("Cellload")) {
					String str[] = part.split("=");
					cellLoad = Integer.parseInt(str[1]);
					if (cellLoad > 0) {
						int highThreshold = AnaUtils.getCongestionControlHighThreshold(mContext);
						int lowThreshold = AnaUtils.getCongestionControlLowThreshold(mContext);
						if (cellLoad >= highThreshold) {
							congLevel = 2;
						} else if (cellLoad <= lowThreshold) {
							congLevel = 0;
						} else if ((cellLoad > lowThreshold) && (cellLoad < highThreshold)) {
							congLevel = 1;
						}
					}
				} else if (part.startsWith("ServerTS")) {
					// Server timestamp, parsed but not used
					String str[] = part.split("=");
					serverTimeMs = Long.parseLong(str[1]);
				}
			}
		}
		return congLevel;
	}
	
	/**
	 * Builds fields that each start with a comma, e.g. ",Cellid=42,Lac=7"; values of -1 are left
	 * out. As a side effect it refreshes mCurrentCellSubType and mCurrentCellKey and creates an
	 * empty history list for a new cell. Without a cell location the key keeps its previous value,
	 * and any failure returns whatever was built so far.
	 */
	private String prepareRequest() {
		StringBuilder sb = new StringBuilder();
		CellLocation cell;
		try {
			TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			int cellid, lac, subType, basId, baseLat, basLong;
			String ip = "";
			cell = null;
			if (manager != null) {
				cell = manager.getCellLocation();
			}
			ip = getLocalIpAddress();
			if (cell != null) {
				if (cell instanceof GsmCellLocation) {
					cellid = ((GsmCellLocation) cell).getCid();
					if (cellid > -1) {
						sb.append(",Cellid=").append(cellid);
					}
					lac = ((GsmCellLocation) cell).getLac();
					if (lac > -1) {
						sb.append(",Lac=").append(lac);
					}
					mCurrentCellSubType = subType = getCurrentNetworkSubType();
					mCurrentCellKey = cellid + "-" + subType;
					if (mCongestionMap.get(mCurrentCellKey) == null) {
						mCongestionMap.put(mCurrentCellKey, new LinkedList<Long>());
					}
				} else if (cell instanceof CdmaCellLocation) {
					basId = ((CdmaCellLocation) cell).getBaseStationId();
					baseLat = ((CdmaCellLocation) cell).getBaseStationLatitude();
					basLong = ((CdmaCellLocation) cell).getBaseStationLongitude();
					if (basId > -1) {
						sb.append(",BaseId=").append(basId);
					}
					if (baseLat > -1) {
						sb.append(",BaseLat=").append(baseLat);
					}
					if (basLong > -1) {
						sb.append(",BaseLong=").append(basLong);
					}
					mCurrentCellSubType = subType = getCurrentNetworkSubType();
					mCurrentCellKey = basLong + "-" + subType;
					if (mCongestionMap.get(mCurrentCellKey) == null) {
						mCongestionMap.put(mCurrentCellKey, new LinkedList<Long>());
					}
				}
			}
			
			if (ip.length() > 0) {
				sb.append(",Ip=").append(ip);
			}
		} catch (Exception e) {
			// Cant do much if exception occurs.
		}
		
		return sb.toString();
	}
	
	private int getCurrentNetworkSubType() {
		NetworkInfo nwInfo = mConnectivityManager.getActiveNetworkInfo();
		// Subtype of the active network, or 0 when there is none.
		return (nwInfo != null) ? nwInfo.getSubtype() : 0;
	}
	
	private String getLocalIpAddress() {
		// Ends with the last non-loopback address in interface enumeration order, or empty when
		// there is none or a SocketException occurs.
		String ipAddress = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ipAddress = inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Logger.e("AkaSdkLogger-map", LOGTAG + ": " + ex.toString());
		}
		
		return ipAddress;
	}
	
	/**
	 * bitRate 0 means the read timed out and -1 any other I/O failure, a connection closed before
	 * the reply included; the level then stays RESULT_RETRY. Either way the shared socket is
	 * closed so the next ping reconnects. Exceptions other than IOException pass to the caller's
	 * per-ping handler.
	 */
	private CongResponse invokeTcpRequest(String url) {
		final int curNetworkType = getCurrentNetworkSubType();
		final String server = AnaUtils.getCongestionControlServer(mContext);
		final int port = AnaUtils.getCongestionControlPort(mContext);
		AnaUtils.getCongestionControlRetryInterval(mContext);
		final int readTimeOut = getReadTimeOutForNetwork(getCurrentNetworkSubType());
		int respflag = RESULT_RETRY;
		long bitRate = -1;
		long rtt = 0;
		ConnectionHandler cHandler = ConnectionHandler.getInstance();
		String value = null;
		// Timing starts before sendRequest, so on a fresh socket rtt includes connection setup.
		long curReqTime = System.currentTimeMillis();
		
		try {
			cHandler.sendRequest(server, port, url, readTimeOut);
			// Read from server for response from server.
			value = cHandler.readResponse();
			if (value == null) {
				throw new EOFException("connection closed by the server");
			}
			
			long respTime = System.currentTimeMillis();
			respflag = processResponse(value);
			rtt = (respTime - curReqTime);
			// Clamped to 1 ms so that downloadSpeed never divides by zero on this path.
			if (rtt <= 0) {
				rtt = 1;
			}
			bitRate = downloadSpeed("tcp", (value.getBytes().length) * 8 * 2, rtt, curNetworkType);
		} catch (IOException e) {
			Logger.e("AkaSdkLogger-map", LOGTAG + ": invokeTcpRequest(): ", e);
			
			bitRate = -1;
			if (e instanceof SocketTimeoutException) {
				// This is timeout. Set it to 0
				bitRate = 0;
			}
			
			cHandler.forceNewSocketCreation();
		}
		
		// rtt becomes responseTime and feeds hasCongestion's running mean. It stays 0 after a
		// failure, and the mean skips it.
		return new CongResponse(respflag, bitRate, rtt);
	}
	
	class NullHostNameVerifier implements HostnameVerifier {
		
		@Override
		public boolean verify(String hostname, SSLSession session) {
			if (hostname.equals("127.0.0.1")) {
				AkaLogger.in("AkaSdkLogger-map", "NullHostNameVerifier Approving certificate for " + hostname);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Sends a GET to the configured URI and reports bitRate 0 on timeout, -1 on other failures or
	 * on a status other than 200 or 204, and otherwise a rate from the measured time. congLevel
	 * stays RESULT_RETRY, so HTTP probes never end the ping loop early.
	 */
	private CongResponse invokeHttpRequest() {
		CongResponse resp = new CongResponse(RESULT_RETRY, -1, -1);
		final int curNetworkType = getCurrentNetworkSubType();
		final int connectionType = getCurrentNetworkSubType();
		AnaUtils.getNetworkGen(connectionType);
		final int readTimeOut = getReadTimeOutForNetwork(curNetworkType);
		URL url = null;
		InputStream in = null;
		
		int statusCode = 0;
		HttpURLConnection urlConnection = null;
		
		Uri.Builder builder;
		String urlStr = "";
		try {
			final String networkQualityMethod = AnaUtils.getNetworkQualityMethod(mContext);
			String scheme = "http://";
			// https is used unless the configured method is "http" or an earlier hostname check
			// failed.
			if (mHostNameVerified && !networkQualityMethod.equals("http")) {
				scheme = "https://";
			}
			// The scheme is prefixed to the configured URI and the echo parameter with its 40
			// digits is appended.
			builder = new Uri.Builder().encodedPath(scheme + AnaUtils.getNetworkQualityUri(mContext));
			builder.appendQueryParameter(PARAM_ECHO, sEchoPayload);
			urlStr = builder.toString();
			url = new URL(urlStr);
			TrafficStats.getUidRxBytes(mContext.getApplicationInfo().uid);
			int bLen = 0;
			urlConnection = (HttpURLConnection) url.openConnection();
			// set the ama header
			final String ama = AkaHttpUtils.getAMCHeaderString(false);
			if (!TextUtils.isEmpty(ama)) {
				urlConnection.setRequestProperty("Akamai-Mobile-Connectivity", ama);
			}
			if (!TextUtils.isEmpty(VocAccelerator.sPackageName)) {
				urlConnection.setRequestProperty("Akamai-Referrer", VocAccelerator.sPackageName);
			}
			
			urlConnection.setRequestProperty("x-akamai-log", "false");
			urlConnection.setRequestProperty("x-user-type", "sdk");
			
			// The cell-info header and the hostname verifier are set only for HTTPS connections.
			// The verifier is created once and reused.
			if (urlConnection instanceof HttpsURLConnection) {
				if (!TextUtils.isEmpty(mCurrentCellKey)) {
					final String carrier = AnaUtils.getCarrier(mContext);
					
					urlConnection.setRequestProperty("Akamai-Cell-Info",
							TextUtils.isEmpty(carrier) ? mCurrentCellKey : (carrier + "/" + mCurrentCellKey));
				}
				if (mHostnameVerifier == null) {
					mHostnameVerifier = new javax.net.ssl.HostnameVerifier() {
						
						@Override
						public boolean verify(String hostname, SSLSession session) {
							// Delegates to the platform default verifier and records its verdict,
							// which decides the scheme of later probes.
							mHostNameVerified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname,
									session);
							
							return mHostNameVerified;
						}
					};
				}
				((HttpsURLConnection) urlConnection).setHostnameVerifier(mHostnameVerifier);
			}
			
			urlConnection.setReadTimeout(readTimeOut);
			urlConnection.setUseCaches(false);
			// getResponseCode performs the request. Any code other than 200 or 204 is saved in
			// preferences with the time, and a success removes both values.
			statusCode = urlConnection.getResponseCode();
			SharedPreferences.Editor pref = AnaUtils.getSDKSharedPreferences(mContext).edit();
			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
				in = new BufferedInputStream(urlConnection.getInputStream());
				
				byte[] bytes = new byte[8192];
				try {
					int readCount = 0;
					// The body is drained in full so that bLen counts every byte received.
					while ((readCount = in.read(bytes)) != -1) {
						bLen += readCount;
					}
					
					// Elapsed time comes from these two response headers, not a local clock. A
					// missing header makes parseLong throw, and the catch-all sets bitRate to -1;
					// a zero elapsed time does the same through downloadSpeed's division.
					final long startTS = Long.parseLong(urlConnection.getHeaderField("X-Android-Sent-Millis"));
					final long endTS = Long.parseLong(urlConnection.getHeaderField("X-Android-Received-Millis"));
					TrafficStats.getUidRxBytes(mContext.getApplicationInfo().uid);
					long timeTakeninMS = (endTS - startTS);
					
					resp.bitRate = downloadSpeed("htp", bLen, timeTakeninMS, curNetworkType);
					resp.responseTime = timeTakeninMS;
					
					try {
						pref.remove("last_ping_fail_ec");
						pref.remove("last_ping_fail_ts");
						pref.apply();
					} catch (Exception e) {
						/* do nothing */
					}
				} catch (IOException e) {
					resp.bitRate = -1;
					if (e instanceof SocketTimeoutException) {
						// This is timeout. Set it to 0
						resp.bitRate = 0;
					}
				} catch (Exception e) {
					// catch-all trap
					resp.bitRate = -1;
				}
			} else {
				pref.putInt("last_ping_fail_ec", statusCode);
				pref.putLong("last_ping_fail_ts", System.currentTimeMillis());
				pref.apply();
			}
		} catch (IOException ex) {
			// In case we have an exception, set byte read count to -1
			resp.bitRate = -1;
			if (ex instanceof SocketTimeoutException) {
				// This is timeout. Set it to 0
				resp.bitRate = 0;
			}
		} catch (Exception e) {
			/* catch-all trap */
			resp.bitRate = -1;
			resp.responseTime = -1;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					/* do nothing */
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return resp;
	}
	
	/**
	 * Takes the smaller of the first getTcpBufferSize entry and the subtype's default, both in
	 * bits, and divides by the elapsed milliseconds. On 4G with a larger system buffer, 511104
	 * bits over 100 ms gives 5111.
	 */
	private long downloadSpeed(String key, long bytesRead, long timeDiffInMS, int networkType) {
		long bitRate = bytesRead;
		final long defaultTcpBufferSize = getDefaultTcpBufferSize(getCurrentNetworkSubType());
		
		Long[] tcpBuffers = getTcpBufferSize();
		
		if ((tcpBuffers.length > 0) && (tcpBuffers[0] < defaultTcpBufferSize)) {
			bitRate = tcpBuffers[0];
		} else {
			bitRate = defaultTcpBufferSize;
		}
		
		bitRate = bitRate / timeDiffInMS;
		
		return bitRate;
	}
	
	private String displayString(long value) {
		// Scales a bit rate by powers of 1024 with integer division; 3 000 000 gives "2 Mbit-sec".
		if (value < 1024) {
			return value + " " + "bit-sec";
		} else if (value > 1024 && value < 1024 * 1024) {
			return value / 1024 + " Kbit-sec";
		} else if (value > 1024 * 1024 && value < 1024 * 1024 * 1024) {
			return value / (1024 * 1024) + " Mbit-sec";
		} else if (value > 1024 * 1024 * 1024) {
			return value / (1024 * 1024 * 1024) + " Gbit-sec";
		}
		
		return "???";
	}
	
	/**
	 * Generates a random string of {@code idLen} digits (0-8).
	 * 
	 * @return
	 */
	private static String randomString(int idLen) {
		final Random rand = new Random();
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < idLen; i++) {
			final int n = rand.nextInt(9);
			sb.append(n);
		}
		return sb.toString();
	}
	
	private long getHighThreshold(final int mobileNwtype) {
		// The generation comes from the subtype. A generation containing none of 2g, 3.5g, 3g or
		// 4g keeps AkaConstants.ONE_MB.
		String gen = AnaUtils.getNetworkGen(mobileNwtype);
		long congHighThreshold = AkaConstants.ONE_MB;
		if (gen.toLowerCase().contains("2g")) {
			congHighThreshold = AnaUtils.getEDGECongHighThreshold(mContext);
		} else if (gen.toLowerCase().contains("3g")) {
			congHighThreshold = AnaUtils.get3GCongHighThreshold(mContext);
		} else if (gen.toLowerCase().contains("3.5g")) {
			congHighThreshold = AnaUtils.getHSPACongHighThreshold(mContext);
		} else if (gen.toLowerCase().contains("4g")) {
			congHighThreshold = AnaUtils.getLTECongHighThreshold(mContext);
		}
		
		return congHighThreshold;
	}
	
	private long getLowThreshold(final int mobileNwtype) {
		String gen = AnaUtils.getNetworkGen(mobileNwtype);
		// Default of 524288 when the generation matches none of the cases below.
		long congLowThreshold = 512 * 1024;
		if (gen.toLowerCase().contains("2g")) {
			congLowThreshold = AnaUtils.getEDGECongLowThreshold(mContext);
		} else if (gen.toLowerCase().contains("3g")) {
			congLowThreshold = AnaUtils.get3GCongLowThreshold(mContext);
		} else if (gen.toLowerCase().contains("3.5g")) {
			congLowThreshold = AnaUtils.getHSPACongLowThreshold(mContext);
		} else if (gen.toLowerCase().contains("4g")) {
			congLowThreshold = AnaUtils.getLTECongLowThreshold(mContext);
		}
		
		return congLowThreshold;
	}
	
	private HttpsURLConnection pinCertsForMocking(HttpsURLConnection connection) throws CertificateException,
			NoSuchAlgorithmException, IOException, KeyManagementException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream caInput = mContext.getResources().openRawResource(R.raw.map);
		final Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
			AkaLogger.in("AkaSdkLogger-map", "ca=" + ((X509Certificate) ca).getSubjectDN());
		} finally {
			caInput.close();
		}
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] {new X509TrustManager() {
			
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				X509Certificate[] certificates = new X509Certificate[1];
				certificates[0] = (X509Certificate) ca;
				return certificates;
			}
			
			@Override
			public void checkClientTrusted(X509Certificate[] certificates, String authType) {
			}
			
			@Override
			public void checkServerTrusted(X509Certificate[] certificates, String authType)
					throws CertificateException {
				// Only accept chains signed by the pinned certificate
				if (certificates != null && certificates.length > 0) {
					try {
						certificates[certificates.length - 1].verify(ca.getPublicKey());
					} catch (Exception e) {
						throw new CertificateException(e);
					}
				}
			}
		}}, null);
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		connection.setHostnameVerifier(new NullHostNameVerifier());
		return connection;
	}
	
	/**
	 * One process-wide socket shared by all TCP probes. openConnection creates it on first use and
	 * reuses it afterwards; sendRequest writes one line and readResponse reads one line;
	 * forceNewSocketCreation drops it so the next request reconnects.
	 */
	private static class ConnectionHandler {
		
		private static ConnectionHandler sInstance = null;
		private final String LOGTAG = "ConnectionHandler";
		private Socket mSocket = null;
		private DataOutputStream mOutputToServer = null;
		private BufferedReader mInputFromServer = null;
		
		private ConnectionHandler() {
			
		}
		
		static synchronized ConnectionHandler getInstance() {
			if (sInstance == null) {
				sInstance = new ConnectionHandler();
			}
			
			return sInstance;
		}
		
		boolean sendRequest(String remoteHost, int port, String msg, int timeout) throws IOException {
			final boolean isConnected = openConnection(remoteHost, port, timeout);
			if (!isConnected) {
				return false;
			}
			// Each request is one line, matching readResponse's one-line reply.
			mOutputToServer.writeBytes(msg + '\n');
			return true;
		}
		
		String readResponse() throws IOException {
			// readLine returns null once the server has closed the stream, and invokeTcpRequest
			// turns that into an EOFException.
			return mInputFromServer.readLine();
		}
		
		/*
		 * Closes the current socket and streams so that the next request opens a new connection.
		 */
		synchronized void forceNewSocketCreation() {

			if (mSocket != null) {

				try {
					mInputFromServer.close();
					mOutputToServer.close();
					mSocket.close();
				} catch (IOException e) {
					Logger.e("AkaSdkLogger-map", LOGTAG + ": forceNewSocketCreation(): ", e);
				}
			}

			// The fields are cleared even if closing failed, so requiresNewConnection sees null
			// and reconnects.
			mInputFromServer = null;
			mOutputToServer = null;
			mSocket = null;
		}
		
		
		synchronized boolean openConnection(String remoteHost, int port, int timeout) {
			try {
				if (requiresNewConnection()) {
					mSocket = new Socket(remoteHost, port);
					// The timeout applies only to reads; the Socket constructor connects without
					// one.
					mSocket.setSoTimeout(timeout);
					mOutputToServer = new DataOutputStream(mSocket.getOutputStream());
					mInputFromServer = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
					return true;
				}
				
				return true;
			} catch (IOException e) {
				Logger.e("AkaSdkLogger-map", LOGTAG + ": openConnection(): ", e);
				return false;
			}
		}
		
		private boolean requiresNewConnection() throws IOException {
			if (mSocket != null) {
				// Socket.isConnected stays true after a successful connect even if the peer later
				// closes. A dead link is therefore usually found by a failed read and handled by
				// forceNewSocketCreation.
				if (!mSocket.isConnected()) {
					mInputFromServer.close();
					mOutputToServer.close();
					mSocket.close();
					return true;
				}
			} else {
				return true; // First time call
			}
			
			return false;
		}
		
		public void setTimeOut(int timeout) throws IOException {
			if (mSocket != null) {
				mSocket.setSoTimeout(timeout);
			}
		}
		
	}
	
	/**
	 * Result of one probe. congLevel is the server's level or RESULT_RETRY, bitRate is 0 on
	 * timeout and -1 on failure, and responseTime is in ms; every field defaults to -1.
	 */
	private static final class CongResponse {
		int congLevel = -1;
		long bitRate = -1;
		long responseTime = -1;
		
		CongResponse() {
			
		}
		
		CongResponse(int cong, long bitrate, long time) {
			this.congLevel = cong;
			this.bitRate = bitrate;
			this.responseTime = time;
		}
	}
	
	/**
	 * This class calculates and provides the progressiveDegradation test(slope)
	 * 
	 */
	private class Trendline {
		
		/**
		 * Least-squares line through (seconds, bit rate) points. For x of 10 and 11 and y of 100
		 * and 80 the sums give a slope of -20/1 = -20, an intercept of (180 + 420)/2 = 300, a
		 * start of 100 and a stop of 80; avg is the integer mean of y, 90.
		 */
		double slope;
		double intercept;
		double start;
		double stop;
		long avg;
		private int count;
		private long xAxisValuesSum;
		private long yAxisValuesSum;
		private long xxSum;
		private long xySum;
		private final ArrayList<Long> yAxisValues;
		private final ArrayList<Long> xAxisValues;
		
		/**
		 * The lists are kept by reference and must be non-empty and of equal length; an empty y
		 * list would divide by zero in initialize.
		 */
		Trendline(ArrayList<Long> yAxisValues, ArrayList<Long> xAxisValues) {
			this.yAxisValues = yAxisValues;
			this.xAxisValues = xAxisValues;
			initialize();
		}
		
		private void initialize() {
			// Calculate the count and the average and the sum of values
			count = yAxisValues.size();
			long sumYAxisValues = 0;
			for (long value : yAxisValues) {
				sumYAxisValues += value;
			}
			avg = sumYAxisValues / count;
			yAxisValuesSum = sumYAxisValues;
			
			// Calculate the sum of x values
			long sumXAxisValues = 0;
			for (long value : xAxisValues) {
				sumXAxisValues += value;
			}
			xAxisValuesSum = sumXAxisValues;
			
			// Calculate sxx and sxy
			xxSum = 0;
			xySum = 0;
			for (int i = 0; i < count; i++) {
				xySum += xAxisValues.get(i) * yAxisValues.get(i);
				xxSum += xAxisValues.get(i) * xAxisValues.get(i);
			}
			
			// Calculate the slope, intercept, start and stop
			slope = calculateSlope();
			intercept = calculateIntercept();
			start = calculateStart();
			stop = calculateEnd();
		}
		
		private double calculateSlope() {
			try {
				// n*Sxy - Sx*Sy over n*Sxx - Sx squared, the standard least-squares slope.
				double leftHandSide = count * xySum - xAxisValuesSum * yAxisValuesSum;
				double rightHandSide = count * xxSum - xAxisValuesSum * xAxisValuesSum;
				
				// slope keeps its previous value, 0 on the first call, unless the denominator is
				// positive (it is 0 when every sample has the same time).
				if (rightHandSide > 0) {
					slope = leftHandSide / rightHandSide;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return slope;
		}
		
		private double calculateIntercept() {
			// Reads the slope field, so calculateSlope must run first, as initialize does.
			return (yAxisValuesSum - slope * xAxisValuesSum) / count;
		}
		
		private double calculateStart() {
			// Start and stop are the fitted line's values at the first and last sample times.
			return slope * xAxisValues.get(0) + intercept;
		}
		
		private double calculateEnd() {
			return slope * xAxisValues.get(count - 1) + intercept;
		}
	}
	/**
	 * @return the TCP buffer sizes (in bits) for the current network sub type.
	 */
	private Long[] getTcpBufferSize() {
		// Fills all three entries with the subtype's default, then reads the platform's buffer
		// string. On Lollipop and later it comes from the matching connected network's
		// LinkProperties through reflection; on older versions it comes from a system property
		// chosen for WiFi or the cell type. The first three comma-separated byte counts are
		// multiplied by 8, and the result is cached per subtype whatever the outcome.
		final int nwType = getCurrentNetworkSubType();
		final String nwTypeKey = Integer.toString(nwType);
		Long[] tcpBuffers = null;
		// Check whether we have already computed it
		if (mTcpBufferTable.containsKey(nwTypeKey)) {
			tcpBuffers = mTcpBufferTable.get(nwTypeKey);
		} else {
			String bufSize = null;
			long tcpRWDefaultBufSize = getDefaultTcpBufferSize(nwType);
			tcpBuffers = new Long[] {tcpRWDefaultBufSize, tcpRWDefaultBufSize, tcpRWDefaultBufSize};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					Network[] networks = mConnectivityManager.getAllNetworks();
					// Only the first connected network of the active type is read; the loop breaks
					// after it whether or not parsing succeeded.
					for (Network network : networks) {
						NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
						if (networkInfo != null && (networkInfo.getType() == activeNetwork.getType())
								&& networkInfo.isConnected()) {
							LinkProperties linkProperties = mConnectivityManager.getLinkProperties(network);
							try {
								// Reflection calls getTcpBufferSizes. Any failure, including a
								// string with fewer than three fields, is logged and leaves the
								// entries not yet replaced at their defaults.
								String osVersionTcpBufferVal = (String) linkProperties.getClass()
										.getMethod("getTcpBufferSizes", (Class[]) null)
										.invoke(linkProperties, (Object[]) null);
								if (!TextUtils.isEmpty(osVersionTcpBufferVal)) {
									String[] arr = osVersionTcpBufferVal.split(",");
									if (arr.length > 0) {
										tcpBuffers[0] = Long.parseLong(arr[0]) * 8;
										tcpBuffers[1] = Long.parseLong(arr[1]) * 8;
										tcpBuffers[2] = Long.parseLong(arr[2]) * 8;
									}
								}
							} catch (Exception e) {
								Logger.d("AkaSdkLogger-map", LOGTAG + ": getTcpBufferSize(): " + e);
							}
							break;
						}
					}
				}
			} else {
				// Below ICE_CREAM_SANDWICH_MR1 the defaults are kept as they are.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					// The system property values are in bytes. Convert them to bits.
					if (AnaUtils.isWifiConnected(mContext)) {
						bufSize = "net.tcp.buffersize.wifi";
					} else if (AnaUtils.isCellularConnected(mContext)) {
						// Android provides different keys for each cell type.
						bufSize = AnaUtils.getTcpBufferProperty(nwType);
					}
					
					try {
						if (!TextUtils.isEmpty(bufSize)) {
							final String tcpBufferSizeStr = AnaUtils.getProperty(bufSize);
							if (!TextUtils.isEmpty(tcpBufferSizeStr)) {
								final String[] arr = tcpBufferSizeStr.split(",");
								if (arr.length > 0) {
									tcpBuffers[0] = Long.parseLong(arr[0]) * 8;
									tcpBuffers[1] = Long.parseLong(arr[1]) * 8;
									tcpBuffers[2] = Long.parseLong(arr[2]) * 8;
								}
							}
						}
						
					} catch (Exception e) {
						/*
						 * Keep the default values
						 */
						Logger.d("AkaSdkLogger-map", LOGTAG + ": getTcpBufferSize(): " + e);
					}
				}
			}
			
			mTcpBufferTable.put(nwTypeKey, tcpBuffers);
		}
		
		return tcpBuffers;
	}
	
	
	/**
	 * Subtype 0 gives 511104 on WiFi and 63888 otherwise. For any other subtype the generation is
	 * looked up from the current subtype, not the argument: 4g keeps 511104, 3.5g gives 255552, 3g
	 * 127776, and 2g or an unknown generation 63888.
	 */
	private long getDefaultTcpBufferSize(final int networkType) {
		
		long tcpBufferSize = DEFAULT_RWIN_10_30MBPS;
		
		if (networkType != 0) {
			final String gen = AnaUtils.getNetworkGen(getCurrentNetworkSubType());
			
			if (!gen.equalsIgnoreCase("4g")) {
				tcpBufferSize = DEFAULT_RWIN_2MPBS;
			}
			if (gen.equalsIgnoreCase("3.5g")) {
				tcpBufferSize = DEFAULT_RWIN_2_15MBPS;
			}
			if (gen.equalsIgnoreCase("3g")) {
				tcpBufferSize = DEFAULT_RWIN_1_5MBPS;
			}
			if (!gen.equalsIgnoreCase("2g")) {
				return tcpBufferSize;
			}
		} else if (AnaUtils.isWifiConnected(mContext)) {
			/*
			 * NW is WiFi
			 */
			return tcpBufferSize;
		}
		
		return DEFAULT_RWIN_2MPBS;
	}
}
