package com.draterel.core.kronen;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The shared Custom-UI machine for the admin panel: language- and theme-helpers, the visible-only
 * setter with its re-show memory, gem bars, chips, the status line, the list-row generator and a
 * font-metric text measure.
 */
final class KronenAdminUi {

    static final String PAGES = "Pages/CoreKronen/";
    static final String DOCUMENT = PAGES + "KronenAdmin.ui";

    // --- Theme ---
    static final String TEXT = "#eef0f4";
    static final String MUTED = "#938f86";
    static final String FAINT = "#5f6470";
    static final String WARM = "#c9c4ba";
    static final String GOLD = "#d4af6a";
    static final String GOLD_LINE = "#c9a45c";
    static final String CHAMPAGNE = "#e9d3a0";
    static final String GREEN = "#43c98b";
    static final String GREEN_LINE = "#2a5a44";
    static final String RED = "#e0475f";
    static final String DANGER = "#f18da0";
    static final String DANGER_LINE = "#9a3346";
    static final String ORANGE = "#ff9f6b";
    static final String ORANGE_LIGHT = "#ffc7a6";
    static final String ORANGE_LINE = "#5a3a26";
    static final String BLUE = "#3a9bf0";
    static final String BLUE_LINE = "#1f3f63";
    static final String PURPLE = "#a87bf0";
    static final String PURPLE_LIGHT = "#c9b8e8";
    static final String PURPLE_LINE = "#44325f";
    static final String SLATE = "#2a3240";

    /** The four frame-pieces every chip carries. */
    private static final String[] FRAME = {" #CT", " #CB", " #CL", " #CR"};

    final KronenKit kit;
    final String language;
    final long now;
    final ZoneId zone;
    final KronenAdminBinds bind;
    private final UICommandBuilder ui;
    private final Shown shown;
    private boolean rebuilt;

    /**
     * The re-show memory: the last value sent per `<selector>.<property>`. Unchanged properties are
     * not re-sent; {@link #forget} drops every remembered key under a prefix.
     */
    static final class Shown {
        private final Map<String, Object> last = new HashMap<>();

        /**
         * A key seen for the first time always counts as changed. The new value is stored even
         * when it is equal to the old one.
         */
        boolean changed(String key, Object value) {
            var before = last.put(key, value);
            return before == null || !Objects.equals(before, value);
        }

        /**
         * Prefix match, so forgetting "list[" drops every remembered property of every row under
         * that list. Rebuilt rows then get all their values sent again.
         */
        void forget(String prefix) {
            last.keySet().removeIf(key -> key.startsWith(prefix));
        }

        /**
         * After a reset, the next call for every key sends its value again.
         */
        void reset() {
            last.clear();
        }
    }

    KronenAdminUi(KronenKit kit, String language, long now, ZoneId zone,
                  Shown shown, UICommandBuilder ui, KronenAdminBinds bind) {
        this.kit = kit;
        this.language = language;
        this.now = now;
        this.zone = zone;
        this.shown = shown;
        this.ui = ui;
        this.bind = bind;
    }

    // --- Language + theme helpers ---

    String t(String key, Object... args) {
        return kit.t(language, "kronen.admin." + key, args);
    }

    String raw(String key, Object... args) {
        return kit.t(language, key, args);
    }

    String num(long cents) {
        return kit.formatNumber(cents, language);
    }

    /** Signed number for money deltas: plus for positive, minus for negative. */
    String signedNum(long cents) {
        // Zero has no sign. For example, 250 gives "+" followed by the formatted 250, and -250
        // gives "-" followed by the same.
        return (cents > 0L ? "+" : cents < 0L ? "-" : "") + kit.formatNumber(Math.abs(cents), language);
    }

    /** The amount as formatted by the kit for the admin's language. */
    String money(long cents) {
        return kit.format(cents, language);
    }

    String title() {
        return kit.title(language);
    }

    String source(String id) {
        return KronenCommand.sourceName(kit, id, language);
    }

    String weekday(long time) {
        // The "dow" text is a comma list indexed by the weekday number. An index past its end
        // yields empty text instead of an index error.
        var days = t("dow").split(",");
        int d = KronenLogFilter.weekday(time, zone);
        return d < days.length ? days[d].strip() : "";
    }

    String date(long time) {
        return pattern("date", "dd.MM.").format(Instant.ofEpochMilli(time));
    }

    String clock(long time) {
        return pattern("clock", "HH:mm").format(Instant.ofEpochMilli(time));
    }

    String dateTime(long time) {
        return t("date_time", weekday(time), date(time), clock(time));
    }

    /** Relative timestamp for the log ("today 14:05", "yesterday …", "Sat 17.05 …"). */
    String when(long time) {
        return switch (KronenLogFilter.dayOf(time, now, zone)) {
            case TODAY -> t("when.today", clock(time));
            case YESTERDAY -> t("when.yesterday", clock(time));
            case OTHER -> t("when.other", weekday(time), date(time), clock(time));
        };
    }

    /** How long ago {@code time} was, in the admin's language. */
    String ago(long time) {
        var a = KronenLogFilter.ago(time, now);
        return t("ago." + a.unit().name().toLowerCase(Locale.ROOT), a.value());
    }

