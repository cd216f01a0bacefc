/*
 * Deprecated relevance values, which VocConfigBuilder.contentRelevance accepts and ignores.
 */
package com.akamai.android.sdk;

@Deprecated
public enum VocContentRelevance {
	@Deprecated HIGHLYFOCUSED,
	@Deprecated BALANCED,
	@Deprecated BROADSELECTION

}
