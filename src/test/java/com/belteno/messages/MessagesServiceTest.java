/*
 * Drives the messages service under Robolectric the way the app does. start() creates the service
 * and registers its binder, so MainActivity's startup binds to that instance. It then reports a
 * network to every registered ConnectivityManager callback. A MessagesServer on a fixed local port
 * serves messages; tests post messages to it over HTTP and save MessagesPreferences to steer the
 * service. Local broadcasts are collected into active (the CONNECTIVITY extra of onActive) and
 * updates (preference-update actions), connection state is read through reflection on the
 * service's client, and notifications come from the shadow NotificationManager. Because the work
 * runs on other threads and the main looper, checks go through await, which idles the main looper
 * between polls.
 */
package com.belteno.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belteno.navigator.MainActivity;
import com.belteno.navigator.R;

import messages.MessagesServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The messages service as the app's start binds it, against the stand-in on the asset's port. */
@RunWith(RobolectricTestRunner.class)
public class MessagesServiceTest {
    private static final int PORT = 18090;
    /**
     * The token the server accepts; the tests use "wrong" to get a 401.
     */
    private static final String TOKEN = "secret";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills these lists only while the main looper is idled on the test thread inside
     * await or idleMainLooper, so plain lists are read there.
     */
    private final List<Boolean> active = new ArrayList<>();
    private final List<String> updates = new ArrayList<>();
    private MessagesServer server;
    private ServiceController<MessagesService> controller;
    private MessagesService service;

