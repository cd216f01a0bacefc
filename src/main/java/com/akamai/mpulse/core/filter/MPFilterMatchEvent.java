/*
 * An event handed to match listeners. Its source is the filter manager, and it carries the beacon
 * that matched.
 */
package com.akamai.mpulse.core.filter;

import com.akamai.mpulse.core.beacons.MPBeacon;

import java.util.EventObject;

public class MPFilterMatchEvent extends EventObject
{
    private final MPBeacon _beacon;

    public MPFilterMatchEvent(Object source, MPBeacon beacon)
    {
        super(source);
        _beacon = beacon;
    }

    public MPBeacon getBeacon()
    {
        return _beacon;
    }
}
