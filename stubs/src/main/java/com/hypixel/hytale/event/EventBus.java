// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The server's event bus: handlers by event class, called in registration order. */
public final class EventBus {

    private static final Map<Class<?>, List<Consumer<Object>>> HANDLERS = new ConcurrentHashMap<>();

    private EventBus() {
    }

    @SuppressWarnings("unchecked")
    static <E> Consumer<Object> add(Class<E> type, Consumer<? super E> handler) {
        Consumer<Object> c = e -> handler.accept((E) e);
        HANDLERS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(c);
        return c;
    }

    static void remove(Class<?> type, Consumer<Object> handler) {
        List<Consumer<Object>> list = HANDLERS.get(type);
        if (list != null) {
            list.remove(handler);
        }
    }

    /** Calls every handler registered for the event's class; a failing handler is reported and skipped. */
    public static <E> E dispatch(E event) {
        List<Consumer<Object>> list = HANDLERS.get(event.getClass());
        if (list != null) {
            for (Consumer<Object> handler : list) {
                try {
                    handler.accept(event);
                } catch (RuntimeException e) {
                    System.err.println("[event] " + event.getClass().getSimpleName() + " handler failed: " + e);
                    e.printStackTrace();
                }
            }
        }
        return event;
    }

    /** Host use: drops every handler (server stop). */
    public static void clear() {
        HANDLERS.clear();
    }
}
