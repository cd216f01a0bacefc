/*
 * Runs the analytics and network-quality features against an SdkHost in a temporary folder,
 * initialized before each test with SdkHost.KEY and the news segment. Each test turns a config
 * section on with host.enable and produces records through host.map or an HTTP request. It then
 * triggers an upload with host.push and compares what host.server received with what remains in
 * the provider tables.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.akamai.android.sdk.db.AnaProviderContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;

/**
 * Stats and events uploaded in batches, then removed; network quality from the echo probe.
 * Behind the license check.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsQualityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SdkHost host;

    @Before
    public void start() throws Exception {
        host = new SdkHost(tmp.getRoot().toPath());
        host.awaitWork(() -> host.map.initialize(SdkHost.KEY, Collections.singleton("news")));
    }

    @After
    public void stop() {
        // Null if the host's constructor threw, so there is nothing to stop.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void statsAndEventsAreUploadedThenRemoved() throws Exception {
        // A page of the app's own, outside the segments.
        String css = host.content("app", "a.css", "body { color: red; }", 1_600_000_000_000L);
        host.enable(SdkHost.config("analytics", "{\"enabled\": true}"));
        host.map.startEvent("checkout");
        host.map.stopEvent("checkout");
        host.map.logEvent("opened");
        // A real request by the app; the wait below passes once an HTTP consumption stat row
        // exists for it.
        HttpURLConnection connection = (HttpURLConnection) new URL(css).openConnection();
        try (InputStream in = connection.getInputStream()) {
            while (in.read() != -1) {
                // the app reads the page
            }
        }
        assertTrue(SdkHost.waitFor(() -> host.rows(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI) > 0));

        host.push("1");
        // One push here gives one upload, carrying the license hash, both kinds of event and stats
        // that name the local host.
        assertEquals(1, host.server.uploads().size());
        JSONObject upload = new JSONObject(host.server.uploads().get(0));
        assertEquals("hash-1", upload.getString("license_hash"));
        assertEquals("checkout", upload.getJSONArray("userEvent").getJSONObject(0).getString("name"));
        assertEquals("opened", upload.getJSONArray("logEvent").getJSONObject(0).getString("name"));
        JSONArray http = upload.getJSONArray("http");
        assertTrue(http.toString(), http.toString().contains("127.0.0.1"));
        // All three tables are empty afterwards, so uploaded rows are deleted.
        assertEquals(0, host.rows(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI));
        assertEquals(0, host.rows(AnaProviderContract.USER_EVENTS_URI));
        assertEquals(0, host.rows(AnaProviderContract.EVENT_LOG_URI));
    }

    @Test
    public void aFailedUploadKeepsTheRecordsWhichGoLaterInBucketsOf400() throws Exception {
        int closed;
        // Binds a free port and closes it at once, so the upload URL points at a local port with
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        host.enable(SdkHost.config("analytics", "{\"enabled\": true, \"upload_url\": \"https://127.0.0.1:"
                + closed + "/Anaina/v0/analyticsUpload\"}"));
        for (int i = 0; i < 450; i++) {
            host.map.logEvent("event-" + i);
        }
        host.push("1");
        // All 450 log events are kept after the failed upload.
        assertEquals(450, host.rows(AnaProviderContract.EVENT_LOG_URI));

        host.enable(SdkHost.config("analytics", "{\"enabled\": true}"));
        host.push("1");
        // The 450 rows go as two uploads, 400 then 50, so a bucket holds at most 400 events.
        assertEquals(2, host.server.uploads().size());
        assertEquals(400, new JSONObject(host.server.uploads().get(0)).getJSONArray("logEvent").length());
        assertEquals(50, new JSONObject(host.server.uploads().get(1)).getJSONArray("logEvent").length());
        assertEquals(0, host.rows(AnaProviderContract.EVENT_LOG_URI));
    }

    @Test
    public void networkQualityComesFromTheEchoProbe() throws Exception {
        host.enable(SdkHost.config("network_quality", "{\"enabled\": true, \"ping_count\": 2,"
                + " \"ping_frequency\": 0, \"cycle_frequency\": 1}"));
        // Called once before polling; waitFor then repeats the call until the level is no longer
        // negative, -1 meaning unknown as the end of the test shows.
        host.map.getNetworkQuality();
        assertTrue(SdkHost.waitFor(() -> host.map.getNetworkQuality() >= 0));
        int quality = host.map.getNetworkQuality();
        // The measured level must lie between 0 and 2.
        assertTrue(String.valueOf(quality), quality <= 2);

        // Without congestion control the level is unknown.
        host.enable(SdkHost.config());
        assertEquals(-1, host.map.getNetworkQuality());
    }
}
