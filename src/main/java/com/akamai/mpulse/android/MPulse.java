package com.akamai.mpulse.android;

import android.content.Context;

import com.akamai.android.AkaOptions;
import com.akamai.android.sdk.Logger;
import com.akamai.mpulse.android.beacons.MPApiNetworkRequestBeacon;
import com.akamai.mpulse.android.beacons.MPAppLaunchBeacon;
import com.akamai.mpulse.android.demographics.MPDemographics;
import com.akamai.mpulse.android.filter.CallableFilterMatcher;
import com.akamai.mpulse.android.filter.MPFilterManager;
import com.akamai.mpulse.android.filter.MPPatternFilterGeneric;
import com.akamai.mpulse.android.intercept.MPInterceptDelegate;
import com.akamai.mpulse.core.MPNotificationCenter;
import com.akamai.mpulse.core.MPulseInternal;
import com.akamai.mpulse.core.beacons.MPBeacon;
import com.akamai.mpulse.core.config.MPConfig;
import com.akamai.mpulse.core.config.MPulseSettings;
import com.akamai.mpulse.core.filter.MPFilterResult;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * MPulse main class that provides the means for sending both network request and custom metric timer beacons.
 *
 * Handles Platform specific MPulseInternalInterface
 */

public class MPulse extends MPulseInternal implements MPNotificationCenter.MPNotificationCenterObserver {

    /**
     * Used for logging ...
     */
    private static final String LOG_TAG = "MPulse (Android)";

    /**
     * Makes sure only one app launch beacon is sent per MPulse instance. A fresh instance after
     * dispose starts over at false.
     */
    private boolean _hasSentAppLaunch = false;

    /**
     * These methods allow your application to initialize the MPulse object using the given
     * MPulse APIKey.
     *
     * @param apiKey
     * This is the string that identifies the app to the mPulse service.
     * (Required).
     * @return MPulse The method returns a shared instance of MPulse.
     */
    @Deprecated
    public static MPulse initializeWithAPIKey(String apiKey){
        // All overloads end in the four-argument version. A null context leaves any earlier
        // MPContext untouched, and a null URL selects the default server.
        return initializeWithAPIKey(apiKey, null, null, null);
    }

    /**
     * Initializes MPulse with the license key taken from the given options.
     *
     * @param options Options holding the license key.
     * @param context This is the Android application context.
     * @return MPulse The method returns a shared instance of MPulse.
     * @deprecated
     */
    @Deprecated
    static MPulse initializeWithAPIKey(AkaOptions options, Context context){
        // The license key is read from the options under "com_akamai_mpulse_license_key". No URL
        // or settings are passed, so the defaults apply.
        return initializeWithAPIKey(options.getValue("com_akamai_mpulse_license_key"), null, context, null);
    }

    /**
     * @param settings Reference to MPulseSettings object proving granular
     * timeout values.
     * @return MPulse The method returns a shared instance of MPulse.
     * @deprecated
     */
    @Deprecated
    public static MPulse initializeWithAPIKey(String apiKey, MPulseSettings settings){
        return initializeWithAPIKey(apiKey, null, null, settings);
    }

    /**
     * @param serverURL Reference a non-default mPulse Server location for use with a
     * mPulse server configuration file.
     * @return MPulse The method returns a shared instance of MPulse.
     * @deprecated
     */
    @Deprecated
    public static MPulse initializeWithAPIKey(String apiKey, URL serverURL){
        return initializeWithAPIKey(apiKey, serverURL, null, null);
    }

    /**
     * @param context This is the Android application context.
     * @return MPulse The method returns a shared instance of MPulse.
     * @deprecated
     */
    @Deprecated
    public static MPulse initializeWithAPIKey(String apiKey, Context context){
        return initializeWithAPIKey(apiKey, null, context, null);
    }

    /**
     * @param serverURL Reference a non-default mPulse Server location for use with a
     * mPulse server configuration file.
     * @param context This is the Android application context.
     * @return MPulse The method returns a shared instance of MPulse.
     * @deprecated
     */
    @Deprecated
    public static MPulse initializeWithAPIKey(String apiKey, URL serverURL, Context context){
        return initializeWithAPIKey(apiKey, serverURL, context, null);
    }

