package com.draterel.core.settings;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A mounting-point picker over a declared subset of screen corners.
 *
 * <p>A stored value that is not part of {@code allowed} falls back to
 * {@link #defaultValue()}, or to the first allowed corner.</p>
 *
 * @param id           stable identifier, not displayed
 * @param label        heading text
 * @param hint         optional helper text, may be blank
 * @param allowed      corners the picker offers, in display order; a null or
 *                     empty list offers all corners
 * @param defaultValue the corner used when the player never chose
 * @param get          resolves the stored corner, may return null and then
 *                     falls back to the default
 * @param set          stores a corner that is part of {@code allowed}
 */
public record PositionSetting(
        String id,
        SettingText label,
        SettingText hint,
        List<HudCorner> allowed,
        HudCorner defaultValue,
        Function<UUID, HudCorner> get,
        BiConsumer<UUID, HudCorner> set
) implements Setting {

    /** Defensive immutable copy; an empty list expands to all corners. */
    public PositionSetting {
        // Null or empty expands to all seven corners in declaration order, so allowed is never
        // empty and positionDefault's getFirst cannot fail. Null entries make List.copyOf throw.
        allowed = allowed != null && !allowed.isEmpty()
                ? List.copyOf(allowed)
                : List.of(HudCorner.values());
    }
}
