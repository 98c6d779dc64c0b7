package com.draterel.core.settings;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The single place where consumer callbacks are invoked. A callback that
 * throws is logged once; reads fall back to the setting's default and writes
 * report failure as {@code false}.
 */
final class SettingAccess {

    /**
     * Same logger name as KsSettings.
     */
    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    /** Failures already reported this run: at most one line per (mod, setting, operation). */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private SettingAccess() {
    }

    // ── Reads: guarded, fall back to the declared default ──────────────────

    static boolean toggle(String modId, ToggleSetting s, UUID player) {
        try {
            // A null get counts as "nothing stored" and resolves to the default. get() is called
            // once to test and once to apply.
            Boolean stored = s.get() != null ? s.get().apply(player) : null;
            return SettingsModel.toggleValue(stored, s.defaultValue());
        } catch (RuntimeException e) {
            logOnce(modId, s.id(), "get", e);
            // Only RuntimeException is caught; Errors propagate to the caller.
            return s.defaultValue();
        }
    }

    static String choice(String modId, ChoiceSetting s, UUID player) {
        try {
            String stored = s.get() != null ? s.get().apply(player) : null;
            // A stored id that is no longer among the options is replaced here, not written back.
            return SettingsModel.choiceValue(stored, s);
        } catch (RuntimeException e) {
            logOnce(modId, s.id(), "get", e);
            // Null when the setting declares no options.
            return SettingsModel.choiceDefault(s);
        }
    }

    static HudCorner position(String modId, PositionSetting s, UUID player) {
        try {
            HudCorner stored = s.get() != null ? s.get().apply(player) : null;
            return SettingsModel.positionValue(stored, s);
        } catch (RuntimeException e) {
            logOnce(modId, s.id(), "get", e);
            return SettingsModel.positionDefault(s);
        }
    }

    // ── Writes: report the outcome ─────────────────────────────────────────

    /**
     * Persists one value and reports whether it took.
     *
     * <p>False covers a null value, a null {@code set}, a {@code value} of the
     * wrong type, a corner outside {@code allowed}, and a callback that threw.</p>
     *
     * @param value the requested value — {@link Boolean} for toggles, {@link
     *              String} for choices, {@link HudCorner} for positions
     */
    static boolean write(String modId, Setting setting, UUID player, Object value) {
        // Null is rejected before any type dispatch, so set never receives null.
        if (value == null) {
            return false;
        }
        try {
            // Exhaustive over the sealed Setting, so a new setting type fails to compile here
            // until it is handled.
            return switch (setting) {
                case ToggleSetting t -> {
                    if (t.set() == null || !(value instanceof Boolean b)) {
                        yield false;
                    }
                    t.set().accept(player, b);
                    yield true;
                }
                case ChoiceSetting c -> {
                    // Any String reaches set; the id is not checked against options here.
                    if (c.set() == null || !(value instanceof String id)) {
                        yield false;
                    }
                    c.set().accept(player, id);
                    yield true;
                }
                case PositionSetting p -> {
                    if (p.set() == null || !(value instanceof HudCorner corner)
                            || !p.allowed().contains(corner)) {
                        yield false;
                    }
                    p.set().accept(player, corner);
                    yield true;
                }
            };
        } catch (RuntimeException e) {
            // Logged under "set", separate from read failures of the same setting.
            logOnce(modId, setting.id(), "set", e);
            return false;
        }
    }

    /**
     * Writes every setting of a section back to its declared default. Not
     * transactional — each setting is written on its own.
     *
     * @return how many settings could not be reset, 0 on a clean run
     */
    static int resetAll(SettingsSection section, UUID player) {
        // Each write stands alone, so earlier successful resets stay when a later one fails.
        int failed = 0;
        for (SettingsGroup g : section.groups()) {
            for (Setting s : g.settings()) {
                if (s == null) {
                    continue;
                }
                // A choice with no options has a null default, which write refuses, so it counts
                // as failed.
                if (!write(section.modId(), s, player, SettingsModel.defaultOf(s))) {
                    failed++;
                }
            }
        }
        return failed;
    }

    /**
     * Resolves a consumer-provided text; null and failures become an empty string.
     */
    static String text(String modId, SettingText text, PlayerRef viewer) {
        if (text == null) {
            return "";
        }
        try {
            String value = text.resolve(viewer);
            return value != null ? value : "";
        } catch (RuntimeException e) {
            // All text failures of one mod share the key "text", so only the first is logged.
            logOnce(modId, "text", "resolve", e);
            return "";
        }
    }

    /** @return true the first time this failure is seen, so log callers can gate on it */
    static boolean logOnce(String modId, String settingId, String what, RuntimeException e) {
        // Key is mod/setting/operation, e.g. "mymod/volume/get". The set lives for the whole run
        // and grows by one entry per distinct failure.
        if (!LOGGED.add(modId + "/" + settingId + "/" + what)) {
            return false;
        }
        LOGGER.warning("[Core] Settings: " + what + " of '" + settingId
                + "' (mod '" + modId + "') failed: " + e);
        return true;
    }
}
