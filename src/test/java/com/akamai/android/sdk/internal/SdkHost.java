package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.R;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.net.SecurePreferenceWriteHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.belteno.navigator.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import sdkserver.SdkServer;

/**
 * The app started as its launcher starts it, the SDK's servers' stand-in on 127.0.0.1:8443 (the
 * port of the SDK's mock addresses, selected by product_flavor "mock"), and the device's trust in
 * the stand-in's certificate (the app's res/raw/map).
 */
public final class SdkHost {
    static final String KEY = "test-key";

    final SdkServer server;
    final Path data;
    final Context sdk;
    final AkaMap map;
    private final SSLSocketFactory previousTls;

    SdkHost(Path data) throws Exception {
        this.data = data;
        previousTls = trustStandIn();
        sdk = startApp(() -> true);
        map = AkaMap.getInstance();
        awaitWork(null);
        AkaSegmentManifestDownloader.removeData(sdk);
        AkaCacheHandler.clearCache(sdk, false);
        AnaUtils.getSDKSharedPreferences(sdk).edit().clear().putString("product_flavor", "mock").commit();
        server = startServer(data);
    }

    /**
     * The device's trust in the stand-in's certificate (the app's res/raw/map), installed for
     * HTTPS connections; returns the factory it replaced.
     */
    public static SSLSocketFactory trustStandIn() throws Exception {
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.map)) {
            trusted.setCertificateEntry("map", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return previous;
    }

    /**
     * Starts the app as its launcher does and waits, bounded, until it is ready; returns the
     * SDK's context.
     */
    public static Context startApp(Callable<Boolean> ready) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("SDK started", waitFor(ready));
        // The SDK's singletons keep the context they were first built with, while Robolectric
        // gives each test a new application and preference cache: the accelerator reads that
        // context's preferences afresh, as after a process start.
        Context sdk = VocAccelerator.getInstance().getAppContext();
        VocAccelerator.getInstance().init(sdk, AkaMap.getInstance());
        return sdk;
    }

    /** The mock addresses name port 8443: waits, bounded, while an earlier run still holds it. */
    private static SdkServer startServer(Path data) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new SdkServer(8443, data, true);
            } catch (java.net.BindException busy) {
                if (attempt == 20) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    void stop() {
        // Turns the network-quality loop off, should a test have started it.
        AnaUtils.getSDKSharedPreferences(sdk).edit().clear().commit();
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(previousTls);
    }

    /** A config as the config server would send for a valid key, with extra top-level parts. */
    static JSONObject config(String... extra) throws Exception {
        JSONObject config = new JSONObject()
                .put("license_hash", "hash-1")
                .put("map_enabled", true)
                .put("map_kill", false)
                .put("segments", new JSONArray().put(new JSONObject()
                        .put("name", "news").put("hash", "n").put("timestamp", 1000).put("type", 0)))
                .put("cache", new JSONObject().put("preposition", true).put("network_selection", 2));
        for (int i = 0; i + 1 < extra.length; i += 2) {
            config.put(extra[i], new JSONObject(extra[i + 1]));
        }
        return config;
    }

    /** Behind the license check: the state that applying a valid key's config leaves. */
    void enable(JSONObject config) throws Exception {
        new AkaConfigHandler(sdk).updateConfig(config);
        assertTrue(AkaSessionHandler.isEnabled());
    }

    /** A content file of a segment on the stand-in, modified at the given time. */
    String content(String segment, String name, String body, long modified) throws Exception {
        File file = data.resolve("segments").resolve(segment).resolve(name).toFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes("UTF-8"));
        file.setLastModified(modified);
        return server.baseUrl() + "/content/" + segment + "/" + name;
    }

    /**
     * Power connected, as the system sends it to the app's receiver, and the sync it starts: with
     * the config fresh, a sync of the cache alone.
     */
    List<WorkInfo> sync() throws Exception {
        return awaitWork(() -> sdk.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED)));
    }

    /**
     * A push message for the SDK, "mapsdk" carrying the value, and the full sync it starts: its
     * config fetch is refused by the stand-in.
     */
    List<WorkInfo> push(String value) throws Exception {
        return awaitWork(() -> assertTrue(map.handlePushNotification(
                Collections.singletonMap("mapsdk", value))));
    }

    /**
     * Runs the action and waits, bounded, until the SDK's work it enqueued has finished; with no
     * action, until the SDK's work has finished.
     */
    List<WorkInfo> awaitWork(Runnable action) throws Exception {
        WorkManager workManager = WorkManager.getInstance(sdk);
        Set<UUID> before = new HashSet<>();
        for (WorkInfo info : infos(workManager)) {
            before.add(info.getId());
        }
        if (action != null) {
            action.run();
        }
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = infos(workManager);
            List<WorkInfo> added = new ArrayList<>();
            boolean finished = true;
            for (WorkInfo info : infos) {
                finished &= info.getState().isFinished();
                if (!before.contains(info.getId())) {
                    added.add(info);
                }
            }
            if (finished && (action == null || !added.isEmpty())) {
                return added;
            }
            Thread.sleep(50);
        }
        fail("SDK work still running");
        return null;
    }

    private static List<WorkInfo> infos(WorkManager workManager) throws Exception {
        return workManager.getWorkInfosForUniqueWork("sync_in_progress").get(10, TimeUnit.SECONDS);
    }

    /** Waits, bounded, until the SDK has logged a message containing the text. */
    static boolean logged(String text) throws Exception {
        return waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg != null && item.msg.contains(text)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Behind the license check: the secure flags that applying a valid key's config leaves, with
     * the features given on.
     */
    public static void behindLicence(Context sdk, String... features) throws Exception {
        SecurePreferenceWriteHandler secure = new SecurePreferenceWriteHandler(sdk)
                .putBoolean("enable_web_acceleration", true)
                .putBoolean("kill_switch", false)
                .putString("license_hash", "hash-1");
        for (String feature : features) {
            secure.putBoolean(feature, true);
        }
        secure.apply();
    }

    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The status broadcasts the SDK sent, by their extra. */
    int broadcasts(String extra) {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AkaConstants.ACTION_VOC_STATUS.equals(intent.getAction()) && intent.hasExtra(extra)) {
                count++;
            }
        }
        return count;
    }

    /** Feed items of the URL: {resourceready, videofile, _id}, or null. */
    String[] feed(String url) {
        return feed(sdk, url, "resourceready", "videofile", "_id");
    }

    /** The given columns of the feed item of the URL, or null. */
    public static String[] feed(Context sdk, String url, String... columns) {
        try (Cursor c = sdk.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null,
                "url=?", new String[]{url}, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = c.getString(c.getColumnIndex(columns[i]));
            }
            return values;
        }
    }

    int rows(android.net.Uri uri) {
        try (Cursor c = sdk.getContentResolver().query(uri, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
