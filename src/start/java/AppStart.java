import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.net.ConnectivityManager;

import com.akamai.android.sdk.AkaCommon;
import com.akamai.android.sdk.AkaMap;
import com.akamai.android.sdk.R;
import com.akamai.android.sdk.util.AnaUtils;
import com.belteno.messages.MessagesPreferences;
import com.belteno.messages.MessagesService;
import com.belteno.navigator.MainActivity;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of the app's start, with Robolectric as the Android host: builds the launcher
 * activity, creates the service it binds, reports a network to the callbacks the app registered,
 * lets the app run for a moment (-Dstart.seconds, 5 by default), prints its log and each
 * notification it posts. With -Dstart.mailbox and -Dstart.token it first saves them as the user
 * would in the app's settings (MessagesPreferences). With -Dstart.mapKey the device trusts the
 * SDK stand-in's certificate (res/raw/map), the SDK's product_flavor setting "mock" points it at
 * the stand-in on this machine, and the app calls AkaMap.initialize with that key once the SDK
 * has started.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("start.mailbox") != null) {
            new MessagesPreferences(app).setMailbox(System.getProperty("start.mailbox"))
                    .setToken(System.getProperty("start.token")).save();
        }
        MessagesService messages = Robolectric.buildService(MessagesService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MessagesService.class), messages.onBind(null));
        final String mapKey = System.getProperty("start.mapKey");
        if (mapKey != null) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            try (InputStream in = app.getResources().openRawResource(R.raw.map)) {
                trusted.setCertificateEntry("map", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            AnaUtils.getSDKSharedPreferences(app).edit().putString("product_flavor", "mock").commit();
            AkaCommon.addListener(started -> {
                if (started) AkaMap.getInstance().initialize(mapKey, null);
            });
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 5);
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // New or replaced since the last look; the shadow's list is not in posting order.
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (!shown.add(n)) continue;
                System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            Thread.sleep(100);
        }
    }
}
