package com.draterel.core.settings;

import java.util.List;

/**
 * A visually separated block of closely related settings with its own heading.
 *
 * @param heading  heading text, may be blank for an unlabeled group
 * @param settings ordered rows; empty groups are allowed and render the heading only
 */
public record SettingsGroup(SettingText heading, List<Setting> settings) {

    /** Defensive immutable copy of {@code settings}. */
    public SettingsGroup {
        // Null becomes empty. List.copyOf throws on null rows, so a group built here holds none.
        settings = settings != null ? List.copyOf(settings) : List.of();
    }
}
