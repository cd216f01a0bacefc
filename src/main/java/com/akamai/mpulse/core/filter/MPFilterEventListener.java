/*
 * Called by the filter manager when a beacon matches a notifying filter list.
 */
package com.akamai.mpulse.core.filter;

public interface MPFilterEventListener
{
	public void onMatched(MPFilterMatchEvent evt);
}
