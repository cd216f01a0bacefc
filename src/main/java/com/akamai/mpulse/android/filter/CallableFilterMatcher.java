package com.akamai.mpulse.android.filter;

import com.akamai.mpulse.core.beacons.MPBeacon;
import com.akamai.mpulse.core.filter.MPFilterResult;

/**
 * The test an MPPatternFilterGeneric runs on a beacon, with the filter's pattern and view group.
 */
public interface CallableFilterMatcher {
    MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric filter);
}
