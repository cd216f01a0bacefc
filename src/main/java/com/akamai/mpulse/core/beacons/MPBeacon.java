package com.akamai.mpulse.core.beacons;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Base of all beacons: type, timestamp, view group, and whether the collector has taken it.
 * Its fields as sent (toJSON) are also the beacon properties that view group filters read.
 */
public class MPBeacon {

    private final String _type;
    private Date _timestamp = new Date();
    private volatile String _viewGroup;
    private volatile boolean _addedToCollector = false;

    protected MPBeacon(String type) {
        _type = type;
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    /**
     * A null timestamp keeps the current one, so every beacon has a time.
     */
    public void setTimestamp(Date timestamp) {
        if (timestamp != null) {
            _timestamp = timestamp;
        }
    }

    public String getViewGroup() {
        return _viewGroup;
    }

    public void setViewGroup(String viewGroup) {
        _viewGroup = viewGroup;
    }

    public boolean addedToCollector() {
        return _addedToCollector;
    }

    public void setAddedToCollector(boolean added) {
        _addedToCollector = added;
    }

    /**
     * True for network request beacons, the ones the network request filter option and the URL
     * lists apply to.
     */
    public boolean isNetworkRequest() {
        return false;
    }

    /**
     * The named field of the beacon as sent, or null.
     */
    public String getProperty(String name) {
        try {
            JSONObject json = toJSON();
            return json.has(name) ? json.get(name).toString() : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", _type);
        json.put("timestamp", _timestamp.getTime());
        json.putOpt("view_group", _viewGroup);
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return _type;
        }
    }
}
