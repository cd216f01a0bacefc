package com.akamai.mpulse.core.collection.events;

import com.akamai.mpulse.core.beacons.MPBeacon;

import java.util.EventObject;

/**
 * Source is the MPBeaconCollector; the event carries the beacon it took.
 */
public class MPBeaconCollectorEventObject extends EventObject
{
    private final MPBeacon _beacon;

    public MPBeaconCollectorEventObject(Object source, MPBeacon beacon)
    {
        super(source);
        _beacon = beacon;
    }

    public MPBeacon getBeacon()
    {
        return _beacon;
    }
}
