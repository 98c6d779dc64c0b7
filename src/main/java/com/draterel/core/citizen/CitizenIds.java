package com.draterel.core.citizen;

import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Citizen IDs: validation, sanitisation, uniqueness against a caller-supplied check. */
public final class CitizenIds {

    public static final int MAX_LENGTH = 64;

    private static final Pattern VALID = Pattern.compile("[a-z0-9_-]+");
    private static final Pattern INVALID_CHARS = Pattern.compile("[^a-z0-9_-]+");

    /** DOS device names - an id must never map onto one. */
    private static final Pattern WINDOWS_DEVICE = Pattern.compile("(?i)(con|prn|aux|nul|com[1-9]|lpt[1-9])");

    private CitizenIds() { }

    /** A usable id: lower-case letters, digits, underscore, dash, max {@link #MAX_LENGTH}, not reserved. */
    public static boolean isValid(String id) {
        return id != null && !id.isEmpty() && id.length() <= MAX_LENGTH
                && VALID.matcher(id).matches() && !isReserved(id);
    }

    /** True for OS-reserved names (DOS device names) that must not be registered as ids. */
    public static boolean isReserved(String id) {
        return id != null && WINDOWS_DEVICE.matcher(id).matches();
    }

    /**
     * Turns any name into a valid id: German umlauts transliterated, everything else maps to
     * {@code _}. A bare reserved name (a DOS device name) gets a safe suffix instead, so the
     * result is valid and the original name stays recognisable. Never returns an invalid id.
     */
    public static String sanitize(String name) {
        if (name == null) return "npc";
        String s = name.trim().toLowerCase(Locale.ROOT)
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
        // A run of invalid chars becomes one "_". Example: "Hans Müller!" gives "hans_mueller_",
        // which is trimmed to "hans_mueller".
        s = INVALID_CHARS.matcher(s).replaceAll("_");
        // Collapse repeats, trim edges. '-' is a real id char and never edge-trimmed.
        s = s.replaceAll("_+", "_");
        s = trimUnderscores(s);
        // Truncation can expose a trailing "_", so it is trimmed again. The result can then be
        // shorter than 64.
        if (s.length() > MAX_LENGTH) s = trimUnderscores(s.substring(0, MAX_LENGTH));
        if (s.isEmpty()) return "npc";
        // Example: "con" becomes "con_npc". Reserved names are short, so the suffix stays within
        // MAX_LENGTH.
        return isReserved(s) ? s + "_npc" : s;
    }

    /**
     * A valid id that {@code taken} reports free: the base unchanged when free, otherwise
     * base_2, base_3, ... Invalid bases are sanitized first (a name without one valid char
     * falls back to "npc"). Throws when no free id is found.
     */
    public static String unique(String base, Predicate<String> taken) {
        // A valid base is kept exactly. Only invalid ones are rewritten.
        String clean = isValid(base) ? base : sanitize(base);
        if (!taken.test(clean)) return clean;
        for (int n = 2; n < 100_000; n++) {
            String suffix = "_" + n;
            // Keeps candidates within MAX_LENGTH. A 64-char base with "_2" becomes its first 62
            // chars + "_2".
            String head = clean.length() + suffix.length() > MAX_LENGTH
                    ? clean.substring(0, MAX_LENGTH - suffix.length())
                    : clean;
            String candidate = head + suffix;
            if (!taken.test(candidate)) return candidate;
        }
        throw new IllegalStateException("no free id for " + clean);
    }

    /** A copy id derived from another citizen: sanitized base + "_copy" (+suffixes if taken). */
    public static String copyOf(String sourceId, Predicate<String> taken) {
        // The sanitized id plus "_copy" can exceed 64. unique() then re-sanitizes it, truncating
        // the "_copy" tail.
        return unique(sanitize(sourceId) + "_copy", taken);
    }

    private static String trimUnderscores(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && s.charAt(start) == '_') start++;
        while (end > start && s.charAt(end - 1) == '_') end--;
        return s.substring(start, end);
    }
}