    /**
     * @param context This is the Android application context.
     * @param settings Reference to MPulseSettings object proving granular
     * timeout values.
     * @return MPulse The method returns a shared instance of MPulse, or null if the default server URL is malformed.
     * @deprecated
     */
    @Deprecated
    public static MPulse initializeWithAPIKey(String apiKey, Context context, MPulseSettings settings){
        URL serverURL = null;
        try {
            // This is the default server location
            serverURL = new URL("https://c.go-mpulse.net/api/config.json");
        } catch (MalformedURLException e) {
            Logger.e(Logger.MPULSE_SDK_TAG, LOG_TAG
                    + " Failed to initialize mPulse due to a malformed Server URL", e);
            // Only reachable if the fixed default URL fails to parse. In that case no
            // initialization happens at all.
            return null;
        }

        return initializeWithAPIKey(apiKey, serverURL, context, settings);
    }

    /**
     * @param serverURL Reference a non-default mPulse Server location for use with a
     * mPulse server configuration file; the default location is used when null.
     * @param context This is the Android application context.
     * @param settings Reference to MPulseSettings object proving granular
     * timeout values.
     * @return MPulse The method returns a shared instance of MPulse.
     * @deprecated
     */
    @Deprecated
    public static MPulse initializeWithAPIKey(String apiKey, URL serverURL, Context context, MPulseSettings settings){
        // The context is registered only when given, so calls without one keep whatever context
        // was set before.
        if ( null != context ) {
            MPContext.initializeWithContext(context);
        }

        // Creates the MPulse instance first, with its notification observer, library name, filter
        // manager and demographics, so the core initialization runs against it.
        MPulse.sharedInstance();

        try {
            MPulseInternal.initializeWithAPIKey(apiKey,
                    (null != serverURL) ? serverURL : new URL("https://c.go-mpulse.net/api/config.json"),
                    settings);
        }
        catch (Exception e)
        {
            // Failures are only logged. The shared instance is still returned, possibly not
            // initialized.
            Logger.w(Logger.MPULSE_SDK_TAG, LOG_TAG + " Unable to initialize. Exception occurred.", e);
        }
        // Requests through the installed handler factory become network request beacons.
        MPInterceptDelegate.sharedInstance().init();

        return (MPulse) mPulseInstance;
    }

    public static MPulse sharedInstance()
    {
        // Lazy creation under sharedLockObject, so the setup below runs once per instance even
        // with concurrent callers.
        synchronized (sharedLockObject) {
            if (mPulseInstance == null) {

                mPulseInstance = new MPulse();
                // Listens for "SessionIDRefreshed" so onNotification can send the app launch
                // beacon.
                MPNotificationCenter.defaultCenter().addObserver(mPulseInstance, "SessionIDRefreshed");

                try {
                    // MPulse Android library
                    MPConfig.sharedInstance().setLibraryName("android");
                    // A failure here is only logged, and the instance is kept without the library
                    // name or filter manager.
                    MPConfig.sharedInstance().setFilterManager(new MPFilterManager());
                } catch(Exception e){
                    Logger.w(Logger.MPULSE_SDK_TAG, LOG_TAG + " Unable to set library name. Exception occurred.", e);
                }

                // Initialize the MPDemographics shared object.
                MPDemographics.sharedInstance();
            }
        }
        return (MPulse) mPulseInstance;
    }

    /**
     * Call this method whenever you need to dispose of the MPulse library member variables.
     * A fresh copy of MPulse will be needed after this method is called.
     */
    public static void dispose() {
        // Only the reference is cleared. The next sharedInstance call builds and registers a new
        // instance.
        synchronized (sharedLockObject) {
            mPulseInstance = null;
        }
    }
    /**
     *  Use this method to shutdown MPulse.
     */
    public static void shutdown() {
        // The core shuts down before the instance is dropped.
        MPulseInternal.shutdown();
        MPulse.dispose();
    }

    /**
     * Use this method to shutdown MPulse.
     *
     * @param callbackHandle
     */
    public static void shutdown(final int callbackHandle) {
        MPulseInternal.shutdown(callbackHandle);
        MPulse.dispose();
    }

    /**
     * @see #addUrlBlackListFilter(String, String)
     *
     * filter name is set to null
     * @param pattern regular expression matched against the beacon URL
     */
    public void addUrlBlackListFilter(String pattern){
        addUrlBlackListFilter(pattern, null);
    }

