package com.draterel.core.settings;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** An on/off setting. */
public record ToggleSetting(
        String id,
        SettingText label,
        SettingText hint,
        boolean defaultValue,
        Function<UUID, Boolean> get,
        BiConsumer<UUID, Boolean> set) implements Setting {
}
