package com.akamai.android.sdk.internal;

/**
 * One network quality result: the level (-1 while unknown), when it was measured, and the network
 * it was measured on.
 */
public class AnaNetworkQualityStatus {
    public int networkQuality = -1;
    public long timeStamp;
    public int networkType = -1;
    public int networkSubType;
    public String networkGen = "";
    public int rtt = -1;

    @Override
    public String toString() {
        return "quality: " + networkQuality + ", rtt: " + rtt + ", type: " + networkType + ", subtype: "
                + networkSubType + ", gen: " + networkGen + ", ts: " + timeStamp;
    }
}