    /**
     * This method adds a filter to the black list filters container. A black list
     * filter matches network request beacon URLs against a regex expression.
     *
     * @param pattern regular expression matched against the beacon URL
     * @param filterName name to associate with the filter
     */
    public void addUrlBlackListFilter(String pattern, String filterName){

        // Only network request beacons with a non-empty URL can match. Every other beacon gets an
        // unmatched result. An invalid pattern is caught and logged, and the result stays
        // unmatched.
        CallableFilterMatcher matcherGeneric = new CallableFilterMatcher() {
            @Override
            public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric filter) {
                MPFilterResult filterResult = new MPFilterResult();

                if(beacon instanceof MPApiNetworkRequestBeacon){
                    MPApiNetworkRequestBeacon mpApiNetworkRequestBeacon = (MPApiNetworkRequestBeacon)beacon;
                    if(null!=mpApiNetworkRequestBeacon.getUrl() && !"".equals(mpApiNetworkRequestBeacon.getUrl())){
                        // test the filter
                        try{
                            // String.matches must match the whole URL, so a substring needs
                            // something like ".*host.*".
                            if(mpApiNetworkRequestBeacon.getUrl().matches(filter.getPattern())){
                                // the url matched, so we need to black list this beacon
                                filterResult.setMatched(true);
                                // set the view group
                                if(null!=filter.getViewGroup() && !"".equals(filter.getViewGroup())){
                                    filterResult.setViewGroup(filter.getViewGroup());
                                }
                            }
                        } catch (Exception e){
                            Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Failed to run URLBlackListFilter: "+filter.getFilterName()+" with exception: " + e.getMessage());
                        }
                    }
                }
                return filterResult;
            }
        };
        MPPatternFilterGeneric filterGeneric = new MPPatternFilterGeneric(filterName, pattern, filterName, matcherGeneric);
        // Registered under filterName, which is null when the one-argument overload is used.
        getFilterManager().addUserBlackListFilter(filterName, filterGeneric);
    }

    /**
     * @see #addUrlWhiteListFilter(String, String)
     *
     * filter name is set to null
     * @param pattern regular expression matched against the beacon URL
     */
    public void addUrlWhiteListFilter(String pattern){
        addUrlWhiteListFilter(pattern, null);
    }

    /**
     * This method adds a filter to the white list filters container. A white list
     * filter matches network request beacon URLs against a regex expression.
     *
     * @param pattern regular expression matched against the beacon URL
     * @param filterName name to associate with the filter
     */
    public void addUrlWhiteListFilter(String pattern, String filterName){

        // Same matching rules as the black list matcher. Only the container the filter is added to
        // differs.
        CallableFilterMatcher matcherGeneric = new CallableFilterMatcher() {
            @Override
            public MPFilterResult call(MPBeacon beacon, MPPatternFilterGeneric filter) {
                MPFilterResult filterResult = new MPFilterResult();

                if(beacon instanceof MPApiNetworkRequestBeacon){
                    MPApiNetworkRequestBeacon mpApiNetworkRequestBeacon = (MPApiNetworkRequestBeacon)beacon;
                    if(null!=mpApiNetworkRequestBeacon.getUrl() && !"".equals(mpApiNetworkRequestBeacon.getUrl())){
                        // test the filter
                        try{
                            // Whole-URL match, as in the black list matcher.
                            if(mpApiNetworkRequestBeacon.getUrl().matches(filter.getPattern())){
                                // set the view group
                                if(null!=filter.getViewGroup() && !"".equals(filter.getViewGroup())){
                                    filterResult.setViewGroup(filter.getViewGroup());
                                }
                                // the url matched, so we need to white list this beacon
                                filterResult.setMatched(true);
                            }
                        } catch (Exception e){
                            Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Failed to run URLWhiteListFilter: "+filter.getFilterName()+" with exception: " + e.getMessage());

                        }
                    }
                }
                return filterResult;
            }
        };
        MPPatternFilterGeneric filterGeneric = new MPPatternFilterGeneric(filterName, pattern, filterName, matcherGeneric);
        getFilterManager().addUserWhiteListFilter(filterName, filterGeneric);
    }


    /**
     * This method adds a filter to the ViewGroup filter container.
     *
     * @param beaconProperty beacon property the pattern is matched against
     * @param pattern regular expression to match
     * @param viewGroup view group name to associate with the filter if it matches
     */
    public void addViewGroupFilter(String beaconProperty, String pattern, String viewGroup){
        ((MPFilterManager)getFilterManager()).addViewGroupFilter(beaconProperty, pattern, viewGroup);
    }

    /**
     * Override onNotification to send the app launch beacon on session refresh
     *
     * @param notification
     */
    @Override
    public void onNotification(final MPNotificationCenter.MPNotification notification) {
        // The base class handles the notification before the launch check runs.
        super.onNotification(notification);
        // Only the first "SessionIDRefreshed" seen by this instance sends the launch beacon. The
        // flag is set before sending, so a notification raised during sendBeacon cannot send a
        // second one.
        if (!_hasSentAppLaunch &&
                (notification != null) &&
                (notification.getName() != null) &&
                notification.getName().equals("SessionIDRefreshed")) {
            _hasSentAppLaunch = true;
            MPAppLaunchBeacon.sendBeacon();
        }
    }
}
