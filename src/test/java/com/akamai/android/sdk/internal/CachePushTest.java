/*
 * Covers the SDK cache's lifecycle and its push entry points on an SdkHost. Setup lists one
 * stylesheet in the news segment, initializes with that segment and enables the default config, so
 * each test starts with content listed but not yet synced. stored maps a url's feed row to its
 * file under internal storage, while evict and use build a full cache whose rows carry chosen
 * access times and view counts. The tests drive clearMapCache, a key change, sign-out, eviction,
 * concurrent stores in AnaDownloadManager and the push paths, then check feed rows, files,
 * preferences and log lines.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.akamai.android.sdk.MapConfigBuilder;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Clearing, reset for a new key, sign-out and eviction; push. Behind the license check.
 */
@RunWith(RobolectricTestRunner.class)
public class CachePushTest {
    /**
     * Base timestamp handed to host.content; evict offsets it for each file.
     */
    private static final long T0 = 1_600_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SdkHost host;
    private String css;

    @Before
    public void start() throws Exception {
        host = new SdkHost(tmp.getRoot().toPath());
        css = host.content("news", "a.css", "body { color: red; }", T0);
        host.awaitWork(() -> host.map.initialize(SdkHost.KEY, Collections.singleton("news")));
        host.enable(SdkHost.config());
    }

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private File stored(String url) {
        // Appends the second field of the url's feed row to the storage path; feed returns null
        // for an unlisted url, so call this only after a sync has stored it.
        return new File(AnaDiskUtils.getInternalStoragePath(host.sdk) + host.feed(url)[1]);
    }

    @Test
    public void clearMapCacheRemovesTheContentEvenAfterAFailedSync() throws Exception {
        host.sync();
        File file = stored(css);
        assertTrue(file.exists());

        ShadowConnectivityManager network = shadowOf(host.sdk.getSystemService(ConnectivityManager.class));
        NetworkInfo active = host.sdk.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network this sync fails; the old info is restored in finally so later
        // syncs see a network again.
        network.setActiveNetworkInfo(null);
        try {
            host.sync();
        } finally {
            network.setActiveNetworkInfo(active);
        }
        // Returns true even though the last sync failed.
        host.awaitWork(() -> assertTrue(host.map.clearMapCache()));
        assertNull(host.feed(css));
        assertFalse(file.exists());
        // The config is fetched again at the next sync; the SDK stays enabled meanwhile.
        assertEquals(0, AnaUtils.getSDKSharedPreferences(host.sdk).getLong("config_ts", 0));
        assertTrue(AkaSessionHandler.isEnabled());
    }

    @Test
    public void aNewKeyResetsTheSdkAndKeepsItsSegmentsAndSignOutRemovesEverything() throws Exception {
        host.sync();
        assertNotNull(host.feed(css));

        // A new key and segment replace the old ones, drop the cached row and leave the SDK
        // disabled until a config is enabled again.
        host.awaitWork(() -> host.map.initialize("other-key", Collections.singleton("sports")));
        assertEquals("other-key", AkaSessionHandler.getLicense(host.sdk));
        assertEquals(Collections.singleton("sports"), MapSdkInfo.getSegments(host.sdk));
        assertNull(host.feed(css));
        assertFalse(AkaSessionHandler.isEnabled());

        host.enable(SdkHost.config());
        VocService.createVocService(host.sdk).signOut(null);
        assertFalse(AkaSessionHandler.isEnabled());
        assertTrue(MapSdkInfo.getSegments(host.sdk).isEmpty());
        assertEquals("", AkaSessionHandler.getLicenseHash());
    }

    @Test
    public void evictionKeepsTheCacheUnderItsLimitByTheStrategy() throws Exception {
        // big0 was used last and never counted, big1 used first, big2 counted most.
        String[] urls = evict(AkaEvictionStrategy.Least_Recently_Used);
        // big1 has the oldest access time, 1 against 3 and 2, so it is the one evicted.
        assertNull("least recently used", host.feed(urls[1]));
        assertNotNull(host.feed(urls[0]));
        assertNotNull(host.feed(urls[2]));

        urls = evict(AkaEvictionStrategy.Least_Frequently_Used);
        // big0 has the fewest views, 0 against 5 and 9, so it goes even though big1 was used least
        // recently.
        assertNull("least frequently used", host.feed(urls[0]));
        assertNotNull(host.feed(urls[1]));
        assertNotNull(host.feed(urls[2]));
    }

