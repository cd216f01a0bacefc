package com.akamai.android.components;

/**
 * Creates a component's instance from its dependencies.
 */
public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