    @Before
    public void listen() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onActive records its CONNECTIVITY extra, which defaults to false; the only other
                // registered action is the preference update.
                if (intent.getAction().equals("onActive")) active.add(intent.getBooleanExtra("CONNECTIVITY", false));
                else updates.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("onActive"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("MessagesPreferences_UPDATE"));
    }

    @After
    public void stop() {
        // Both checks are needed because tests set controller or server to null once they have
        // stopped them.
        if (controller != null) controller.destroy();
        if (server != null) server.stop();
    }

    /** The host's part: creates the service the start binds, then the system reports a network. */
    private void start() {
        // The service is created before the activity, so its binder exists when the activity's
        // startup binds.
        controller = Robolectric.buildService(MessagesService.class).create();
        service = controller.get();
        // Routes bindService for this component to the service's own binder; without it the
        // activity's bind would not reach this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MessagesService.class), service.onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        network(true);
    }

    private void network(boolean available) {
        // Every registered callback gets the same network, built with id 1, as available or lost.
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            if (available) callback.onAvailable(ShadowNetwork.newInstance(1));
            else callback.onLost(ShadowNetwork.newInstance(1));
        }
    }

    private MessagesClient.ConnectionState state() throws Exception {
        // The client field is private, so it is read by reflection on each call.
        Field client = MessagesService.class.getDeclaredField("client");
        client.setAccessible(true);
        return ((MessagesClient) client.get(service)).getConnectionState();
    }

    private void awaitState(MessagesClient.ConnectionState expected) throws Exception {
        assertTrue("state " + expected, await(() -> {
            try {
                return state() == expected;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so failures are rethrown as
                // AssertionError.
                throw new AssertionError(e);
            }
        }));
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Idling with zero delay runs the main-looper tasks already due, such as posted
            // broadcasts, before each check.
            ShadowLooper.idleMainLooper(0, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        // Returns false instead of failing, so callers assert with their own message after about
        // 10 s.
        return false;
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Threads that wait for a scheduled executor's next task. */
    private static long scheduledThreads() {
        // A thread with a DelayedWorkQueue frame is parked in a scheduled executor; equal counts
        // before and after a step show that no executor thread was added.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("DelayedWorkQueue"))).count();
    }

    /** The operator's part: a message for alice, as form fields. */
    private static void post(String form) throws Exception {
        post("alice", form);
    }

    private static void post(String mailbox, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/post?mailbox=" + mailbox).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // The server must answer 201, showing it stored the message for that mailbox.
        assertEquals(201, c.getResponseCode());
        c.disconnect();
    }

    private static String time(long millis) {
        // Minute precision in UTC is the deliverTime format the tests send.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        // Sorted, so comparisons do not depend on posting or notification order.
        titles.sort(null);
        return titles;
    }

    private static MessagesPreferences alice() {
        // Sets the first mailbox and the accepted token; nothing is stored until save().
        return new MessagesPreferences(RuntimeEnvironment.getApplication()).setMailbox("alice").setToken(TOKEN);
    }

    @Test
    public void connectedOnlyOnTheShipNetworkWhileEnabled() throws Exception {
        server = new MessagesServer(PORT, TOKEN);
        MessagesPreferences prefs = alice();
        prefs.save();
        start();
        awaitState(MessagesClient.ConnectionState.CONNECTED);
        // Recorded while connected, before the network is lost and found again.
        long threads = scheduledThreads();
        network(false);
        awaitState(MessagesClient.ConnectionState.DISCONNECTED);
        network(true);
        awaitState(MessagesClient.ConnectionState.CONNECTED);
        // The second probe runs on the first one's thread.
        assertEquals(threads, scheduledThreads());
        // Saving enabled=false disconnects even though the network stays available.
        prefs.setEnabled(false).save();
        awaitState(MessagesClient.ConnectionState.DISCONNECTED);

        // A probe pending when the service is destroyed connects nothing, nor does a later save.
        prefs.setEnabled(true).save();
        controller.destroy();
        controller = null;
        Thread.sleep(2500);
        prefs.setMailbox("bob").save();
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        assertEquals(MessagesClient.ConnectionState.DISCONNECTED, state());
        // Four broadcasts: connect, loss, reconnect and disable; none after the destroy.
        assertEquals(List.of(true, false, true, false), active);
    }

    @Test
    public void newMessagesBecomeNotificationsThatOpenTheActivity() throws Exception {
        server = new MessagesServer(PORT, TOKEN);
        long now = System.currentTimeMillis();
        // Of the six messages, only One and Chat are expected as notifications: the read one, the
        // one two days old and the one a day ahead are not shown at start, and the id-less second
        // chat is dropped.
        post("id=1&title=One&body=Hello&link=https://ship/1");
        post("id=2&title=Read&read=true");
        post("id=3&title=Stale&deliverTime=" + time(now - 2 * 86400000L));
        post("id=4&title=Future&deliverTime=" + time(now + 86400000L));
        post("id=5&title=Chat&type=chat");
        post("title=SecondChat&type=chat");
        alice().save();
        start();
        assertTrue(await(() -> titles().size() == 2));
        assertEquals(List.of("Chat", "One"), titles());

        // Notification id 1 matches message id "1".
        Notification one = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("onboard-notifications", one.getChannelId());
        assertEquals(R.drawable.action_bar_icon, one.getSmallIcon().getResId());
        // The click intent targets MainActivity with the message as extras, which MessageData
        // rebuilds from the bundle.
        Intent intent = shadowOf(one.contentIntent).getSavedIntent();
        assertEquals("com.belteno.messages.onClicked", intent.getAction());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MessageData opened = new MessageData(intent.getExtras());
        assertEquals("1", opened.id);
        assertEquals("Hello", opened.body);
        assertEquals("https://ship/1", opened.link);

        // Pushed while connected: a repeated id is not shown; an id-less message is, though an
        // id-less second chat was dropped before it. Each batch reschedules the future message's
        // fetch on the same thread.
        long threads = scheduledThreads();
        post("id=1&title=Again");
        post("title=Plain");
        assertTrue(await(() -> titles().size() == 3));
        assertEquals(List.of("Chat", "One", "Plain"), titles());
        assertEquals(threads, scheduledThreads());
    }

    @Test
    public void aFutureMessageIsShownAtItsTimeInServerTime() throws Exception {
        server = new MessagesServer(PORT, TOKEN);
        MessagesPreferences prefs = alice();
        prefs.save();
        start();
        awaitState(MessagesClient.ConnectionState.CONNECTED);
        long now = System.currentTimeMillis();
        // Rounds down to the minute and adds two: for now = 125000 ms, due = 240000 and the offset
        // = 113000, so now plus the offset is 238000, 2 s short of due.
        long due = (now / 60000 + 2) * 60000;
        prefs.setServerOffset(due - now - 2000).save();
        post("id=7&title=Later&deliverTime=" + time(due));
        // Nothing may show within the first second; await then allows up to about 10 s for the
        // message.
        Thread.sleep(1000);
        assertEquals(List.of(), titles());
        assertTrue(await(() -> titles().equals(List.of("Later"))));
    }

    @Test
    public void activationNoticesAndBroadcastOnConnectAndDisconnect() throws Exception {
        server = new MessagesServer(PORT, TOKEN);
        // Connecting shows the activation notice; stopping the server leaves only Ashore shown, so
        // the deactivation notice takes the activation notice's place.
        alice().setActivationMessageTitle("Aboard").setActivationMessageBody("Messages on")
                .setDeactivationMessageTitle("Ashore").setDeactivationMessageBody("Messages off").save();
        start();
        assertTrue(await(() -> active.equals(List.of(true))));
        assertEquals(List.of("Aboard"), titles());
        server.stop();
        // Set to null so the @After method does not stop the server again.
        server = null;
        assertTrue(await(() -> active.equals(List.of(true, false))));
        assertEquals(List.of("Ashore"), titles());
        assertEquals(MessagesClient.ConnectionState.DISCONNECTED, state());
    }

    @Test
    public void assetValuesAndASaveReachTheRunningService() throws Exception {
        // Without a save, the preferences hold the asset values: URLs on PORT, the app's package,
        // not disabled, and shouldBeRunning false; after the save below it is true.
        MessagesPreferences prefs = new MessagesPreferences(app);
        assertEquals("http://127.0.0.1:18090/messages", prefs.getUrl());
        assertEquals("http://127.0.0.1:18090/ping", prefs.getShipTestUrl());
        assertEquals(app.getPackageName(), prefs.getPackageName());
        assertFalse(prefs.isDisabled());
        assertFalse(prefs.shouldBeRunning());

        server = new MessagesServer(PORT, TOKEN);
        start();
        // Nothing has been saved yet, so a network alone does not connect.
        assertEquals(MessagesClient.ConnectionState.DISCONNECTED, state());
        // Cleared so only the broadcast from the next save is counted.
        updates.clear();
        alice().setServerOffset(5000).save();
        ShadowLooper.idleMainLooper();
        assertFalse(updates.isEmpty());
        awaitState(MessagesClient.ConnectionState.CONNECTED);
        MessagesPreferences read = new MessagesPreferences(app);
        assertEquals("alice", read.getMailbox());
        assertEquals(5000, read.getServerOffset());
        assertTrue(read.shouldBeRunning());

        // Saved while connected: another mailbox is fetched whole and then served; a wrong token ends it.
        post("bob", "id=8&title=Waiting");
        read.setMailbox("bob").save();
        assertTrue(await(() -> titles().equals(List.of("Waiting"))));
        post("bob", "id=9&title=Posted");
        assertTrue(await(() -> titles().equals(List.of("Posted", "Waiting"))));
        // A wrong token makes the server answer 401, which is logged, and the client ends up
        // disconnected.
        read.setToken("wrong").save();
        assertTrue(await(() -> logged("MessagesClient", "401")));
        assertEquals(MessagesClient.ConnectionState.DISCONNECTED, state());
    }

    @Test
    public void messageFormsRoundTrip() throws Exception {
        // Seventeen keys, each with a distinct value, so a swapped or dropped field shows up in
        // the comparison.
        JSONObject json = new JSONObject();
        for (String key : new String[] {"id", "shipCode", "audience", "type", "title", "body", "created",
                "deliverTime", "issuer", "link", "messageGroupId", "modified", "read", "receiverName",
                "senderName", "attachment", "attachmentType"}) {
            json.put(key, key + "-value");
        }
        Bundle bundle = new MessageData(json).toBundle();
        assertEquals(17, bundle.size());
        JSONObject back = new MessageData(bundle).toJSON();
        assertEquals(17, back.length());
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(json.get(key), back.get(key));
        }
        // Absent fields are left out of the bundle: a message with only a title gives one entry.
        assertEquals(1, new MessageData(new JSONObject("{\"title\":\"t\"}")).toBundle().size());

        // The expected results keep only the digits and read them as a number ("a7b9" gives 79,
        // "0042" gives 42); all zeros and null give 0.
        assertEquals(42, NotificationUtil.messageId("0042"));
        assertEquals(79, NotificationUtil.messageId("a7b9"));
        assertEquals(31, NotificationUtil.messageId("31"));
        assertEquals(0, NotificationUtil.messageId("000"));
        assertEquals(0, NotificationUtil.messageId(null));
    }

    @Test
    public void anUnreachableOrRefusingServerLeavesItDisconnected() throws Exception {
        // A wrong token and no server: the ship test URL is unreachable, so the service logs that
        // it is off ship.
        new MessagesPreferences(app).setMailbox("alice").setToken("wrong").save();
        start();
        assertTrue(await(() -> logged("MessagesService", "Is off ship")));
        assertEquals(MessagesClient.ConnectionState.DISCONNECTED, state());

        server = new MessagesServer(PORT, TOKEN);
        // With the server up, the network is reported again; the refused token gives a 401, and
        // after 200 ms the service is still disconnected and has never broadcast onActive.
        network(true);
        assertTrue(await(() -> logged("MessagesClient", "401")));
        Thread.sleep(200);
        assertEquals(MessagesClient.ConnectionState.DISCONNECTED, state());
        assertEquals(List.of(), active);
    }
}
