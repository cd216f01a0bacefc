package com.akamai.mpulse.core.config;

import org.json.JSONObject;

/**
 * The page params of a fetched config: which network requests become beacons.
 */
public class MPConfigPageParams
{
    /**
     * ALL sends every request's beacon, MATCH only those a white list filter matches, NONE none.
     */
    public enum NetworkRequestFilterOptions
    {
        ALL, MATCH, NONE
    }

    private volatile NetworkRequestFilterOptions _filterOptions = NetworkRequestFilterOptions.ALL;

    /**
     * Reads "network_request_filter" ("all", "match" or "none"); a missing value keeps ALL.
     */
    public MPConfigPageParams(JSONObject json)
    {
        String option = json == null ? "" : json.optString("network_request_filter", "");
        if ("match".equals(option))
        {
            _filterOptions = NetworkRequestFilterOptions.MATCH;
        }
        else if ("none".equals(option))
        {
            _filterOptions = NetworkRequestFilterOptions.NONE;
        }
    }

    public NetworkRequestFilterOptions getNetworkRequestFilterOptions()
    {
        return _filterOptions;
    }

    public void setNetworkRequestFilterOptions(NetworkRequestFilterOptions options)
    {
        _filterOptions = options;
    }
}
