package com.draterel.core.dialog.view;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The player's typed answers: how they are cleaned before they are kept, how
 * long they count, and how {@code {input}} / {@code {input:nodeId}} put them
 * back into a line. Pure functions, no Hytale types.
 */
public final class DialogText {

    /** Longest answer kept, in characters as shown (code points). */
    public static final int MAX_INPUT = 24;

    /**
     * The optional id after the colon is 1 to 64 letters, digits, '_', '.' or '-'. A token with
     * any other id, such as "{input:a b}", is not matched and stays in the line as written.
     */
    private static final Pattern INPUT_TOKEN = Pattern.compile("\\{input(?::([A-Za-z0-9_.\\-]{1,64}))?}");

    private DialogText() {}

    /**
     * Replaces {@code {input:ID}} with the answer given on node ID and
     * {@code {input}} with {@code lastAnswer}; a missing answer shows as
     * {@code fallback}.
     */
    public static String applyInputs(String text, Function<String, String> answerOfNode,
                                     String lastAnswer, String fallback) {
        // Null text gives "", and text without "{input" is returned unchanged without running the
        // pattern.
        if (text == null || text.indexOf("{input") < 0) return text == null ? "" : text;
        String missing = fallback == null ? "" : fallback;
        Matcher m = INPUT_TOKEN.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        while (m.find()) {
            String node = m.group(1);
            String answer = node == null ? lastAnswer
                    : answerOfNode != null ? answerOfNode.apply(node) : null;
            // quoteReplacement keeps '$' and '\' in a typed answer literal instead of reading them
            // as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(answer != null ? answer : missing));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * The answer as it is kept: control characters and {@code { } & §} removed,
     * runs of whitespace made one space, trimmed, at most {@link #MAX_INPUT}
     * characters. Never null; "" when nothing is left.
     */
    public static String sanitizeInput(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(raw.length());
        boolean space = false;
        int count = 0;
        // Input past the 24th kept code point is never read.
        for (int i = 0; i < raw.length() && count < MAX_INPUT; ) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            // Whitespace only marks a pending space, and only after something has been kept.
            // Leading whitespace is therefore dropped, and a trailing run is never written.
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                space = out.length() > 0;
                continue;
            }
            if (Character.isISOControl(cp) || cp == '{' || cp == '}' || cp == '&' || cp == '§'
                    || Character.getType(cp) == Character.FORMAT) continue;
            if (space) {
                // A pending space is written only if a character after it still fits. With 23
                // kept, the space would take slot 24 and end the answer on a space, so it stops.
                if (count + 1 >= MAX_INPUT) break;
                out.append(' ');
                count++;
                space = false;
            }
            out.appendCodePoint(cp);
            count++;
        }
        return out.toString();
    }

    /** The shown length of {@code text} in code points; 0 for null. */
    public static int length(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length());
    }
}
