/*
 * A settings holder for one action: how collection stops (wait, or time out), the timeout value,
 * the name, view group and A/B test, custom dimensions, the network monitoring mode, blacklist and
 * whitelist filter maps, and a cap on resources. Every field starts as null, meaning "not set",
 * and the getters return null until a setter runs. Only behavior and timeout affect each other.
 * toString renders the current values for logging.
 */
package com.akamai.mpulse.core.config;

import com.akamai.mpulse.core.filter.MPFilter;

import java.util.HashMap;
import java.util.Map;

public class MPulseSettings
{
    public enum ActionCollectionBehavior
    {
        WAIT, TIMEOUT
    }

    private static final String LOG_TAG = "MPulseSettings";
    /**
     * Boxed types are used so that null can mean "not configured", which is distinct from 0 or any
     * enum value.
     */
    private Long _actionTimeout = null;
    private ActionCollectionBehavior _actionCollectionBehavior = null;
    private MPConfigPageParams.NetworkRequestFilterOptions _filterOptions = null;
    private String _actionName = null;
    private Map<String, String> _customDimensions = null;
    private HashMap<String, MPFilter> _blacklistFilters = null;
    private HashMap<String, MPFilter> _whitelistFilters = null;
    private String _viewGroup = null;
    private String _abTest = null;
    private Integer _maxActionResources = null;

    public ActionCollectionBehavior getActionCollectionBehavior()
    {
        return _actionCollectionBehavior;
    }

    public void setActionCollectionBehavior(ActionCollectionBehavior behavior)
    {
        // A null argument is stored as WAIT, so this setter never leaves the behavior null. Only
        // the initial state is null.
        if (behavior == null)
        {
            _actionCollectionBehavior = ActionCollectionBehavior.WAIT;
        }
        else
        {
            _actionCollectionBehavior = behavior;
        }
    }

    public Long getActionTimeout()
    {
        return _actionTimeout;
    }

    public void setActionTimeout(long timeout)
    {
        // A timeout of 0 forces WAIT, so setActionTimeout(0) gives behavior WAIT and timeout 0. A
        // non-zero timeout does not switch to TIMEOUT; that needs setTimeoutForStop or
        // setActionCollectionBehavior.
        if (timeout == 0)
        {
            setActionCollectionBehavior(ActionCollectionBehavior.WAIT);
        }

        _actionTimeout = timeout;
    }

    public void setActionName(String actionName)
    {
        _actionName = actionName;
    }

    public String getActionName()
    {
        return _actionName;
    }

    public void setViewGroup(String viewGroup)
    {
        this._viewGroup = viewGroup;
    }

    public String getViewGroup()
    {
        return _viewGroup;
    }

    public void setABTest(String abTest)
    {
        this._abTest = abTest;
    }

    public String getABTest()
    {
        return _abTest;
    }

    public void setCustomDimension(String name, String value)
    {
        // The map is created on the first call. A repeated name overwrites its earlier value.
        if (_customDimensions == null)
        {
            _customDimensions = new HashMap<String, String>();
        }
        _customDimensions.put(name, value);
    }

    public Map<String, String> getCustomDimensions()
    {
        // The internal map itself is returned, or null if no dimension has been set yet.
        return _customDimensions;
    }

    public void enableNetworkMonitoring()
    {
        _filterOptions = MPConfigPageParams.NetworkRequestFilterOptions.ALL;
    }

    public void enableFilteredNetworkMonitoring()
    {
        _filterOptions = MPConfigPageParams.NetworkRequestFilterOptions.MATCH;
    }

    public void disableNetworkMonitoring()
    {
        _filterOptions = MPConfigPageParams.NetworkRequestFilterOptions.NONE;
    }

    public void setNetworkRequestFilterOptions(MPConfigPageParams.NetworkRequestFilterOptions options)
    {
        _filterOptions = options;
    }

    public MPConfigPageParams.NetworkRequestFilterOptions getNetworkRequestFilterOptions()
    {
        return _filterOptions;
    }

    public void setBlacklistFilters(HashMap<String, MPFilter> filters)
    {
        // The map reference is kept as given, with no copy.
        _blacklistFilters = filters;
    }

    public HashMap<String, MPFilter> getBlacklistFilters()
    {
        return _blacklistFilters;
    }

    public void setWhitelistFilters(HashMap<String, MPFilter> filters)
    {
        _whitelistFilters = filters;
    }

    public HashMap<String, MPFilter> getWhitelistFilters()
    {
        return _whitelistFilters;
    }

    public Integer getActionMaxResources()
    {
        return _maxActionResources;
    }

    public void setActionMaxResources(int maxResources)
    {
        this._maxActionResources = maxResources;
    }

    /*-----------------------------------------------------------
	 |
	 |							HELPERS
	 |
	 |----------------------------------------------------------*/
    public boolean shouldWaitForStop()
    {
        // While the behavior is still null, this method and shouldTimeoutForStop both return
        // false.
        return _actionCollectionBehavior == ActionCollectionBehavior.WAIT;
    }

    public boolean shouldTimeoutForStop()
    {
        return _actionCollectionBehavior == ActionCollectionBehavior.TIMEOUT;
    }

    public void setWaitForStop()
    {
        _actionCollectionBehavior = ActionCollectionBehavior.WAIT;
    }

    public void setTimeoutForStop()
    {
        _actionCollectionBehavior = ActionCollectionBehavior.TIMEOUT;
    }

    @Override
    public String toString()
    {
        String behavior = "";
        String filterOptions = "";
        // Behavior and filter options are printed as empty text when unset, while the other fields
        // print "null".
        if(_actionCollectionBehavior != null) {
            if(_actionCollectionBehavior == ActionCollectionBehavior.WAIT)
                behavior = "waitForStop";
            else if(_actionCollectionBehavior == ActionCollectionBehavior.TIMEOUT)
                behavior = "timeoutForStop";
        }
        if(_filterOptions != null) {
            if(_filterOptions == MPConfigPageParams.NetworkRequestFilterOptions.ALL)
                filterOptions = "all";
            else if(_filterOptions == MPConfigPageParams.NetworkRequestFilterOptions.MATCH)
                filterOptions = "match";
            else if(_filterOptions == MPConfigPageParams.NetworkRequestFilterOptions.NONE)
                filterOptions = "none";
        }
        return "[" + LOG_TAG +": " +
                "Behavior=" + behavior +
                ", Timeout=" + _actionTimeout +
                ", MaxResources=" + _maxActionResources +
                ", ActionName=" + _actionName +
                ", ViewGroup=" + _viewGroup +
                ", abTest" + _abTest +
                ", CustomDimensions=" + _customDimensions +
                ", NetworkRequestFilter=" + filterOptions +
                "]";
    }

}