    /** A date pattern from the language keys, guarded against a broken pattern string. */
    private DateTimeFormatter pattern(String key, String fallback) {
        // ofPattern throws IllegalArgumentException on a malformed pattern from the language file.
        // The zone is needed because an Instant carries no date fields of its own.
        try {
            return DateTimeFormatter.ofPattern(t(key)).withZone(zone);
        } catch (IllegalArgumentException e) {
            return DateTimeFormatter.ofPattern(fallback).withZone(zone);
        }
    }

    boolean rebuilt() {
        return rebuilt;
    }

    // --- Property setters, skipping values the client already knows ---

    void text(String selector, String value) {
        var key = selector + ".Text";
        // Null is stored and sent as "", so null and empty text count as the same value.
        var v = value != null ? value : "";
        if (shown.changed(key, v)) ui.set(key, v);
    }

    void visible(String selector, boolean value) {
        var key = selector + ".Visible";
        if (shown.changed(key, value)) ui.set(key, value);
    }

    void color(String selector, String hex) {
        var key = selector + ".Style.TextColor";
        // Lower-cased so that "#ABC" and "#abc" do not count as a change.
        var value = hex.toLowerCase(Locale.ROOT);
        if (shown.changed(key, value)) ui.set(key, value);
    }

    void placeholder(String selector, String value) {
        var key = selector + ".PlaceholderText";
        if (shown.changed(key, value)) ui.set(key, value);
    }

    void value(String selector, String value) {
        // This setter never consults the re-show memory, so every call sends the value.
        ui.set(selector + ".Value", value != null ? value : "");
    }

    void background(String selector, String hex) {
        var key = selector + ".Background";
        var value = hex.toLowerCase(Locale.ROOT);
        // A 7-character "#rrggbb" gets an opaque alpha appended, e.g. "#43c98b" becomes
        // "#43c98bff". Other lengths are sent as given.
        if (shown.changed(key, value))
            ui.setObject(key, new PatchStyle().setColor(Value.of(value.length() == 7 ? value + "ff" : value)));
    }

    void size(String selector, Integer width, Integer height) {
        anchor(selector, null, null, width, height);
    }

    /** Position + size of a layout slot; null sides are left unset. */
    void anchor(String selector, Integer left, Integer top, Integer width, Integer height) {
        var key = selector + ".Anchor";
        // The memory key joins all four sides, with nulls as "null", e.g. "10,null,200,null". A
        // change on any side re-sends the whole anchor.
        if (!shown.changed(key, left + "," + top + "," + width + "," + height)) return;
        var anchor = new Anchor();
        if (left != null) anchor.setLeft(Value.of(left));
        if (top != null) anchor.setTop(Value.of(top));
        if (width != null) anchor.setWidth(Value.of(width));
        if (height != null) anchor.setHeight(Value.of(height));
        ui.setObject(key, anchor);
    }

    /** A variable-length list: only a row-count change re-creates the rows (append + send). */
    void rows(String list, String template, int count) {
        // The ":rows" suffix keeps the row count apart from property keys. With the same count
        // nothing is rebuilt, even if the template differs.
        if (!shown.changed(list + ":rows", count)) return;
        ui.clear(list);
        // The cleared rows lose their client values, so their remembered properties must be
        // dropped. Otherwise the setters would skip them as unchanged.
        shown.forget(list + "[");
        for (int i = 0; i < count; i++) ui.append(list, PAGES + template);
        // Tells callers that rows were re-created during this build.
        rebuilt = true;
    }

    // --- Reusable element groups & texts ---

    /** Colors the first {@code rows} gem segments of a progress bar. */
    void gem(String selector, int rows, String color) {
        // Segments from index rows onward are left untouched. A shrinking bar needs its remaining
        // segments recolored by the caller.
        for (int i = 0; i < rows; i++) background(selector + " #G" + i, color);
    }

    /** A chip: its text and color plus the four frame pieces in the border color. */
    void chip(String selector, String text, String color, String border) {
        text(selector + " #CText", text);
        color(selector + " #CText", color);
        for (var line : FRAME) background(selector + line, border);
    }

    /** The controls' feedback line: red on error, green otherwise, hidden when empty. */
    void status(String selector, String text, boolean error) {
        boolean show = text != null && !text.isEmpty();
        visible(selector, show);
        // While the line is hidden, its text and color are not sent and the last remembered values
        // stay.
        if (show) {
            text(selector, text);
            color(selector, error ? DANGER : GREEN);
        }
    }

    /**
     * Estimated width in pixels of `text` at the given font size, from average glyph advances per
     * character class; bold text is ~12 % wider, and +4 px of padding is added.
     */
    static int width(String text, double fontPx, boolean bold) {
        if (text == null || text.isEmpty()) return 0;
        double em = 0;
        // Steps by code point, so a surrogate pair counts as one glyph.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (" .,:;ilj|!'()[]".indexOf(cp) >= 0) em += 0.30;
            else if ("mwMW".indexOf(cp) >= 0) em += 0.85;
            else em += Character.isUpperCase(cp) || Character.isDigit(cp) ? 0.62 : 0.54;
        }
        // Example: "Hi" at 10 px is H 0.62 + i 0.30 = 0.92 em. That gives ceil(9.2) + 4 = 14 px,
        // or ceil(10.304) + 4 = 15 px in bold.
        return (int) Math.ceil(em * fontPx * (bold ? 1.12 : 1.0)) + 4;
    }
}
