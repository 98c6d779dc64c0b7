/*
 * Formats integer cent amounts as text: number splits cents into whole Kronen and a two-digit
 * fraction using Money.SCALE, group inserts the grouping separator every three digits, and the
 * fraction follows the decimal separator. defaults chooses separators from a prefix that
 * languagePrefix takes from a tag such as "de-DE"; any unlisted prefix gets comma grouping and a
 * dot decimal.
 */
package com.draterel.core.kronen;

import java.util.Locale;

/**
 * Money-to-string conversion with language-aware separators.
 */
public final class MoneyFormat {

    public record Separators(String grouping, String decimal) {
        public Separators {
            // A null grouping becomes empty, which makes group return the digits unsplit; a null
            // or empty decimal falls back to a dot.
            grouping = grouping == null ? "" : grouping;
            decimal = decimal == null || decimal.isEmpty() ? "." : decimal;
        }
    }

    private MoneyFormat() {}

    /** Default separators for a language prefix (en is the fallback). */
    public static Separators defaults(String languagePrefix) {
        return switch (languagePrefix(languagePrefix)) {
            case "de", "es", "it", "pt", "tr" -> new Separators(".", ",");
            case "fr", "ru", "pl" -> new Separators(" ", ",");
            default -> new Separators(",", ".");
        };
    }

    /**
     * Formats an amount in cents with the given separators, without a
     * currency mark.
     *
     * @param decimals precision: amounts with zero minor units show no fraction
     *                 part unless {@code alwaysDecimals} is true and this is positive
     */
    public static String number(long cents, Separators separators, boolean alwaysDecimals, int decimals) {
        boolean negative = cents < 0;
        long abs = negative ? -(cents == Long.MIN_VALUE ? cents + 1 : cents) : cents;
        long whole = abs / Money.SCALE;
        long fraction = abs % Money.SCALE;
        StringBuilder out = new StringBuilder();
        if (negative) {
            out.append('-');
        }
        out.append(group(whole, separators.grouping()));
        // Whole amounts show no fraction unless forced, and decimals only gates the forced case,
        // so 1500 cents prints "15", or "15.00" with alwaysDecimals and decimals 2.
        boolean showFraction = fraction != 0 || (alwaysDecimals && decimals > 0);
        if (showFraction) {
            out.append(separators.decimal());
            if (fraction < 10) {
                out.append('0');
            }
            out.append(fraction);
        }
        return out.toString();
    }

    static String group(long whole, String grouping) {
        String digits = Long.toString(whole);
        if (grouping.isEmpty() || digits.length() <= 3) {
            return digits;
        }
        StringBuilder out = new StringBuilder();
        // The leading chunk takes the leftover digits, so 1234567 gives "1", "234", "567"; when
        // the length is a multiple of three it is empty and the out.length check keeps a separator
        // off the front.
        int firstChunk = digits.length() % 3;
        if (firstChunk > 0) {
            out.append(digits, 0, firstChunk);
        }
        for (int i = firstChunk; i < digits.length(); i += 3) {
            if (out.length() > 0) {
                out.append(grouping);
            }
            out.append(digits, i, i + 3);
        }
        return out.toString();
    }

    public static String languagePrefix(String language) {
        if (language == null || language.isBlank()) {
            return "en";
        }
        String lower = language.trim().toLowerCase(Locale.ROOT);
        int cut = lower.indexOf('-');
        if (cut < 0) {
            cut = lower.indexOf('_');
        }
        return cut > 0 ? lower.substring(0, cut) : lower;
    }
}
