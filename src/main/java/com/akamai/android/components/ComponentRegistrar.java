package com.akamai.android.components;

/**
 * Describes one SDK's component. Listed in the app's manifest for {@link ComponentDiscovery}.
 */
public interface ComponentRegistrar {
    Component<?> getComponent();
}
