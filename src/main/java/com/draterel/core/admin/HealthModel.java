package com.draterel.core.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Pure data model behind the admin hub's "Server health" view-model. No Hytale types and no state:
 * warning counts, language coverage and reload summaries.
 */
public final class HealthModel {

    /** Severity of a single health item; drives its chip colour and counts toward the warning total. */
    public enum Level {
        /**
         * worst() compares ordinals, so this declaration order is the severity scale. Reordering
         * the constants changes which level counts as worst.
         */
        OK(false),
        INFO(false),
        WARN(true),
        BAD(true);

        private final boolean warning;

        Level(boolean warning) {
            this.warning = warning;
        }

        public boolean isWarning() {
            return warning;
        }
    }

    /** Translation coverage of one language: {@code percent} of the base strings present, {@code missing} keys. */
    public record Coverage(String code, int percent, int missing) {
    }

    /** How the last i18n reload treated one file. */
    public enum ReloadState {
        OK, FAILED, SKIPPED
    }

    /** One row of a reload: a file name, its state and a short detail. */
    public record ReloadRow(String name, ReloadState state, String detail) {
    }

    /** Classified counts of a reload action. */
    public record ReloadSummary(int ok, int failed, int skipped) {
    }

    private HealthModel() {
    }

    /** Number of warning items (WARN / BAD). */
    public static int warningCount(Collection<Level> levels) {
        int n = 0;
        for (Level l : levels) {
            if (l != null && l.isWarning()) {
                n++;
            }
        }
        return n;
    }

    /** The worst severity present. */
    public static Level worst(Collection<Level> levels) {
        // An empty collection, or one holding only nulls, yields OK.
        Level worst = Level.OK;
        for (Level l : levels) {
            if (l != null && l.ordinal() > worst.ordinal()) {
                worst = l;
            }
        }
        return worst;
    }

    /**
     * Builds the per-language coverage, in {@code order}. {@code missing} is the number of base keys the
     * language lacks; {@code total} is the base-string count. A complete language (0 missing) is 100%;
     * an almost-complete one never rounds up to 100%.
     */
    public static List<Coverage> coverage(Map<String, Integer> missingByLanguage, int total, List<String> order) {
        List<Coverage> out = new ArrayList<>();
        for (String code : order) {
            Integer m = missingByLanguage.get(code);
            // A language with no entry in the map counts as missing every base key, so it shows
            // 0%. When total is 0 or less, missing becomes 0 and the language shows 100%.
            int missing = m != null ? Math.max(0, m) : Math.max(0, total);
            out.add(new Coverage(code, percent(total, missing), missing));
        }
        return out;
    }

    static int percent(int total, int missing) {
        if (missing <= 0) {
            return 100;
        }
        if (total <= 0) {
            return 0;
        }
        // Missing is clamped to total, so an over-count gives 0% rather than a negative value. For
        // example, total 200 with 1 missing gives floor(99.5) = 99.
        int p = (int) Math.floor((total - Math.min(missing, total)) * 100.0 / total);
        // The cap at 99 keeps any language with a missing key below 100%.
        return Math.max(0, Math.min(99, p));
    }

    /** The largest missing-key count across the languages (0 means every language is complete). */
    public static int maxMissing(List<Coverage> coverage) {
        int max = 0;
        for (Coverage c : coverage) {
            max = Math.max(max, c.missing());
        }
        return max;
    }

    /** Missing translation keys are a warning, never a fatal. */
    public static Level coverageLevel(List<Coverage> coverage) {
        return maxMissing(coverage) > 0 ? Level.WARN : Level.OK;
    }

    /** Folds the OK/FAILED/SKIPPED rows of an i18n reload into summary counts. */
    public static ReloadSummary summarize(List<ReloadRow> rows) {
        int ok = 0;
        int failed = 0;
        int skipped = 0;
        for (ReloadRow r : rows) {
            // Every row needs a non-null state. Switching on a null enum throws a
            // NullPointerException.
            switch (r.state()) {
                case OK -> ok++;
                case FAILED -> failed++;
                case SKIPPED -> skipped++;
            }
        }
        return new ReloadSummary(ok, failed, skipped);
    }

    /** Tone of a reload: a failure is BAD, a skip is WARN, otherwise OK; no rows at all is INFO. */
    public static Level reloadLevel(List<ReloadRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return Level.INFO;
        }
        ReloadSummary s = summarize(rows);
        if (s.failed() > 0) {
            return Level.BAD;
        }
        if (s.skipped() > 0) {
            return Level.WARN;
        }
        return Level.OK;
    }

    /** Whole minutes between an epoch-millis moment and now, never negative. */
    public static long minutesBetween(long thenMillis, long nowMillis) {
        // A moment in the future clamps to 0. Division truncates, so 119,999 ms gives 1 minute.
        return Math.max(0, (nowMillis - thenMillis) / 60000L);
    }

    /** The fill-bar width for a percent at a given inner width. */
    public static int fillWidth(int percent, int innerWidth) {
        int p = Math.max(0, Math.min(100, percent));
        // The percent is clamped to 0–100 first. For example, 60% of an inner width of 150 gives
        // 90.
        return (int) Math.round(innerWidth * p / 100.0);
    }

    /**
     * The pixel width a pill chip is given for {@code text}: a fixed padding budget plus a per-character
     * text-width estimate of ~7.4px, at least 40px.
     */
    public static int chipWidth(String text) {
        int len = text == null ? 0 : text.length();
        // "OK" gives 16 + ceil(14.8) = 31, so the 40 px minimum applies. "Warnings" gives 16 +
        // ceil(59.2) = 76.
        return Math.max(40, 16 + (int) Math.ceil(len * 7.4));
    }

    /**
     * A generic adaptive pixel width for a one-line control label: {@code padding} budget plus a
     * per-character estimate ({@code perChar}).
     */
    public static int labelWidth(String text, double perChar, int padding) {
        int len = text == null ? 0 : text.length();
        // Unlike chipWidth there is no minimum, so null or empty text yields exactly padding.
        return padding + (int) Math.ceil(len * perChar);
    }
}
