package com.akamai.android.sdk.internal;

/**
 * The steps of a sync that AkaSyncController runs: config, manifests, feed items, web content.
 */
interface ICacheSyncController {

    boolean downloadMetadata();

    void downloadWebContent();

    void parseManifestAndInsertToDb();

    void getConfig();
}
