/*
 * Keeps five ordered lists of named filters (config blacklist and whitelist, user blacklist and
 * whitelist, view group names) and a list of match listeners. The add methods wrap each filter
 * with its name. User lists replace an entry that has the same name, while config lists always
 * append. Each match method runs matchFilter over one list: the first filter that matches wins,
 * its view group may be written onto the beacon, and listeners are notified for every list except
 * the view group one. View group handling also reads the network filter option from the shared
 * MPConfig instance.
 */
package com.akamai.mpulse.core.filter;

import com.akamai.android.sdk.Logger;
import com.akamai.mpulse.core.beacons.MPBeacon;
import com.akamai.mpulse.core.config.MPConfig;
import com.akamai.mpulse.core.config.MPConfigPageParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds blacklist, whitelist and view group name filters and matches Beacons against them.
 */
public class MPFilterManager
{
    private static final String LOG_TAG = "MPFilterManager";
    /*-----------------------------------------------------------
     |
     |						  MEMBERS
     |
     |----------------------------------------------------------*/
    protected       List<MPulseFilterInstance> _blackListFilters     = new ArrayList<MPulseFilterInstance>();
    protected       List<MPulseFilterInstance> _whiteListFilters     = new ArrayList<MPulseFilterInstance>();
    protected       List<MPulseFilterInstance> _userBlackListFilters = new ArrayList<MPulseFilterInstance>();
    protected       List<MPulseFilterInstance> _userWhiteListFilters = new ArrayList<MPulseFilterInstance>();
    protected       List<MPulseFilterInstance> _viewGroupNameFilters = new ArrayList<MPulseFilterInstance>();
    /**
     * Listeners are notified in the order they were added. Duplicates are allowed and would be
     * notified twice.
     */
    private List<MPFilterEventListener> _listeners           = new ArrayList<MPFilterEventListener>();

	/*-----------------------------------------------------------
	 |
	 |								PUBLIC
	 |
	 |----------------------------------------------------------*/

	/*
	 * Utility functions for all other classes to consume the filters.
	 */
    public boolean hasBlackListFilters()
    {
        return ( ! _blackListFilters.isEmpty() );
    }

    public boolean hasWhiteListFilters()
    {
        return ( ! _whiteListFilters.isEmpty() );
    }

    public boolean hasUserBlackListFilters()
    {
        return ( ! _userBlackListFilters.isEmpty() );
    }

    public boolean hasUserWhiteListFilters()
    {
        return ( ! _userWhiteListFilters.isEmpty() );
    }

    public boolean hasViewGroupNameFilters()
    {
        return ( ! _viewGroupNameFilters.isEmpty() );
    }

	/*
	 * Adds a filter to the list; with replace set, a filter of the same name is replaced instead.
	 */
    private void addFilter(List<MPulseFilterInstance> list, MPulseFilterInstance filter, boolean replace)
    {
        boolean seen = false;
        // With replace set, the first entry whose name equals the new filter's name is overwritten
        // in place, so list order is kept. For example, [A, B] plus a new B gives [A, B'], then
        // adding C gives [A, B', C]. A filter with a null name never matches an entry and is
        // appended. Null entries are skipped.
        if (replace)
        {
            for (int i = 0; i < list.size(); i++)
            {
                MPulseFilterInstance instance = list.get(i);
                if (instance != null)
                {
                    String name = instance.getName();
                    if (filter.getName() != null && filter.getName().equals(name))
                    {
                        list.set(i, filter);
                        seen = true;
                        break;
                    }
                }
            }
            if (seen == false)
                list.add(filter);
        }
        else
            list.add(filter);

    }

    public void addBlackListFilter(String name, MPFilter filter)
    {
        // The public two-argument form goes to the user blacklist with replace-by-name, the same
        // as addUserBlackListFilter.
        addBlackListFilter(name, filter, true);
    }

    protected void addBlackListFilter(String name, MPFilter filter, boolean user)
    {
        MPulseFilterInstance filterInst = new MPulseFilterInstance(name, filter);
        if (user)
        {
            addFilter(_userBlackListFilters, filterInst, true);
        }
        else
        {
            // Config filters are appended without a name check, so adding the same name twice
            // keeps both entries.
            addFilter(_blackListFilters, filterInst, false);
        }
    }

    public void addWhiteListFilter(String name, MPFilter filter)
    {
        // As with the blacklist, the public form stores into the user whitelist.
        addWhiteListFilter(name, filter, true);
    }

    protected void addWhiteListFilter(String name, MPFilter filter, boolean user)
    {
        MPulseFilterInstance filterInst = new MPulseFilterInstance(name, filter);
        if (user)
        {
            addFilter(_userWhiteListFilters, filterInst, true);
        }
        else
        {
            addFilter(_whiteListFilters, filterInst, false);
        }
    }

    public void addUserBlackListFilter(String name, MPFilter filter)
    {
        MPulseFilterInstance filterInst = new MPulseFilterInstance(name, filter);
        addFilter(_userBlackListFilters, filterInst, true);
    }

    public void addUserWhiteListFilter(String name, MPFilter filter)
    {
        MPulseFilterInstance filterInst = new MPulseFilterInstance(name, filter);
        addFilter(_userWhiteListFilters, filterInst, true);
    }

