package com.draterel.core.settings;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * A visible piece of settings text, resolved per viewer.
 */
@FunctionalInterface
public interface SettingText {

    /**
     * @param viewer the player the text is rendered for
     * @return the text to draw
     */
    String resolve(PlayerRef viewer);

    /** A constant text, identical for every viewer; null becomes an empty string. */
    static SettingText of(String literal) {
        // Null is replaced once, so every resolve returns the same non-null string.
        String text = literal != null ? literal : "";
        return viewer -> text;
    }
}
