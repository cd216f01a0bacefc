package com.akamai.mpulse.android.intercept;

import android.text.TextUtils;

import com.akamai.android.AkaLogger;
import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaDefHttpProtocolBinder;
import com.akamai.android.sdk.net.AkaUrlStat;
import com.akamai.android.sdk.net.AkaUrlStatCollector;
import com.akamai.mpulse.android.MPulse;
import com.akamai.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.akamai.mpulse.android.network.MPNetworkErrorType;
import com.akamai.mpulse.core.MPLog;
import com.akamai.mpulse.core.collection.MPBeaconCollector;
import com.akamai.mpulse.core.collection.events.MPBeaconCollectorEventListener;
import com.akamai.mpulse.core.collection.events.MPBeaconCollectorEventObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

/**
 * Singleton that turns URL stat events into API network request beacons. Each in-flight beacon
 * lives in the collector's unfinished map, keyed by the connection object.
 */
public class MPInterceptDelegate implements AkaUrlStatCollector.AkaUrlStatListener,
		MPBeaconCollectorEventListener {

	private static final String TAG = MPInterceptDelegate.class.getSimpleName();
	private static final String LOG_TAG = "MPApiNetworkRequestBeacon";

	private static final Object sharedLockObject = new Object();
	private static MPInterceptDelegate sInstance = null;

	/**
	 * In milliseconds. An unfinished beacon older than this that was never added to the collector
	 * is finalized during the sweep in removeUnfinishedBeacon.
	 */
	private long _connectionConsumedTimeout = 120000; // 120 seconds

	/**
	 * sharedLockObject also guards the timeout and the unfinished-map access below.
	 */
	public static MPInterceptDelegate sharedInstance() {
		synchronized (sharedLockObject) {
			if (sInstance == null) {
				sInstance = new MPInterceptDelegate();
			}
			return sInstance;
		}
	}
	/**
	 * A failed protocol handler setup is only logged; both listeners are registered either way.
	 */
	public void init() {
		if (AkaDefHttpProtocolBinder.init()) {
			AkaLogger.in(Logger.MPULSE_SDK_TAG, TAG, "Http/s protocol handler setup successful");
		} else {
			AkaLogger.in(Logger.MPULSE_SDK_TAG, TAG, "Http/s protocol handler setup unsuccessful");
		}

		// register for AKA network stat events
		AkaUrlStatCollector.getInstance().addListener(this);

		MPBeaconCollector.sharedInstance().addEventListener(this);
	}

	// / AkaUrlStatListener related methods

	@Override
	public void onHandleUrlReqStart(Object connection, AkaUrlStat stat) {
		/**
		 * Open (or look up) the beacon for this connection
		 */
		getBeacon(connection, stat);
	}
	// / AkaUrlStatListener related methods

	@Override
	public void onHandleUrlReqEnd(Object connection, AkaUrlStat stat) {

		MPLog.trace("MPInterceptDelegate", " Stat added :" + stat.toString());

		// The start event still creates a beacon without this check, so a beacon can stay
		// unfinished while MPulse is absent.
		if (MPulse.sharedInstance() == null)
			return;

		// If getBeacon returns null, the resulting NullPointerException is caught below and no
		// beacon is sent for this request.
		try {
			MPApiNetworkRequestBeacon beacon = getBeacon(connection, stat);

			/**
			 * Update the beacon with the final stats of the request
			 */
			beacon.setDuration(stat.mDuration);
			beacon.setContentSize(stat.mContentSize);
			beacon.setTimestamp(stat.mTimeStamp);

			// A missing status together with an exception means the request failed before any
			// response. The code comes from the exception, and a reason phrase replaces the
			// exception message.
			if (stat.mResponseCode <= 0 && stat.mException != null) {
				beacon.setNetworkError(
						(short) getErrorCodeFromException(stat.mException),
						stat.mException.getMessage());
				if (!TextUtils.isEmpty(stat.mReasonPhrase)) {
					beacon.setErrorMessage(stat.mReasonPhrase);
				}
			} else {
				// For example, status 404 is recorded as network error code 404, with a message
				// taken from the stat or else from the connection.
				if (isErrorResponseCode(stat.mResponseCode)) {
					beacon.setNetworkErrorCode(stat.mResponseCode);
					if (!TextUtils.isEmpty(stat.mReasonPhrase)) {
						beacon.setErrorMessage(stat.mReasonPhrase);
					} else {
						beacon.setErrorMessage(getNetworkErrorReasonPhrase(stat.mConnection));
					}
				}

				else {
					/**
					 * This beacon is in the "success" state
					 */
					Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG
										+ String.format(" Adding \"success\" network beacon: [URL=%s, contentSize=%d, duration=%d]",
														stat.mUrl,
														stat.mContentSize,
														stat.mDuration));
				}
			}

			// Success and error beacons both go to the collector. Its beaconAdded callback then
			// clears the beacon's unfinished entry.
			MPBeaconCollector.sharedInstance().addBeacon(beacon);
		} catch (Exception ex) {
			Logger.w(Logger.MPULSE_SDK_TAG, LOG_TAG + " Unable to send nw beacon. Exception occurred.", ex);
		}
	}

	/**
	 * Only 100 to 399 is a non-error. A status of 0 (nothing read) or a negative value counts as
	 * an error.
	 */
	private static boolean isErrorResponseCode(int responseCode) {
		/**
		 * Codes from 100 to 399 are not errors, everything else is.
		 */
		if(responseCode < 100 || responseCode >= 400) {
			if(responseCode < 400 && responseCode >= 100) {
				Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Response Code was not in any of our ranges this should never Happen!: "+responseCode);
			}

			return true;
		}
		return false;
	}

	/**
	 * Returns "" when the object is not an HttpURLConnection or reading fails.
	 */
	private static String getNetworkErrorReasonPhrase(Object connection) {
		String connectionErrorReasonPhrase = "";
		if (connection instanceof HttpURLConnection) {
			try {
				connectionErrorReasonPhrase = ((HttpURLConnection) connection)
						.getResponseMessage();
			} catch (IOException ioe) {
				Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Unable to read HTTP Response message "
						+ "(this exception shoud not happen)", ioe);
			}
		}
		return connectionErrorReasonPhrase;
	}

	@Override
	public void beaconAdded(MPBeaconCollectorEventObject event) {
		Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Collector sent beacon, removing beacon from internal records. " + event.getBeacon());
		if(event != null && event.getBeacon() != null && event.getBeacon() instanceof MPApiNetworkRequestBeacon){
			removeUnfinishedBeacon((MPApiNetworkRequestBeacon) event.getBeacon());
		}
	}

	/**
	 * Sweeps the unfinished map. The entry whose beacon equals beaconAdded is removed. With the
	 * default timeout of 120000, a beacon stamped 130000 ms ago and not yet added is finalized
	 * from its connection's state.
	 */
	public void removeUnfinishedBeacon(MPApiNetworkRequestBeacon beaconAdded){
		Map unfinishedBeaconMap = MPBeaconCollector.sharedInstance().getUnfinishedBeacon();
		Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Current size of unfinished Beacons collection: " + unfinishedBeaconMap.size());
		Set<Map.Entry> entrySet = unfinishedBeaconMap.entrySet();
		for(Map.Entry entry : entrySet){
			if(entry.getValue() instanceof MPApiNetworkRequestBeacon){
				MPApiNetworkRequestBeacon apiNetworkRequestBeacon = (MPApiNetworkRequestBeacon) entry.getValue();
				/**
				 * Calculate the difference between the current time and the timestamp on the found beacon.
				 * This allows us to determine if a beacon that has not been added yet is stale.
				 */
				long timeDeltaSinceTimestamp = System.currentTimeMillis() - apiNetworkRequestBeacon.getTimestamp().getTime();
				Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Time delta since timestamp for current beacon: " + timeDeltaSinceTimestamp);
				if(apiNetworkRequestBeacon.equals(beaconAdded)) {
					/**
					 * We found the beacon that was just added. remove it from the unfinished list so
					 * it is not processed later and continue on.
					 */
					Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Removing recently added beacon from unfinished beacon list: " + beaconAdded);
					MPBeaconCollector.sharedInstance().removeUnfinishedBeaconForKey(entry.getKey());
				} else if(timeDeltaSinceTimestamp > getConnectionConsumedTimeout()){

					/**
					 * only process beacons that haven't been Added yet. Beacons that have been added
					 * already will be in some stage of processing this function has no need to interfere.
					 */
					if(!apiNetworkRequestBeacon.addedToCollector()){
						/**
						 * This beacon has not been added to the collector yet, check for its status
						 * to see if we need to add it or it has failed already and should be reported as error
						 */
						//remove the Beacon from the unfinished list since we are taking care of it.
						Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Found beacon that has not been added to the collector but is beyond the timer: " + beaconAdded);
						MPBeaconCollector.sharedInstance().removeUnfinishedBeaconForKey(entry.getKey());
						// A code from MPNetworkErrorType, such as 4, is below 100 and is recorded
						// as a network error. So is 0.
						int responseCode = getResponseCode(entry.getKey());
						Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Found following for the responseCode in the unconsumed connection: " + responseCode);
						if (isErrorResponseCode(responseCode)) {
							String reasonPhrase = getNetworkErrorReasonPhrase(entry.getKey());
							// Casting to short keeps HTTP statuses and the small enum codes
							// unchanged.
							apiNetworkRequestBeacon.setNetworkError((short) responseCode, reasonPhrase == null ? "" : reasonPhrase);
							MPBeaconCollector.sharedInstance().addBeacon(apiNetworkRequestBeacon);
						} else {
							apiNetworkRequestBeacon.endRequestWithBytes(0);
						}
					}
				}
			}
			MPBeaconCollector.sharedInstance().removeUnfinishedBeacon(beaconAdded);
		}
	}

	/**
	 * Returns the HTTP status, an MPNetworkErrorType code for recognised I/O failures, or 0 for a
	 * non-HTTP object or an unrecognised failure.
	 */
	private static int getResponseCode(Object connection) {
		if (connection instanceof HttpURLConnection) {
			/**
			 * getResponseCode can throw an exception. We need to handle that exception and see
			 * if we can figure out what the reason the exception happened was, so we can
			 * report the matching error code.
			 */
			try {
				return ((HttpURLConnection) connection).getResponseCode();
			} catch(final UnknownHostException uhe) {
				uhe.printStackTrace();
				// An unknown host and a socket timeout both report code 4.
				return MPNetworkErrorType.CONNECTION_NETWORK_UNREACHABLE_EXCEPTION.getErrorCode();
			} catch (final SocketTimeoutException ste) {
				Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Host did not respond in time. Socket timed out");
				ste.printStackTrace();
				return MPNetworkErrorType.CONNECTION_NETWORK_UNREACHABLE_EXCEPTION.getErrorCode();
			} catch (IOException ioe) {
				Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Unable to read HTTP code (this exception should not happen)");
				ioe.printStackTrace();
				String message = ioe.getMessage();
				if(message != null) {
					// The message is checked in this order: refused gives 2, timed out gives 3,
					// host unreachable gives 4.
					if (message.contains("ECONNREFUSED")) {
						return MPNetworkErrorType.CONNECTION_REFUSED_EXCEPTION.getErrorCode();
					} else if (message.contains("ETIMEDOUT")) {
						return MPNetworkErrorType.CONNECTION_TIMED_OUT_EXCEPTION.getErrorCode();
					} else if (message.contains("EHOSTUNREACH")) {
						return MPNetworkErrorType.CONNECTION_NET_UNREACHABLE_EXCEPTION.getErrorCode();
					}
				}
			}
		}
		return 0;
	}

	private long getConnectionConsumedTimeout() {
		synchronized (sharedLockObject) {
			return _connectionConsumedTimeout;
		}
	}

	/**
	 * Takes effect on the next sweep, which reads the value under the same lock.
	 */
	public void setConnectionConsumedTimeout(long timeoutMillis) {
		synchronized (sharedLockObject) {
			_connectionConsumedTimeout = timeoutMillis;
		}
	}

	/**
	 * Start and end events for one connection must resolve to the same beacon, so a newly created
	 * beacon is registered at once. The nested calls take sharedLockObject again, which Java
	 * monitors allow.
	 */
	private MPApiNetworkRequestBeacon getBeacon(Object connection, AkaUrlStat stat) {
		synchronized (sharedLockObject) {
			MPApiNetworkRequestBeacon beacon = sharedInstance().getUnfinishedBeaconForKey(connection);

			/**
			 * If the beacon returned is NULL then we need to create a new Beacon
			 * this should not generally happen.
			 */
			try {
				if (beacon == null) {
					Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Could not find an unfinished beacon for connection: " + connection);
					beacon = new MPApiNetworkRequestBeacon(stat.mUrl);
					addUnfinishedBeacon(connection, beacon);
				}
			} catch (final Exception e) {
				Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " An exception occured while obtaining a beacon. This should never happen!");
				e.printStackTrace();
			}
			return beacon;
		}
	}

	public void addUnfinishedBeacon(Object connection, MPApiNetworkRequestBeacon beacon){
		synchronized (sharedLockObject) {
			MPBeaconCollector.sharedInstance().addUnfinishedBeacon(connection, beacon);
		}
	}

	private MPApiNetworkRequestBeacon getUnfinishedBeaconForKey(Object connection) {
		synchronized (sharedLockObject) {
			return (MPApiNetworkRequestBeacon) MPBeaconCollector.sharedInstance().getUnfinishedBeaconForKey(connection);
		}
	}

	/**
	 * A SocketTimeoutException, as the exception itself or its root cause, gives code 4. Anything
	 * else is classified by the root cause's message; a null message gives 1.
	 */
	public static int getErrorCodeFromException(Exception exception) {
		Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Trying to determine error type for exception: " + exception);
		if((exception instanceof SocketTimeoutException) || getRootCauseInChain(exception) instanceof SocketTimeoutException) {
			return MPNetworkErrorType.CONNECTION_HOST_UNREACHABLE_EXCEPTION.getErrorCode();
		}
		return MPNetworkErrorType.getNetworkExceptionForCause(getRootCauseInChain(exception).getMessage()).getErrorCode();
	}

	/**
	 * Returns the argument itself when it has no cause.
	 */
	public static Throwable getRootCauseInChain(Throwable throwable) {
		if(throwable.getCause() != null) {
			return getRootCauseInChain(throwable.getCause());
		}
		return throwable;
	}
}
