package com.draterel.core.dialog.action;

import java.util.Locale;

/**
 * How often a dialog action may fire for one player. The default is {@link #ALWAYS}, which means no limit.
 * {@link #ONCE} fires a single time; the other rules fire at most once per window.
 */
public enum RepeatRule {

    ALWAYS("always", 0),
    /**
     * The -1 is only a marker. due() handles ONCE on its own and never uses it as a duration.
     */
    ONCE("once", -1),
    HOUR("hour", 3_600_000L),
    DAY("day", 86_400_000L),
    WEEK("week", 604_800_000L);

    private final String id;
    /** How long an act stays done, in ms. ONCE has no window. */
    private final long windowMillis;

    RepeatRule(String id, long windowMillis) {
        this.id = id;
        this.windowMillis = windowMillis;
    }

    public String id() { return id; }

    /** The length of this rule's window in ms, or -1 for {@link #ONCE}, which never reopens. */
    public long windowMillis() { return windowMillis; }

    /** Whether this rule keeps state. ALWAYS keeps none. */
    public boolean tracked() { return this != ALWAYS; }

    /**
     * Whether the act may fire again now, given when it last fired (null = never) and the current time in ms.
     * A clock that has gone backwards reopens the window.
     */
    public boolean due(Long lastRunMs, long nowMs) {
        return switch (this) {
            case ALWAYS -> true;
            case ONCE -> lastRunMs == null;
            // Example for HOUR: last run 1_000, now 3_601_000, difference 3_600_000 reaches the
            // window, so it is due. A clock set back before the last run reopens at once.
            default -> lastRunMs == null || (nowMs - lastRunMs) >= windowMillis || nowMs < lastRunMs;
        };
    }

    /** Cycles to the next rule. */
    public RepeatRule next() {
        RepeatRule[] all = values();
        // The cycle follows declaration order and wraps around, so WEEK goes back to ALWAYS.
        return all[(ordinal() + 1) % all.length];
    }

    /** Resolves a stored id. An unknown or missing id is ALWAYS. */
    public static RepeatRule parse(String value) {
        if (value == null || value.isBlank()) return ALWAYS;
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "once", "once_per_player", "1" -> ONCE;
            case "hour", "hourly", "h1", "1h" -> HOUR;
            case "day", "daily", "d1", "1d" -> DAY;
            case "week", "weekly", "w1", "1w" -> WEEK;
            // A misspelled rule silently falls to ALWAYS, which has no limit.
            default -> ALWAYS;
        };
    }
}
