package com.akamai.android.sdk;

/**
 * Declared by the deprecated VocService registration calls.
 */
@Deprecated
public class VocServiceException extends Exception {
}
