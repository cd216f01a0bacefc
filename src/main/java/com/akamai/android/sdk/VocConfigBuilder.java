package com.akamai.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.model.VocDownloadOrder;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.Set;

/**
 * @deprecated Use {@link MapConfigBuilder} instead.
 */
@Deprecated
public class VocConfigBuilder extends MapConfigBuilder {

	/**
	 * The setters either write the same preferences as MapConfigBuilder or return without storing
	 * anything.
	 */
	public VocConfigBuilder(Context context) {
		super(context);
	}

    /**
	 * @deprecated Has no effect.
     */
	@Deprecated
    public VocConfigBuilder disableBackgroundDownloads() {
        return this;
    }

	/**
	 * @deprecated Has no effect.
	 * @param mediaPath
	 */
	@Deprecated
	public VocConfigBuilder mediaPath(String mediaPath){
		return this;
	}

    /**
	 * @deprecated Has no effect.
     */
	@Deprecated
    public VocConfigBuilder enableAutoPrefetch() {
        return this;
    }

    /**
	 * @deprecated Has no effect.
     */
	@Deprecated
    public VocConfigBuilder disableAutoPrefetch() {
        return this;
    }

    /**
	 * @deprecated
     */
    @Deprecated
    public VocConfigBuilder enablePolicyForForegroundCache(boolean policyForForegroundCache) {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is stored as given, with no other setting changed.
        editor.putBoolean("enablePolicyForegroundCaching", policyForForegroundCache);
        editor.apply();
        return this;
    }

    /**
	 * @deprecated Has no effect.
     */
	@Deprecated
	public VocConfigBuilder individualFileLimit(int sizeInMB){
        return this;
    }


	/**
	 * @deprecated Has no effect.
     * @param levelThreshold
     */
	@Deprecated
    public VocConfigBuilder minBatteryLevelForPrefetch(int levelThreshold){
        return this;
    }

    /**
	 * @deprecated Has no effect.
     * @param chargingStatus
     */
	@Deprecated
    public VocConfigBuilder prefetchOnlyWhenCharging(boolean chargingStatus){
        return this;
    }


    /**
	 * @deprecated Has no effect.
     * @param relevance
     */
	@Deprecated
    public VocConfigBuilder contentRelevance(VocContentRelevance relevance){
        return this;
    }

    /**
	 * @deprecated
     * @param order
     */
	@Deprecated
    public VocConfigBuilder downloadOrder(VocDownloadOrder order){
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		// Only PRIORITY and TIMESTAMP write a value; others keep the stored order. A null order
		// throws NullPointerException at the switch.
		switch (order){
			case PRIORITY:
				editor.putString("downloadOrder", "priorityOrder");
				break;
			case TIMESTAMP:
				editor.putString("downloadOrder", "timestampOrder");
				break;
			default:
				break;
		}
		editor.apply();
        return this;
    }

    /**
	 * @deprecated
     * @param preference
     */
	@Deprecated
    public VocConfigBuilder networkPreference(VocNetworkPreference preference){
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		// The codes are stored as strings and do not follow enum order. Code 3 is never written
		// here.
		switch (preference){
			case WIFI:
				editor.putString("network_preference", "1");
				break;
			case WIFICELLULAR:
				editor.putString("network_preference", "2");
				break;
			case WIFI3G:
				editor.putString("network_preference", "5");
				break;
			case CELLULAR:
				editor.putString("network_preference", "6");
				break;
			case NODOWNLOAD:
				editor.putString("network_preference", "4");
				break;
			default:
				break;
		}
		// The user-edit flag is set even when no preference code was written.
		editor.putBoolean("network_preference_user_edit", true).apply();
		return this;
    }

    /** Set disk space in GB limit for SDK.
     *
     * @param sizeInGB
	 * @deprecated Use {@link MapConfigBuilder#sdkCacheLimit(int)} with a size in MB.
     */
	@Override
	@Deprecated
    public VocConfigBuilder sdkCacheLimit(int sizeInGB) {
        // GB is converted with a factor of 1000, so 2 GB is stored as "2000.0". This must call
        // super, because calling this method would recurse.
        super.sdkCacheLimit(sizeInGB*1000);
        return this;
    }

    /**
	 * @deprecated Has no effect.
     * @param serverUrl
     */
	@Deprecated
    public VocConfigBuilder lookupAddress(String serverUrl){
        return this;
    }

    /**
	 * @deprecated Has no effect.
     * @param ipAddress
     */
	@Deprecated
    public VocConfigBuilder serverIpAddress(String ipAddress){
        return this;
    }

	/**
	 * Set the maximum number of threads used for sync.
	 * @param count
	 * @deprecated
	 * @return VocConfigBuilder
	 */
	@Deprecated
	public VocConfigBuilder maxThreadsForSync(int count) {
		SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		// The count is stored unchecked, so 0 or a negative value is kept as given.
		editor.putInt("max_threads_sync", count);
		editor.apply();
		return this;
	}

	/**
	 * For Usage Please refer <code>{@link MapConfigBuilder#evictionStrategy(AkaEvictionStrategy)}</code>.
	 * @param strategy
	 * @return {@link VocConfigBuilder}
	 * @deprecated Use {@link MapConfigBuilder#evictionStrategy(AkaEvictionStrategy)} instead.
	 */
	@Override
	@Deprecated
	public VocConfigBuilder evictionStrategy(AkaEvictionStrategy strategy){
		// The parent stores the value; this override only narrows the return type so chained
		// legacy calls keep working.
		super.evictionStrategy(strategy);
		return this;
	}

	/**
	 * For Usage Please refer <code>{@link MapConfigBuilder#setWhitelist(Set)}</code>.
	 * @param whiteList
	 * @return {@link VocConfigBuilder}
	 * @deprecated Use {@link MapConfigBuilder#setWhitelist(Set)} instead.
	 */
	@Override
	@Deprecated
	public VocConfigBuilder setWhitelist(Set<String> whiteList){
		super.setWhitelist(whiteList);
		return this;
	}

	/**
	 * For Usage Please refer <code>{@link MapConfigBuilder#setBlacklist(Set)}</code>.
	 * @param blackList
	 * @return {@link VocConfigBuilder}
	 * @deprecated Use {@link MapConfigBuilder#setBlacklist(Set)} instead.
	 */
	@Override
	@Deprecated
	public VocConfigBuilder setBlacklist(Set<String> blackList){
		super.setBlacklist(blackList);
		return this;
	}
}
