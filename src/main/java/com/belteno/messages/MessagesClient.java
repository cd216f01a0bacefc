package com.belteno.messages;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.Scanner;

/**
 * Client of the onboard messages server: JSON over HTTP to the url from MessagesPlugin.properties,
 * with mailbox and token sent as Basic authorization on every request. A GET of the url answers
 * {"next": n, "messages": [...]} with the whole mailbox, or 401 when mailbox and token are refused;
 * a GET of url?after=n is held by the server until the mailbox holds more than n messages and then
 * answers those (long poll), which is how new messages are pushed while connected.
 */
public class MessagesClient {
    private static final String TAG = "MessagesClient";
    private static final int TIMEOUT = 10000;
    // Longer than the server holds a poll.
    private static final int POLL_TIMEOUT = 60000;

    public enum ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    /**
     * Told of the connection and of each batch of messages: preGetAllReceiver (full fetch only),
     * preReceiver, shouldHandle and handle per message, postReceiver.
     */
    public static class MessengerDelegate {
        public void preGetAllReceiver() { }
        public void preReceiver() { }
        public void postReceiver() { }
        public boolean shouldHandle(MessageData messageData) { return true; }
        public void handle(MessageData messageData) { }
        public void connected() { }
        public void disconnected() { }
    }

    private final Object batchLock = new Object();
    private MessengerDelegate delegate = new MessengerDelegate();
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    private volatile String url;
    private volatile String mailbox;
    private volatile String token;
    private volatile Thread worker;
    private volatile HttpURLConnection poll;

    public void setDelegate(MessengerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Other credentials end a live connection (as close() does), so the next connect logs in with them.
     */
    public void setUserData(String mailbox, String token) {
        final boolean changed = !Objects.equals(mailbox, this.mailbox) || !Objects.equals(token, this.token);
        this.mailbox = mailbox;
        this.token = token;
        if (changed && state != ConnectionState.DISCONNECTED) close();
    }

    public ConnectionState getConnectionState() {
        return state;
    }

    /**
     * Returns at once; the login (a full fetch), the delegate's connected() and the long poll run
     * on the client's own thread.
     */
    public synchronized void connect(String url) {
        if (state != ConnectionState.DISCONNECTED) return;
        this.url = url;
        state = ConnectionState.CONNECTING;
        worker = new Thread(this::run, TAG);
        worker.start();
    }

    public void close() {
        final HttpURLConnection held = poll;
        if (held != null) held.disconnect();
        end(worker);
    }

    /**
     * A full fetch on a thread of its own, so it may be called from the delegate's callbacks.
     */
    public void getAllMessages() {
        new Thread(() -> {
            try {
                deliver(request(null), true);
            } catch (IOException | JSONException e) {
                Log.w(TAG, "Fetch failed: " + e);
            }
        }, TAG).start();
    }

    private void run() {
        final Thread self = Thread.currentThread();
        try {
            final JSONObject all = request(null);
            synchronized (this) {
                if (worker != self) return;
                state = ConnectionState.CONNECTED;
            }
            delegate.connected();
            long next = deliver(all, true);
            while (worker == self) {
                next = deliver(request(next), false);
            }
        } catch (IOException | JSONException | IllegalStateException e) {
            // close() may release the connection while it is still connecting.
            Log.w(TAG, "Connection ended: " + e);
        }
        end(self);
    }

    /**
     * Leaves DISCONNECTED once for the given worker; disconnected() only follows a connected().
     */
    private void end(Thread owner) {
        final boolean wasConnected;
        synchronized (this) {
            if (owner == null || worker != owner) return;
            worker = null;
            wasConnected = state == ConnectionState.CONNECTED;
            state = ConnectionState.DISCONNECTED;
        }
        if (wasConnected) delegate.disconnected();
    }

    private long deliver(JSONObject answer, boolean all) throws JSONException {
        final JSONArray messages = answer.getJSONArray("messages");
        synchronized (batchLock) {
            if (state != ConnectionState.CONNECTED || (!all && messages.length() == 0)) {
                return answer.getLong("next");
            }
            if (all) delegate.preGetAllReceiver();
            delegate.preReceiver();
            for (int i = 0; i < messages.length(); i++) {
                final MessageData messageData = new MessageData(messages.getJSONObject(i));
                if (delegate.shouldHandle(messageData)) delegate.handle(messageData);
            }
            delegate.postReceiver();
        }
        return answer.getLong("next");
    }

    private JSONObject request(Long after) throws IOException, JSONException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(
                after == null ? url : url + "?after=" + after).openConnection();
        if (after != null) poll = connection;
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(after == null ? TIMEOUT : POLL_TIMEOUT);
            final String credentials = mailbox + ":" + token;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            // A refused login (401) and every other status from 400 up end the request.
            final int status = connection.getResponseCode();
            if (status >= 400) throw new IOException("HTTP " + status);
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } finally {
            connection.disconnect();
        }
    }
}
