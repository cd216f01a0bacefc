package com.akamai.mpulse.core;

import com.akamai.android.sdk.Logger;

/**
 * Trace logging under the mPulse tag; printed only when the SDK logs at DEBUG level.
 */
public class MPLog {
    public static void trace(String tag, String msg) {
        Logger.dd(Logger.MPULSE_SDK_TAG, tag + msg);
    }
}
