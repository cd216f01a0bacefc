package com.akamai.android.sdk.internal;

import com.akamai.android.sdk.util.AnaUtils;

/**
 * One shared instance per process, with every state access synchronized.
 */
public class AnaBitRateCalculator {

    private long mBitrateSum;
    private int mBitRateCount;
    private long mAverageBitRate;
    private long mAverageRTT;
    private long mRTTSum;

    private static final int REFRESH_TIME_THRESHOLD_MILLIS = 1000 * 60 * 1; // 1 min
    // Start time is used to avoid use of older readings.
    private long mStartTimeMills;
    private static AnaBitRateCalculator sInstance = null;

    public static synchronized AnaBitRateCalculator getInstance() {
        if (sInstance == null) {
            sInstance = new AnaBitRateCalculator();
        }
        return sInstance;
    }

    /**
     * Add the byte computed for a giver time interval.
     *
     * @param bytes  - the no of the bytes downloaded
     * @param millis - the time in millis
     * @param avgRTT - the round trip time of this reading
     */
    public synchronized void addBitRate(long bytes, long millis, long avgRTT) {
        // Integer bytes per millisecond, truncated: 50000 bytes in 200 ms gives 250. A millis
        // value of 0 throws ArithmeticException.
        long lastBitRate = bytes / millis;
        // If it is the first reading.. then initialize the start time
        if (mBitRateCount == 0) {
            mStartTimeMills = System.currentTimeMillis();
        }

        long diff = AnaUtils.getCurrentUTCTimeInMillis() - mStartTimeMills;
        // If last reading time is more than threshold then initialize with new reading. This is to avoid the continue use of
        // old bit rate.
        if (diff >= REFRESH_TIME_THRESHOLD_MILLIS) {
            mStartTimeMills = System.currentTimeMillis(); // Update current time
            mBitrateSum = lastBitRate;
            mRTTSum = avgRTT;
            mBitRateCount = 1;
        } else { // continue to compute for next reading
            mBitrateSum += lastBitRate;
            mRTTSum += avgRTT;
            mBitRateCount++;
        }
        // Example: readings of 250 and 150 in one window average 200.
        mAverageBitRate = mBitrateSum / mBitRateCount;
        mAverageRTT = mRTTSum / mBitRateCount;
    }

    public synchronized long getAverageBitRate() {
        // Returns 0 once the window is a minute old, even if no newer reading arrived, and also
        // after clear().
        long diff = System.currentTimeMillis() - mStartTimeMills;
        // Return the bit rate only if the readings started within the threshold.
        return (diff < REFRESH_TIME_THRESHOLD_MILLIS) ? mAverageBitRate : 0;
    }

    public synchronized long getAverageRTT() {
        long diff = System.currentTimeMillis() - mStartTimeMills;
        // Return the RTT only if the readings started within the threshold.
        return (diff < REFRESH_TIME_THRESHOLD_MILLIS) ? mAverageRTT : 0;
    }

    public synchronized void clear() {
        //Clearing all values
        mBitrateSum = mAverageBitRate = mAverageRTT = mRTTSum = 0;
        mBitRateCount = 0;
        // A zero count makes the next reading start a new window.
        mStartTimeMills = 0;
    }

}
