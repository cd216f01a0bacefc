package com.akamai.android.sdk;

/**
 *
 * int that represents the current state of Akamai Map's network quality.
 */
@SuppressWarnings("WeakerAccess")
public class MapNetworkQualityStatus {

    /**
     * Indicates the network quality is excellent.
     */
    public static final int EXCELLENT=0;

    /**
     * Indicates the network quality is good.
     */
    public static final int GOOD=1;

    /**
     * Indicates the network quality is poor.
     */
    public static final int POOR=2;

    /**
     * Indicates that the network quality is not known.
     */
    public static final int NA=-1;

    /**
     *
     * @param i one of above static integers
     * @return string of static integers values
     */
    public static String valueOf(int i){
        // Any value other than 0, 1 or 2, including NA (-1), maps to "NA".
        switch (i){
            case 0:
                return "Excellent";
            case 1:
                return "GOOD";
            case 2:
                return "POOR";
            default:
                return "NA";
        }
    }
}
