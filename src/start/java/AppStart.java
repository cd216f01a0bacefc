import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.net.ConnectivityManager;

import com.belteno.messages.MessagesPreferences;
import com.belteno.messages.MessagesService;
import com.belteno.navigator.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.List;

/**
 * The host's part of the app's start, with Robolectric as the Android host: builds the launcher
 * activity, creates the service it binds, reports a network to the callbacks the app registered,
 * lets the app run for a moment (-Dstart.seconds, 5 by default), prints its log and each
 * notification it posts. With -Dstart.mailbox and -Dstart.token it first saves them as the user
 * would in the app's settings (MessagesPreferences).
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
        Robolectric.buildActivity(MainActivity.class).setup();
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        int shown = 0;
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 5);
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            for (; shown < notifications.size(); shown++) {
                Notification n = notifications.get(shown);
                System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            Thread.sleep(100);
        }
    }
}
