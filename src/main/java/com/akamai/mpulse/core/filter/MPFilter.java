/*
 * Tests one beacon and reports whether it matched, plus an optional view group.
 */
package com.akamai.mpulse.core.filter;

import com.akamai.mpulse.core.beacons.MPBeacon;

public interface MPFilter
{
	public MPFilterResult match(MPBeacon beacon);
}
