/*
 * Describes how the component container builds AkaMap. It declares Context and AkaOptions as
 * required dependencies and supplies a factory that takes both from the container and passes them
 * to AkaMap.createMapInstance.
 */
package com.akamai.android.sdk;

import android.content.Context;

import com.akamai.android.AkaOptions;
import com.akamai.android.components.Component;
import com.akamai.android.components.ComponentContainer;
import com.akamai.android.components.ComponentFactory;
import com.akamai.android.components.ComponentInfo;
import com.akamai.android.components.ComponentRegistrar;
import com.akamai.android.components.Dependency;

public class MapRegistrar implements ComponentRegistrar {

    @Override
    public Component<?> getComponent() {
        Logger.dd(Logger.MAP_SDK_TAG, "MapRegistrar : getComponent()");
        // The description, with its package name and version tag, is built anew on every call
        // after a debug log line.
        return Component.builder(AkaMap.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(AkaOptions.class))
                .factory(new ComponentFactory<AkaMap>() {
                    @Override
                    public AkaMap create(ComponentContainer container) {
                        // Both lookups rely on the dependencies declared above being present in
                        // the container.
                        return AkaMap.createMapInstance(container.get(Context.class), container.get(AkaOptions.class));
                    }
                })
                .componentInfo(new ComponentInfo("com.akamai.android.sdk", "20.41.25"))
                .build();
    }
}
