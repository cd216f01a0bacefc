/*
 * Robolectric tests drive the SDK through an SdkHost rooted in a temporary folder. They check that
 * initialize and the legacy VocService registration store the license key and segments, and that a
 * config fetch refused with HTTP 403 leaves the SDK inactive. They also check that a sync turns
 * server manifests into feed items whose content is written to internal storage, that a 304 or a
 * missing key adds nothing, that a resumed download answered in full is not duplicated, and that
 * the download policy limits or stops a sync. host.broadcasts counts the SDK's broadcasts by
 * action.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;

import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceException;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * The license key and the refused config fetch; segment prefetch, behind the license check.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentSyncTest {
    /**
     * Broadcast actions counted with host.broadcasts, to tell whether a sync started, whether it
     * finished, and whether it delivered a new manifest.
     */
    private static final String SYNC_START = "com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START";
    private static final String SYNC_DONE = "com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE";
    private static final String MANIFEST = "com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD";
    /**
     * Base value for the times passed to host.content; c.html is given T0 + 60_000, a larger value
     * than the first two files.
     */
    private static final long T0 = 1_600_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SdkHost host;

    @Before
    public void start() throws Exception {
        // JUnit makes a new instance for each test, so each test gets its own host on its own
        // TemporaryFolder root.
        host = new SdkHost(tmp.getRoot().toPath());
    }

    @After
    public void stop() {
        // The host stays null when its constructor threw, and then there is nothing to stop.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void initializeStoresKeyAndSegmentsAndTheRefusedConfigLeavesTheSdkInactive() throws Exception {
        // awaitWork runs the call and returns the WorkInfo list of the work it waited for; the
        // first entry must be SUCCEEDED although the config was refused, so a 403 does not fail
        // the work.
        List<WorkInfo> work = host.awaitWork(() -> host.map.initialize(SdkHost.KEY, Collections.singleton("news")));

        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        assertEquals(SdkHost.KEY, AkaSessionHandler.getLicense(host.sdk));
        assertEquals(Collections.singleton("news"), MapSdkInfo.getSegments(host.sdk));
        assertTrue(SdkHost.logged("config refused for the license key: HTTP 403"));
        // Neither enabled nor killed: the refusal only leaves the SDK inactive, and zero
        // SYNC_START broadcasts show that no sync began.
        assertFalse(AkaSessionHandler.isEnabled());
        assertFalse(AkaSessionHandler.isKilled());
        assertEquals(0, host.broadcasts(SYNC_START));
        // An inactive SDK refuses what needs a license.
        assertFalse(host.map.subscribeSegments(Collections.singleton("sports")));
        assertEquals(0, host.map.getNetworkQuality());

        // The legacy registration stores its key and segments and runs the same full sync.
        ShadowLog.clear();
        work = host.awaitWork(() -> {
            try {
                // The lambda cannot throw the checked VocServiceException, so it is rethrown as an
                // AssertionError to fail the test.
                VocService.createVocService(host.sdk).register(new VocRegistrationInfo("legacy-key", new String[] {"sports"}), null);
            } catch (VocServiceException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        assertEquals("legacy-key", AkaSessionHandler.getLicense(host.sdk));
        // Checks only that "sports" is among the stored segments, not that it is the only one.
        assertTrue(MapSdkInfo.getSegments(host.sdk).contains("sports"));
        assertTrue(SdkHost.logged("config refused for the license key: HTTP 403"));

        // A key refused after a config had enabled the SDK leaves it inactive.
        host.enable(SdkHost.config());
        host.push("1");
        assertFalse(AkaSessionHandler.isEnabled());
        assertEquals("", AkaSessionHandler.getLicenseHash());
    }

    @Test
    public void manifestsBecomeFeedItemsWhoseContentLandsInStorageAndA304KeepsThem() throws Exception {
        // host.content puts a file under the "news" segment and returns its URL, which host.feed
        // then uses to look up the item.
        String css = host.content("news", "a.css", "body { color: red; }", T0);
        String js = host.content("news", "b.js", "var news = 1;", T0);
        host.awaitWork(() -> host.map.initialize(SdkHost.KEY, Collections.singleton("news")));
        host.enable(SdkHost.config());

        host.sync();
        for (String url : new String[]{css, js}) {
            // item[0] is "1" once the resource is downloaded; item[1] is appended to the internal
            // storage path, and the file there must not be empty.
            String[] item = host.feed(url);
            assertNotNull(url, item);
            assertEquals(url, "1", item[0]);
            assertTrue(url, new File(AnaDiskUtils.getInternalStoragePath(host.sdk) + item[1]).length() > 0);
        }
        // One sync gives one manifest broadcast, one start broadcast and one done broadcast.
        assertEquals(1, host.broadcasts(MANIFEST));
        assertEquals(1, host.broadcasts(SYNC_START));
        assertEquals(1, host.broadcasts(SYNC_DONE));

        // Unchanged on the server: 304, the items stay as they are.
        String id = host.feed(css)[2];
        host.sync();
        assertEquals(id, host.feed(css)[2]);
        // SYNC_DONE reaches 2 while MANIFEST stays at 1: the second sync ran to its end without
        // delivering a new manifest.
        assertEquals(1, host.broadcasts(MANIFEST));
        assertEquals(2, host.broadcasts(SYNC_DONE));

        // A new file on the server is a new manifest, with one more item.
        String html = host.content("news", "c.html", "<p>new</p>", T0 + 60_000);
        host.sync();
        assertEquals("1", host.feed(html)[0]);
        assertEquals(id, host.feed(css)[2]);
        assertEquals(2, host.broadcasts(MANIFEST));
    }

    @Test
    public void withoutAKeyNoManifestIsFetched() throws Exception {
        String css = host.content("news", "a.css", "body { color: red; }", T0);
        // The config is applied without initialize ever being called, so no license key is stored.
        host.enable(SdkHost.config());
        // Subscribing still returns true while the SDK is enabled without a key; awaitWork waits
        // for the work that the subscription starts.
        host.awaitWork(() -> assertTrue(host.map.subscribeSegments(Collections.singleton("news"))));
        host.enable(SdkHost.config());
        host.sync();
        // No feed item exists for the file, because without a key the sync fetched no manifest.
        assertNull(host.feed(css));
    }

    @Test
    public void aResumedDownloadAnsweredInFullKeepsTheWholeBodyAlone() throws Exception {
        // The server takes byte ranges by its HEAD answer, yet sends the whole body to a range.
        HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/m.mp4", exchange -> {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // For HEAD, the length -1 tells HttpServer to send no body; for GET, all 10 bytes go
            // out with status 200 even when a range was asked for.
            exchange.sendResponseHeaders(200, head ? -1 : 10);
            exchange.getResponseBody().write(head ? new byte[0] : "0123456789".getBytes("UTF-8"));
            exchange.close();
        });
        media.start();
        try {
            AnaFeedItem item = new AnaFeedItem();
            item.setId("m1");
            item.setUrl("http://127.0.0.1:" + media.getAddress().getPort() + "/m.mp4");
            item.setScope(MapScope.VIDEO);
            // The source path and the video file name point the item at the same file as partial
            // below.
            item.setSourcePath(tmp.getRoot() + "/");
            item.setVideoFileName("m.mp4");
            item.setSize(10);
            File partial = new File(tmp.getRoot(), "m.mp4");
            // Five of the ten bytes are already on disk, so the download resumes from that point.
            Files.write(partial.toPath(), "01234".getBytes("UTF-8"));
            // run() is called directly, so the download finishes on this thread before the file is
            // read.
            new AnaResourceDownloadRunnable(item, new AnaDownloadPolicyManager(host.sdk), host.sdk, false, false).run();
            // The full 200 body must replace the partial file; appending it to the five bytes
            // already there would give the 15 bytes "012340123456789".
            assertEquals("0123456789", new String(Files.readAllBytes(partial.toPath()), "UTF-8"));
        } finally {
            media.stop(0);
        }
    }

    @Test
    public void theDownloadPolicyStopsASync() throws Exception {
        String css = host.content("news", "a.css", "body { color: red; }", T0);
        host.awaitWork(() -> host.map.initialize(SdkHost.KEY, Collections.singleton("news")));

        // Network selection 4: no download at all.
        host.enable(SdkHost.config("cache", "{\"network_selection\": 4}"));
        host.sync();
        assertNull(host.feed(css));
        // Not even SYNC_START is broadcast, so the policy stopped the sync before it began.
        assertEquals(0, host.broadcasts(SYNC_START));

        // A daily quota smaller than the content: listed, not downloaded.
        host.enable(SdkHost.config("cache", "{\"network_selection\": 2, \"wifi_download_limit\": 5,"
                + " \"cellular_download_limit\": 5}"));
        host.sync();
        assertNotNull(host.feed(css));
        // The item is listed from the manifest, but item[0] is "0": the 20-byte css body was not
        // downloaded.
        assertEquals("0", host.feed(css)[0]);

        // No network: the sync fails.
        ShadowConnectivityManager network = shadowOf(host.sdk.getSystemService(ConnectivityManager.class));
        // The current network is saved before it is cleared, so the finally block can put it back.
        NetworkInfo active = host.sdk.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        try {
            List<WorkInfo> work = host.sync();
            // With no active network the sync work ends FAILED.
            assertEquals(WorkInfo.State.FAILED, work.get(0).getState());
        } finally {
            // Restored even when the assertion fails, so stop() runs with the network the test
            // began with.
            network.setActiveNetworkInfo(active);
        }
    }
}