    /**
     * Prefetches three files of 300 KB within the default limit, records their use, lowers the
     * limit to 1 MB and lists a fourth: its download finds the cache full.
     */
    private String[] evict(AkaEvictionStrategy strategy) throws Exception {
        // Clearing first lets the second call start from an empty cache; the config is then
        // enabled again as in setup.
        host.awaitWork(() -> host.map.clearMapCache());
        host.enable(SdkHost.config());
        // With limit 3, the three 300 KB files, 900 KB in all, fit.
        new MapConfigBuilder(host.sdk).sdkCacheLimit(3).evictionStrategy(strategy);
        // Deletes a big3.js left by an earlier call, so the first sync lists only three files.
        host.data.resolve("segments/news/big3.js").toFile().delete();
        char[] big = new char[300_000];
        Arrays.fill(big, 'x');
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            urls[i] = host.content("news", "big" + i + ".js", new String(big), T0 + i);
        }
        host.sync();
        // Access times 3, 1, 2 and view counts 0, 5, 9 make a different file the least for each
        // strategy.
        use(urls[0], 3, 0);
        use(urls[1], 1, 5);
        use(urls[2], 2, 9);
        // At 1 MB, the fourth file listed next would bring the total to 1.2 MB, so storing it
        // forces one eviction.
        new MapConfigBuilder(host.sdk).sdkCacheLimit(1);
        host.content("news", "big3.js", new String(big), T0 + 10);
        host.sync();
        return urls;
    }

    /**
     * Writes accessts and viewcount straight into the url's feed row through the content resolver.
     */
    private void use(String url, long accessTs, int views) {
        ContentValues values = new ContentValues();
        values.put("accessts", accessTs);
        values.put("viewcount", views);
        host.sdk.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, values, "url=?", new String[]{url});
    }

    @Test
    public void aStoreInProgressStaysMarkedWhenAnotherForTheSameUrlIsSkipped() throws Exception {
        AnaDownloadManager manager = AnaDownloadManager.getInstance(host.sdk);
        AkaResponseHeaderParser headers = new AkaResponseHeaderParser(Collections.<String, String>emptyMap());
        String url = "http://127.0.0.1/page.css";
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // read signals reading and then blocks until release, holding the first store mid-read
        // while the other two run.
        ByteArrayInputStream slow = new ByteArrayInputStream("a{}".getBytes("UTF-8")) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                reading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.read(b, off, len);
            }
        };
        Thread first = new Thread(() -> {
            try {
                manager.downloadFromInputStream(url, slow, headers, 3);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        first.start();
        // Waits until the first store is inside read, so that url is already being stored.
        assertTrue(reading.await(20, TimeUnit.SECONDS));

        // Two more stores of the same page while the first is still reading: both skipped.
        ByteArrayInputStream second = new ByteArrayInputStream("b{}".getBytes("UTF-8"));
        ByteArrayInputStream third = new ByteArrayInputStream("c{}".getBytes("UTF-8"));
        // Both calls must return while the first store is blocked, because release is only counted
        // down after them; a store that waited would hang the test.
        manager.downloadFromInputStream(url, second, headers, 3);
        manager.downloadFromInputStream(url, third, headers, 3);
        release.countDown();
        first.join();
        // available is still 3, the full length of each payload, so neither stream was read.
        assertEquals(3, second.available());
        assertEquals(3, third.available());
    }

    @Test
    public void pushWithMapsdkStartsASyncAndFirebaseMessagesDoTheSame() throws Exception {
        // Each starts a full sync: its config fetch, which the stand-in refuses.
        host.push("7");
        // A positive fcm_recv_ts shows the push was recorded.
        assertTrue(AnaUtils.getSDKSharedPreferences(host.sdk).getLong("fcm_recv_ts", 0) > 0);
        assertTrue(SdkHost.logged("config refused for the license key"));

        // The legacy push intent, as the system delivers it to the app's receiver.
        host.enable(SdkHost.config());
        // The log is cleared so the check below sees only this entry point's line; the config is
        // enabled again before each path.
        ShadowLog.clear();
        host.awaitWork(() -> host.sdk.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("mapsdk", "8")));
        assertTrue(SdkHost.logged("config refused for the license key"));

        host.enable(SdkHost.config());
        ShadowLog.clear();
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("mapsdk", "8").build();
        host.awaitWork(() -> assertTrue(VocService.createVocService(host.sdk).handleFirebaseMessage(message)));
        assertTrue(SdkHost.logged("config refused for the license key"));

        // Other data, or an inactive SDK, starts nothing.
        host.enable(SdkHost.config());
        // Data without a mapsdk key returns false from both entry points.
        assertFalse(host.map.handlePushNotification(Collections.singletonMap("other", "1")));
        assertFalse(VocService.createVocService(host.sdk).handleFirebaseMessage(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("other", "1").build()));
        // With the config data removed the SDK is inactive, so even a mapsdk key returns false.
        AkaConfigHandler.removeData(host.sdk);
        assertFalse(host.map.handlePushNotification(Collections.singletonMap("mapsdk", "9")));
    }

    @Test
    public void theTopicFollowsTheLicenseHash() throws Exception {
        // Google's push servers are not here: the subscription to the hash's topic fails, logged.
        assertTrue(SdkHost.logged("subsToFCMTopic failed: topic-hash-1"));
    }
}
