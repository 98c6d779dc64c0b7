package com.draterel.core.settings;

/**
 * One configurable option inside a {@link SettingsGroup}.
 *
 * <p>Closed hierarchy over toggles, choices and positions. Reads through
 * {@link SettingAccess} fall back to the default when a callback throws;
 * a throwing {@code set} is reported as a failed write.</p>
 */
public sealed interface Setting permits ToggleSetting, ChoiceSetting, PositionSetting {

    /** Stable identifier, never shown to the player. */
    String id();

    /** Heading text, resolved for the viewing player. */
    SettingText label();

    /** Optional helper text, may be blank. */
    SettingText hint();
}
