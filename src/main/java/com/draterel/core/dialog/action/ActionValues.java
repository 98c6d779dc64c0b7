package com.draterel.core.dialog.action;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prüft die <b>Form</b> der Werte von Aktionen (Item-Mengen, Münzbeträge, Koordinaten, Fakten).
 */
public final class ActionValues {

    /** Obergrenze einer Item-Menge. */
    public static final int MAX_ITEMS = 9999;
    /** Obergrenze eines Münzbetrags. */
    public static final long MAX_COINS = 1_000_000_000L;
    /** Obergrenze des Betrags einer Koordinate. */
    public static final double MAX_COORD = 30_000_000d;
    /** Obergrenze der Länge eines Fakten-Werts. */
    public static final int MAX_FACT_VALUE = 64;

    /**
     * An ID has at most 96 characters and cannot start with ':', '.' or '-'.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_:.\\-]{0,95}");
    /**
     * A fact name has at most 48 characters and, unlike an ID, no ':'.
     */
    private static final Pattern FACT_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.\\-]{0,47}");
    /** {@code NAME ANZAHL} / {@code NAME×ANZAHL} / {@code NAME xANZAHL} */
    private static final Pattern ITEM_AMOUNT =
            Pattern.compile("^(\\S+?)(?:\\s*[×*]\\s*|\\s+[xX]\\s*|\\s+)(\\d{1,6})$");
    /** {@code ANZAHL NAME} / {@code ANZAHL×NAME} / {@code ANZAHLx NAME} */
    private static final Pattern AMOUNT_ITEM =
            Pattern.compile("^(\\d{1,6})(?:\\s*[×*]\\s*|\\s*[xX]\\s+|\\s+)(\\S+)$");

    public record ItemAmount(String itemId, int amount) {}
    public record Coins(long amount, String currency) {}
    public record Coords(double x, double y, double z) {}
    public record Fact(String name, String value) {}

    private ActionValues() {
        /* Hilfsklasse — keine Instanzen. */
    }

    /** Passt {@code value} (getrimmt) auf das ID-Muster. */
    public static boolean isId(String value) {
        return value != null && ID.matcher(value.trim()).matches();
    }

    /**
     * {@code NAME}, {@code NAME ANZAHL} oder {@code ANZAHL NAME} → Art + Menge (fehlt die Menge: 1).
     * {@code null}, wenn es keine gültige ID gibt oder die Menge außerhalb 1..{@value MAX_ITEMS} liegt.
     */
    public static ItemAmount item(String value) {
        if (value == null) return null;
        String v = value.trim();
        if (v.isEmpty()) return null;
        Matcher m = ITEM_AMOUNT.matcher(v);
        // The name-first form is tried before the count-first form. Every form needs a separator,
        // so "stone3" matches neither and becomes the whole ID "stone3" with amount 1.
        if (m.matches() && isId(m.group(1))) return withAmount(m.group(1), m.group(2));
        m = AMOUNT_ITEM.matcher(v);
        if (m.matches() && isId(m.group(2))) return withAmount(m.group(2), m.group(1));
        return isId(v) ? new ItemAmount(v, 1) : null;
    }

    private static ItemAmount withAmount(String id, String digits) {
        // At most six digits reach this parse, so it cannot overflow. 0 or 12000 give null rather
        // than being clamped.
        int amount = Integer.parseInt(digits);
        return amount >= 1 && amount <= MAX_ITEMS ? new ItemAmount(id, amount) : null;
    }

    /**
     * {@code BETRAG [WÄHRUNG]}. {@code null}, wenn der Betrag keine ganze Zahl in
     * 1..{@value MAX_COINS} ist, die Währung kein ID-Wort oder es mehr als zwei Worte sind.
     */
    public static Coins coins(String value) {
        if (value == null) return null;
        String[] parts = value.trim().split("\\s+");
        // Splitting a blank string yields one empty part, which the isEmpty check rejects.
        if (parts.length == 0 || parts.length > 2 || parts[0].isEmpty()) return null;
        long amount;
        try {
            // parseLong also takes a sign: "+5" passes, and "-5" fails the range check below.
            amount = Long.parseLong(parts[0]);
        } catch (NumberFormatException e) {
            return null;
        }
        if (amount < 1 || amount > MAX_COINS) return null;
        String currency = parts.length == 2 ? parts[1] : null;
        if (currency != null && !isId(currency)) return null;
        return new Coins(amount, currency);
    }

    /** {@code x y z} — durch Leerzeichen/Komma/Semikolon getrennt. {@code null}, wenn nicht genau 3 endliche Zahlen in ±{@value MAX_COORD}. */
    public static Coords coords(String value) {
        if (value == null) return null;
        // Separators may repeat: "1, 2 ;3" gives three parts. A leading comma leaves an empty
        // first part and fails the count check.
        String[] parts = value.trim().split("[\\s,;]+");
        if (parts.length != 3) return null;
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) {
            try {
                c[i] = Double.parseDouble(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            // parseDouble accepts "NaN" and "Infinity", so the finiteness test is needed as well
            // as the bound.
            if (!Double.isFinite(c[i]) || Math.abs(c[i]) > MAX_COORD) return null;
        }
        return new Coords(c[0], c[1], c[2]);
    }

    /**
     * {@code NAME} oder {@code NAME=WERT}; ein nackter {@code NAME} meint {@code =true}.
     * Der Name wird kleingeschrieben, aus dem Wert werden Steuer- und Code-Zeichen entfernt.
     * {@code null}, wenn der Name nicht aufs Namensmuster passt oder der Wert leer/zu lang ist.
     */
    public static Fact fact(String value) {
        if (value == null) return null;
        String v = value.trim();
        int eq = v.indexOf('=');
        String name = (eq < 0 ? v : v.substring(0, eq)).trim();
        // Only the first '=' splits, so "a=b=c" gives value "b=c". The value is cleaned before the
        // empty check, so one made only of stripped characters is rejected.
        String val = eq < 0 ? "true" : clean(v.substring(eq + 1).trim());
        if (!FACT_NAME.matcher(name).matches() || val.isEmpty() || val.length() > MAX_FACT_VALUE) return null;
        return new Fact(name.toLowerCase(Locale.ROOT), val);
    }

    /** Entfernt Steuerzeichen sowie {@code {}, {@code }}, {@code &} und {@code §}. */
    static String clean(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length();) {
            // Walking by code point keeps surrogate pairs whole.
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isISOControl(cp) || cp == '{' || cp == '}' || cp == '&' || cp == '§') continue;
            out.appendCodePoint(cp);
        }
        return out.toString().trim();
    }

    /** Ganze Zahlen ohne {@code .0}. */
    public static String number(double v) {
        // 3.0 gives "3", -0.0 gives "0", and 2.5 gives "2.5".
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }
}
