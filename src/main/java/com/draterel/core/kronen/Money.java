package com.draterel.core.kronen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * The single authority for turning Kronen amounts into integer cents and back.
 * Decimal handling exists only at the conversion, parsing and formatting
 * boundaries.
 */
public final class Money {

    /** Cents per whole Kronen (two decimal places). */
    public static final long SCALE = 100L;

    /** Upper bound: {@code 10^17} cents (a quadrillion Kronen), well below
     *  {@link Long#MAX_VALUE} so sums have headroom. */
    public static final long MAX = 100_000_000_000_000_000L;

    private Money() {}

    /** Whether a double is representable as an amount at all (finite, and
     *  within {@code 1e15} units). */
    public static boolean isRepresentable(double units) {
        if (!Double.isFinite(units)) return false;
        // 1e15 Kronen is exactly MAX in cents.
        return Math.abs(units) <= 1e15;
    }

    /** Converts finite Kronen units to cents. Rejects non-finite and values
     *  beyond the representable range. */
    public static long fromUnits(double units) {
        if (!isRepresentable(units)) {
            throw new IllegalArgumentException("not a valid amount: " + units);
        }
        // BigDecimal.valueOf goes through the double's shortest decimal text. So 2.675 rounds to
        // 268 cents rather than following its binary expansion just below 2.675.
        return fromDecimal(BigDecimal.valueOf(units));
    }

    /**
     * Converts decimal Kronen to cents, rounding HALF_UP to two decimal places.
     * Rejects null and magnitudes larger than {@link #MAX}.
     */
    public static long fromDecimal(BigDecimal units) {
        if (units == null) {
            throw new IllegalArgumentException("amount is null");
        }
        // Rounding happens before the point shift, so 12.345 becomes 12.35 and then 1235. HALF_UP
        // works on magnitude, so -0.005 becomes -1 cent.
        BigDecimal cents = units.setScale(2, RoundingMode.HALF_UP).movePointRight(2);
        if (cents.abs().compareTo(BigDecimal.valueOf(MAX)) > 0) {
            throw new IllegalArgumentException("amount too large: " + units);
        }
        // After setScale(2) and the shift the scale is 0, and the MAX check has passed, so this
        // cannot throw.
        return cents.longValueExact();
    }

    /** Converts cents to decimal Kronen with exactly two decimal places. */
    public static BigDecimal toDecimal(long cents) {
        // The cents are the unscaled value: 1234 gives 12.34, and -5 gives -0.05.
        return BigDecimal.valueOf(cents, 2);
    }

    /** Converts cents to a double amount in Kronen. */
    public static double toUnits(long cents) {
        return toDecimal(cents).doubleValue();
    }

    /** Converts whole Kronen to cents. */
    public static long ofWhole(long units) {
        // Only long overflow throws; the result is not checked against MAX.
        return Math.multiplyExact(units, SCALE);
    }

    /**
     * Rounds a cent value HALF_UP (away from zero) to whole Kronen when
     * {@code decimals} is below 2; otherwise returns the input unchanged.
     *
     * @param cents    the value in cents
     * @param decimals decimal places; below 2 the value rounds to whole Kronen,
     *                 at/above 2 the input is returned unchanged
     */
    public static long roundTo(long cents, int decimals) {
        if (decimals >= 2) return cents;
        long sign = cents < 0 ? -1 : 1;
        long abs = Math.abs(cents);
        // Rounding works on the magnitude so negatives mirror positives: 150 gives 200, 149 gives
        // 100, -150 gives -200.
        return sign * (((abs + 50) / SCALE) * SCALE);
    }

    /**
     * Adds two cent amounts and returns {@code -1} if the sum is negative,
     * exceeds {@link #MAX}, or overflows a long.
     */
    public static long addWithinLimit(long a, long b) {
        try {
            long sum = Math.addExact(a, b);
            // A valid sum is never negative, so -1 cannot be mistaken for a result.
            return sum >= 0 && sum <= MAX ? sum : -1;
        } catch (ArithmeticException e) {
            // long overflow
            return -1;
        }
    }

    /**
     * Multiplies cents by a rate. Returns -1 if the rate is null or not
     * positive, or the result exceeds {@link #MAX}. Rounds HALF_UP to cents.
     */
    public static long multiply(long cents, BigDecimal rate) {
        if (rate == null || rate.signum() <= 0) return -1;
        // The product is exact; rounding happens only in fromDecimal. For example, 333 cents at
        // rate 1.5 is 4.995, which becomes 500 cents.
        BigDecimal result = toDecimal(cents).multiply(rate);
        try {
            return fromDecimal(result);
        } catch (IllegalArgumentException | ArithmeticException e) {
            // Overflow beyond MAX (or other arithmetic error) -> -1 sentinel.
            return -1;
        }
    }

