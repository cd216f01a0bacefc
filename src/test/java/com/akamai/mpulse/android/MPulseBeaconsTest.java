/*
 * Exercises the beacon SDK end to end under Robolectric. Each test starts the SDK with an API key
 * and a config URL on an in-process SDK server, whose config endpoint refuses. Most tests then
 * feed MPConfig a session config directly, make app requests through URL.openConnection against a
 * local HttpServer, and inspect the JSON batches the SDK server received. setUp builds both
 * servers and subscribes to SessionIDRefreshed notifications; tearDown shuts MPulse down, restores
 * the delegate's consumed-connection timeout and unsubscribes. It must do all three because
 * MPulse, the delegate and the notification center are shared singletons that would otherwise
 * carry state into the next test. Beacons arrive asynchronously, so checks poll through waitFor.
 */
package com.akamai.mpulse.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.akamai.android.sdk.internal.SdkHost;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.mpulse.android.intercept.MPInterceptDelegate;
import com.akamai.mpulse.core.MPNotificationCenter;
import com.akamai.mpulse.core.config.MPConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sdkserver.SdkServer;

/**
 * Beacons through the app's public MPulse calls, with the app's requests made through
 * new URL(...).openConnection() after the start, against the SDK servers' stand-in (config,
 * collector) and the app's own server, both on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MPulseBeaconsTest {
    /**
     * Bound to port 0, so the OS picks a free port; beacons() returns each received body as a
     * string holding a "beacons" array.
     */
    private SdkServer sdk;
    private HttpServer app;
    private String appBase;
    /**
     * A thread-safe list, so the observer's adds and the test thread's reads need no locking.
     */
    private final List<String> sessions = new CopyOnWriteArrayList<>();
    /**
     * Registered only for SessionIDRefreshed, so each entry records one session id refresh.
     */
    private final MPNotificationCenter.MPNotificationCenterObserver observer = n -> sessions.add(n.getName());

    @Before
    public void setUp() throws Exception {
        sdk = new SdkServer(0);
        app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths under /data/ get a 200 with 1000 zero bytes and every other path gets a 404 with
        // 10 bytes; b2 expects 1000 as content_size and a duration of at least 50 ms, which come
        // from this body and the sleep.
        app.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().startsWith("/data/");
            byte[] body = new byte[found ? 1000 : 10];
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        app.start();
        appBase = "http://127.0.0.1:" + app.getAddress().getPort();
        // Registered before any MPulse start, so the refresh caused by the first config is
        // counted.
        MPNotificationCenter.defaultCenter().addObserver(observer, "SessionIDRefreshed");
    }

    @After
    public void tearDown() {
        MPulse.shutdown();
        // b2 sets this shared timeout to 0, so it is put back to 120000 ms here for the tests that
        // follow.
        MPInterceptDelegate.sharedInstance().setConnectionConsumedTimeout(120000);
        MPNotificationCenter.defaultCenter().removeObserver(observer);
        app.stop(0);
        sdk.stop();
    }

    @Test
    public void b1RefusedConfigLeavesNoSessionAndNoBeacon() throws Exception {
        // With only the refused config, the app's request still succeeds but no session id is set,
        // no refresh is observed and nothing reaches the collector; the 2.5 s sleep gives any
        // sender time to post before absence is asserted.
        start();
        assertEquals(200, get(appBase + "/data/1"));
        Thread.sleep(2500);
        assertNull(MPConfig.sharedInstance().getSessionID());
        assertTrue(sessions.isEmpty());
        assertTrue(sdk.beacons().isEmpty());
    }

    @Test
    public void b1SessionSendsTheLaunchBeaconOnce() throws Exception {
        startBehindLicence("all");
        // A second config with a new session id gives two refreshes in total, one per config, yet
        // the launch beacon is still sent only once.
        MPConfig.sharedInstance().initWithJson(config("session-2", "all"));
        assertEquals(2, sessions.size());
        waitFor(() -> !sdk.beacons().isEmpty());
        JSONObject batch = new JSONObject(sdk.beacons().get(0));
        assertEquals("app-key", batch.getString("api_key"));
        assertEquals("android", batch.getString("library"));
        List<JSONObject> launches = sent("app_launch");
        assertEquals(1, launches.size());
        assertTrue(launches.get(0).getBoolean("install"));
    }

    @Test
    public void b2RequestBeaconsCarryTheirFieldsAndErrors() throws Exception {
        startBehindLicence("all");
        String closed;
        // Binding and then closing a server socket leaves a port with nothing listening, so the
        // request to it is refused and get returns -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/data/closed";
        }
        // A request started and never read stays unfinished; past the timeout, the sweep run when
        // the next beacon is added ends it with 0 bytes, or with its error.
        HttpURLConnection pending = (HttpURLConnection) new URL(appBase + "/data/pending").openConnection();
        pending.connect();
        HttpURLConnection pendingError = (HttpURLConnection) new URL(appBase + "/pending").openConnection();
        pendingError.connect();
        // Set only after both connections are open, so both are already past the timeout at the
        // next sweep.
        MPInterceptDelegate.sharedInstance().setConnectionConsumedTimeout(0);
        assertEquals(200, get(appBase + "/data/ok"));
        assertEquals(404, get(appBase + "/missing"));
        assertEquals(-1, get(closed));
        // Read through getInputStream, as URL.openStream does: still the server's status.
        assertThrows(FileNotFoundException.class, () -> new URL(appBase + "/gone").openStream());
        // Six beacons: the two pending connections, ok, missing, the refused one and gone.
        waitFor(() -> sent("network_request").size() == 6);
        // The pending /data/ request got a 200 but was never read, so it ends with a content size
        // of 0.
        assertEquals(0, beacon(appBase + "/data/pending").getLong("content_size"));
        assertEquals(404, beacon(appBase + "/pending").getInt("error_code"));

        JSONObject ok = beacon(appBase + "/data/ok");
        assertEquals(1000, ok.getLong("content_size"));
        assertTrue(ok.getInt("duration") >= 50);
        assertFalse(ok.has("error_code"));
        // Checks that the timestamp is epoch milliseconds close to the current clock.
        assertTrue(Math.abs(System.currentTimeMillis() - ok.getLong("timestamp")) < 60000);
        JSONObject missing = beacon(appBase + "/missing");
        assertEquals(404, missing.getInt("error_code"));
        assertEquals("Not Found", missing.getString("error_message"));
        JSONObject gone = beacon(appBase + "/gone");
        assertEquals(404, gone.getInt("error_code"));
        assertEquals("Not Found", gone.getString("error_message"));
        // The platform's refusal message maps to MPNetworkErrorType 4 ("Failed to connect to .*").
        JSONObject refused = beacon(closed);
        assertEquals(4, refused.getInt("error_code"));
        assertTrue(refused.getString("error_message").startsWith("Failed to connect to"));
    }

    /** With the SDK active, an error status read through getInputStream is still the server's status. */
    @Test
    public void b2ErrorStatusReadThroughTheActiveSdk() throws Exception {
        // Starts the host app and waits until the accelerator reports an app context, so later
        // connections go through the SDK.
        Context app = SdkHost.startApp(() -> VocAccelerator.getInstance().getAppContext() != null);
        SdkHost.behindLicence(app);
        try {
            startBehindLicence("all");
            URLConnection gone = new URL(appBase + "/gone").openConnection();
            // The connection is the SDK's wrapper class, so this test covers the wrapped
            // getInputStream path rather than the plain one.
            assertTrue(gone instanceof AkaURLConnection);
            assertThrows(FileNotFoundException.class, gone::getInputStream);
            waitFor(() -> !sent("network_request").isEmpty());
            JSONObject beacon = beacon(appBase + "/gone");
            assertEquals(404, beacon.getInt("error_code"));
            assertEquals("Not Found", beacon.getString("error_message"));
        } finally {
            // Removes the accelerator data and clears the SDK preferences, so later tests do not
            // start with the SDK active.
            VocAccelerator.removeData(app);
            AnaUtils.getSDKSharedPreferences(app).edit().clear().commit();
        }
    }

    @Test
    public void b3FiltersDecideWhichBeaconsGoAndTheirViewGroup() throws Exception {
        MPulse mpulse = startBehindLicence("match");
        // Two unnamed black list filters (the second used to throw in MPFilterManager.addFilter).
        mpulse.addUrlBlackListFilter(".*/data/a");
        mpulse.addUrlBlackListFilter(".*/data/b");
        mpulse.addUrlWhiteListFilter(".*/data/.*");
        mpulse.addViewGroupFilter("url", ".*/data/c", "Checkout");
        // Trace: /data/a and /data/b hit the black list, /missing matches no white list entry, and
        // only /data/c passes, taking the Checkout view group from its URL filter.
        for (String path : new String[] {"/data/a", "/data/b", "/missing", "/data/c"}) {
            get(appBase + path);
        }
        waitFor(() -> !sent("network_request").isEmpty());
        List<JSONObject> sent = sent("network_request");
        assertEquals(1, sent.size());
        assertEquals(appBase + "/data/c", sent.get(0).getString("url"));
        assertEquals("Checkout", sent.get(0).getString("view_group"));
    }

    @Test
    public void b4NothingIsSentAfterShutdown() throws Exception {
        startBehindLicence("all");
        // Waits for the launch beacon's batch, so the count is exactly 1 before app traffic
        // begins.
        waitFor(() -> sdk.beacons().size() == 1);
        get(appBase + "/data/queued");
        // The /data/queued request was made before shutdown, yet no network_request beacon may
        // reach the collector.
        MPulse.shutdown();
        get(appBase + "/data/after");
        Thread.sleep(2500);
        assertEquals(1, sdk.beacons().size());
        assertTrue(sent("network_request").isEmpty());
    }

    /** The app's start of the beacon SDK against the stand-in, whose config endpoint refuses. */
    private MPulse start() throws Exception {
        MPulse mpulse = MPulse.initializeWithAPIKey("app-key", new URL("http://127.0.0.1:" + sdk.port()
                + "/api/config.json"), RuntimeEnvironment.getApplication());
        // Waits for the refusal in the log rather than sleeping, so the SDK has handled the config
        // fetch before tests supply their own config.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Config refused")));
        return mpulse;
    }

    /** Behind the licence check: the start, then the config a valid key would bring. */
    private MPulse startBehindLicence(String networkRequestFilter) throws Exception {
        MPulse mpulse = start();
        // Feeds MPConfig the JSON a successful fetch would bring: session id, beacon URL and
        // filter.
        MPConfig.sharedInstance().initWithJson(config("session-1", networkRequestFilter));
        return mpulse;
    }

    /**
     * The beacon_url points at the SDK server's /beacons endpoint, and the filter value is passed
     * through unchanged as page_params.network_request_filter.
     */
    private String config(String session, String networkRequestFilter) throws Exception {
        return new JSONObject().put("session_id", session)
                .put("beacon_url", "http://127.0.0.1:" + sdk.port() + "/beacons")
                .put("page_params", new JSONObject().put("network_request_filter", networkRequestFilter))
                .toString();
    }

    /** The status, or -1 when the request fails. */
    private static int get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Reads the whole body, from the error stream at 400 and above, so the connection is
            // consumed and its beacon records the bytes read; the error stream can be null, hence
            // the check.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    in.readAllBytes();
                }
            }
            return code;
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reparses every received body on each call, so the result reflects batches that arrived since
     * the last call.
     */
    private List<JSONObject> sent(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String body : sdk.beacons()) {
            JSONArray beacons = new JSONObject(body).getJSONArray("beacons");
            for (int i = 0; i < beacons.length(); i++) {
                if (type.equals(beacons.getJSONObject(i).getString("type"))) {
                    found.add(beacons.getJSONObject(i));
                }
            }
        }
        return found;
    }

    /**
     * Matches the URL exactly and fails the test with the URL in the message when no
     * network_request beacon has it.
     */
    private JSONObject beacon(String url) throws Exception {
        for (JSONObject beacon : sent("network_request")) {
            if (url.equals(beacon.getString("url"))) {
                return beacon;
            }
        }
        throw new AssertionError("no beacon for " + url);
    }

    private static void waitFor(ThrowingCondition condition) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s, then asserts once more, so a timeout fails
        // the test instead of letting it continue.
        for (int i = 0; i < 100 && !condition.met(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.met());
    }

    /**
     * Lets conditions throw checked exceptions such as JSONException, which BooleanSupplier
     * cannot.
     */
    private interface ThrowingCondition {
        boolean met() throws Exception;
    }
}
