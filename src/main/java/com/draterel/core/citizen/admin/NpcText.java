package com.draterel.core.citizen.admin;

import com.draterel.core.i18n.CoreI18n;

import java.util.List;

/**
 * Language for the NPC admin UI texts. Resolved live at render time via {@link CoreI18n}, so switching the
 * UI language immediately reflows the whole NPC admin. Keys sit under {@code citizen.admin.ui.*}.
 */
public final class NpcText {

    private NpcText() {
    }

    /**
     * Prepended by t and orElse. key() takes a full key and adds no prefix.
     */
    static final String PREFIX = "citizen.admin.ui.";

    /** Live-resolve an admin UI text for the current language. */
    public static String t(String key) {
        return CoreI18n.getInstance().get(PREFIX + key);
    }

    /** As {@link #t(String)} with positional arguments resolved by the Core resolver. */
    public static String t(String key, Object... args) {
        // A call with only a key binds to the one-argument overload, not to this varargs one.
        return CoreI18n.getInstance().get(PREFIX + key, args);
    }

    /** Admin UI text with a fallback for missing keys: the resolver returns the raw full key when a key
     *  is missing, in which case the given fallback is used instead. */
    public static String orElse(String key, String fallback) {
        String full = PREFIX + key;
        String v = CoreI18n.getInstance().get(full);
        // The fallback applies only when the resolver returns the full key itself. A translation
        // that equals its own full key would also be replaced.
        return full.equals(v) ? fallback : v;
    }

    /** Resolve a message with full key and positional args. */
    public static String key(String fullKey, List<String> args) {
        // The args list must not be null. Its elements are passed in order as positional
        // arguments.
        return CoreI18n.getInstance().get(fullKey, args.toArray());
    }

    /** Counter text: {@code <key>.one} for exactly one, otherwise {@code <key>.many} with the number. */
    public static String count(String key, int n) {
        // Every n other than 1, including 0 and negatives, takes ".many". For example,
        // count("a.console_count", 3) resolves citizen.admin.ui.a.console_count.many with 3.
        return n == 1 ? t(key + ".one") : t(key + ".many", n);
    }
}
