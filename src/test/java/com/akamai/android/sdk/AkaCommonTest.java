/*
 * Exercises AkaCommon's discovery pass. The setup method registers a listener whose results land
 * in a queue, then calls initialize, which discovers the manifest's registrars and reports success
 * to every listener. initializationResult reads that outcome. rediscover clears the private static
 * initialized flag by reflection so that initialize starts another pass, letting tests watch
 * getInstance and the listener list during one. The push test swaps common.runtime for a
 * hand-built ComponentRuntime and puts the discovered one back in finally.
 */
package com.akamai.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.akamai.android.AkaPushNotificationHandler;
import com.akamai.android.components.Component;
import com.akamai.android.components.ComponentRegistrar;
import com.akamai.android.components.ComponentRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AkaCommonTest {

    /**
     * A blocking queue lets the test thread wait, with a timeout, for a result delivered by
     * another call.
     */
    private final BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
    private final AkaCommon.AkaCommonInitialization listener = results::add;
    private AkaCommon common;

    @Before
    public void initialize() {
        try {
            // As the app's start does: the SDK built here runs its work with this WorkManager.
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder()
                    .setDefaultProcessName(RuntimeEnvironment.getApplication().getPackageName()).build());
        } catch (IllegalStateException alreadyInitialized) {
        }
        AkaCommon.addListener(listener);
        common = AkaCommon.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void removeListener() {
        // addListener is static, so a listener left behind would also receive later tests' passes.
        AkaCommon.removeListener(listener);
    }

    /** The result of the discovery pass; an earlier pass that succeeded is not run again. */
    private boolean initializationResult() throws InterruptedException {
        // A non-null runtime means a pass already succeeded; returning at once avoids waiting on
        // the queue when no new pass reports.
        if (common.runtime != null) {
            return true;
        }
        // A null poll after ten seconds means no listener was told, which the next assertion
        // reports.
        Boolean result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("listeners not told", result);
        return result;
    }

    /** Starts a new discovery pass after the last one, as initialize does after a pass that failed. */
    private AkaCommon rediscover() throws Exception {
        // Waits out the pass started in setup, so the reset below cannot overlap it.
        initializationResult();
        Field initialized = AkaCommon.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The field is static, hence the null instance; false makes the next initialize start a
        // new pass.
        initialized.setBoolean(null, false);
        return AkaCommon.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getInstanceWhileDiscoveryRunsReturnsTheInstanceBeingDiscovered() throws Exception {
        common = rediscover();
        // Checked just after initialize returns, while the new pass may still be running.
        assertSame(common, AkaCommon.getInstance());
    }

    @Test
    public void listenersThatRemoveThemselvesWhenToldAreAllTold() throws Exception {
        initializationResult();
        CountDownLatch told = new CountDownLatch(2);
        // Each listener removes itself inside its own callback; the latch reaching zero shows that
        // removal during notification skips neither.
        for (int i = 0; i < 2; i++) {
            AkaCommon.addListener(new AkaCommon.AkaCommonInitialization() {
                @Override
                public void initializationStatus(boolean initStatus) {
                    told.countDown();
                    AkaCommon.removeListener(this);
                }
            });
        }
        rediscover();
        assertTrue(told.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void initializeBuildsTheManifestsRegistrarsAndTellsTheListeners() throws Exception {
        // The registrars that the manifest lists, with their components.
        assertTrue(initializationResult());
        assertNotNull(common.get(AkaMap.class));
        assertNotNull(common.get(com.akamai.mpulse.android.MPulse.class));
    }

    static class Handler implements AkaPushNotificationHandler {
        final boolean answer;
        final List<Map<String, String>> received = new ArrayList<>();

        Handler(boolean answer) {
            this.answer = answer;
        }

        @Override
        public boolean handlePushNotification(Map<String, String> data) {
            received.add(data);
            return answer;
        }
    }

    /**
     * A distinct subclass, so the two handlers register under different classes and both stay in
     * the component map.
     */
    static class OtherHandler extends Handler {
        OtherHandler(boolean answer) {
            super(answer);
        }
    }

    @Test
    public void pushNotificationReachesEveryHandlerAndOrsTheirAnswers() throws Exception {
        initializationResult();
        Context context = RuntimeEnvironment.getApplication();
        Handler declining = new Handler(false);
        OtherHandler accepting = new OtherHandler(true);
        Map<String, String> data = Collections.singletonMap("mapsdk", "sync");
        ComponentRuntime discovered = common.runtime;
        try {
            // The state a discovery of these two components would leave.
            common.runtime = new ComponentRuntime(Arrays.<ComponentRegistrar>asList(
                () -> Component.of(accepting, OtherHandler.class),
                () -> Component.of(declining, Handler.class)), Component.of(context, Context.class));
            // True from the accepting handler; the assertions below show the declining one was
            // still called.
            assertTrue(common.handlePushNotification(data));
            assertEquals(Collections.singletonList(data), declining.received);
            assertEquals(Collections.singletonList(data), accepting.received);

            common.runtime = new ComponentRuntime(Collections.<ComponentRegistrar>singletonList(
                () -> Component.of(declining, Handler.class)), Component.of(context, Context.class));
            assertFalse(common.handlePushNotification(data));
            // Two calls in all: one from the first runtime and one from this one.
            assertEquals(2, declining.received.size());
        } finally {
            // Put back so later tests see the runtime that discovery built.
            common.runtime = discovered;
        }
    }
}
