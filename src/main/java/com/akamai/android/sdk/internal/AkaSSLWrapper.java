package com.akamai.android.sdk.internal;

import android.content.Context;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holds one process-wide pinned socket factory. The getter only reads it under the class lock and
 * ignores its Context argument.
 */
class AkaSSLWrapper {
	private static final String TAG = "AkaSSLWrapper";

	private static final String CERTKEY = "CERT_KEY_PLACEHOLDER";

	private static SSLSocketFactory sPinnedSSLSocketFactory;

	// Returns the cached pinned socket factory; it is not created here, so this may be null.
	public static synchronized SSLSocketFactory getPinnedSSLSocketFactory(
			Context context) {

		try {
			return sPinnedSSLSocketFactory;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
