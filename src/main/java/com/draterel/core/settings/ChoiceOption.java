package com.draterel.core.settings;

/**
 * One selectable value of a {@link ChoiceSetting}.
 *
 * @param id    the stable value that is persisted/compared
 * @param label the human readable label
 */
public record ChoiceOption(String id, SettingText label) {
}
