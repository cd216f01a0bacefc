/*
 * Starts MainActivity, reads CordovaActivity's appView by reflection, and takes the
 * TwentyFourHourSetting plugin from its plugin manager. The plugin is called with a
 * CallbackContext that records each PluginResult instead of sending it to the web view. The
 * device's TIME_12_24 setting is switched between calls. The recorded results show is24Hour
 * answering OK with "true", then "false", and an unknown action returning false with nothing
 * recorded.
 */
package com.pelritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.belteno.navigator.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwentyFourHourSettingTest {

    @Test
    public void is24HourFollowsTheDeviceSettingThroughTheStartedApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is declared on CordovaActivity and read through reflection, which gives the
        // activity's live web view.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) field.get(activity);
        // The start URL shows the activity loaded the bundled page, so the plugin comes from the
        // running plugin manager.
        assertEquals("file:///android_asset/www/index.html", webView.getUrl());
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("TwentyFourHourSetting");

        List<PluginResult> results = new ArrayList<>();
        CallbackContext callback = new CallbackContext("cb", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        };

        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Covers both execute forms: arguments as a raw JSON string and as a JSONArray.
        assertTrue(plugin.execute("is24Hour", "[]", callback));
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertTrue(plugin.execute("is24Hour", new JSONArray(), callback));
        assertFalse(plugin.execute("is12Hour", new JSONArray(), callback));

        assertEquals(2, results.size());
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        assertEquals("true", results.get(0).getMessage());
        assertEquals("false", results.get(1).getMessage());
    }
}