	/*
	 * Listeners
	 */
    public void addMatchEventListener(MPFilterEventListener listener)
    {
        _listeners.add(listener);
    }

	/*
	 * Filter checks. 
	 */

    public boolean matchBlackListFilter(MPBeacon beacon)
    {
        Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Matching against Blacklist PageParams Filters...");
        return matchFilter(beacon, _blackListFilters, true, "PageParams BlackList Filters");
    }

    public boolean matchWhiteListFilter(MPBeacon beacon)
    {
        Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Matching against Whitelist PageParams Filters...");
        return matchFilter(beacon, _whiteListFilters, true, "PageParams Whitelist Filters");
    }

    public boolean matchViewGroupNameFilter(MPBeacon beacon)
    {
        // View group filters run with notification off, so a match here only affects the beacon's
        // view group and the return value.
        return matchFilter(beacon, _viewGroupNameFilters, false, "ViewGroup Names Filters");
    }



    public void consumePageParams(MPConfigPageParams config)
    {
    }

    public void clearWhiteListFilters()
    {
        _whiteListFilters = new ArrayList<MPulseFilterInstance>();
    }

    public void clearBlackListFilters()
    {
        _blackListFilters = new ArrayList<MPulseFilterInstance>();
    }

    public void clearUserWhiteListFilters()
    {
        _userWhiteListFilters = new ArrayList<MPulseFilterInstance>();
    }

    public void clearUserBlackListFilters()
    {
        _userBlackListFilters = new ArrayList<MPulseFilterInstance>();
    }

    public boolean matchUserBlackListFilter(MPBeacon beacon)
    {
        Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Matching against User Blacklist Filters...");
        return matchFilter(beacon, _userBlackListFilters, true, "User supplied Blacklist Filters");
    }

    public boolean matchUserWhiteListFilter(MPBeacon beacon)
    {
        Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Matching against User Whitelist Filters...");
        return matchFilter(beacon, _userWhiteListFilters, true, "User supplied Whitelist Filters");
    }

    private boolean matchFilter(MPBeacon beacon, List<MPulseFilterInstance> filters, boolean notifyListeners, String filtersString)
    {

        // A null beacon returns false before anything is logged.
        if (beacon == null)
            return false;

        // This holds the current filter's name so the catch block can report which filter failed.
        String filterName = "<emtpy>";
        MPFilter filter = null;
        try
        {
            MPFilterResult res = null;
            if (filters.isEmpty())
            {
                Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " List of filters was empty");
                return false;
            }
            // Filters run in list order, and the method returns on the first result that reports a
            // match. Later filters are not evaluated.
            for (int i = 0; i < filters.size(); i++)
            {
                MPulseFilterInstance filterInstance = filters.get(i);
                Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Testing beacon(" + beacon.toString() + ") with filter: " + filterInstance.getName());
                filter = filterInstance.getFilter();
                filterName = filterInstance.getName();

                res = filter.match(beacon);
                // A null result counts as no match, and the loop moves on.
                if (res != null)
                {
                    String viewGroupName;

                    // Set the view group if the filter specifies it
                    if (MPConfig.sharedInstance().getConfig() != null && MPConfig.sharedInstance().getConfig().getNetworkRequestFilterOptions() == MPConfigPageParams.NetworkRequestFilterOptions.ALL)
                    {
                        // When the global option is ALL, a non-empty view group is applied even if
                        // the result did not match. A filter that does not match can therefore
                        // still change the beacon, and a later filter can overwrite that value.
                        viewGroupName = res.getViewGroup();
                        if (viewGroupName != null && !viewGroupName.equals(""))
                        {
                            Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " BlackList Filter (" + filterName + ") had ViewGroupName: " + viewGroupName);
                            beacon.setViewGroup(viewGroupName);
                        }
                    }
                    if (res.matched())
                    {
                        // Each listener gets a new event whose source is this manager. An
                        // exception in one listener is logged and does not stop the rest.
                        if (_listeners.isEmpty() == false)
                        {
                            if (notifyListeners)
                            {
                                // Match Event
                                for (MPFilterEventListener listener : _listeners)
                                {
                                    try
                                    {
                                        listener.onMatched(new MPFilterMatchEvent(this, beacon));
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.e(Logger.MPULSE_SDK_TAG, LOG_TAG + " Filter listener caused an exception", e);
                                    }
                                }
                            }
                        }
                        // On a match the view group is applied whatever the network option is. An
                        // empty string or null leaves the beacon unchanged.
                        viewGroupName = res.getViewGroup();

                        Logger.dd(Logger.MPULSE_SDK_TAG, Logger.MPULSE_SDK_TAG, LOG_TAG + " Filter (" + filterName + ") had ViewGroupName: " + viewGroupName);
                        if (viewGroupName != null && !viewGroupName.equals(""))
                        {

                            beacon.setViewGroup(viewGroupName);
                        }

                        Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Filter (" + filterName + "): matched for beacon: " + beacon.toString());
                        // Filter matched!
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from a filter, including one with a null MPFilter, ends the loop. The
            // method then returns false, so the remaining filters are not tried.
            String errMsg = LOG_TAG + " An exception occured when iterating match for filter: " + filterName;
            errMsg += " matching with Beacon: " + beacon.toString();

            Logger.e(Logger.MPULSE_SDK_TAG, errMsg, e);
        }

        return false;
    }

}
