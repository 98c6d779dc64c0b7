// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system.suggestion;

import java.util.ArrayList;
import java.util.List;

/** Collects suggestions for a partly typed argument. */
public class SuggestionResult {

    private final List<String> suggestions = new ArrayList<>();

    public SuggestionResult suggest(String value) {
        suggestions.add(value);
        return this;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }
}
