package com.draterel.core.citizen.admin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The dashboard's number, coordinate and date formatting.
 *
 * <p>{@link #parse} is the inverse of {@link #fixed} and {@link #coord}, so a value
 * shown in the form reads back as the same number.
 */
public final class NpcFormat {

    private NpcFormat() {}

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /** Language without a date pattern: numeric, not English month names. */
    private static final DateTimeFormatter DAY_FALLBACK = DateTimeFormatter.ofPattern("dd.MM.");

    // ---------------- time / day labels ----------------

    /** 24h, zero-padded hours and minutes. */
    public static String time(LocalDateTime at) {
        return TIME.format(at);
    }

    /**
     * "8. März" style day label in the player's language. A language without a
     * pattern gets the numeric fallback rather than English month names.
     */
    public static String day(LocalDate date, String language) {
        String lang = language != null ? language.toLowerCase(Locale.ROOT) : "";
        // Only the first two letters select the pattern, so "de_DE" and "de" both give "d. MMMM".
        String pattern = switch (lang.length() >= 2 ? lang.substring(0, 2) : lang) {
            case "de" -> "d. MMMM";
            case "en" -> "MMMM d";
            case "pl" -> "d MMMM";
            case "es", "pt" -> "d 'de' MMMM";
            case "fr" -> "d MMMM";
            case "ru" -> "d MMMM";
            case "it" -> "d MMMM";
            case "tr" -> "d MMMM";
            default -> null;
        };
        // For example, 8 March shows as "08.03.".
        if (pattern == null) return DAY_FALLBACK.format(date);
        // The full tag keeps region-specific month names. This line is only reached with a known
        // prefix, so language is never null here.
        return DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag(language.replace('_', '-'))).format(date);
    }

    // ---------------- numbers ----------------

    /** ','-decimal in every language except English. */
    public static boolean usesComma(String language) {
        // A null language uses a comma.
        return language == null || !language.toLowerCase().startsWith("en");
    }

    /** A value with exactly {@code decimals} fraction digits in the player's decimal
     *  sign — for amounts and fixed-precision numbers. */
    public static String fixed(double value, int decimals, boolean comma) {
        // valueOf uses the shortest decimal form of the double, so 1.25 with one decimal rounds
        // HALF_UP to "1.3". toPlainString avoids exponent output.
        String s = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        return comma ? s.replace('.', ',') : s;
    }

    /** The canonical coordinate form: rounded to two decimals, trailing zeros stripped,
     *  but at least one decimal kept (3.55 → "3,55", 5.30 → "5,3", 5 → "5,0"). */
    public static String coord(double value, boolean comma) {
        BigDecimal d = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros can leave a negative scale, as in 100 becoming 1E+2. Resetting to one
        // decimal gives "100.0".
        if (d.scale() < 1) d = d.setScale(1, RoundingMode.HALF_UP);
        String s = d.toPlainString();
        return comma ? s.replace('.', ',') : s;
    }

    /**
     * Parse a typed number in either decimal sign. {@code null} when it is empty,
     * not a number or not finite.
     */
    public static Double parse(String text) {
        if (text == null) return null;
        // A comma is always read as the decimal sign, so "1,5" and "1.5" both give 1.5. Thousands
        // separators are not supported.
        String t = text.trim().replace(',', '.');
        if (t.isEmpty()) return null;
        try {
            double v = Double.parseDouble(t);
            // parseDouble accepts "NaN" and "Infinity", so these are rejected here.
            return Double.isFinite(v) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------- attachments "slot:model" ----------------

    public static String attachments(Map<String, String> map) {
        if (map == null || map.isEmpty()) return "";
        // The ", " separator matches parseAttachments, which splits on commas and trims each pair.
        return map.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * Split on ',', each pair on the FIRST ':' so a model path with colons survives.
     * Returns {@code null} for a blank line or when no valid pair is found.
     */
    public static Map<String, String> parseAttachments(String text) {
        if (text == null || text.isBlank()) return null;
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split(",")) {
            // A limit of 2 splits on the first colon only. A pair without a colon or with a blank
            // side is skipped, and a repeated slot keeps its first position but takes the last
            // model.
            String[] parts = pair.trim().split(":", 2);
            if (parts.length == 2 && !parts[0].isBlank() && !parts[1].isBlank()) {
                map.put(parts[0].trim(), parts[1].trim());
            }
        }
        return map.isEmpty() ? null : map;
    }

    /** Blank → null, trimmed otherwise. The record's "use default" is null, not "". */
    public static String emptyToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
