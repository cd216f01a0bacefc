package com.akamai.mpulse.core.collection.events;

public interface MPBeaconCollectorEventListener
{
	/**
	 * Called once per beacon the collector takes, whether or not its filters let it be sent.
	 */
	public void beaconAdded(MPBeaconCollectorEventObject event);
}
