package com.akamai.mpulse.android.beacons;

import com.akamai.mpulse.core.beacons.MPBeacon;
import com.akamai.mpulse.core.collection.MPBeaconCollector;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

/**
 * The beacon of one intercepted network request: URL, duration, size and, for a failed request,
 * its error code (an HTTP status or an MPNetworkErrorType code) and message.
 */
public class MPApiNetworkRequestBeacon extends MPBeacon {

    private final String _url;
    private volatile int _duration;
    private volatile long _contentSize;
    private volatile int _networkErrorCode;
    private volatile String _errorMessage;

    public MPApiNetworkRequestBeacon(URL url) {
        super("network_request");
        _url = (url == null) ? null : url.toString();
    }

    public String getUrl() {
        return _url;
    }

    public void setDuration(int duration) {
        _duration = duration;
    }

    public void setContentSize(long contentSize) {
        _contentSize = contentSize;
    }

    public void setNetworkError(short errorCode, String errorMessage) {
        _networkErrorCode = errorCode;
        _errorMessage = errorMessage;
    }

    public void setNetworkErrorCode(int errorCode) {
        _networkErrorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        _errorMessage = errorMessage;
    }

    /**
     * Ends the request with the bytes read, timed from the beacon's timestamp, and hands the beacon
     * to the collector.
     */
    public void endRequestWithBytes(long bytes) {
        _contentSize = bytes;
        _duration = (int) (System.currentTimeMillis() - getTimestamp().getTime());
        MPBeaconCollector.sharedInstance().addBeacon(this);
    }

    @Override
    public boolean isNetworkRequest() {
        return true;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.putOpt("url", _url);
        json.put("duration", _duration);
        json.put("content_size", _contentSize);
        if (_networkErrorCode != 0) {
            json.put("error_code", _networkErrorCode);
        }
        json.putOpt("error_message", _errorMessage);
        return json;
    }
}
