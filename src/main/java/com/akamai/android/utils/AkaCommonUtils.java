/*
 * Reads the current time in milliseconds from a calendar set to the UTC zone.
 */
package com.akamai.android.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class AkaCommonUtils {

    public static long getCurrentUTCTimeInMillis(){
        return Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis();
    }
}
