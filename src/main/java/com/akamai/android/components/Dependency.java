package com.akamai.android.components;

/**
 * A type that a component needs from the container.
 */
public final class Dependency {
    final Class<?> anInterface;

    private Dependency(Class<?> anInterface) {
        this.anInterface = anInterface;
    }

    /**
     * The component cannot be built without the given type.
     */
    public static Dependency required(Class<?> anInterface) {
        return new Dependency(anInterface);
    }
}
