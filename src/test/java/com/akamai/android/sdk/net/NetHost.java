package com.akamai.android.sdk.net;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.R;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AkaCacheHandler;
import com.akamai.android.sdk.util.AnaUtils;
import com.belteno.navigator.MainActivity;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The app started as its launcher starts it, an HTTP and an HTTPS server on 127.0.0.1 that answer
 * each path with its set response (ETag / If-None-Match aware) and record the requests, and the
 * request starts and ends reported to AkaUrlStatCollector.
 */
final class NetHost {

    /** A set response of a path. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String[] headers;

        Reply(int status, String body, String... headers) {
            this(status, body.getBytes(StandardCharsets.UTF_8), headers);
        }

        Reply(int status, byte[] body, String... headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    /** A request start or end seen by AkaUrlStatCollector. */
    static final class Event {
        final boolean start;
        final Object key;
        final AkaUrlStat stat;

        Event(boolean start, Object key, AkaUrlStat stat) {
            this.start = start;
            this.key = key;
            this.stat = stat;
        }
    }

    static final List<Event> EVENTS = new CopyOnWriteArrayList<>();
    private static boolean sListening;

    final Map<String, Reply> replies = new ConcurrentHashMap<>();
    final List<Headers> requests = new CopyOnWriteArrayList<>();
    final List<String> paths = new CopyOnWriteArrayList<>();
    final HttpServer http;
    final HttpsServer https;
    final Context sdk;
    private final SSLSocketFactory previousTls = HttpsURLConnection.getDefaultSSLSocketFactory();

    NetHost() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
        https.createContext("/", this::handle);
        https.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("SDK started", waitFor(() -> AkaDefHttpProtocolBinder.initialized
                && VocAccelerator.getInstance().getAppContext() != null));
        // The SDK's singletons keep the context they were first built with, in a test as in a
        // process; the accelerator reads its preferences again, as at a process's start.
        sdk = VocAccelerator.getInstance().getAppContext();
        VocAccelerator.getInstance().init(sdk, AkaMap.getInstance());
        synchronized (EVENTS) {
            if (!sListening) {
                sListening = true;
                AkaUrlStatCollector.getInstance().addListener(new AkaUrlStatCollector.AkaUrlStatListener() {
                    @Override
                    public void onHandleUrlReqStart(Object caller, AkaUrlStat urlStat) {
                        EVENTS.add(new Event(true, caller, urlStat));
                    }

                    @Override
                    public void onHandleUrlReqEnd(Object caller, AkaUrlStat urlStat) {
                        EVENTS.add(new Event(false, caller, urlStat));
                    }
                });
            }
        }
        EVENTS.clear();
    }

    void stop() {
        AkaCacheHandler.clearCache(sdk, false);
        VocAccelerator.removeData(sdk);
        AnaUtils.getSDKSharedPreferences(sdk).edit().clear().commit();
        http.stop(0);
        https.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousTls);
    }

    /**
     * Behind the license check: the secure flags that applying a valid key's config leaves, with
     * the features given on.
     */
    void enable(String... features) throws Exception {
        SecurePreferenceWriteHandler secure = new SecurePreferenceWriteHandler(sdk)
                .putBoolean("enable_web_acceleration", true)
                .putBoolean("kill_switch", false)
                .putString("license_hash", "hash-1");
        for (String feature : features) {
            secure.putBoolean(feature, true);
        }
        secure.apply();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    String secureUrl(String path) {
        return "https://127.0.0.1:" + https.getAddress().getPort() + path;
    }

    int count(String path) {
        int n = 0;
        for (String p : paths) {
            n += p.equals(path) ? 1 : 0;
        }
        return n;
    }

    /** The app's request: opened through the installed factory, body read to the end. */
    static String get(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    static HttpURLConnection open(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /** The start and the end reported for the connection: both keyed by it. */
    static Event[] startAndEnd(Object key) throws Exception {
        Event[] found = new Event[2];
        waitFor(() -> {
            for (Event event : EVENTS) {
                if (event.key == key) {
                    found[event.start ? 0 : 1] = event;
                }
            }
            return found[0] != null && found[1] != null;
        });
        return found;
    }

    /** The feed item's {resourceready, videofile, responseheaders} for the URL, or null. */
    String[] feed(String url) {
        try (Cursor c = sdk.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null,
                "url=?", new String[]{url}, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return new String[]{c.getString(c.getColumnIndex("resourceready")),
                    c.getString(c.getColumnIndex("videofile")), c.getString(c.getColumnIndex("responseheaders"))};
        }
    }

    /** Waits, bounded, until the universal cache has stored the URL. */
    boolean stored(String url) throws Exception {
        return waitFor(() -> {
            String[] item = feed(url);
            return item != null && "1".equals(item[0]);
        });
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestHeaders());
        paths.add(path);
        Reply reply = replies.get(path);
        if (reply == null) {
            reply = new Reply(404, "none");
        }
        for (int i = 0; i + 1 < reply.headers.length; i += 2) {
            exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
        }
        String etag = exchange.getResponseHeaders().getFirst("ETag");
        boolean notModified = etag != null && etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
        int status = notModified ? 304 : reply.status;
        exchange.sendResponseHeaders(status, notModified ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!notModified) {
                out.write(reply.body);
            }
        }
    }

    private static SSLContext serverTls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/sdkserver/sdkserver.p12")) {
            keys.load(in, "sdkserver".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "sdkserver".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /** The device's trust in the server's certificate (the app's res/raw/map). */
    private static SSLSocketFactory clientTls() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.map)) {
            trusted.setCertificateEntry("map", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        return tls.getSocketFactory();
    }
}
