/*
 * Robolectric tests open connections the way the app does, through URL.openConnection after
 * NetHost has started the app. They check which connection class the installed factory returns and
 * the start and end that each request reports to AkaUrlStatCollector. They also cover the
 * universal cache: storing a body, eviction at the storage limit, ETag revalidation, and HTTPS
 * bodies stored encrypted. The remaining tests cover error paths, the hostname filter with a
 * caller's proxy, a caller's TLS factory alongside a multipath winner, and secure preferences.
 * Features are switched on per test with host.enable, and tearDown clears the SDK state through
 * NetHost.stop.
 */
package com.akamai.android.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.SdkHost;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Requests made the way the app makes them, new URL(...).openConnection() after the app's start,
 * against servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AkaNetworkTest {

    private NetHost host;

    @Before
    public void setUp() throws Exception {
        // A new NetHost for each test brings new servers on ephemeral ports and an empty EVENTS
        // list.
        host = new NetHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Default and SDK connections from the installed factory reach the server and report start and end. */
    @Test
    public void factoryConnectionsReportStartAndEnd() throws Exception {
        // "hello" is five bytes, which is the content size that each assertEnded below expects.
        host.replies.put("/a3", new NetHost.Reply(200, "hello"));

        HttpURLConnection plain = NetHost.open(host.url("/a3"));
        // Before enable, the factory returns a default connection, not an SDK one.
        assertTrue(plain instanceof AkaDefHttpURLConn);
        assertFalse(plain instanceof AkaURLConnection);
        assertEquals("hello", NetHost.get(plain));
        assertEnded(plain, 200, 5);
        HttpURLConnection secure = NetHost.open(host.secureUrl("/a3"));
        assertTrue(secure instanceof AkaDefHttpsURLConn);
        secure.setRequestProperty("X-App", "1");
        assertEquals("hello", NetHost.get(secure));
        // Both servers record into one requests list, so index 1 is the HTTPS request, the second
        // one made.
        assertEquals("1", host.requests.get(1).getFirst("X-App"));
        // reported by the request it runs through, its end keyed like its start
        Object key = null;
        // Keeps the key of the last start event whose URL is https; the end for that key is
        // checked, not an end keyed by secure itself.
        for (NetHost.Event event : NetHost.EVENTS) {
            key = (event.start && event.stat.mUrl.getProtocol().equals("https")) ? event.key : key;
        }
        assertEnded(key, 200, 5);

        // Once the SDK is enabled, the same URL gives an AkaURLConnection.
        host.enable();
        HttpURLConnection accelerated = NetHost.open(host.url("/a3"));
        assertTrue(accelerated instanceof AkaURLConnection);
        assertEquals("hello", NetHost.get(accelerated));
        assertEnded(accelerated, 200, 5);
        // The server saw all three requests for /a3, so none of them was answered without it.
        assertEquals(3, host.count("/a3"));
        // Index 2 is the enabled request, which carries the app's package name in Akamai-Referrer.
        assertEquals(host.sdk.getPackageName(), host.requests.get(2).getFirst("Akamai-Referrer"));
    }

    /** A cacheable 200 is stored as it is read and served next time; a no-store one is not. */
    @Test
    public void cacheableResponseIsStoredAndServed() throws Exception {
        host.enable("universal_cache");
        host.replies.put("/private", new NetHost.Reply(200, "secret", "Cache-Control", "no-store"));
        host.replies.put("/p5", new NetHost.Reply(200, "cached body", "Cache-Control", "max-age=60",
                "Content-Type", "text/plain"));

        // The no-store body still reaches the caller; only storing it is refused.
        assertEquals("secret", NetHost.get(NetHost.open(host.url("/private"))));
        assertEquals("cached body", NetHost.get(NetHost.open(host.url("/p5"))));
        assertTrue(host.stored(host.url("/p5")));
        // No feed item exists at all for the no-store URL.
        assertNull(host.feed(host.url("/private")));

        // The third request for /p5 is answered from storage, yet the server's Content-Type still
        // reads back, and the server counted /p5 only once.
        AkaURLConnection again = (AkaURLConnection) NetHost.open(host.url("/p5"));
        assertEquals("cached body", NetHost.get(again));
        assertTrue(again.isResponseFromCache());
        assertEquals("text/plain", again.getContentType());
        assertEquals(1, host.count("/p5"));
    }

    /** At the storage limit, a new cacheable body evicts only what it needs and is then served from storage. */
    @Test
    public void storageLimitEvictsOnlyWhatANewBodyNeeds() throws Exception {
        host.enable("universal_cache");
        // The storage limit is set through the SDK preferences before any body is stored.
        AnaUtils.getSDKSharedPreferences(host.sdk).edit().putString("prefetch_storage_limit", "1").commit();
        String[] paths = {"/e1", "/e2", "/e3", "/e4"};
        for (String path : paths) {
            // Each body is 300 * 1024 = 307200 zero bytes, cacheable for 600 seconds.
            host.replies.put(path, new NetHost.Reply(200, new byte[300 * 1024], "Cache-Control", "max-age=600"));
            NetHost.get(NetHost.open(host.url(path)));
            // Each body is stored when it arrives, so the limit is reached while a later body is
            // being stored.
            assertTrue(path, host.stored(host.url(path)));
        }
        int kept = 0;
        for (String path : paths) {
            kept += (host.feed(host.url(path)) != null) ? 1 : 0;
        }
        // Only one of the four entries was evicted to make room, not every older one.
        assertEquals(3, kept);
        AkaURLConnection again = (AkaURLConnection) NetHost.open(host.url("/e4"));
        // A zero byte decodes to one char in UTF-8, so the string length equals the 307200-byte
        // body.
        assertEquals(300 * 1024, NetHost.get(again).length());
        assertTrue(again.isResponseFromCache());
        // /e4, the newest entry, comes from storage, and the server saw it once.
        assertEquals(1, host.count("/e4"));
    }

    /** Fresh content comes from storage; expired content is revalidated, 304 keeps it, 200 replaces it. */
    @Test
    public void storedContentServedFreshAndRevalidatedWhenExpired() throws Exception {
        host.enable("universal_cache");
        String url = host.url("/page");
        host.replies.put("/page", new NetHost.Reply(200, "v1", "Cache-Control", "max-age=60", "ETag", "\"v1\""));
        NetHost.get(NetHost.open(url));
        assertTrue(host.stored(url));

        assertEquals("v1", NetHost.get(NetHost.open(url)));
        // Within max-age the second read comes from storage, so the server count stays at 1.
        assertEquals(1, host.count("/page"));

        // expire moves the refreshtimestamp two minutes back, past the 60-second max-age.
        expire(url);
        AkaURLConnection revalidated = (AkaURLConnection) NetHost.open(url);
        assertEquals("v1", NetHost.get(revalidated));
        assertTrue(revalidated.isResponseFromCache());
        assertEquals(2, host.count("/page"));
        // Index 1 is the revalidation, which sent the stored ETag; NetHost answers 304 because it
        // equals the reply's ETag.
        assertEquals("\"v1\"", host.requests.get(1).getFirst("If-None-Match"));
        // the 304 renewed the stored entry
        assertEquals("v1", NetHost.get(NetHost.open(url)));
        assertEquals(2, host.count("/page"));

        expire(url);
        // The new reply's ETag "v2" no longer matches the If-None-Match "v1", so NetHost answers
        // 200 with the new body.
        host.replies.put("/page", new NetHost.Reply(200, "v2", "Cache-Control", "max-age=60", "ETag", "\"v2\""));
        assertEquals("v2", NetHost.get(NetHost.open(url)));
        // feed(url)[2] holds the stored response headers; the entry may be updated after the read
        // returns, so the test polls until the "v2" ETag shows.
        assertTrue(SdkHost.waitFor(() -> host.feed(url)[2].contains("v2")));
        int requests = host.count("/page");
        assertEquals("v2", NetHost.get(NetHost.open(url)));
        // Once replaced, v2 is served from storage without another request.
        assertEquals(requests, host.count("/page"));
    }

    /** HTTPS content is stored encrypted and read back. */
    @Test
    public void encryptedHttpsContent() throws Exception {
        host.enable("universal_cache");
        String url = host.secureUrl("/secure");
        host.replies.put("/secure", new NetHost.Reply(200, "secure content", "Cache-Control", "max-age=60"));
        HttpURLConnection first = NetHost.open(url);
        assertTrue(first instanceof AkaSURLConnection);
        assertEquals("secure content", NetHost.get(first));
        assertTrue(host.stored(url));

        // item[1] is the stored file's path, relative to internal storage.
        byte[] atRest = Files.readAllBytes(Paths.get(AnaDiskUtils.getInternalStoragePath(host.sdk) + host.feed(url)[1]));
        // The 14-byte body is stored as 16 bytes.
        assertEquals(16, atRest.length);
        // ISO_8859_1 maps each byte to one char, so this searches the raw bytes for the plaintext.
        assertFalse(new String(atRest, StandardCharsets.ISO_8859_1).contains("secure content"));
        assertEquals("secure content", NetHost.get(NetHost.open(url)));
        assertEquals(1, host.count("/secure"));
    }

    /** Error paths: an unreachable server and a body that does not match its Content-Encoding fail the request and end it with the error; a POST body that cannot be sent fails connect. */
    @Test
    public void unreachableServerAndBadContentEncoding() throws Exception {
        // use_brotli adds br to the Accept-Encoding that is checked below.
        host.enable("use_brotli");
        int closedPort;
        // Binding to port 0 and closing the socket at once leaves a free port with nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpURLConnection unreachable = NetHost.open("http://127.0.0.1:" + closedPort + "/x");
        try {
            unreachable.getResponseCode();
            fail("no server");
        } catch (IOException expected) {
        }
        // The end event of the failed request carries its exception.
        assertNotNull(NetHost.startAndEnd(unreachable)[1].stat.mException);

        host.replies.put("/gz", new NetHost.Reply(200, gzip("zipped"), "Content-Encoding", "gzip"));
        HttpURLConnection zipped = NetHost.open(host.url("/gz"));
        assertEquals("zipped", NetHost.get(zipped));
        // The unreachable request never reached the server, so the /gz request is recorded at
        // index 0.
        assertEquals("gzip, br", host.requests.get(0).getFirst("Accept-Encoding"));

        host.replies.put("/bad", new NetHost.Reply(200, "not gzip at all", "Content-Encoding", "gzip"));
        HttpURLConnection bad = NetHost.open(host.url("/bad"));
        try {
            // The body is declared as gzip but is not gzip, so reading it throws an IOException.
            NetHost.get(bad);
            fail("undecodable body");
        } catch (IOException expected) {
        }
        NetHost.Event end = NetHost.startAndEnd(bad)[1];
        assertTrue(end.stat.mException instanceof IOException);

        HttpURLConnection post = NetHost.open("http://127.0.0.1:" + closedPort + "/x");
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // The body is written before connect(); with nothing on the port, connect() must throw.
        post.getOutputStream().write(1);
        try {
            post.connect();
            fail("body not sent");
        } catch (IOException expected) {
        }
    }

    /** A host the filter sends to a default connection still goes through the caller's proxy. */
    @Test
    public void filteredHostKeepsCallersProxy() throws Exception {
        host.enable();
        AnaUtils.getSDKSharedPreferences(host.sdk).edit().putInt("hostname_filter_mode", 2)
                .putStringSet("hostname_filter_list", Collections.singleton("proxied.invalid")).commit();
        host.replies.put("/p", new NetHost.Reply(200, "proxied"));
        // The proxy is the local HTTP server itself, so it answers the request for /p.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, host.http.getAddress());
        // The .invalid domain never resolves under DNS rules, so the body can only arrive through
        // the proxy.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://proxied.invalid/p").openConnection(proxy);
        // The filtered host gets a default connection, not an SDK one.
        assertFalse(connection instanceof AkaURLConnection);
        assertEquals("proxied", NetHost.get(connection));
    }

    /** The caller's own socket factory is kept while a multipath winner is stored for the host. */
    @Test
    public void callerTlsKeptWithStoredWinner() throws Exception {
        host.enable();
        // stickyTime 60 keeps the winner added next in force while the request runs.
        AnaUtils.getSDKSharedPreferences(host.sdk).edit().putInt("stickyTime", 60).commit();
        VocAccelerator.getInstance().getMultiPathHandler().addWinner("127.0.0.1", "127.0.0.1", 1);
        host.replies.put("/tls", new NetHost.Reply(200, "own tls"));
        HttpsURLConnection secure = (HttpsURLConnection) NetHost.open(host.secureUrl("/tls"));
        // The caller sets its own socket factory, and the request must still complete with it
        // against the local HTTPS server.
        secure.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        assertEquals("own tls", NetHost.get(secure));
    }

    /** A secure preference string reads back whole, with an ampersand or empty. */
    @Test
    public void securePreferenceStringsReadBackWhole() throws Exception {
        // Written through SecurePreferenceWriteHandler and read back through VocAccelerator with a
        // null fallback.
        new SecurePreferenceWriteHandler(host.sdk).putString("s1", "a&b").putString("s2", "").apply();
        assertEquals("a&b", VocAccelerator.getInstance().getSecurePreferenceString("s1", null));
        assertEquals("", VocAccelerator.getInstance().getSecurePreferenceString("s2", null));
    }

    /**
     * Waits for the start and the end keyed by the object, then checks the end's status code,
     * content size and the absence of an exception.
     */
    private static void assertEnded(Object connection, int status, long size) throws Exception {
        // startAndEnd leaves a slot null when its wait runs out, and the two assertNotNull calls
        // report that.
        NetHost.Event[] events = NetHost.startAndEnd(connection);
        assertNotNull("start", events[0]);
        assertNotNull("end", events[1]);
        assertEquals(status, events[1].stat.mResponseCode);
        assertEquals(size, events[1].stat.mContentSize);
        assertNull(events[1].stat.mException);
    }

    /**
     * Ages the feed row for the URL through the content provider, so the next request treats the
     * entry as expired.
     */
    private void expire(String url) {
        ContentValues values = new ContentValues();
        values.put("refreshtimestamp", System.currentTimeMillis() - 120000);
        host.sdk.getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, values, "url=?", new String[]{url});
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer, so the bytes are taken only after
        // the try block.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
