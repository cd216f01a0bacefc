package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Parcel;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.MapConfigBuilder;
import com.akamai.android.sdk.MapSdkInfo;
import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AkaEvictionStrategy;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.MapConnectionParameters;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Custom events, the settings builders, status and diagnostics, connection
 * parameters, the content provider: through AkaMap as the app's start builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapApiTest {
    /**
     * A fixed base time in milliseconds for content modification times and stored stats; a later
     * file adds 60_000 so that it counts as one minute newer.
     */
    private static final long T0 = 1_600_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SdkHost host;
    private ContentResolver resolver;

    @Before
    public void start() throws Exception {
        // The host's constructor waits for the startup work, removes segment data and cache, sets
        // product_flavor to "mock", and starts the server on 8443.
        host = new SdkHost(tmp.getRoot().toPath());
        resolver = host.sdk.getContentResolver();
    }

    @After
    public void stop() {
        // The Logger level is static, and the debug-logging test raises it, so it is reset to keep
        // later tests at INFO.
        Logger.setLevel(Logger.LEVEL.INFO);
        // Clears the SDK preferences, stops the server so the next test can bind port 8443, and
        // restores the previous default SSL socket factory.
        host.stop();
    }

    @Test
    public void eventsAreRecordedWithTheirTimesWhileTheSdkIsActive() throws Exception {
        // Logged before the SDK is enabled, so this event is not recorded; the event log below
        // must hold only "opened".
        host.map.logEvent("inactive");
        host.enable(SdkHost.config());
        // before and after bracket every call, so each stored time must fall between them.
        long before = System.currentTimeMillis();
        host.map.startEvent("checkout");
        // The pause keeps start strictly less than stop, even on a coarse clock.
        Thread.sleep(5);
        host.map.stopEvent("checkout");
        host.map.logEvent("opened");
        // Stopping an event that was never started adds no row, so the user-events count stays 1.
        host.map.stopEvent("never-started");
        long after = System.currentTimeMillis();

        try (Cursor events = resolver.query(AnaProviderContract.USER_EVENTS_URI, null, null, null, null)) {
            assertEquals(1, events.getCount());
            events.moveToFirst();
            assertEquals("checkout", events.getString(events.getColumnIndexOrThrow("name")));
            long start = events.getLong(events.getColumnIndexOrThrow("starttime"));
            long stop = events.getLong(events.getColumnIndexOrThrow("stoptime"));
            assertTrue(before <= start && start < stop && stop <= after);
        }
        try (Cursor logs = resolver.query(AnaProviderContract.EVENT_LOG_URI, null, null, null, null)) {
            assertEquals(1, logs.getCount());
            logs.moveToFirst();
            assertEquals("opened", logs.getString(logs.getColumnIndexOrThrow("name")));
            long time = logs.getLong(logs.getColumnIndexOrThrow("timestamp"));
            assertTrue(before <= time && time <= after);
        }
    }

    /** A request as the app makes it, through the URL handler factory installed at the start. */
    private static boolean throughSdk(String url) throws IOException {
        // The SDK takes a URL only when openConnection yields an AkaURLConnection; otherwise the
        // platform's own handler serves it.
        return new URL(url).openConnection() instanceof AkaURLConnection;
    }

    @Test
    public void theHostFilterAndEvictionStrategyAreObeyed() throws Exception {
        host.enable(SdkHost.config());
        String listed = "http://127.0.0.1:9/a";
        String other = "http://localhost:9/a";
        // With the default config, both hosts go through the SDK.
        assertTrue(throughSdk(listed) && throughSdk(other));

        // A listed URL stands for its host.
        new MapConfigBuilder(host.sdk).setBlacklist(Collections.singleton("http://127.0.0.1/x"));
        assertFalse(throughSdk(listed));
        assertTrue(throughSdk(other));

        // A whitelist lets only its hosts through, so localhost now falls outside it.
        new VocConfigBuilder(host.sdk).setWhitelist(Collections.singleton("127.0.0.1"));
        assertTrue(throughSdk(listed));
        assertFalse(throughSdk(other));

        // A null list clears the filter, and both hosts are taken again.
        new VocConfigBuilder(host.sdk).setBlacklist(null);
        assertTrue(throughSdk(listed) && throughSdk(other));

        // The order in which the cache is pruned.
        new VocConfigBuilder(host.sdk).evictionStrategy(AkaEvictionStrategy.Least_Recently_Used);
        // Least recently used prunes the oldest access first (accessts ascending), and preference
        // breaks ties.
        assertEquals("accessts ASC, preference ASC", AnaUtils.getEvictionStrategy(host.sdk).getSortOrder());
    }

    @Test
    public void theStatusReportsEnabledAndSegmentsAndAKillSwitchStopsTheSdk() throws Exception {
        // Before any config is applied, the SDK reports itself disabled.
        assertFalse(host.map.getSdkStatus().isEnabled());
        host.enable(SdkHost.config());
        assertTrue(host.map.getSdkStatus().isEnabled());

        // subscribeSegments enqueues SDK work, and awaitWork returns once that work has finished.
        // The name " sports" comes back as "sports", so names are trimmed.
        host.awaitWork(() -> assertTrue(host.map.subscribeSegments(new HashSet<>(Arrays.asList("news", " sports")))));
        // The segments come back as one comma-joined string and are compared as a set, since their
        // order is not fixed.
        Set<String> segments = new HashSet<>(Arrays.asList(MapSdkInfo.getSegments().split(",")));
        assertEquals(new HashSet<>(Arrays.asList("news", "sports")), segments);

        // A killed SDK is inactive and ignores a new key.
        new AkaConfigHandler(host.sdk).updateConfig(SdkHost.config().put("map_kill", true));
        assertFalse(host.map.getSdkStatus().isEnabled());
        // After the kill switch, a new key is not stored, so the license read back stays empty.
        host.map.initialize("another-key", null);
        assertEquals("", AkaSessionHandler.getLicense(host.sdk));
    }

    @Test
    public void theConfigurationIsLoggedAtDebugLevelOnly() throws Exception {
        host.enable(SdkHost.config());
        // At the default INFO level, the test expects this call to throw.
        assertThrows(Exception.class, () -> MapSdkInfo.logCurrentConfiguration(host.sdk));

        Logger.setLevel(Logger.LEVEL.DEBUG);
        MapSdkInfo.logCurrentConfiguration(host.sdk);
        // logged polls Robolectric's captured log for up to 20 seconds.
        assertTrue(SdkHost.logged("WebAcceleration: true\n"));
        assertTrue(SdkHost.logged("Brotli library added : true"));
    }

    /** Opens TLS sockets for the SDK's download and counts them. */
    private static final class CountingFactory extends SSLSocketFactory {
        /**
         * Atomic, since downloads may open sockets off the test thread.
         */
        final AtomicInteger sockets = new AtomicInteger();
        private final SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();

        private Socket counted(Socket socket) {
            // Counted only after the delegate returns, so a failed creation throws before the
            // count changes.
            sockets.incrementAndGet();
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return counted(tls.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return counted(tls.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return counted(tls.createSocket(host, port, local, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return counted(tls.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return counted(tls.createSocket(host, port, local, localPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return tls.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return tls.getSupportedCipherSuites();
        }
    }

    @Test
    public void theParametersSetForAHostAreTheOnesADownloadUses() throws Exception {
        String css = host.content("news", "a.css", "body { color: red; }", T0);
        // Initializing with the key and segment "news" enqueues work, which has to finish before
        // the config is applied.
        host.awaitWork(() -> host.map.initialize(SdkHost.KEY, Collections.singleton("news")));
        host.enable(SdkHost.config());
        CountingFactory factory = new CountingFactory();
        MapConnectionParameters parameters = new MapConnectionParameters();
        parameters.setSSLSocketFactory(factory);
        host.map.setCustomConnectionParameters("127.0.0.1", parameters);
        // The deprecated VocService sets and reads the same entries.
        assertSame(parameters, VocService.createVocService(host.sdk).getConnectionParameters("127.0.0.1"));

        // sync broadcasts power-connected and waits for the cache sync. A first field of "1" in
        // feed means resourceready, so the file was downloaded.
        host.sync();
        assertEquals("1", host.feed(css)[0]);
        int used = factory.sockets.get();
        // At least one socket came from the custom factory, which shows the download used these
        // parameters.
        assertTrue(used > 0);

        // Passing null removes the entry, so the lookup for the host then returns null.
        host.map.setCustomConnectionParameters("127.0.0.1", null);
        assertNull(host.map.getConnectionParameters("127.0.0.1"));
        String js = host.content("news", "b.js", "var news = 1;", T0 + 60_000);
        host.sync();
        assertEquals("1", host.feed(js)[0]);
        // The second download opened no socket through the factory, so the count is unchanged.
        assertEquals(used, factory.sockets.get());
    }

    @Test
    public void aHostOtherThanTheCertificatesIsAnSslError() throws Exception {
        try (SSLSocket socket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                .createSocket("127.0.0.1", host.server.port())) {
            assertThrows(SSLException.class, () -> new AnaHostNameVerifier().verify("localhost", socket));
        }
    }

    @Test
    public void aFeedItemIsInsertedReadMadeReadyAndDeleted() {
        VocAccelerator accelerator = VocAccelerator.getInstance();
        // The apostrophes in the URL and id check that the provider quotes values in its SQL.
        String url = "http://127.0.0.1/it's.png";
        AnaFeedItem item = AnaFeedController.createWebFeedItem(host.sdk, url, "id'1", 42);
        assertEquals("id'1", item.getId());
        // Stored, not ready: the accelerator does not serve it and the web lookup skips it.
        assertFalse(accelerator.isURLCachedAndReady(url));
        // A stored item that is not ready is neither served by the accelerator nor returned by the
        // web lookup.
        assertNull(AnaFeedController.getWebFeedItemByUrl(host.sdk, url));

        ContentValues ready = new ContentValues();
        ready.put("resourceready", 1);
        // An update on the path ending in the id touches only that row, and returns 1.
        assertEquals(1, resolver.update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS + "/id'1"), ready, null, null));
        assertTrue(accelerator.isURLCachedAndReady(url));
        AnaFeedItem web = AnaFeedController.getWebFeedItemByUrl(host.sdk, url);
        assertEquals(url, web.getUrl());
        assertEquals(MapScope.WEBCONTENT, web.getScope());
        assertEquals(42, web.getSize());

        // The selection clauses quote their values; an empty list matches no row.
        ContentValues shown = new ContentValues();
        shown.put("hidden", 0);
        // An empty id list builds a clause that matches nothing, so 0 rows change.
        assertEquals(0, resolver.update(AnaProviderContract.CONTENT_URI_FEEDS, shown,
                AnaProviderContract.getIdSelectionClause(Collections.<String>emptyList()), null));
        // Of "id'1" and "x", only the first exists, so one row changes.
        assertEquals(1, resolver.update(AnaProviderContract.CONTENT_URI_FEEDS, shown,
                AnaProviderContract.getIdSelectionClause(Arrays.asList("id'1", "x")), null));
        assertEquals(1, resolver.update(AnaProviderContract.CONTENT_URI_FEEDS, shown,
                AnaProviderContract.getProviderSelectionClause(Collections.singletonList("sdk")), null));

        // Deleting the item also drops it from the accelerator and records its id in the
        // deleted-feeds table.
        assertEquals(1, AnaFeedController.deleteFeed(host.sdk, url, 2));
        assertFalse(accelerator.isURLCachedAndReady(url));
        assertNull(AnaFeedController.getAnaFeedItemByUrl(host.sdk, url));
        try (Cursor deleted = resolver.query(AnaProviderContract.DELETED_FEEDS_URI, null, null, null, null)) {
            assertTrue(deleted.moveToFirst());
            // The first column of the deleted-feeds row holds the removed item's id.
            assertEquals("id'1", deleted.getString(0));
        }

        // Deleting every row also empties the accelerator's map.
        AnaFeedController.createWebFeedItem(host.sdk, url, "id2", 1);
        resolver.update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS + "/id2"), ready, null, null);
        assertTrue(accelerator.isURLCachedAndReady(url));
        // A null selection deletes every row, which also clears the accelerator's URL map.
        resolver.delete(AnaProviderContract.CONTENT_URI_FEEDS, null, null);
        assertEquals(0, host.rows(AnaProviderContract.CONTENT_URI_FEEDS));
        assertFalse(accelerator.isURLCachedAndReady(url));
    }

    @Test
    public void contentSourcesAreStoredReadAndUpdatedAndUnknownPathsRefused() {
        ContentValues source = new ContentValues();
        source.put("_id", "src1");
        source.put("name", "News");
        source.put("thumbfile", "");
        source.put("subscribed", 0);
        // Inserting a source returns a non-null row URI.
        assertNotNull(resolver.insert(AnaProviderContract.CONTENT_URI_SOURCES, source));
        ContentValues subscribe = new ContentValues();
        subscribe.put("subscribed", 1);
        // An update through the source's id path sets it subscribed, changing one row.
        assertEquals(1, resolver.update(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES + "/src1"), subscribe, null, null));
        try (Cursor cursor = resolver.query(AnaProviderContract.CONTENT_URI_SOURCES, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // AnaContentSource reads its fields from the cursor's current row.
            AnaContentSource read = new AnaContentSource(cursor);
            assertEquals("News", read.getName());
            assertTrue(read.isSubscriptionStatus());
        }

        // Deleting from the sources URI is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.delete(AnaProviderContract.CONTENT_URI_SOURCES, null, null));
        // "eventlog" under this authority is not a path the provider accepts: a query throws, and
        // an insert returns null.
        Uri table = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/eventlog");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(table, null, null, null, null));
        assertNull(resolver.insert(table, source));
    }

    @Test
    public void theFilterUriTakesATitleAloneAndSkipsAnUnknownParameter() {
        AnaFeedController.createWebFeedItem(host.sdk, "http://127.0.0.1/a.png", "id1", 1);
        ContentValues shown = new ContentValues();
        shown.put("hidden", 0);
        shown.put("title", "Morning news");
        // The item is made visible and given a title, so the filters below can match it.
        resolver.update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS + "/id1"), shown, null, null);
        // "?title=news" matches "Morning news" by substring. "page" is not a known parameter and
        // is skipped, leaving provider=sdk to match.
        for (String filter : new String[]{"?title=news", "?provider=sdk&page=2"}) {
            try (Cursor cursor = resolver.query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS_FILTER + filter),
                    null, null, null, null)) {
                assertEquals(filter, 1, cursor.getCount());
            }
        }
    }

    @Test
    public void aFeedItemWithoutAScopeIsParcelled() {
        AnaFeedItem item = new AnaFeedItem();
        item.setUrl("http://127.0.0.1/a.png");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound so the read starts at the first written byte.
        parcel.setDataPosition(0);
        AnaFeedItem copy = (AnaFeedItem) AnaFeedItem.CREATOR.createFromParcel(parcel);
        assertEquals(item.getUrl(), copy.getUrl());
        // A null scope is written and read back as null.
        assertNull(copy.getScope());
    }

    @Test
    public void aFileUpgradedFromVersion149StoresSessionStatsWithTheirSession() throws Exception {
        // create(null) makes an in-memory database, which is discarded after the test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // Minimal tables stand for the older schema that the upgrade alters.
        for (String table : new String[]{"httpstats", "eventlog", "userevents"}) {
            db.execSQL("create table " + table + " (_id integer primary key)");
        }
        // sessionstats starts without a sessionId column.
        db.execSQL("create table sessionstats (_id integer primary key, timestamp integer not null,"
                + " duration integer not null, name text not null)");
        // Loaded by name and made accessible, so the test can build the helper from another
        // package.
        Constructor<?> schema = Class.forName("com.akamai.android.sdk.db.AnaDatabaseSchema")
                .getConstructor(Context.class, DatabaseErrorHandler.class);
        schema.setAccessible(true);
        ((SQLiteOpenHelper) schema.newInstance(host.sdk, null)).onUpgrade(db, 149, 170);
        ContentValues stats = new ContentValues();
        stats.put("timestamp", T0);
        stats.put("duration", 1);
        stats.put("name", "main");
        stats.put("sessionId", "s1");
        // insertOrThrow succeeds only if the upgrade added the sessionId column; otherwise it
        // throws and the test fails.
        db.insertOrThrow("sessionstats", null, stats);
    }
}
