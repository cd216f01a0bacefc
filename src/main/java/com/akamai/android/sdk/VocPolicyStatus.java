package com.akamai.android.sdk;

/**
 *
 * int that represents the current state of the policy that is applied by the SDK.
 */
@Deprecated
public final class VocPolicyStatus {

	/**
	 * The codes run from 0 to 9 with no gaps, and only POLICY_OK is 0.
	 */
	public static final int POLICY_OK = 0;
	public static final int POLICY_LOW_BATTERY = 1;
	public static final int POLICY_NO_WIFI = 2;
	public static final int POLICY_NOT_CHARGING = 3;
	public static final int POLICY_CACHE_FULL = 4;
	public static final int POLICY_NO_NETWORK = 5;
	public static final int POLICY_TOD_NOT_ALLOWED = 6;
	public static final int POLICY_DOWNLOAD_NOT_PERMITTED = 7;
	public static final int POLICY_DAY_LIMIT_REACHED = 8;
	public static final int POLICY_INVALID_PRIORITY_FOR_CELL = 9;
}
