/*
 * Checks how ComponentRuntime wires registrar components. SdkRegistrar declares an Sdk that needs
 * a Context and AkaOptions and builds it from the container, while the tests pass those two in as
 * ready-made components. The static counter Sdk.created is zeroed at the start of each test and
 * shows when and how often the factory runs. One test traces a successful build and repeated
 * lookups; the other checks that a missing required dependency or an empty registrar list is
 * rejected.
 */
package com.akamai.android.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.akamai.android.AkaOptions;
import com.akamai.android.exception.MainComponentsMissingException;
import com.akamai.android.exception.MissingDependencyException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComponentRuntimeTest {

    /** A component built from the options and the context, as the SDKs' registrars declare it. */
    static class Sdk {
        final Context context;
        final AkaOptions options;
        /**
         * Static, so it survives between tests; it counts every constructor call.
         */
        static int created;

        Sdk(Context context, AkaOptions options) {
            this.context = context;
            this.options = options;
            created++;
        }
    }

    public static class SdkRegistrar implements ComponentRegistrar {
        @Override
        public Component<?> getComponent() {
            // Both dependencies are required, so a runtime lacking AkaOptions must reject this
            // registrar rather than call the factory below.
            return Component.builder(Sdk.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(AkaOptions.class))
                .factory(new ComponentFactory<Sdk>() {
                    @Override
                    public Sdk create(ComponentContainer container) {
                        return new Sdk(container.get(Context.class), container.get(AkaOptions.class));
                    }
                })
                .componentInfo(new ComponentInfo("test.sdk", "1"))
                .build();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ComponentRegistrar> registrars =
        Collections.<ComponentRegistrar>singletonList(new SdkRegistrar());

    @Test
    public void buildsEachRegistrarsComponentOnceWithTheOptionsAndContext() {
        AkaOptions options = AkaOptions.fromContext(context);
        // The app's resources hold no licence key.
        assertNull(options.getValue("com_akamai_sdk_license_key"));
        Sdk.created = 0;

        ComponentRuntime runtime = new ComponentRuntime(registrars,
            Component.of(options, AkaOptions.class), Component.of(context, Context.class));

        // Already 1 before any get: the runtime constructor builds the component, not the first
        // lookup.
        assertEquals(1, Sdk.created);
        Sdk sdk = runtime.get(Sdk.class);
        assertSame(options, sdk.options);
        assertSame(context, sdk.context);
        // The same instance comes back and there is still one construction, so lookups share a
        // single Sdk.
        assertSame(sdk, runtime.get(Sdk.class));
        assertEquals(1, Sdk.created);
        // Components passed in directly are keyed by the class given to Component.of, next to the
        // registrar's Sdk.
        assertEquals(new HashSet<>(Arrays.asList(Sdk.class, AkaOptions.class, Context.class)),
            runtime.getComponents().keySet());
    }

    @Test
    public void refusesAMissingRequiredDependencyAndAnEmptyRegistrarList() {
        Sdk.created = 0;
        assertThrows(MissingDependencyException.class,
            () -> new ComponentRuntime(registrars, Component.of(context, Context.class)));
        // Zero shows the dependency check rejects the registrar before the factory runs.
        assertEquals(0, Sdk.created);

        assertThrows(MainComponentsMissingException.class, () -> new ComponentRuntime(
            Collections.<ComponentRegistrar>emptyList(), Component.of(context, Context.class)));
    }
}
