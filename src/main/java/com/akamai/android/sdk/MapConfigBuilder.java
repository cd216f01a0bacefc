package com.akamai.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.util.AnaUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 *
 *  This class is used to configure the Map SDK.
 *
 */
public class MapConfigBuilder {

    protected final Context mContext;

    public MapConfigBuilder(Context context){
        mContext = context.getApplicationContext();
    }

    /**
     * Define set of URLS for which map needs to be enabled.
     *
     * @param urls set of urls
     * @return {@link MapConfigBuilder}
     */
    public MapConfigBuilder setWhitelist(Set<String> urls){
        // Mode 1 marks the stored host list as a whitelist. Passing null stores mode 0 and an
        // empty list instead.
        return storeFilterList(1, urls);
    }

    /**
     * Define set of URLS for which map needs to be disabled.
     *
     * @param urls set of urls
     * @return {@link MapConfigBuilder}
     */
    public MapConfigBuilder setBlacklist(Set<String> urls){
        // Mode 2 marks the list as a blacklist. Both lists share one key, so the later call
        // replaces the earlier list and mode.
        return storeFilterList(2, urls);
    }

    /**
     * Set disk space in MB limit for SDK.
     *
     * @param sizeInMB disk space in MB limit for SDK
     * @return {@link MapConfigBuilder}
     */
    public MapConfigBuilder sdkCacheLimit(int sizeInMB){
        // The size is stored as a float string, so 512 becomes "512.0".
        AnaUtils.getSDKSharedPreferences(mContext).edit()
                .putString("prefetch_storage_limit", Float.toString(sizeInMB)).apply();
        return this;
    }

    /**
     * Set one of the eviction strategies below:
     * Least_Recently_Used,
     * Least_Frequently_Used
     *
     * @param strategy one of the {@link AkaEvictionStrategy} values
     * @return {@link MapConfigBuilder}
     */
    public MapConfigBuilder evictionStrategy(AkaEvictionStrategy strategy){
        SharedPreferences.Editor preferenceEditor = AnaUtils.getSDKSharedPreferences(mContext).edit();
        // Only these two strategies are written; any other value leaves the stored strategy as it
        // was. A null strategy throws NullPointerException here.
        switch (strategy){
            case Least_Recently_Used:
                preferenceEditor.putString("eviction_strategy",
                        AkaEvictionStrategy.Least_Recently_Used.getShortName());
                break;
            case Least_Frequently_Used:
                preferenceEditor.putString("eviction_strategy",
                        AkaEvictionStrategy.Least_Frequently_Used.getShortName());
                break;
            default:
                break;
        }
        preferenceEditor.apply();
        return this;
    }

    // Stores the hosts of the given urls; a null set turns filtering off (mode 0).
    private MapConfigBuilder storeFilterList(int type, Set<String> urls){
        Set<String> filterList = new HashSet<>();

        if(urls == null){
            type = 0;
        }else {
            for (String urlString : urls ) {
                URL hostUrl = null;
                if (!urlString.startsWith("http") && !urlString.startsWith("https")) {
                    StringBuilder builder = new StringBuilder(urlString);
                    builder.insert(0, "http://");
                    urlString = builder.toString();
                }
                try {
                    hostUrl = new URL(urlString);
                } catch (MalformedURLException e) {
                    //do nothing
                }
                // An entry URL rejects is stored as the string it tried to parse, including any
                // added prefix.
                if (hostUrl != null && hostUrl.getHost() != null)
                    filterList.add(hostUrl.getHost());
                else
                    filterList.add(urlString);
            }
        }

        // Mode and list go through one editor, so they are applied together.
        SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(mContext).edit();
        editor.putInt("hostname_filter_mode", type);
        editor.putStringSet("hostname_filter_list", filterList).apply();
        return this;
    }

}