    /**
     * Parses a user-entered amount string into cents. Spaces, narrow/thin and
     * non-breaking spaces and {@code '} are stripped; afterwards only digits,
     * {@code .} and {@code ,} are accepted, at most 32 characters.
     *
     * <p>When both separators occur, the right-most one is the decimal
     * separator. A separator occurring more than once is a thousands grouping.
     * A single separator followed by exactly three digits is a grouping only
     * when it equals {@code grouping}; otherwise it is a decimal separator with
     * 1-2 fraction digits.
     *
     * @return the amount in cents, or -1 for null, blank, malformed or too
     *         large input
     */
    public static long parse(String raw, String grouping) {
        if (raw == null) return -1;
        // Leading and trailing whitespace goes first; inner spaces, no-break, narrow no-break and
        // thin spaces and apostrophes are treated as grouping marks, so "1 234,50" and "1'234.50"
        // both reach the separator logic.
        String s = raw.strip().replace(" ", "").replace("\u00A0", "")
                .replace("\u202F", "").replace("\u2009", "").replace("'", "");
        if (s.isEmpty()) return -1;
        if (s.length() > 32) return -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Signs and exponents are rejected here, so a negative amount or "1e5" always yields
            // -1 and BigDecimal only ever sees digits and one '.'.
            if (!(c >= '0' && c <= '9') && c != '.' && c != ',') return -1;
        }
        String normalized = normalizeSeparators(s, grouping);
        if (normalized == null) return -1;
        try {
            return fromDecimal(new BigDecimal(normalized));
        } catch (IllegalArgumentException | ArithmeticException e) {
            return -1;
        }
    }

    // --- internals -------------------------------------------------------

    /**
     * Normalizes the separators to a plain {@code digits.fraction} form.
     * Returns the normalized string, or null for malformed patterns.
     *
     * @param grouping the grouping separator that makes a single separator
     *                 with three trailing digits a thousands group
     */
    private static String normalizeSeparators(String s, String grouping) {
        int lastDot = s.lastIndexOf('.');
        int lastComma = s.lastIndexOf(',');
        if (lastDot < 0 && lastComma < 0) return s; // integer

        char dec;
        if (lastDot >= 0 && lastComma >= 0) {
            // both present: the right-most is the decimal separator
            dec = lastDot > lastComma ? '.' : ',';
        } else {
            char only = lastDot >= 0 ? '.' : ',';
            int occurrences = count(s, only);
            int afterLast = s.length() - s.lastIndexOf(only) - 1;
            // Multiple occurrences are a grouping. A single occurrence is a
            // grouping only with 3 trailing digits and a matching grouping
            // separator.
            boolean groupingSep = occurrences > 1
                    || (afterLast == 3 && grouping != null && grouping.equals(String.valueOf(only)));
            if (groupingSep) {
                // thousands separators only: validate groups, strip, final integer
                if (!validGroups(s, only)) return null;
                return s.replace(String.valueOf(only), "");
            }
            dec = only; // single separator, not a group -> decimal, but only 1-2 fraction digits
        }
        int decIdx = s.lastIndexOf(dec);
        String intPart = s.substring(0, decIdx);
        String frac = s.substring(decIdx + 1);
        // fraction: 1-2 digits (no further separator) and nothing else
        if (frac.isEmpty() || frac.length() > 2 || frac.indexOf('.') >= 0 || frac.indexOf(',') >= 0) return null;
        // integer part separators must be valid groups of the *other* separator
        char groupSep = dec == '.' ? ',' : '.';
        // A decimal separator appearing twice, as in "1,000,00,50" with ',' as decimal, is
        // malformed.
        if (intPart.indexOf(dec) >= 0) return null; // two decimal seps
        if (intPart.indexOf(groupSep) >= 0 && !validGroups(intPart, groupSep)) return null;
        String intNorm = intPart.replace(String.valueOf(groupSep), "");
        // A missing integer part still yields a leading digit: ",50" becomes "0.50", which is 50
        // cents.
        if (intNorm.isEmpty()) intNorm = "0";
        return intNorm + "." + frac;
    }

    /** The first group has 1-3 digits and every following group exactly 3. */
    private static boolean validGroups(String intPart, char groupSep) {
        // Limit -1 keeps trailing empty groups, so "1.234." fails the three-digit check instead of
        // passing silently.
        String[] groups = intPart.split(Pattern.quote(String.valueOf(groupSep)), -1);
        // A string without the separator is not a grouping, and a leading separator leaves group 0
        // empty.
        if (groups.length < 2 || groups[0].isEmpty() || groups[0].length() > 3) return false;
        for (int i = 1; i < groups.length; i++) {
            if (groups[i].length() != 3) return false;
        }
        return true;
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }

}
