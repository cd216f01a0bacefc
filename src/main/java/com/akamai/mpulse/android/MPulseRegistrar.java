/*
 * Registers mPulse with the SDK's component system. The built component declares that it needs a
 * Context and AkaOptions, and its factory builds the MPulse instance from both through
 * initializeWithAPIKey.
 */
package com.akamai.mpulse.android;

import android.content.Context;

import com.akamai.android.AkaOptions;
import com.akamai.android.components.Component;
import com.akamai.android.components.ComponentContainer;
import com.akamai.android.components.ComponentFactory;
import com.akamai.android.components.ComponentInfo;
import com.akamai.android.components.ComponentRegistrar;
import com.akamai.android.components.Dependency;
import com.akamai.android.sdk.Logger;

public class MPulseRegistrar implements ComponentRegistrar {

    @Override
    public Component<?> getComponent() {
        Logger.dd("MpulseRegistrar : getComponent()");
        return Component.builder(MPulse.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(AkaOptions.class))
                .factory(new ComponentFactory<MPulse>() {
                    @Override
                    public MPulse create(ComponentContainer container) {
                        // Runs when the container creates the component. This overload reads the
                        // license key from the com_akamai_mpulse_license_key option, stores the
                        // context in MPContext, and returns the shared MPulse instance.
                        return MPulse.initializeWithAPIKey(container.get(AkaOptions.class),
                                container.get(Context.class));
                    }
                })
                .componentInfo(new ComponentInfo("com.akamai.mpulse.android", "20.41.17"))
                .build();
    }

}
