// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A plugin's event registrations; dropped when the plugin shuts down. */
public class EventRegistry {

    private final List<Object[]> registrations = new ArrayList<>();

    /** Registers a handler for an event class. */
    public <E> void register(Class<E> type, Consumer<? super E> handler) {
        registrations.add(new Object[] {type, EventBus.add(type, handler)});
    }

    /** Registers a handler for every instance of a keyed event class. */
    public <E> void registerGlobal(Class<E> type, Consumer<? super E> handler) {
        register(type, handler);
    }

    /** Removes every handler this registry added. */
    @SuppressWarnings("unchecked")
    public void shutdown() {
        for (Object[] r : registrations) {
            EventBus.remove((Class<?>) r[0], (Consumer<Object>) r[1]);
        }
        registrations.clear();
    }
}
