/*
 * Reports the device's 12- or 24-hour clock setting to Cordova JavaScript through a single
 * "is24Hour" action, answered with a boolean.
 */
package com.pelritra;

import android.content.Context;
import android.text.format.DateFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TwentyFourHourSetting extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext)
            throws JSONException {
        boolean result;

        // Any other action returns false and sends nothing to the callback.
        if (action.equals("is24Hour")) {
            is24Hour(callbackContext);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private void is24Hour(CallbackContext callbackContext) {
        Context context = cordova.getActivity().getApplicationContext();
        boolean is24Hour = DateFormat.is24HourFormat(context);
        // The OK result carries the boolean itself.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, is24Hour);
        callbackContext.sendPluginResult(pluginResult);
    }
}
