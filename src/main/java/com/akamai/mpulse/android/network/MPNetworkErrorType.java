package com.akamai.mpulse.android.network;

import com.akamai.android.sdk.Logger;

/**
 * Each constant pairs a regex for an exception message with a reported code. Several constants
 * share a code.
 */
public enum MPNetworkErrorType{

	/**
	 * Add all the new exceptions here, First check the class or super class and see if you can
	 * define the exception in any specific way. Next check the exception message either in
	 * its enitrety or in its root cause to see if you can define the error type.
	 */

	/**
	 * Used to differentiate the default error types between Which have errors could happen generally
	 * and those whos description overlap or for other reason are not finalized yet
	 */
	UNKNOWN_NETWORK_EXCEPTION("", 1),
	/**
	 * String.matches needs the whole message to match, hence the surrounding ".*". For example,
	 * "connect failed: ECONNREFUSED (Connection refused)" gives 2.
	 */
	CONNECTION_REFUSED_EXCEPTION(".*ECONNREFUSED.*", 2), // Connection Refused
	CONNECTION_TIMED_OUT_EXCEPTION(".*ETIMEDOUT.*", 3), // Connection Timed-Out
	CONNECTION_CONNECT_TIMED_OUT("Connect to .* timed out.*", 3),
	CONNECTION_NETWORK_UNREACHABLE_EXCEPTION(".*Network is unreachable.*", 4), // Network unreachable
	CONNECTION_HOST_UNREACHABLE_EXCEPTION(".*EHOSTUNREACH.*", 4), // Host unreachable
	CONNECTION_NET_UNREACHABLE_EXCEPTION(".*ENETUNREACH.*", 4), // Network unreachable
	CONNECTION_SOCKET_TIMEOUT_LONG_MSG("failed to connect to .* after .*", 4), // Network unreachable
	CONNECTION_SOCKET_TIMEOUT_OKHTTP_SUB("Failed to connect to .*", 4), // Network unreachable
	CONNECTION_SOCKET_CLOSED("Socket closed.*", 4), // Network unreachable
	;

	private static final String LOG_TAG = MPNetworkErrorType.class.getSimpleName();

	private String _exceptionCause;
	private int _errorCode;

	private MPNetworkErrorType(String exceptionCause, int errorCode){
		_exceptionCause = exceptionCause;
		_errorCode = errorCode;
	}

	public String getExceptionCause(){
		return _exceptionCause;
	}

	public int getErrorCode(){
		return _errorCode;
	}

	public static MPNetworkErrorType getNetworkExceptionForCause(String cause) {
		Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Trying to determine error type for cause: '"+cause+"'");

		// The first match in declaration order wins. The empty pattern of
		// UNKNOWN_NETWORK_EXCEPTION is never tried, because null and empty causes are rejected
		// first.
		for(MPNetworkErrorType errorType : MPNetworkErrorType.values()){
			if(cause!=null&&!cause.equals("")&&cause.matches(errorType.getExceptionCause())){
				return errorType;
			}
		}

		Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " No fitting errorcode found falling back to UNKNOWN_NETWORK_EXCEPTION(1)");
		return UNKNOWN_NETWORK_EXCEPTION;
	}

	/**
	 * Walks the cause chain until a message maps to a code other than 1. The walk stops at the
	 * last cause or at a throwable that is its own cause, and then returns that throwable.
	 */
	public static Throwable findThrowableWithIdentifiableErrorMessage(Throwable throwable) {
		MPNetworkErrorType errorTypeForCurrent = getNetworkExceptionForCause(throwable.getMessage());
		boolean errorTypeUnknown = (errorTypeForCurrent.getErrorCode() == UNKNOWN_NETWORK_EXCEPTION.getErrorCode());
		if(errorTypeUnknown && throwable.getCause() != null && !throwable.equals(throwable.getCause())) {
			return findThrowableWithIdentifiableErrorMessage(throwable.getCause());
		}
		return throwable;
	}

	public static MPNetworkErrorType findErrorTypeOnStack(Throwable throwable) {
		Throwable throwableWithIdentifiableMessage = findThrowableWithIdentifiableErrorMessage(throwable);
		return getNetworkExceptionForCause(throwableWithIdentifiableMessage.getMessage());
	}
}
