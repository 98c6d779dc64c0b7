package com.draterel.core.settings;

import java.util.List;

/** One mod's section of the settings window — a nav tab + an ordered list of groups of settings. */
public record SettingsSection(String modId, int order, SettingText title, SettingText description,
                              List<SettingsGroup> groups) {

    public SettingsSection {
        // A null groups list becomes an empty list. List.copyOf also means later changes to the
        // caller's list do not show up here.
        groups = groups != null ? List.copyOf(groups) : List.of();
    }
}
