/*
 * Holds a filter name, a pattern and a view group, and answers MPFilter.match by passing itself to
 * its matcher. Through the getters, one matcher can serve filters with different patterns and view
 * groups.
 */
package com.akamai.mpulse.android.filter;

import com.akamai.mpulse.core.beacons.MPBeacon;
import com.akamai.mpulse.core.filter.MPFilter;
import com.akamai.mpulse.core.filter.MPFilterResult;

/**
 * A named pattern filter whose match is left to its matcher.
 */
public class MPPatternFilterGeneric implements MPFilter {

    private final String _filterName;
    private final String _pattern;
    private final String _viewGroup;
    private final CallableFilterMatcher _matcher;

    public MPPatternFilterGeneric(String filterName, String pattern, String viewGroup, CallableFilterMatcher matcher) {
        _filterName = filterName;
        _pattern = pattern;
        _viewGroup = viewGroup;
        _matcher = matcher;
    }

    public String getFilterName() {
        return _filterName;
    }

    public String getPattern() {
        return _pattern;
    }

    public String getViewGroup() {
        return _viewGroup;
    }

    @Override
    public MPFilterResult match(MPBeacon beacon) {
        // The result is exactly what the matcher returns; this class adds no matching of its own.
        return _matcher.call(beacon, this);
    }
}
