package com.draterel.core.settings;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A mutually exclusive choice between a list of options.
 *
 * @param id           stable identifier, not displayed
 * @param label        heading text
 * @param hint         optional helper text, may be blank
 * @param options      the pickable values
 * @param defaultValue the {@code id} used when the player never chose
 * @param get          resolves the chosen option id, may return null and
 *                     then falls back to the default
 * @param set          stores the chosen option id
 */
public record ChoiceSetting(
        String id,
        SettingText label,
        SettingText hint,
        List<ChoiceOption> options,
        String defaultValue,
        Function<UUID, String> get,
        BiConsumer<UUID, String> set
) implements Setting {

    /** Defensive immutable copy so callers can reuse a mutable list. */
    public ChoiceSetting {
        // A null list becomes empty. List.copyOf throws NullPointerException on a null element, so
        // options never holds null entries and later edits to the caller's list do not leak in.
        options = options != null ? List.copyOf(options) : List.of();
    }
}
