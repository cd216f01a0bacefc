package com.akamai.mpulse.core.beacons;

/**
 * The beacon of a config-defined custom timer.
 */
public class MPApiCustomTimerBeacon extends MPBeacon {
    public MPApiCustomTimerBeacon() {
        super("custom_timer");
    }
}
