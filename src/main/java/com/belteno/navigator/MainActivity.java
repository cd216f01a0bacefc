package com.belteno.navigator;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.belteno.messages.MessagesService;
import com.belteno.messages.NotificationUtil;

import com.akamai.android.sdk.AkaCommon;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher: a Cordova activity that opens the app's page and starts the messages
 * service, which shows its notifications with this activity.
 */
public class MainActivity extends CordovaActivity {

    private final ServiceConnection messagesConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A host that hands no service binder (a test host) leaves the service without it.
            if (binder instanceof MessagesService.MessagesReceiverServiceBinder) {
                ((MessagesService.MessagesReceiverServiceBinder) binder).getService().setActivityClass(MainActivity.class);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // WorkManager runs the SDK's background work in the app's own process; an activity
            // created again keeps it.
            WorkManager.initialize(getApplicationContext(),
                    new Configuration.Builder().setDefaultProcessName(getPackageName()).build());
        } catch (IllegalStateException alreadyInitialized) {
        }
        AkaCommon.initialize(getApplicationContext());
        loadUrl(launchUrl);
        NotificationUtil.createNotificationChannel(this);
        final Intent messages = new Intent(this, MessagesService.class);
        startService(messages);
        bindService(messages, messagesConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(messagesConnection);
        super.onDestroy();
    }
}
