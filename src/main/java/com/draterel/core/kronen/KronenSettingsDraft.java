package com.draterel.core.kronen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pending settings of the settings chest, made true section by section.
 *
 * <p>Pure state: the forms read and write it, {@link #apply} turns one section into a fresh
 * {@link KronenConfig}.
 */
public final class KronenSettingsDraft {

    /** One section of the chest. */
    public enum Section { NAMES, DISPLAY, TRANSFERS, START }

    /** The longest name a form line accepts. */
    public static final int MAX_NAME = 20;

    /** A money field reads as a whole number up to this. */
    public static final long MAX_WHOLE = 1_000_000_000L;

    /** The main languages of the currency forms. */
    public static final List<String> MAIN_LANGUAGES = List.of("de-DE", "en-US");

    /** One editable line of the chest, named when it refuses to save. */
    public enum Field { NAME, MAX_TRANSFER, MAX_DAY, REPORT, START }

    /**
     * What {@link #apply} returns: the fresh config, or the line that refused (with its language
     * for a name line), never both.
     */
    public record Saved(KronenConfig config, Field problem, String language) {

        /** @return {@code true} when the section saved */
        public boolean ok() {
            // Per the Saved contract, exactly one of config and problem is set, so a null config
            // means a refused line.
            return config != null;
        }
    }

    /**
     * Language to form key to text, both in the definition order of the shipped defaults.
     */
    private final Map<String, Map<String, String>> names = new LinkedHashMap<>();
    private String symbol;
    private boolean alwaysShowDecimals;
    private boolean transfersEnabled;
    private String maxPerTransfer;
    private String maxPerDay;
    private String reportThreshold;
    private String startBalance;

    private KronenSettingsDraft() {
    }

    /**
     * Opens the draft over the current settings.
     *
     * @param config the current settings
     * @return the draft, reset over them
     */
    public static KronenSettingsDraft of(KronenConfig config) {
        var draft = new KronenSettingsDraft();
        draft.reset(config);
        return draft;
    }

    /**
     * Discards the edits and starts over from the current settings.
     *
     * @param config the current settings
     */
    public void reset(KronenConfig config) {
        // Cleared first, so after reset only the languages of the shipped defaults have rows.
        names.clear();
        // one row per language the shipped defaults define, with every form it defines;
        // a missing form takes the default text
        for (var e : KronenConfig.defaultNames().entrySet()) {
            // A language present only in the live config gets no row here, and applyNames does not
            // carry it into the names it builds.
            var current = config.names().getOrDefault(e.getKey(), Map.of());
            var forms = new LinkedHashMap<String, String>();
            for (var form : e.getValue().keySet()) {
                // Forms the live config has but the defaults lack are dropped; forms the config
                // lacks take the default text.
                forms.put(form, current.getOrDefault(form, e.getValue().get(form)));
            }
            names.put(e.getKey(), forms);
        }
        symbol = config.symbol();
        alwaysShowDecimals = config.alwaysShowDecimals();
        transfersEnabled = config.transfersEnabled();
        // Numbers are held as typed text, so an invalid entry survives in the draft until apply
        // refuses it.
        maxPerTransfer = Long.toString(config.maxPerTransfer());
        maxPerDay = Long.toString(config.maxPerDayPerPerson());
        reportThreshold = Long.toString(config.reportThreshold());
        startBalance = Long.toString(config.startBalance());
    }

    /**
     * The form list to lay out for a language, derived from the shipped defaults.
     *
     * @param language the language
     * @return the known forms in definition order, or {@code one} and {@code other} for an unknown language
     */
    public static List<String> formsOf(String language) {
        var forms = KronenConfig.defaultNames().get(language);
        return forms == null ? List.of("one", "other") : List.copyOf(forms.keySet());
    }

    /**
     * The languages the chest shows: those the shipped defaults define.
     *
     * @return the languages, in definition order
     */
    public static List<String> languages() {
        return List.copyOf(KronenConfig.defaultNames().keySet());
    }

    /**
     * The current text of a name line (possibly pending an edit).
     *
     * @param language the language
     * @param form     the form key
     * @return the name as it stands in the draft, never {@code null}
     */
    public String name(String language, String form) {
        var forms = names.get(language);
        // Empty rather than null for an unknown language or form.
        return forms == null ? "" : forms.getOrDefault(form, "");
    }

    /**
     * Keeps one form line pending; unknown languages or forms are ignored.
     *
     * @param language the language
     * @param form     the form key
     * @param value    the proposed text
     */
    public void setName(String language, String form, String value) {
        var forms = names.get(language);
        // Only existing keys are replaced, so the set of lines is fixed by reset; a null value is
        // ignored.
        if (forms != null && forms.containsKey(form) && value != null) {
            forms.put(form, value);
        }
    }

    /**
     * @return the pending currency glyph
     */
    public String symbol() {
        return symbol;
    }

    /**
     * Keeps a pending glyph; a glyph outside the allowed ones is ignored.
     *
     * @param value the proposed glyph
     */
    public void setSymbol(String value) {
        if (KronenConfig.SYMBOLS.contains(value)) {
            symbol = value;
        }
    }

    /**
     * @return the pending toggle
     */
    public boolean alwaysShowDecimals() {
        return alwaysShowDecimals;
    }

    /** Flips the pending decimals toggle. */
    public void flipDecimals() {
        alwaysShowDecimals = !alwaysShowDecimals;
    }

    /**
     * @return the pending toggle
     */
    public boolean transfersEnabled() {
        return transfersEnabled;
    }

    /** Flips the pending transfers toggle. */
    public void flipTransfers() {
        transfersEnabled = !transfersEnabled;
    }

    /**
     * The edit text of one number line, as typed.
     *
     * @param field the line
     * @return the pending text as typed; empty for {@link Field#NAME}
     */
    public String text(Field field) {
        return switch (field) {
            case MAX_TRANSFER -> maxPerTransfer;
            case MAX_DAY -> maxPerDay;
            case REPORT -> reportThreshold;
            case START -> startBalance;
            // Names have their own accessor, name(language, form).
            case NAME -> "";
        };
    }

    /**
     * Keeps one number line pending; {@link Field#NAME} is ignored.
     *
     * @param field the line
     * @param value the proposed text
     */
    public void setText(Field field, String value) {
        if (value == null) {
            return;
        }
        switch (field) {
            case MAX_TRANSFER -> maxPerTransfer = value;
            case MAX_DAY -> maxPerDay = value;
            case REPORT -> reportThreshold = value;
            case START -> startBalance = value;
            case NAME -> {
            }
        }
    }

    /**
     * Whether the section's pending form would change {@code current} (or is invalid; an invalid
     * form always counts as an edit).
     *
     * @param section  the section
     * @param current  the live settings
     * @param grouping the grouping used to read the typed numbers
     * @return {@code true} when the section has something to save
     */
    public boolean dirty(Section section, KronenConfig current, String grouping) {
        var saved = apply(section, current, grouping);
        // Runs the full apply, so an invalid line counts as dirty. A valid section is clean only
        // when its result equals current.
        return !saved.ok() || !saved.config().equals(current);
    }

    /**
     * Turns one pending section into a fresh config; the caller saves it. An invalid line is
     * returned IN the result, not thrown.
     *
     * @param section  the section
     * @param current  the live settings the section applies onto
     * @param grouping the grouping used to read the typed numbers
     * @return the fresh config, or the refused line
     */
    public Saved apply(Section section, KronenConfig current, String grouping) {
        return switch (section) {
            case NAMES -> applyNames(current);
            // Cannot be refused: setSymbol only keeps allowed glyphs, and the toggle is a boolean.
            case DISPLAY -> new Saved(current.withDisplay(symbol, alwaysShowDecimals), null, null);
            case TRANSFERS -> applyTransfers(current, grouping);
            case START -> {
                var start = KronenAdminForms.whole(startBalance, grouping, MAX_WHOLE);
                // A negative result from whole marks a refused line, so 0 is an accepted start
                // balance.
                yield start < 0 ? new Saved(null, Field.START, null)
                        : new Saved(current.withStartBalance(start), null, null);
            }
        };
    }

    /** Validates every name line; the first invalid one is returned, nothing is half-kept. */
    private Saved applyNames(KronenConfig current) {
        // Built into a fresh map, so a refusal returns before withNames and the current config is
        // not touched.
        var clean = new LinkedHashMap<String, Map<String, String>>();
        for (var e : names.entrySet()) {
            var forms = new LinkedHashMap<String, String>();
            for (var f : e.getValue().entrySet()) {
                var value = validName(f.getValue());
                if (value == null) {
                    // Lines are checked in language order, then form order. Only the language of
                    // the first bad line is reported, not its form.
                    return new Saved(null, Field.NAME, e.getKey());
                }
                // The stripped text is what gets saved: "  Krone  " becomes "Krone", while the
                // draft keeps the text as typed.
                forms.put(f.getKey(), value);
            }
            clean.put(e.getKey(), forms);
        }
        return new Saved(current.withNames(clean), null, null);
    }

    /** Validates the three transfers lines in order; the first invalid one is returned. */
    private Saved applyTransfers(KronenConfig current, String grouping) {
        // Only the first failing line is reported; a later bad line shows up after this one is
        // fixed.
        var perTransfer = KronenAdminForms.whole(maxPerTransfer, grouping, MAX_WHOLE);
        if (perTransfer < 0) {
            return new Saved(null, Field.MAX_TRANSFER, null);
        }
        var perDay = KronenAdminForms.whole(maxPerDay, grouping, MAX_WHOLE);
        if (perDay < 0) {
            return new Saved(null, Field.MAX_DAY, null);
        }
        var report = KronenAdminForms.whole(reportThreshold, grouping, MAX_WHOLE);
        if (report < 0) {
            return new Saved(null, Field.REPORT, null);
        }
        return new Saved(current.withTransfers(transfersEnabled, perTransfer, perDay, report), null, null);
    }

    /**
     * The name rule: 1-{@value #MAX_NAME} characters after stripping, and no brace or star.
     *
     * @param value the proposed name
     * @return the stripped name, or {@code null} when it breaks the rule
     */
    static String validName(String value) {
        if (value == null) {
            return null;
        }
        var v = value.strip();
        // length() counts UTF-16 units, so a character outside the BMP uses two of the 20.
        if (v.isEmpty() || v.length() > MAX_NAME || v.contains("{") || v.contains("}") || v.contains("*")) {
            return null;
        }
        return v;
    }
}
