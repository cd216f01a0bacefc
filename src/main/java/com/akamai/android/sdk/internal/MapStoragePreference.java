package com.akamai.android.sdk.internal;

/**
 * Where a feed item's content is stored; stored by name in the storagePreference column.
 */
public enum MapStoragePreference {
    PCD_DEFAULT
}
