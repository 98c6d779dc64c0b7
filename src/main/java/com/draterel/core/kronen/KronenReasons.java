package com.draterel.core.kronen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Booking reasons as codes, not as prose.
 *
 * <p>A stored reason is a dotted code plus positional arguments, joined by {@link #SEPARATOR}.
 * The code names WHAT happened and the words come from the language pack of the reader, so the
 * same journal row renders in every language. Anything that does not parse as a code is free
 * text and stands for itself.
 *
 * <p>Pure logic: no database, no server.
 */
final class KronenReasons {

    /** The prefix every reason code carries in the language packs. */
    static final String KEY_PREFIX = "kronen.reason.";
    /** Separates a code from its arguments in a stored reason. */
    static final char SEPARATOR = '|';
    /** Shown for a placeholder whose argument is missing, instead of raw braces. */
    static final String MISSING = "…";
    /** Ceiling for the arguments of one reason, so a hostile string cannot grow unbounded. */
    static final int MAX_ARGS = 8;

    /** The language tried last when the reader's language has no text for a code. */
    private static final String FALLBACK_LANGUAGE = "en-US";

    /** codes are dotted lowercase paths */
    private static final Pattern CODE = Pattern.compile("[a-z][a-z0-9_]*(?:\\.[a-z0-9_]+)+");
    /** an argument that reads as a count: optional "-", digits, nothing else */
    private static final Pattern WHOLE = Pattern.compile("-?\\d{1,18}");
    /** a placeholder names one of the arguments by position */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d{1,2})}");
    /** above this, counts are folded before their plural form is chosen */
    private static final long FOLD = 1_000_000_000L;

    private KronenReasons() {
    }

    /** A parsed reason: the code and the argument values, in position order. */
    record Code(String code, List<String> args) {
    }

    /**
     * Whether entries of a book can hold reason codes at all: MINT and BURN do; other books are
     * read as free text.
     *
     * @param kind the book the entry was booked as
     * @return {@code true} when the history can hold reason codes
     */
    static boolean readsCodes(JournalEntry.Kind kind) {
        return kind == JournalEntry.Kind.MINT || kind == JournalEntry.Kind.BURN;
    }

    /**
     * Whether a stored reason is a code; anything else is free text and stands for itself.
     *
     * @param stored the reason as it is stored
     * @return the parsed reason, or {@code null} for free text ({@code null} input too)
     */
    static Code parse(String stored) {
        if (stored == null || stored.isBlank()) {
            return null;
        }
        // The separator is quoted because '|' means alternation in a regex. Limit -1 keeps
        // trailing empties, so "a.b|x|" yields two arguments, the second empty, as encode writes a
        // null argument.
        var parts = stored.strip().split(Pattern.quote(String.valueOf(SEPARATOR)), -1);
        // A single word such as "refund" has no dot, fails the pattern and stays free text.
        if (!CODE.matcher(parts[0]).matches()) {
            return null;
        }
        var args = new ArrayList<String>();
        // Arguments past MAX_ARGS are dropped; a placeholder pointing at one of them renders as
        // MISSING.
        for (var i = 1; i < parts.length && args.size() < MAX_ARGS; i++) {
            args.add(parts[i].strip());
        }
        return new Code(parts[0], List.copyOf(args));
    }

    /**
     * The stored form of a reason code with positional arguments.
     *
     * @param code the dotted code, without the {@code kronen.reason.} prefix
     * @param args the arguments positionally; {@code null} becomes empty and a separator inside
     *             an argument becomes {@code /}
     * @return the code and its arguments, joined by {@link #SEPARATOR}
     */
    static String encode(String code, Object... args) {
        var out = new StringBuilder(code);
        for (var arg : args) {
            // The replacement keeps positions stable: the argument "a|b" is stored as "a/b" and
            // stays one argument.
            out.append(SEPARATOR).append(arg == null ? "" : String.valueOf(arg).replace(SEPARATOR, '/'));
        }
        return out.toString();
    }

    /**
     * Renders a reason in a player's language, or declines.
     *
     * <p>The count is taken from the first argument when it reads as one, so the plural form
     * matching it is chosen. The arguments fill the placeholders. {@code null} means "not
     * translatable": an unknown code, or free text.
     *
     * @param kit       the ledger, for the texts
     * @param language  the viewer's language
     * @param stored    the stored reason
     * @return the rendered reason, or {@code null} to show the stored text as it is
     */
    static String text(KronenKit kit, String language, String stored) {
        var code = parse(stored);
        if (code == null) {
            return null;
        }
        var template = template(kit, language, code);
        // a code without text in this language falls back to the fallback language
        if (template == null && !FALLBACK_LANGUAGE.equals(language)) {
            template = template(kit, FALLBACK_LANGUAGE, code);
        }
        return template == null ? null : fill(template, code.args());
    }

    /**
     * The best template for the code: the count's form key, "other" in place of a missing
     * few/many form, then the code alone.
     */
    private static String template(KronenKit kit, String language, Code code) {
        var key = KEY_PREFIX + code.code();
        // Only the first argument can be a count; a non-numeric first argument skips the form
        // lookup entirely.
        var count = code.args().isEmpty() ? null : count(code.args().get(0));
        if (count != null) {
            // The count is folded before Money.ofWhole, so a value of any size maps into a range
            // below two FOLDs while keeping its last nine digits.
            var form = CurrencyNames.form(language, Money.ofWhole(fold(count)));
            var text = kit.textOrNull(language, key + "." + form.key());
            // Only FEW and MANY fall back to OTHER; a missing ONE form goes straight to the bare
            // code.
            if (text == null && (form == CurrencyNames.Form.FEW || form == CurrencyNames.Form.MANY)) {
                text = kit.textOrNull(language, key + "." + CurrencyNames.Form.OTHER.key());
            }
            if (text != null) {
                return text;
            }
        }
        // Also reached when the count's form has no text: the bare key is the last try in this
        // language.
        return kit.textOrNull(language, key);
    }

    /** The count a reason's first argument carries, or {@code null} when it reads as no count. */
    private static Long count(String arg) {
        // WHOLE allows at most 18 digits, so parseLong cannot overflow and Long.MIN_VALUE never
        // reaches fold.
        return WHOLE.matcher(arg).matches() ? Long.parseLong(arg) : null;
    }

    /** Takes the absolute count and folds values of {@link #FOLD} and above into one window above it. */
    private static long fold(long count) {
        var n = Math.abs(count);
        // Example: -3_000_000_005 becomes 3_000_000_005, then 1_000_000_000 + 5 = 1_000_000_005;
        // -25 simply becomes 25.
        return n < FOLD ? n : FOLD + n % FOLD;
    }

    /** Fills {@code {n}} placeholders; a template wider than its arguments marks the gap. */
    private static String fill(String template, List<String> args) {
        var matcher = PLACEHOLDER.matcher(template);
        var out = new StringBuilder();
        while (matcher.find()) {
            // At most two digits, so indexes run 0 to 99; an index at or past args.size() renders
            // as MISSING.
            var index = Integer.parseInt(matcher.group(1));
            var value = index < args.size() ? args.get(index) : MISSING;
            // The value is quoted so a '$' or '\' inside an argument is inserted literally rather
            // than read as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
