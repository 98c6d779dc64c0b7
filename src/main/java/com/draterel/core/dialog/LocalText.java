package com.draterel.core.dialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-language text of dialog nodes and answers.
 *
 * <p>Every line and answer label is a map from client language key to text, for
 * example {@code { "en-US": "Find the chest", "de-DE": "Suche die Truhe" }}, using
 * {@code ll-CC} codes.</p>
 *
 * <p>The editor covers the nine languages below. Other codes in a map are
 * preserved verbatim and fall back through the chain below.</p>
 *
 * <p>Resolution order: the exact code, then an editor language of the same family
 * (a {@code fr-CA} player gets the {@code fr-FR} text before any fallback), then
 * {@link #FALLBACK}, then the first editor language with text, then any text at all.
 * Blank entries count as missing.</p>
 */
public final class LocalText {

    public static final String FALLBACK = "en-US";

    /** The languages the editor offers, in fixed order. */
    public static final List<String> LANGUAGES = List.of(
            "de-DE", "en-US", "es-ES", "fr-FR", "it-IT", "pl-PL", "pt-BR", "ru-RU", "tr-TR");

    private LocalText() {
    }

    /**
     * Text of {@code texts} for {@code language}, walking the fallback chain.
     * Returns "" for an empty map - callers decide how an utterly empty line renders.
     */
    public static String resolve(Map<String, String> texts, String language) {
        if (texts == null || texts.isEmpty()) {
            return "";
        }
        // An exact match wins, even for codes outside LANGUAGES.
        String own = filled(texts, language);
        if (own != null) {
            return own;
        }
        // This only considers editor languages.
        String family = familyMatch(texts, language);
        if (family != null) {
            return family;
        }
        // FALLBACK is tried before the rest of LANGUAGES, even though it comes second in that
        // list.
        String fallback = filled(texts, FALLBACK);
        if (fallback != null) {
            return fallback;
        }
        for (String code : LANGUAGES) {
            String value = filled(texts, code);
            if (value != null) {
                return value;
            }
        }
        // Last resort: anything at all beats a blank node.
        for (String value : texts.values()) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /** Exact text of {@code texts} for {@code language}, or null - never falls back. */
    public static String exact(Map<String, String> texts, String language) {
        return filled(texts, language);
    }

    /** True when {@code texts} carries no usable text in any language. */
    public static boolean isEmpty(Map<String, String> texts) {
        if (texts == null) {
            return true;
        }
        for (String value : texts.values()) {
            if (value != null && !value.isBlank()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a copy of {@code texts} with {@code language} set to {@code value} (blank
     * removes the language). The copy is insertion-ordered and holds the editor languages
     * first.
     */
    public static Map<String, String> with(Map<String, String> texts, String language, String value) {
        // The input map is never modified.
        Map<String, String> copy = texts == null ? new LinkedHashMap<>() : new LinkedHashMap<>(texts);
        if (language != null) {
            if (value == null || value.isBlank()) {
                copy.remove(language);
            } else {
                copy.put(language, value);
            }
        }
        // clean() returns null when nothing is left, so removing the last language makes this
        // return null.
        return clean(copy);
    }

    /**
     * Drops blank entries and normalizes the map to an ordered copy ({@code LANGUAGES}
     * first, then all remaining entries in iteration order); an entirely empty result
     * becomes {@code null}.
     */
    public static Map<String, String> clean(Map<String, String> texts) {
        if (texts == null) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>();
        // Editor languages are placed first, in LANGUAGES order, whatever order the input had.
        for (String code : LANGUAGES) {
            String value = texts.get(code);
            if (value != null && !value.isBlank()) {
                out.put(code, value);
            }
        }
        for (Map.Entry<String, String> e : texts.entrySet()) {
            // Null keys and blank values are dropped, and codes already placed are skipped.
            if (e.getKey() != null && !out.containsKey(e.getKey())
                    && e.getValue() != null && !e.getValue().isBlank()) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** True when any language of {@code texts} contains {@code needle}. */
    public static boolean contains(Map<String, String> texts, String needle) {
        if (texts == null || needle == null) {
            return false;
        }
        for (String value : texts.values()) {
            // Matching is case-sensitive and checks every entry, including blank ones.
            if (value != null && value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static String filled(Map<String, String> texts, String language) {
        if (texts == null || language == null) {
            return null;
        }
        String value = texts.get(language);
        return value != null && !value.isBlank() ? value : null;
    }

    private static String familyMatch(Map<String, String> texts, String language) {
        if (language == null) {
            return null;
        }
        int dash = language.indexOf('-');
        // For example, "fr-CA" becomes "fr-" and matches "fr-FR", and "pt-PT" matches "pt-BR". A
        // code with no dash, such as "de", becomes "de-". A leading dash keeps the whole code.
        String family = (dash > 0 ? language.substring(0, dash) : language) + "-";
        for (String code : LANGUAGES) {
            // When several editor codes share a family, the first in LANGUAGES with text wins.
            if (code.startsWith(family)) {
                String value = filled(texts, code);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
