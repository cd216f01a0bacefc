package com.akamai.android.sdk.model;

/**
 * The order in which content is downloaded, set through VocConfigBuilder.downloadOrder.
 */
public enum VocDownloadOrder {
    PRIORITY,
    TIMESTAMP
}
