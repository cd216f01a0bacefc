/*
 * An abstract source of device and environment facts: connection type, location, OS and app
 * versions, device type, model and manufacturer, and carrier. A single process-wide instance sits
 * in a protected static field that subclasses can assign.
 */
package com.akamai.mpulse.core.demographics;

public abstract class MPDemographicsBase
{
    /*-----------------------------------------------------------
	 |
	 |						  MEMBERS
	 |
	 |----------------------------------------------------------*/
    protected static MPDemographicsBase	s_demographicsSingletonInstance = null;

    /*-----------------------------------------------------------
	 |
	 |						 ACCESSORS
	 |
	 |----------------------------------------------------------*/
    public abstract String getConnectionType();

    public abstract float  getLatitude();

    public abstract float  getLongitude();

    public abstract String getOSVersion();

    public abstract String getApplicationVersion();

    public abstract String getDeviceType();

    public abstract String getDeviceModel();

    public abstract String getCarrierName();

    public abstract String getDeviceManufacturer();

    public static MPDemographicsBase sharedInstance()
    {
        // Returns null until a subclass has stored an instance.
        return s_demographicsSingletonInstance;
    }
}
