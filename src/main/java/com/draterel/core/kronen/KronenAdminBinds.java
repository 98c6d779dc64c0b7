/*
 * Collects the event bindings that a render makes, in the order it makes them. apply() then writes
 * each one to a UIEventBuilder as EventData holding "Action" plus its value pairs. Records compare
 * by content, so sameAs() can tell whether a new render would bind anything different. selectors()
 * and actions() list what was bound, with value paths turned back into element selectors.
 */
package com.draterel.core.kronen;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The event bindings of the open window, remembered so that a refresh can compare the set it
 * would make with the set already bound.
 */
final class KronenAdminBinds {

    /**
     * values maps event keys to the element value paths the client should send.
     */
    private record Entry(CustomUIEventBindingType type, String selector, String action,
                         Map<String, String> values) {}

    private final List<Entry> entries = new ArrayList<>();

    void click(String selector, String action) {
        entries.add(new Entry(CustomUIEventBindingType.Activating, selector, action, Map.of()));
    }

    /**
     * The fields are paired in order with the keys in KronenAdminEvent.VALUES, and fields past
     * VALUE_COUNT are dropped. Each field is sent as its ".Value" path.
     */
    void click(String selector, String action, List<String> fields) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < fields.size() && i < KronenAdminEvent.VALUE_COUNT; i++) {
            values.put(KronenAdminEvent.VALUES[i], fields.get(i) + ".Value");
        }
        entries.add(new Entry(CustomUIEventBindingType.Activating, selector, action, Map.copyOf(values)));
    }

    void typing(String selector, String action) {
        entries.add(new Entry(CustomUIEventBindingType.ValueChanged, selector, action,
                Map.of("@T", selector + ".Value")));
    }

    void apply(UIEventBuilder events) {
        for (Entry entry : entries) {
            EventData data = EventData.of("Action", entry.action());
            for (Map.Entry<String, String> value : entry.values().entrySet()) {
                data = data.append(value.getKey(), value.getValue());
            }
            events.addEventBinding(entry.type(), entry.selector(), data, false);
        }
    }

    /**
     * Compares entry by entry in order, so the same bindings in another order count as different.
     */
    boolean sameAs(KronenAdminBinds other) {
        return other != null && entries.equals(other.entries);
    }

    List<String> selectors() {
        List<String> out = new ArrayList<>();
        for (Entry entry : entries) {
            out.add(entry.selector());
            for (String value : entry.values().values()) {
                // Strips the six-character ".Value" suffix, so "#AcSearch.Value" becomes
                // "#AcSearch".
                out.add(value.endsWith(".Value") ? value.substring(0, value.length() - 6) : value);
            }
        }
        return out;
    }

    List<String> actions() {
        List<String> out = new ArrayList<>();
        for (Entry entry : entries) out.add(entry.action());
        return out;
    }
}
