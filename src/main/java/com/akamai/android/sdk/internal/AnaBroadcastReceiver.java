/*
 * Turns three system broadcasts into a full sync through the AkaBackgroundService singleton. A
 * Wi-Fi connection schedules the sync five minutes later and checks Wi-Fi again before running it.
 * Connecting power syncs at once. A c2dm push syncs only when it carries a "mapsdk" extra, whose
 * value is passed on.
 */
package com.akamai.android.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.util.AnaUtils;

public class AnaBroadcastReceiver extends BroadcastReceiver {

    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes.
     */
    private static final long SERVICE_START_DELAY = 1000 * 60 * 5;
    private static final String LOG_TAG = "AnaBroadcastReceiver";
    private final Handler mHandler;

    public AnaBroadcastReceiver() {
        // The no-argument Handler binds to the looper of the thread that builds the receiver, so
        // that thread needs a looper.
        mHandler = new Handler();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = null;
                if (connectivityManager != null)
                    networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // The Thread object is only used as a Runnable. Its run method executes on the
                    // handler's looper thread, and no new thread is started.
                    mHandler.postDelayed(new Thread() {
                        @Override
                        public void run() {
                            // Wi-Fi may have dropped during the delay, so the sync is skipped
                            // unless it is still connected.
                            if (AnaUtils.isWifiConnected(context))
                                startService(context, "");
                        }
                    }, SERVICE_START_DELAY);
                }

                break;

            case Intent.ACTION_POWER_CONNECTED:
                startService(context, "");
                break;

            case "com.google.android.c2dm.intent.RECEIVE":
                if (intent.hasExtra("mapsdk")) {
                    String syncVersionNumber = intent.getStringExtra("mapsdk");
                    Logger.dd(LOG_TAG + ": Gcm rcv Prepare sync " + syncVersionNumber);
                    startService(context,syncVersionNumber);
                } else {
                    Logger.dd(LOG_TAG + ": Not a sdk Gcm, skipping");
                }
                break;
        }
    }

    /**
     * The empty string is passed for the Wi-Fi and power triggers, and the push value for c2dm
     * messages.
     */
    private void startService(Context context, String extraParam) {
        AkaBackgroundService service = AkaBackgroundService.getInstance(context);
        service.performFullSync(context, extraParam);
    }
}
