package com.akamai.mpulse.android.filter;

import com.akamai.mpulse.core.beacons.MPBeacon;
import com.akamai.mpulse.core.filter.MPFilterResult;
import com.akamai.mpulse.core.filter.MPulseFilterInstance;

/**
 * Adds view group filters to the core filter manager.
 */
public class MPFilterManager extends com.akamai.mpulse.core.filter.MPFilterManager {

    /**
     * A beacon whose property (a field as sent, e.g. "url") matches the whole pattern gets the
     * view group.
     */
    public void addViewGroupFilter(final String beaconProperty, String pattern, String viewGroup) {
        CallableFilterMatcher matcher = new CallableFilterMatcher() {
            @Override
            public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric filter) {
                MPFilterResult result = new MPFilterResult();
                String value = beacon.getProperty(beaconProperty);
                if (value != null && value.matches(filter.getPattern())) {
                    result.setMatched(true);
                    result.setViewGroup(filter.getViewGroup());
                }
                return result;
            }
        };
        _viewGroupNameFilters.add(new MPulseFilterInstance(beaconProperty,
                new MPPatternFilterGeneric(beaconProperty, pattern, viewGroup, matcher)));
    }
}
