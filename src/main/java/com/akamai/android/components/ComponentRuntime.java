package com.akamai.android.components;

import com.akamai.android.exception.MainComponentsMissingException;
import com.akamai.android.exception.MissingDependencyException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the given components and each registrar's component, and builds them all: every required
 * dependency must be one of them.
 */
public class ComponentRuntime implements ComponentContainer {
    private final Map<Class<?>, Component<?>> components = new LinkedHashMap<>();
    private final Map<Class<?>, Object> instances = new HashMap<>();

    /**
     * @throws MainComponentsMissingException when there is no registrar
     * @throws MissingDependencyException when a component requires a type no component provides
     */
    public ComponentRuntime(List<ComponentRegistrar> registrars, Component<?>... additionalComponents) {
        if (registrars == null || registrars.isEmpty()) {
            throw new MainComponentsMissingException("No component registrar found");
        }
        for (Component<?> component : additionalComponents) {
            components.put(component.anInterface, component);
        }
        for (ComponentRegistrar registrar : registrars) {
            Component<?> component = registrar.getComponent();
            components.put(component.anInterface, component);
        }
        for (Component<?> component : components.values()) {
            for (Dependency dependency : component.dependencies) {
                if (!components.containsKey(dependency.anInterface)) {
                    throw new MissingDependencyException(component.anInterface.getName() + " requires "
                        + dependency.anInterface.getName() + ", which no component provides");
                }
            }
        }
        for (Class<?> anInterface : components.keySet()) {
            get(anInterface);
        }
    }

    /**
     * @return the instance built for the given type, or null if no component provides it
     */
    @Override
    public <T> T get(Class<T> anInterface) {
        // Instances are built in the constructor; a factory asking for a component not built yet
        // has it built first.
        if (!instances.containsKey(anInterface) && components.containsKey(anInterface)) {
            instances.put(anInterface, components.get(anInterface).factory.create(this));
        }
        return anInterface.cast(instances.get(anInterface));
    }

    /**
     * @return each provided type with its component, in registration order
     */
    public Map<Class<?>, Component<?>> getComponents() {
        return components;
    }
}
