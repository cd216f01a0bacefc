package com.akamai.android.components;

/**
 * Gives a factory the components it depends on.
 */
public interface ComponentContainer {
    <T> T get(Class<T> anInterface);
}
