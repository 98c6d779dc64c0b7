// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bag of components not (yet) attached to a store. */
public class Holder<ECS> {

    final Map<ComponentType<ECS, ?>, Object> components = new LinkedHashMap<>();

    public <T> void addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }

    public <T> void putComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) {
        return (T) components.get(type);
    }
}
