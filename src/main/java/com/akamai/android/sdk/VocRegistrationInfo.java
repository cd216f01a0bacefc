/*
 * Deprecated registration holder whose license-key constructors pass the key, and optionally
 * segments, to AkaSessionHandler using VocAccelerator's application context. The password, user
 * id, region and SDK user id accessors keep nothing.
 */
package com.akamai.android.sdk;

import android.content.Context;

import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.net.VocAccelerator;

@Deprecated
public class VocRegistrationInfo {

	private String [] mSegments;
	/**
	 * The constructors do not fill this field or mSegments, so getLicenseKey returns null until
	 * setLicenseKey is called.
	 */
	private String mLicenseKey;

	@Deprecated
	public VocRegistrationInfo (final String licenseKey, final String password) {
	}


	@Deprecated
	public VocRegistrationInfo (final String licenseKey) {
		VocAccelerator vocAccelerator = VocAccelerator.getInstance();
		Context context = vocAccelerator.getAppContext();
		// When VocAccelerator has no application context yet, nothing is stored and the arguments
		// are dropped.
		if (context != null) {
			AkaSessionHandler.setLicense(context, licenseKey);
		}
	}

	@Deprecated
	public VocRegistrationInfo (final String licenseKey, final String [] segments) {
		VocAccelerator vocAccelerator = VocAccelerator.getInstance();
		Context context = vocAccelerator.getAppContext();
		if (context != null) {
			AkaSessionHandler.setLicense(context, licenseKey);
			AkaSessionHandler.setUserSegments(context, segments);
		}

	}

	@Deprecated
	public String getPassword () {
		return "";
	}
	@Deprecated
	public void setPassword (final String password) {
	}

	@Deprecated
	public String getUserId () {
		return "";
	}
	@Deprecated
	public void setUserId (final String userId) {
	}

	@Deprecated
	public String getLicenseKey () {
		return mLicenseKey;
	}
	@Deprecated
	public void setLicenseKey (final String licenseKey) {
		mLicenseKey = licenseKey;
	}

	@Deprecated
	public String [] getSegments () {
		// Null becomes a new empty array; otherwise the stored array itself is returned, not a
		// copy.
		return (mSegments == null ? new String [] {} : mSegments);
	}
	@Deprecated
	public void setSegments (final String [] segments) {
		mSegments = segments;
	}

	@Deprecated
	public String getRegion () {
		return "";
	}
	@Deprecated
	public void setRegion (final String region) {
	}

	@Deprecated
	public String getSdkUserId () {
		return "";
	}
	@Deprecated
	public void setSdkUserId (final String sdkUserId) {
	}

}
