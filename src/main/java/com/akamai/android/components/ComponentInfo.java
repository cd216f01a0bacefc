/*
 * Holds a component's name and version, which toString renders as "[name version]", for example
 * "[core 2]".
 */
package com.akamai.android.components;

/**
 * Name and version of a component.
 */
public final class ComponentInfo {
    private final String name;
    private final String version;

    public ComponentInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String toString() {
        return "[" + name + " " + version + "]";
    }
}
