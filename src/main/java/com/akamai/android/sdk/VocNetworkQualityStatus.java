package com.akamai.android.sdk;

/**
 *
 * @deprecated Use {@link MapNetworkQualityStatus} instead.
 */
@Deprecated
@SuppressWarnings("WeakerAccess")
public final class VocNetworkQualityStatus extends MapNetworkQualityStatus {


}
