/*
 * Deprecated network choices, which VocConfigBuilder.networkPreference maps to stored numeric
 * codes.
 */
package com.akamai.android.sdk;

@Deprecated
public enum VocNetworkPreference {
	WIFI,CELLULAR,WIFICELLULAR,WIFI3G,NODOWNLOAD
}
