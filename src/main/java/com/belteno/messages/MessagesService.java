/*
 * Keeps a MessagesClient connected only while the preferences say messaging should run, the device
 * has a network, and a HEAD request to the configured test URL succeeds. Network events (a
 * default-network callback on Android N and later, Wi-Fi state broadcasts before that) and every
 * preferences update lead to testNetwork, which stops the client at once when a condition fails
 * and otherwise schedules one probe two seconds later that starts or stops it. An anonymous
 * MessageHandler turns messages and connect or disconnect events into notifications once an
 * activity class is set, and broadcasts "onActive" with a CONNECTIVITY flag.
 */
package com.belteno.messages;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessagesService extends Service {
    private static final String TAG = "MessagesService";
    private MessagesPreferences preferences;
    private MessagesClient client;
    private Class<? extends Activity> activityClass;
    /**
     * Set by the network callback or Wi-Fi receiver and cleared in onDestroy; testNetwork, the
     * probe and startNetworkService all require it before connecting.
     */
    private boolean isOnNetwork = false;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Non-null while a probe is scheduled or running; testNetwork uses it to allow only one at a
     * time, and the probe clears it when done.
     */
    private volatile Thread networkTestThread;
    /**
     * One thread, so probes never overlap; the Thread objects handed to it are run as plain
     * Runnables and are never started themselves.
     */
    private final ScheduledExecutorService networkTestExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Used only below Android N, where Wi-Fi network state broadcasts stand in for the
     * default-network callback.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Receiving network change");
            if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // A missing extra counts as off network.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                isOnNetwork = networkInfo != null && networkInfo.isConnected();
                testNetwork();
            }
        }
    };

    /**
     * Lets a caller bound in the same process get the service object directly, for example to call
     * setActivityClass or reloadPreferences.
     */
    public class MessagesReceiverServiceBinder extends Binder {
        public MessagesService getService() {
            return MessagesService.this;
        }
    }

    private final MessagesReceiverServiceBinder binder = new MessagesReceiverServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Any save or store change re-runs testNetwork, so turning messaging off or clearing the
        // token makes shouldBeRunning false and stops the client.
        preferences = new MessagesPreferences(getApplicationContext(), () -> {
            Log.d(TAG, "settings changed");
            testNetwork();
        });

        client = new MessagesClient();
        // The callback passed to MessageHandler asks for all messages, but only while the client
        // reports CONNECTED.
        final MessageHandler handler = new MessageHandler(this, () -> {
            if(client.getConnectionState() == MessagesClient.ConnectionState.CONNECTED) {
                client.getAllMessages();
            }
        }) {
            @Override
            public void handle(MessageData message) {
                super.handle(message);
                // Without an activity class the message is still handled by the base class, but no
                // notification is shown.
                if(activityClass != null) {
                    NotificationUtil.showNotification(MessagesService.this, activityClass, message, getActionBarIcon());
                }
            }
            @Override
            public void connected() {
                super.connected();
                // Needs both a title and a body stored; the link may be null.
                if (preferences.hasActivationMessage() && activityClass != null) {
                    final MessageData messageData = new MessageData(
                        preferences.getActivationMessageTitle(),
                        preferences.getActivationMessageBody(),
                        preferences.getActivationMessageLink());
                    NotificationUtil.showNotification(
                            MessagesService.this,
                            activityClass, messageData, getActionBarIcon());
                }
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MessagesService.this);
                // Receivers in this process listening for "onActive" get CONNECTIVITY true here
                // and false from disconnected().
                Intent intent = new Intent("onActive");
                intent.putExtra("CONNECTIVITY",true);
                localBroadcastManager.sendBroadcast(intent);
            }
            @Override
            public void disconnected() {
                super.disconnected();
                if (preferences.hasDeactivationMessage() && activityClass != null) {
                    final MessageData messageData = new MessageData(
                            preferences.getDeactivationMessageTitle(),
                            preferences.getDeactivationMessageBody(),
                            preferences.getDeactivationMessageLink());
                    NotificationUtil.showNotification(
                            MessagesService.this,
                            activityClass, messageData, getActionBarIcon());
                }
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MessagesService.this);
                Intent intent = new Intent("onActive");
                intent.putExtra("CONNECTIVITY",false);
                localBroadcastManager.sendBroadcast(intent);
            }
        };
        // The delegate is set before the network callback is registered, since a current network
        // can be reported right away and lead to connect().
        client.setDelegate(handler);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.d(TAG, "Network Available");
                    isOnNetwork = true;
                    testNetwork();
                }

                @Override
                public void onLost(Network network) {
                    Log.d(TAG, "Network Lost");
                    isOnNetwork = false;
                    testNetwork();
                }
            };
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
        else {
            final IntentFilter wifiStateFilter = new IntentFilter();
            wifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wifiStateFilter.setPriority(100);
            // Wi-Fi network state is a sticky broadcast, so registering also delivers the current
            // state right away.
            registerReceiver(receiver, wifiStateFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes whichever registration onCreate made for this Android version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (networkCallback != null) {
                final ConnectivityManager connectivityManager
                        = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        }
        else {
            unregisterReceiver(receiver);
        }
        // Off network, a probe already running and a settings change that still reaches this
        // service's preferences stop the client rather than start it.
        isOnNetwork = false;
        stopNetworkService();
        // Cancels a probe pending in its delay and interrupts one that is running.
        networkTestExecutor.shutdownNow();
    }

    private int getActionBarIcon() {
        final PackageManager packageManager = getPackageManager();
        Resources res;
        try {
            res = packageManager.getResourcesForApplication(preferences.getPackageName());
        }
        catch(PackageManager.NameNotFoundException e) {
            // Without the configured package the icon id is 0; getIdentifier likewise returns 0
            // when no action_bar_icon drawable exists.
            return 0;
        }
        return res.getIdentifier("action_bar_icon", "drawable", preferences.getPackageName());
    }

    /**
     * Set activity class used by this service when showing notifications. MessagesService will
     * call NotificationUtil.showNotification() passing this activity class.
     * @param activityClass The activity class to be called when the notification is clicked
     */
    public void setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    private void startNetworkService() {
        // User data is refreshed on every call, even when the state check below returns early, so
        // the client holds the latest mailbox and token.
        client.setUserData(preferences.getMailbox(), preferences.getToken());
        // Only a fully disconnected client is connected again; any other state is left as it is.
        if(client.getConnectionState() != MessagesClient.ConnectionState.DISCONNECTED) return;
        // Checked again because settings or the network may have changed during the probe's delay.
        if(preferences != null && preferences.shouldBeRunning() && isOnNetwork) {
            Log.d(TAG, "Start MessagesClient");
            client.connect(preferences.getUrl());
        }
    }

    private void stopNetworkService() {
        // Any state other than DISCONNECTED is closed, not just CONNECTED.
        if(client.getConnectionState() == MessagesClient.ConnectionState.DISCONNECTED) return;
        Log.d(TAG, "Stop MessagesClient");
        client.close();
    }

    public void reloadPreferences() {
        Log.d(TAG, "Reload Preferences");
        // load() sends no update, so the network is re-tested here directly; off network nothing
        // more is done.
        preferences.load();
        if(isOnNetwork) {
            testNetwork();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored; START_STICKY asks the system to recreate the service after it is
        // killed.
        return START_STICKY;
    }

    private void testNetwork() {
        // A failed condition stops the client at once on the caller's thread, with no delay or
        // probe.
        if (preferences == null || !preferences.shouldBeRunning() || !isOnNetwork) {
            stopNetworkService();
            return;
        }
        synchronized (TAG) {
            // A call while a probe is pending or running is dropped; that probe reads the current
            // state when it runs.
            if(networkTestThread != null) return;
            networkTestThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // isOnNetwork is checked again since it may have been cleared during the
                        // two-second delay.
                        if (isOnNetwork && isOnShipNetwork()) {
                            Log.v(TAG, "Is on ship");
                            startNetworkService();
                        } else {
                            Log.v(TAG, "Is off ship");
                            stopNetworkService();
                        }
                    } catch (Throwable thr) {
                        // Logged by class name only; catching everything makes sure the marker
                        // below is still cleared.
                        Log.v(TAG, "Caught Throwable:" + thr.getClass().getSimpleName());
                    }
                    // Clearing the marker lets the next testNetwork schedule a new probe.
                    networkTestThread = null;
                }
            };
        }
        // The two-second delay lets a burst of network or settings events collapse into a single
        // probe.
        networkTestExecutor.schedule(networkTestThread, 2, TimeUnit.SECONDS);
    }

    private boolean isOnShipNetwork() {
        final String shipTestUrl = preferences.getShipTestUrl();
        // Turns off HTTP keep-alive for the whole process, so each probe opens a fresh connection
        // instead of reusing a pooled one from an earlier network.
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection connection = null;
        try {
            // With the asset's default "/" the URL has no protocol and the constructor throws, so
            // the result is false.
            connection = (HttpURLConnection) new URL(shipTestUrl).openConnection();
            connection.setRequestMethod("HEAD");
            // HttpURLConnection throws here for a status of 400 or above, so only a reply below
            // 400 counts as being on the ship network; an unreachable host fails the same way.
            connection.getInputStream().close();
        } catch (Throwable ex) {
            if (connection != null) connection.disconnect();
            return false;
        }
        if (connection != null) {
            connection.disconnect();
        }
        return true;
    }
}
