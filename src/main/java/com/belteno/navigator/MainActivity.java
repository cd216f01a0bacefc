package com.belteno.navigator;

import android.os.Bundle;

import com.akamai.android.sdk.AkaCommon;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher: a Cordova activity that opens the app's page.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AkaCommon.initialize(getApplicationContext());
        loadUrl(launchUrl);
    }
}
