package com.akamai.mpulse.core.config;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaHttpHelper;
import com.akamai.mpulse.core.MPNotificationCenter;
import com.akamai.mpulse.core.filter.MPFilter;
import com.akamai.mpulse.core.filter.MPFilterManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The library's configuration: the API key and server it was started with, the filter manager,
 * and what the server's config for the key brings (session id, beacon URL, page params). Fetching
 * that config is the licence check: without it there is no session and no beacon URL.
 */
public class MPConfig
{
    private static final String LOG_TAG = "MPConfig";
    private static final int TIMEOUT_MS = 15000;
    private static final MPConfig s_instance = new MPConfig();

    private volatile String _libraryName;
    private volatile MPFilterManager _filterManager;
    private volatile String _apiKey;
    private volatile URL _serverURL;
    private volatile MPulseSettings _settings;
    private volatile String _sessionID;
    private volatile String _beaconURL;
    private volatile MPConfigPageParams _config;

    public static MPConfig sharedInstance()
    {
        return s_instance;
    }

    public String getLibraryName()
    {
        return _libraryName;
    }

    public void setLibraryName(String libraryName)
    {
        _libraryName = libraryName;
    }

    public MPFilterManager getFilterManager()
    {
        return _filterManager;
    }

    public void setFilterManager(MPFilterManager filterManager)
    {
        _filterManager = filterManager;
    }

    public String getAPIKey()
    {
        return _apiKey;
    }

    public String getSessionID()
    {
        return _sessionID;
    }

    public String getBeaconURL()
    {
        return _beaconURL;
    }

    /**
     * The page params of the fetched config, or null while there is none.
     */
    public MPConfigPageParams getConfig()
    {
        return _config;
    }

    /**
     * Stores the key, the server and the settings, whose URL filters join the user lists.
     */
    public void initialize(String apiKey, URL serverURL, MPulseSettings settings)
    {
        clear();
        _apiKey = apiKey;
        _serverURL = serverURL;
        _settings = settings;
        MPFilterManager filterManager = _filterManager;
        if (settings != null && filterManager != null)
        {
            if (settings.getBlacklistFilters() != null)
            {
                for (Map.Entry<String, MPFilter> entry : settings.getBlacklistFilters().entrySet())
                {
                    filterManager.addUserBlackListFilter(entry.getKey(), entry.getValue());
                }
            }
            if (settings.getWhitelistFilters() != null)
            {
                for (Map.Entry<String, MPFilter> entry : settings.getWhitelistFilters().entrySet())
                {
                    filterManager.addUserWhiteListFilter(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Fetches the config for the key from the server. No key, or anything but a 200, is a refusal;
     * it is logged and leaves no session.
     */
    public void refresh()
    {
        if (_apiKey == null || _apiKey.isEmpty())
        {
            Logger.e(Logger.MPULSE_SDK_TAG, LOG_TAG + " Config refused: no API key");
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(_serverURL, _serverURL.getPath() + "?key=" + URLEncoder.encode(_apiKey, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty(AkaHttpHelper.SDK_LOGGING_IDENTIFIER, "false");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                Logger.e(Logger.MPULSE_SDK_TAG, LOG_TAG + " Config refused for the API key by " + _serverURL + ": HTTP " + responseCode);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    body.write(buffer, 0, n);
                }
            }
            initWithJson(body.toString("UTF-8"));
        }
        catch (Exception e)
        {
            Logger.e(Logger.MPULSE_SDK_TAG, LOG_TAG + " Config fetch from " + _serverURL + " failed", e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Applies a config: "beacon_url", "page_params" (the settings' network request filter option
     * wins over the config's) and "session_id", whose arrival posts "SessionIDRefreshed".
     */
    public void initWithJson(String json) throws JSONException
    {
        JSONObject config = new JSONObject(json);
        MPConfigPageParams pageParams = new MPConfigPageParams(config.optJSONObject("page_params"));
        MPulseSettings settings = _settings;
        if (settings != null && settings.getNetworkRequestFilterOptions() != null)
        {
            pageParams.setNetworkRequestFilterOptions(settings.getNetworkRequestFilterOptions());
        }
        if (_filterManager != null)
        {
            _filterManager.consumePageParams(pageParams);
        }
        _config = pageParams;
        _beaconURL = config.optString("beacon_url", null);
        String sessionID = config.optString("session_id", null);
        if (sessionID != null && !sessionID.isEmpty())
        {
            _sessionID = sessionID;
            Logger.i(Logger.MPULSE_SDK_TAG, LOG_TAG + " Session started: " + sessionID);
            MPNotificationCenter.defaultCenter().postNotification("SessionIDRefreshed");
        }
    }

    /**
     * Drops the key, the server, the settings and the fetched config.
     */
    public void clear()
    {
        _apiKey = null;
        _serverURL = null;
        _settings = null;
        _sessionID = null;
        _beaconURL = null;
        _config = null;
    }
}
