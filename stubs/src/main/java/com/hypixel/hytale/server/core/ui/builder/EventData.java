// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.ui.builder;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data an event binding sends. A key starting with {@code @} names an element value
 * ({@code #Field.Value}) that the client fills in when the event fires; other keys are sent as given.
 */
public class EventData {

    private final Map<String, String> entries = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        entries.put(key, value);
        return this;
    }

    /** The entries as a JSON object text. */
    public String toJson() {
        JsonObject json = new JsonObject();
        entries.forEach(json::addProperty);
        return json.toString();
    }
}
