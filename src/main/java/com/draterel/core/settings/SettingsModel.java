package com.draterel.core.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Pure setup and navigation logic for the settings domain: row layout,
 * value normalization, action-token parse/format and the screen geometry of the
 * HUD preview.
 */
public final class SettingsModel {

    /** Reserved page id of KyuubiCore's own built-in language entry. */
    public static final String PAGE_LANGUAGE = "language";

    /** Maximum number of choice chips. */
    public static final int MAX_CHOICES = 6;

    /** Logical preview screen pixel size and the mini HUD box footprint. */
    public static final int SCREEN_W = 200;
    public static final int SCREEN_H = 112;
    public static final int BOX_W = 46;
    public static final int BOX_H = 30;
    public static final int BOX_MARGIN = 8;

    /** Structural separator of page action tokens. */
    private static final char SEP = '|';

    private SettingsModel() {
    }

    // region Registry

    /** Sections sorted by {@link SettingsSection#order()}, then {@code modId} (stable). */
    public static List<SettingsSection> sorted(Collection<SettingsSection> sections) {
        // Copied first because the input may be a live map view.
        List<SettingsSection> list = new ArrayList<>(sections);
        // The case-sensitive tiebreak fixes the order of ids that differ only in case. At equal
        // order, "Foo" sorts before "foo".
        list.sort(Comparator
                .comparingInt(SettingsSection::order)
                .thenComparing(SettingsSection::modId, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(SettingsSection::modId));
        return List.copyOf(list);
    }

    /** Number of non-null settings across all groups of a section. */
    public static int optionCount(SettingsSection section) {
        // A null section counts as zero settings.
        if (section == null) {
            return 0;
        }
        int n = 0;
        for (SettingsGroup g : section.groups()) {
            for (Setting s : g.settings()) {
                if (s != null) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Resolves a page id against the registered mod ids; an unknown or blank
     * request falls back to the language entry. Exact match first, then
     * case-insensitive.
     */
    public static String resolvePage(String requested, Collection<String> registeredModIds) {
        if (requested == null || requested.isBlank()) {
            return PAGE_LANGUAGE;
        }
        String trimmed = requested.trim();
        // The exact pass runs first, so "foo" wins over "Foo" regardless of iteration order. Ids
        // must be non-null.
        for (String id : registeredModIds) {
            if (id.equals(trimmed)) {
                return id;
            }
        }
        for (String id : registeredModIds) {
            if (id.equalsIgnoreCase(trimmed)) {
                return id;
            }
        }
        return PAGE_LANGUAGE;
    }

    /** Finds a setting by id across all groups; {@code null} when absent. */
    public static Setting find(SettingsSection section, String settingId) {
        if (section == null || settingId == null) {
            return null;
        }
        for (SettingsGroup g : section.groups()) {
            for (Setting s : g.settings()) {
                if (s != null && settingId.equals(s.id())) {
                    return s;
                }
            }
        }
        return null;
    }

    // endregion

    // region Rows

    /** Kind of one drawable row of the flattened page. */
    public enum RowKind { GAP, HEAD, LABEL, TOGGLE, CHOICE, POSITION }

    /**
     * A drawable row. {@link RowKind#GAP} and {@link RowKind#HEAD} carry only
     * their {@link #group}; every other row also carries its {@link #setting}.
     */
    public record Row(RowKind kind, SettingsGroup group, Setting setting) {
    }

    /**
     * Flattens a section into rows in declaration order. Groups after the first
     * are preceded by a {@link RowKind#GAP}, every group is led by a
     * {@link RowKind#HEAD}; a position setting gets a {@link RowKind#LABEL} row
     * above its control when its label is non-empty and differs from the heading.
     */
    public static List<Row> rows(SettingsSection section, Function<SettingText, String> text) {
        // Mutable, and empty for a null section.
        List<Row> rows = new ArrayList<>();
        if (section == null) {
            return rows;
        }
        boolean first = true;
        for (SettingsGroup g : section.groups()) {
            if (g == null) {
                continue;
            }
            // Skipped null groups do not set first, so no gap ever precedes the first drawn group.
            if (!first) {
                rows.add(new Row(RowKind.GAP, g, null));
            }
            first = false;
            rows.add(new Row(RowKind.HEAD, g, null));
            // text must return non-null, or trim throws.
            String heading = text.apply(g.heading()).trim();
            for (Setting s : g.settings()) {
                if (s == null) {
                    continue;
                }
                // Exhaustive over the sealed Setting; a new subtype must add its row kind here.
                switch (s) {
                    case ToggleSetting t -> rows.add(new Row(RowKind.TOGGLE, g, t));
                    case ChoiceSetting c -> rows.add(new Row(RowKind.CHOICE, g, c));
                    case PositionSetting p -> {
                        String label = text.apply(p.label()).trim();
                        // A label that merely repeats the group heading adds nothing.
                        if (!label.isEmpty() && !label.equalsIgnoreCase(heading)) {
                            rows.add(new Row(RowKind.LABEL, g, p));
                        }
                        rows.add(new Row(RowKind.POSITION, g, p));
                    }
                }
            }
        }
        return rows;
    }

    // endregion

    // region Normalization

    /** A toggle normalizes to the stored boolean, {@code null} is the default. */
    public static boolean toggleValue(Boolean stored, boolean defaultValue) {
        return stored != null ? stored : defaultValue;
    }

    /**
     * Normalizes a stored choice to a real option id. A value that is null or no
     * longer part of {@link ChoiceSetting#options()} falls back to the declared
     * default, then the first option.
     */
    public static String choiceValue(String stored, ChoiceSetting setting) {
        if (hasOption(setting, stored)) {
            return stored;
        }
        return choiceDefault(setting);
    }

    /** The valid fallback id of {@code setting}, or {@code null} with no options. */
    public static String choiceDefault(ChoiceSetting setting) {
        if (hasOption(setting, setting.defaultValue())) {
            return setting.defaultValue();
        }
        // Reached only when the declared default is missing or not among the options.
        return setting.options().isEmpty() ? null : setting.options().getFirst().id();
    }

    private static boolean hasOption(ChoiceSetting setting, String id) {
        if (id == null) {
            return false;
        }
        for (ChoiceOption o : setting.options()) {
            if (o != null && id.equals(o.id())) {
                return true;
            }
        }
        return false;
    }

    /** A stored corner is used only when the setting still allows it. */
    public static HudCorner positionValue(HudCorner stored, PositionSetting setting) {
        if (stored != null && setting.allowed().contains(stored)) {
            return stored;
        }
        return positionDefault(setting);
    }

    /** The valid fallback corner of {@code setting}. */
    public static HudCorner positionDefault(PositionSetting setting) {
        HudCorner def = setting.defaultValue();
        if (def != null && setting.allowed().contains(def)) {
            return def;
        }
        // Never empty: the PositionSetting constructor expands an empty allowed list.
        return setting.allowed().getFirst();
    }

    /**
     * The declared default of any setting, boxed to the value {@code set} expects.
     */
    public static Object defaultOf(Setting setting) {
        // The choice default can be null, which write then refuses.
        return switch (setting) {
            case ToggleSetting t -> t.defaultValue();
            case ChoiceSetting c -> choiceDefault(c);
            case PositionSetting p -> positionDefault(p);
        };
    }

    // endregion

    // region Action tokens

    /** The resolved meaning of a page action token. */
    public sealed interface Action
            permits Close, Nav, Lang, Toggle, Choice, Position, Reset, Unknown {
    }

    public record Close() implements Action {
    }

    public record Nav(String page) implements Action {
    }

    public record Lang(String code) implements Action {
    }

    public record Toggle(String settingId) implements Action {
    }

    public record Choice(String settingId, String optionId) implements Action {
    }

    public record Position(String settingId, HudCorner corner) implements Action {
    }

    /** Writes the focused section back to its declared defaults. */
    public record Reset() implements Action {
    }

    public record Unknown(String raw) implements Action {
    }

    /**
     * Must equal the literal parse checks for.
     */
    public static String closeAction() {
        return "close";
    }

    public static String resetAction() {
        return "reset";
    }

    public static String navAction(String page) {
        return "nav" + SEP + page;
    }

    /** {@code null} selects automatic language detection. */
    public static String langAction(String codeOrNull) {
        // "auto" stands for null and parse matches it ignoring case, so no language code can be
        // "auto".
        return "lang" + SEP + (codeOrNull == null ? "auto" : codeOrNull);
    }

    /** A toggle is a two-state switch, so it needs no target value. */
    public static String toggleAction(String settingId) {
        return "tg" + SEP + settingId;
    }

    public static String choiceAction(String settingId, String optionId) {
        // parse splits at the first '|' after the verb. Setting ids must not contain '|'; option
        // ids may.
        return "ch" + SEP + settingId + SEP + optionId;
    }

    public static String positionAction(String settingId, HudCorner corner) {
        // Round-trips through valueOf after upper-casing, so parse also accepts
        // "pos|hud|top_left".
        return "pos" + SEP + settingId + SEP + corner.name();
    }

    /** Parses a token, never throws: malformed/unknown tokens become {@link Unknown}. */
    public static Action parse(String raw) {
        // raw may be null inside Unknown.
        if (raw == null || raw.isEmpty()) {
            return new Unknown(raw);
        }
        // Exact, case-sensitive match; "Close" falls through to Unknown.
        if ("close".equals(raw)) {
            return new Close();
        }
        if ("reset".equals(raw)) {
            return new Reset();
        }
        int barIndex = raw.indexOf(SEP);
        // A bar at the start or end is malformed, e.g. "|x" or "nav|".
        if (barIndex <= 0 || barIndex == raw.length() - 1) {
            return new Unknown(raw);
        }
        String verb = raw.substring(0, barIndex);
        String rest = raw.substring(barIndex + 1);
        switch (verb) {
            case "nav":
                // rest keeps any further bars: "nav|a|b" gives page "a|b".
                return new Nav(rest);
            case "lang":
                return new Lang("auto".equalsIgnoreCase(rest) ? null : rest);
            case "tg":
                return new Toggle(rest);
            case "ch":
            case "pos": {
                // "ch|mode|fast" gives rest "mode|fast", secondBar 4, and Choice("mode", "fast").
                int secondBar = rest.indexOf(SEP);
                if (secondBar <= 0 || secondBar == rest.length() - 1) {
                    return new Unknown(raw);
                }
                String id = rest.substring(0, secondBar);
                String value = rest.substring(secondBar + 1);
                if ("ch".equals(verb)) {
                    return new Choice(id, value);
                }
                try {
                    return new Position(id, HudCorner.valueOf(value.toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException e) {
                    return new Unknown(raw);
                }
            }
            default:
                return new Unknown(raw);
        }
    }

    // endregion

    // region Position grid

    /**
     * The 3x3 screen mini-picker, {@code pill[row][col]} with {@code null} where
     * no corner exists.
     */
    public static final List<List<HudCorner>> PILL_GRID = List.of(
            Arrays.asList(HudCorner.TOP_LEFT, HudCorner.TOP_CENTER, HudCorner.TOP_RIGHT),
            Arrays.asList(HudCorner.MIDDLE_LEFT, null, HudCorner.MIDDLE_RIGHT),
            Arrays.asList(HudCorner.BOTTOM_LEFT, null, HudCorner.BOTTOM_RIGHT));

    /**
     * Top-left pixel of the mini HUD box on the {@code SCREEN_W x SCREEN_H}
     * preview, matching the given corner ({@code null} means top right).
     */
    public static int[] previewBox(HudCorner corner) {
        // Null previews as top right.
        HudCorner c = corner != null ? corner : HudCorner.TOP_RIGHT;
        int left = switch (c) {
            case TOP_LEFT, MIDDLE_LEFT, BOTTOM_LEFT -> BOX_MARGIN;
            // (200 - 46) / 2 = 77.
            case TOP_CENTER -> (SCREEN_W - BOX_W) / 2;
            // 200 - 8 - 46 = 146.
            case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> SCREEN_W - BOX_MARGIN - BOX_W;
        };
        int top = switch (c) {
            case TOP_LEFT, TOP_CENTER, TOP_RIGHT -> BOX_MARGIN;
            // (112 - 30) / 2 = 41.
            case MIDDLE_LEFT, MIDDLE_RIGHT -> (SCREEN_H - BOX_H) / 2;
            // 112 - 8 - 30 = 74.
            case BOTTOM_LEFT, BOTTOM_RIGHT -> SCREEN_H - BOX_MARGIN - BOX_H;
        };
        return new int[]{left, top};
    }

    // endregion

    // region Sizing

    /**
     * Estimated pill width for a button text, bounded to {@code [56, 150]}.
     */
    public static int pillWidth(String text) {
        // Length counts UTF-16 chars after stripping Unicode whitespace.
        int len = text == null ? 0 : text.strip().length();
        // An empty text gives 24, raised to 56. A 20-char text gives 188, capped at 150.
        return Math.max(56, Math.min(150, 24 + (int) Math.ceil(len * 8.2)));
    }

    /**
     * Estimated heading width for a text, at most 420.
     */
    public static int headingWidth(String text) {
        int len = text == null ? 0 : text.strip().length();
        // No lower bound: an empty text gives 8. A 50-char text exceeds 420 and is capped.
        return Math.min(420, 8 + (int) Math.ceil(len * 9.6));
    }

    /**
     * Estimated chip width for a text, bounded to {@code [60, 130]}.
     */
    public static int chipWidth(String text) {
        int len = text == null ? 0 : text.strip().length();
        // An empty text gives 20, raised to 60. A 20-char text gives 168, capped at 130.
        return Math.max(60, Math.min(130, 20 + (int) Math.ceil(len * 7.4)));
    }

    /** Singular branch used by settings counts. */
    public static boolean singular(int count) {
        return count == 1;
    }

    // endregion
}
