/*
 * Parses one timer definition from a JSON string into its name, index, type and label, and carries
 * extra runtime state: two flags for whether the start and end responders have been injected, and
 * an attached custom timer beacon. Two timers count as equal when their index, name, type and
 * label match, with null equal to null. The flags and the beacon play no part in equality or
 * hashing. Calling initWithJson again overwrites the parsed fields and clears both flags.
 */
package com.akamai.mpulse.core.config;

import com.akamai.android.sdk.Logger;
import com.akamai.mpulse.core.beacons.MPApiCustomTimerBeacon;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MPConfigTimer
{
    private static final String LOG_TAG = "MPConfigTimer";

    private boolean _hasStartTimerResponderInjected = false;
    private boolean _hasEndTimerResponderInjected   = false;

    private String                    _name;
    private int                       _index;
    private String                    _type;
    private String                    _label;
    private MPApiCustomTimerBeacon    _beacon;

    public MPConfigTimer(String jsonString)
    {
        initWithJson(jsonString);
    }

    public void initWithJson(String jsonString)
    {
        // A null string returns before the flags are reset, so an existing timer keeps its fields
        // and its injection state.
        if(jsonString == null)
        {
            return;
        }

        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);

            _name = jsonObject.has("name") ? jsonObject.getString("name") : null;
            // A missing "index" key gives 0. A value that getInt cannot convert throws, so "label"
            // and any other key read after the failing one keep their previous values, which are
            // null on a fresh timer.
            _index = jsonObject.has("index") ? jsonObject.getInt("index") : 0;
            _type = jsonObject.has("type") ? jsonObject.getString("type") : null;
            _label = jsonObject.has("label") ? jsonObject.getString("label") : null;
        }
        catch (JSONException e)
        {
            Logger.w(Logger.MPULSE_SDK_TAG, LOG_TAG + " JSONException from initWithJson", e);
        }

        // The flags are cleared even when parsing failed, because the catch block falls through to
        // here.
        _hasStartTimerResponderInjected = false;
        _hasEndTimerResponderInjected   = false;
    }

    @Override
    public String toString()
    {
        return "[MPConfigTimer: " +
                "hasStartTimerResponderInjected " + ((_hasStartTimerResponderInjected) ? "YES" : "NO") +
                "hasEndTimerResponderInjected " + ((_hasEndTimerResponderInjected) ? "YES" : "NO") +
                ", beacon= "     + _beacon +
                ", name= "       + _name +
                ", index= "      + _index +
                ", type= "       + _type +
                ", label= "      + _label + "]";
    }

    @Override
    public int hashCode()
    {
        // The index is left out of the hash. This still agrees with equals, because equal timers
        // always share name, type and label. Timers that differ only by index land in the same
        // bucket.
        return Arrays.hashCode(new Object[]{_name, _type, _label});
    }

    public boolean isEqualToTimer(MPConfigTimer otherTimer)
    {
        if(otherTimer == null)
        {
            return false;
        }

        boolean equalIndex      = this._index == otherTimer.getIndex();
        // Each field uses a null-safe test that is true when both sides are null or both strings
        // are equal. For example, a null name against the name "x" gives false.
        boolean equalName       = (this._name == null && otherTimer.getName() == null) ||
                ((this._name != null) && this._name.equals(otherTimer.getName()));
        boolean equalType       = (this._type == null && otherTimer.getType() == null) ||
                ((this._type != null) && this._type.equals(otherTimer.getType()));
        boolean equalLabel      = (this._label == null && otherTimer.getLabel() == null) ||
                ((this._label != null) && this._label.equals(otherTimer.getLabel()));

        return equalIndex && equalName && equalType && equalLabel;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o instanceof MPConfigTimer)
        {
            return isEqualToTimer((MPConfigTimer) o);
        }
        else
        {
            return false;
        }
    }

    /** PROPERTY ACCESSORS */

    public boolean hasStartTimerResponderInjected()
    {
        return _hasStartTimerResponderInjected;
    }

    public void setHasStartTimerResponderInjected(boolean hasStartTimerResponderInjected)
    {
        _hasStartTimerResponderInjected = hasStartTimerResponderInjected;
    }

    public boolean hasEndTimerResponderInjected()
    {
        return _hasEndTimerResponderInjected;
    }

    public void setHasEndTimerResponderInjected(boolean hasEndTimerResponderInjected)
    {
        _hasEndTimerResponderInjected = hasEndTimerResponderInjected;
    }

    public String getName()
    {
        return _name;
    }

    public int getIndex()
    {
        return _index;
    }

    public String getType()
    {
        return _type;
    }

    public String getLabel()
    {
        return _label;
    }

    public MPApiCustomTimerBeacon getBeacon()
    {
        return _beacon;
    }

    public void setBeacon(MPApiCustomTimerBeacon beacon)
    {
        this._beacon = beacon;
    }
}
