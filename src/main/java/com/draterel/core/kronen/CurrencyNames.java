package com.draterel.core.kronen;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The name of the currency per language, in the CLDR plural forms
 * {@code one}/{@code few}/{@code many}/{@code other}.
 */
public final class CurrencyNames {

    /** The four CLDR plural forms. */
    public enum Form {
        ONE, FEW, MANY, OTHER;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Map<String, Map<String, String>> names;

    public CurrencyNames(final Map<String, Map<String, String>> names) {
        final Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        if (names != null) {
            names.forEach((lang, forms) -> {
                if (lang != null && forms != null && !forms.isEmpty()) {
                    // Languages with null or empty forms are dropped, so formsFor never returns an
                    // empty map. Map.copyOf throws on a null form key or value.
                    copy.put(lang, Map.copyOf(forms));
                }
            });
        }
        this.names = Map.copyOf(copy);
    }

    /**
     * The plural form a language files an amount under.
     *
     * <p>Turkish always uses {@code one}; French uses {@code one} for amounts up to one. Polish and
     * Russian pick {@code one}, {@code few} or {@code many} for whole amounts and {@code few} for
     * fractional ones. All other languages use {@code one} only for exactly one.
     */
    public static Form form(final String language, final long cents) {
        // The sign is ignored, so a debit takes the same form as the matching credit.
        final long abs = Math.abs(cents);
        // n is the whole-unit part. An amount of one and a half units gives n = 1 with whole
        // false.
        final boolean whole = abs % Money.SCALE == 0L;
        final long n = abs / Money.SCALE;
        return switch (MoneyFormat.languagePrefix(language)) {
            case "pl" -> whole ? polish(n) : Form.FEW;
            case "ru" -> whole ? russian(n) : Form.FEW;
            // French tests only the whole-unit part, so 0 and 1.99 are both ONE.
            case "fr" -> n <= 1L ? Form.ONE : Form.OTHER;
            case "tr" -> Form.ONE;
            // One and a half units is OTHER here. Only exactly one unit is ONE.
            default -> whole && n == 1L ? Form.ONE : Form.OTHER;
        };
    }

    private static Form polish(final long n) {
        // In Polish only exactly 1 is ONE: 21 is MANY and 22 is FEW.
        if (n == 1L) {
            return Form.ONE;
        }
        return twoToFour(n) ? Form.FEW : Form.MANY;
    }

    private static Form russian(final long n) {
        // In Russian, 1, 21 and 101 are ONE, but 11 and 111 are not.
        if (n % 10L == 1L && n % 100L != 11L) {
            return Form.ONE;
        }
        return twoToFour(n) ? Form.FEW : Form.MANY;
    }

    private static boolean twoToFour(final long n) {
        final long last = n % 10L;
        final long lastTwo = n % 100L;
        // The last digit must be 2 to 4, excluding the teens: 2, 22 and 104 pass; 12, 13, 14 and
        // 112 do not.
        return last >= 2L && last <= 4L && (lastTwo < 12L || lastTwo > 14L);
    }

    /**
     * The currency noun for an amount in the given language.
     *
     * <p>A form the language does not carry falls back to the other forms; with no usable entry at
     * all the result is {@code Kronen}.
     */
    public String name(final long cents, final String language) {
        final Map<String, String> forms = formsFor(language);
        if (forms == null) {
            return "Kronen";
        }
        return pick(forms, form(language, cents));
    }

    /** The forms for a language, or an empty map if no names are configured. */
    public Map<String, String> formsOf(final String language) {
        final Map<String, String> forms = formsFor(language);
        return forms == null ? Map.of() : forms;
    }

    /** Every language with its forms. */
    public Map<String, Map<String, String>> all() {
        return this.names;
    }

    /**
     * The forms for a language: an exact (case-insensitive) match first, then a match by language
     * prefix, then {@code en-US}, then the first configured language.
     */
    private Map<String, String> formsFor(final String language) {
        if (this.names.isEmpty()) {
            return null;
        }
        if (language != null) {
            for (final Map.Entry<String, Map<String, String>> e : this.names.entrySet()) {
                // Only the requested language is trimmed; configured keys are compared as stored.
                if (e.getKey().equalsIgnoreCase(language.trim())) {
                    return e.getValue();
                }
            }
            final String prefix = MoneyFormat.languagePrefix(language);
            for (final Map.Entry<String, Map<String, String>> e : this.names.entrySet()) {
                // A regional variant can match another variant of the same language when
                // MoneyFormat.languagePrefix gives both the same prefix.
                if (MoneyFormat.languagePrefix(e.getKey()).equals(prefix)) {
                    return e.getValue();
                }
            }
        }
        // The "en-US" lookup is case-sensitive, unlike the exact match above.
        final Map<String, String> english = this.names.get("en-US");
        return english != null ? english : this.names.values().iterator().next();
    }

    static String pick(final Map<String, String> forms, final Form wanted) {
        final Form[] order = switch (wanted) {
            // A missing form falls back to OTHER first, then to the remaining forms.
            case ONE -> new Form[] {Form.ONE, Form.OTHER, Form.MANY, Form.FEW};
            case FEW -> new Form[] {Form.FEW, Form.OTHER, Form.MANY, Form.ONE};
            case MANY -> new Form[] {Form.MANY, Form.OTHER, Form.FEW, Form.ONE};
            case OTHER -> new Form[] {Form.OTHER, Form.MANY, Form.FEW, Form.ONE};
        };
        for (final Form f : order) {
            final String value = forms.get(f.key());
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        // Reached only when every form is missing or blank.
        return "Kronen";
    }
}
