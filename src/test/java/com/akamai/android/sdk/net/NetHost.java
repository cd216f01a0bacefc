package com.akamai.android.sdk.net;

import android.content.Context;

import com.akamai.android.sdk.internal.AkaCacheHandler;
import com.akamai.android.sdk.internal.SdkHost;
import com.akamai.android.sdk.util.AnaUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import sdkserver.SdkServer;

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
        /**
         * Alternating header names and values; handle ignores an odd last entry.
         */
        final String[] headers;

        Reply(int status, String body, String... headers) {
            // A String body is sent as its UTF-8 bytes.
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
        /**
         * The object the collector passed as the caller; startAndEnd matches it by identity.
         */
        final Object key;
        final AkaUrlStat stat;

        Event(boolean start, Object key, AkaUrlStat stat) {
            this.start = start;
            this.key = key;
            this.stat = stat;
        }
    }

    /**
     * Static because the listener is registered once per process; CopyOnWriteArrayList lets
     * callbacks append while a test iterates over a snapshot.
     */
    static final List<Event> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the EVENTS lock, and set once the listener has been added.
     */
    private static boolean sListening;

    final Map<String, Reply> replies = new ConcurrentHashMap<>();
    /**
     * Both servers' handle calls add to it, so its indexes count HTTP and HTTPS requests together,
     * in arrival order.
     */
    final List<Headers> requests = new CopyOnWriteArrayList<>();
    final List<String> paths = new CopyOnWriteArrayList<>();
    final HttpServer http;
    final HttpsServer https;
    final Context sdk;
    /**
     * The default HTTPS socket factory that SdkHost hands back before the app starts; stop() makes
     * it the default again.
     */
    private final SSLSocketFactory previousTls;

    NetHost() throws Exception {
        // Port 0 gives an ephemeral port, which url() and secureUrl() read back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SdkServer.serverTls()));
        https.createContext("/", this::handle);
        https.start();
        previousTls = SdkHost.trustStandIn();

        // startApp is given as its readiness condition that the protocol binder is initialized and
        // that VocAccelerator holds its app context.
        sdk = SdkHost.startApp(() -> AkaDefHttpProtocolBinder.initialized
                && VocAccelerator.getInstance().getAppContext() != null);
        // The collector is a single instance, so only the first host adds the listener and later
        // hosts reuse it instead of adding another.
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
        // Drops events from start-up and from earlier tests, so each test sees only its own.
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

    /** Behind the license check, with the features given on. */
    void enable(String... features) throws Exception {
        SdkHost.behindLicence(sdk, features);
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
            // Requests for the path on both servers are counted together.
            n += p.equals(path) ? 1 : 0;
        }
        return n;
    }

    /** The app's request: opened through the installed factory, body read to the end. */
    static String get(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until -1 in 4 KiB chunks, then decodes the whole body as UTF-8.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    static HttpURLConnection open(String url) throws Exception {
        // openConnection goes through the factory the app installed, so the class returned shows
        // which connection the SDK chose.
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /** The start and the end reported for the connection: both keyed by it. */
    static Event[] startAndEnd(Object key) throws Exception {
        Event[] found = new Event[2];
        // Polls until both events are found; the result of waitFor is ignored, so a slot stays
        // null if the wait runs out, and a later event with the same key overwrites an earlier
        // one.
        SdkHost.waitFor(() -> {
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
        // The column order fixes the indexes the tests use: 0 is resourceready, 1 is videofile, 2
        // is responseheaders.
        return SdkHost.feed(sdk, url, "resourceready", "videofile", "responseheaders");
    }

    /** Waits, bounded, until the universal cache has stored the URL. */
    boolean stored(String url) throws Exception {
        return SdkHost.waitFor(() -> {
            String[] item = feed(url);
            return item != null && "1".equals(item[0]);
        });
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // Recorded before answering, so requests that get a 404 or a 304 are counted too.
        requests.add(exchange.getRequestHeaders());
        paths.add(path);
        Reply reply = replies.get(path);
        if (reply == null) {
            // A path with no Reply gets a 404 with the body "none".
            reply = new Reply(404, "none");
        }
        for (int i = 0; i + 1 < reply.headers.length; i += 2) {
            exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
        }
        String etag = exchange.getResponseHeaders().getFirst("ETag");
        // An exact string match, quotes included: an If-None-Match of "\"v1\"" against the Reply's
        // ETag "\"v1\"" gives 304, and against "\"v2\"" gives the Reply's own status.
        boolean notModified = etag != null && etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
        int status = notModified ? 304 : reply.status;
        // A length of -1 sends no body with the 304; otherwise the body's length becomes the
        // Content-Length.
        exchange.sendResponseHeaders(status, notModified ? -1 : reply.body.length);
        // Closing the body stream ends the exchange, the 304 included.
        try (OutputStream out = exchange.getResponseBody()) {
            if (!notModified) {
                out.write(reply.body);
            }
        }
    }
}
