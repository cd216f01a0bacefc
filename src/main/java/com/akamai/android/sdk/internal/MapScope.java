package com.akamai.android.sdk.internal;

/**
 * What a feed item holds; stored by name in the feeditem scope column.
 */
public enum MapScope {
    VIDEO,
    WEBCONTENT
}
