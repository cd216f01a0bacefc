/*
 * Describes one component for ComponentRuntime: the class it is registered under, the dependencies
 * the runtime checks before building anything, the factory that makes its instance, and an
 * optional name and version. Instances come only from Builder, whose build passes its fields to
 * the private constructor. The of method wraps a ready object in a factory that returns that same
 * object on every call.
 */
package com.akamai.android.components;

import java.util.ArrayList;
import java.util.List;

/**
 * A component of the runtime: the type it provides, the types it depends on and the factory that
 * creates it.
 */
public final class Component<T> {
    /**
     * Package-private so ComponentRuntime can key its map by this class and read the dependencies
     * and factory directly.
     */
    final Class<T> anInterface;
    final List<Dependency> dependencies;
    final ComponentFactory<T> factory;
    final ComponentInfo info;

    private Component(Builder<T> builder) {
        anInterface = builder.anInterface;
        // The builder's own list is kept, not a copy, so adding to the builder after build also
        // changes this component's dependencies.
        dependencies = builder.dependencies;
        factory = builder.factory;
        info = builder.info;
    }

    public static <T> Builder<T> builder(Class<T> anInterface) {
        return new Builder<>(anInterface);
    }

    /**
     * A component that provides an existing instance.
     */
    public static <T> Component<T> of(final T instance, Class<T> anInterface) {
        return builder(anInterface).factory(new ComponentFactory<T>() {
            @Override
            public T create(ComponentContainer container) {
                return instance;
            }
        }).build();
    }

    public static final class Builder<T> {
        private final Class<T> anInterface;
        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;
        private ComponentInfo info;

        private Builder(Class<T> anInterface) {
            this.anInterface = anInterface;
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Builder<T> componentInfo(ComponentInfo info) {
            this.info = info;
            return this;
        }

        public Component<T> build() {
            return new Component<>(this);
        }
    }
}
