package com.draterel.core.shop.view;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reine Regeln der Shop-Oberfläche — Paginierung, Beträge, Füllungen,
 * Sperr-Logik, Uhrzeit. {@code public static}, kein Spiel-Zugriff, kein
 * {@code UICommandBuilder}. {@link ShopUi} setzt nur noch, was hier entschieden ist.
 */
public final class ShopModel {

    /** Angebotskarten je Seite. */
    public static final int CARDS_PER_PAGE = 9;

    /** Verkaufszeilen je Seite. */
    public static final int ROWS_PER_PAGE = 7;

    /** Plätze der Kategorie-Pillen. */
    public static final int MAX_PILLS = 7;

    /** Höchstmenge je Kauf bei Mehrfachkauf. */
    public static final int MAX_BUNDLES = 64;

    /** Obergrenze der Verkaufsmenge. */
    public static final int MAX_SELL = 9999;

    private ShopModel() {}

    // ───────────────────────────── Paginierung ─────────────────────────────

    /** Anzahl der Seiten bei {@code count} Einträgen zu je {@code perPage}. Nie < 1. */
    public static int pages(int count, int perPage) {
        // Empty lists and bad page sizes still count as one page, so page indexes stay valid. 15
        // entries at 7 per page give (15 + 6) / 7 = 3.
        if (perPage <= 0 || count <= 0) {
            return 1;
        }
        return (count + perPage - 1) / perPage;
    }

    /** Klemmt eine Seitennummer auf den gültigen Bereich. */
    public static int clampPage(int page, int count, int perPage) {
        // The result lies in [0, pages - 1]. Since pages is at least 1, it is never negative.
        return Math.max(0, Math.min(page, pages(count, perPage) - 1));
    }

    /** Die Seite {@code page} aus {@code list} (tolerant gegen veraltete Nummern), sonst leer. */
    public static <T> List<T> slice(List<T> list, int page, int perPage) {
        if (list == null || list.isEmpty() || perPage <= 0) {
            return List.of();
        }
        int p = clampPage(page, list.size(), perPage);
        int from = p * perPage;
        int to = Math.min(list.size(), from + perPage);
        // Returns a view backed by the input list, not a copy. Changing the list's size afterwards
        // invalidates it.
        return list.subList(from, to);
    }

    /**
     * Eindeutige, getrimmte Kategorien in Reihenfolge der ersten Verwendung,
     * höchstens {@code max} Stück. Leere Einträge zählen nicht.
     */
    public static List<String> categories(List<String> itemCategories, int max) {
        Set<String> seen = new LinkedHashSet<>();
        if (itemCategories != null) {
            for (String c : itemCategories) {
                if (c != null && !c.isBlank()) {
                    // Trimming happens before deduplication, so " ores" and "ores" count once, at
                    // the position of the first.
                    seen.add(c.trim());
                    // Duplicates do not grow the set, so the scan goes on until max distinct names
                    // are found.
                    if (seen.size() >= max) {
                        break;
                    }
                }
            }
        }
        return new ArrayList<>(seen);
    }

    /** {@code null}-Filter heißt „alle Einträge". */
    public static boolean inCategory(String itemCategory, String filter) {
        if (filter == null) {
            return true;
        }
        // Only the item side is trimmed. The filter must already be trimmed, as names from
        // categories() are.
        return itemCategory != null && itemCategory.trim().equals(filter);
    }

    // ───────────────────────────── Limit & Füllung ─────────────────────────────

    /**
     * Wie viele noch möglich sind. {@code -1} = kein Limit.
     *
     * <p>{@code done} kann den Grenzwert überschreiten; das Ergebnis wird auf 0 geklemmt.
     */
    public static int left(int limit, int done) {
        if (limit <= 0) {
            return -1;
        }
        // Negative counts are read as 0. Limit 10 with 12 done gives 0, and limit 0 gives -1.
        return Math.max(0, limit - Math.max(0, done));
    }

    /**
     * Wie breit ein Balken bei {@code done} von {@code limit} auf {@code innerWidth}
     * Pixeln sein muss. 0, wenn nichts verbraucht, kein Limit oder kein Platz.
     *
     * <p>Ein begonnener Verbrauch bekommt immer mindestens 1, übererfüllte werden
     * auf das Limit geklemmt.
     */
    public static int fill(int done, int limit, int innerWidth) {
        if (limit <= 0 || done <= 0 || innerWidth <= 0) {
            return 0;
        }
        // Multiplied in long so the product cannot overflow. 1 of 200 on 170 px computes 0 and is
        // raised to 1.
        long w = (long) innerWidth * Math.min(done, limit) / limit;
        return (int) Math.max(1L, w);
    }

    // ───────────────────────────── Kaufmodus ─────────────────────────────

    /**
     * Was der Kauf beim Klick tut: Ware passt, Inventar voll, oder ein Dienst
     * (Befehl), für den Platz keine Rolle spielt.
     */
    public enum Fit { FITS, FULL, SERVICE }

    /**
     * Wie der Kauf einzuordnen ist.
     *
     * @param command    der Kauf führt nur einen Befehl aus
     * @param fitBundles wie viele Pakete ins Inventar passen
     */
    public static Fit fit(boolean command, int fitBundles) {
        if (command) {
            return Fit.SERVICE;
        }
        return fitBundles > 0 ? Fit.FITS : Fit.FULL;
    }

    /**
     * Wie oft gerade gekauft werden kann: begrenzt durch Mehrfachkauf,
     * Restlimit, Guthaben und (bei Ware) freien Platz.
     */
    public static int buyMax(int left, long balance, long unitCost, int fitBundles, boolean command, boolean multiple) {
        // Services and single-purchase offers allow at most one.
        long max = (command || !multiple) ? 1 : MAX_BUNDLES;
        // -1 means no limit and sets no cap.
        if (left >= 0) {
            max = Math.min(max, left);
        }
        if (unitCost > 0) {
            // A negative balance counts as 0, and a zero unit cost leaves the balance out. A
            // balance of 250 at 40 each allows 6.
            max = Math.min(max, Math.max(0L, balance) / unitCost);
        }
        // A negative fitBundles sets no cap. Services ignore inventory space.
        if (!command && fitBundles >= 0) {
            max = Math.min(max, fitBundles);
        }
        return (int) Math.max(0L, max);
    }

    /** Den Mengenwähler von {@code qty} in {@code [1, max]} halten (bei 0 nichts kaufbar). */
    public static int clampQty(int qty, int max) {
        if (max <= 0) {
            return 0;
        }
        // A quantity of 0 or below is raised to 1 whenever anything is buyable.
        return Math.max(1, Math.min(qty, max));
    }

    /** Gesamtpreis für {@code qty} Einheiten à {@code unit}, gegen Überlauf geklemmt. */
    public static long total(int qty, long unit) {
        if (qty <= 0 || unit <= 0) {
            return 0;
        }
        try {
            // The int quantity is widened to long. On overflow the sum saturates at Long.MAX_VALUE
            // instead of wrapping.
            return Math.multiplyExact(qty, unit);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    // ──────────────────────────── Sperre ────────────────────────────

    /** Warum ein Angebot gerade nicht kaufbar ist, in Prüfreihenfolge. */
    public enum Block {
        NONE,
        /** Ein Kauf läuft noch. */
        PENDING,
        /** Das Limit ist aufgebraucht. */
        SOLD_OUT,
        /** Keine Berechtigung. */
        NO_PERMISSION,
        /** Das Angebot ist gerade nicht verfügbar. */
        UNAVAILABLE,
        /** Kein Platz und Bezahlen macht keinen frei. */
        FULL,
        /** Das Guthaben reicht nicht. */
        NO_FUNDS
    }

    /**
     * @param permitted        der Spieler darf das Angebot kaufen
     * @param available        das Angebot ist gerade verfügbar
     * @param fit              Einordnung aus {@link #fit}
     * @param payingFreesSpace Bezahlen gibt Platz frei, sodass ein volles Inventar nicht sperrt
     */
    public static Block buyBlock(boolean pending, int left, boolean permitted, boolean available,
            Fit fit, boolean payingFreesSpace, long balance, long unitCost) {
        // The first matching reason wins, in enum order. Reordering these checks changes which
        // reason players see.
        if (pending) {
            return Block.PENDING;
        }
        // Only an exact 0 counts as sold out, since -1 means unlimited.
        if (left == 0) {
            return Block.SOLD_OUT;
        }
        if (!permitted) {
            return Block.NO_PERMISSION;
        }
        if (!available) {
            return Block.UNAVAILABLE;
        }
        if (fit == Fit.FULL && !payingFreesSpace) {
            return Block.FULL;
        }
        // Funds are checked for one unit only, not for the chosen quantity.
        if (unitCost > 0 && balance < unitCost) {
            return Block.NO_FUNDS;
        }
        return Block.NONE;
    }

    /** Fehlender Betrag bis zu den Stückkosten, nie negativ. */
    public static long missing(long balance, long unitCost) {
        // A balance of 30 against a cost of 50 gives 20. A negative balance counts as 0.
        return Math.max(0, unitCost - Math.max(0, balance));
    }

    // ───────────────────────────── Karten-Hinweis ─────────────────────────────

    /** Der Mini-Chip an einer Angebotskarte. */
    public enum Note { NONE, SOLD_OUT, LOCKED, INSTANT, LEFT_TODAY }

    /** Hinweis einer Karte: ausverkauft, gesperrt, sofort (Befehl) oder Restlimit. */
    public static Note cardNote(boolean command, boolean permitted, int left) {
        // Sold out outranks locked, and both outrank the service note. Unlimited goods get no
        // chip.
        if (left == 0) {
            return Note.SOLD_OUT;
        }
        if (!permitted) {
            return Note.LOCKED;
        }
        if (command) {
            return Note.INSTANT;
        }
        if (left > 0) {
            return Note.LEFT_TODAY;
        }
        return Note.NONE;
    }

    // ──────────────────────────── Verkaufen ────────────────────────────

    /** Wie viel verkaufbar ist: Bestand, gedeckelt auf {@link #MAX_SELL} und das Restlimit. */
    public static int sellMax(int have, int left) {
        // 12000 carried with 500 left gives 500. Without a limit the cap is 9999.
        int max = Math.min(Math.max(0, have), MAX_SELL);
        if (left >= 0) {
            max = Math.min(max, left);
        }
        return max;
    }

    /** Warum ein Item gerade nicht verkaufbar ist. */
    public enum SellBlock { NONE, NOT_CARRIED, LIMIT }

    public static SellBlock sellBlock(int have, int left) {
        // Not carrying the item wins over a used-up limit.
        if (have <= 0) {
            return SellBlock.NOT_CARRIED;
        }
        if (left == 0) {
            return SellBlock.LIMIT;
        }
        return SellBlock.NONE;
    }

    public static boolean sellable(int have, int left) {
        return sellBlock(have, left) == SellBlock.NONE;
    }

    // ─────────────────────────── Pixelbreiten ───────────────────────────

    /** Geschätzte Breite eines Tabs aus der Zeichenzahl des Labels. */
    public static int tabWidth(String label) {
        int len = label == null ? 0 : label.length();
        // A 5-character label gives 14 + ceil(48.0) + 8 + 24 + 10 = 104 pixels.
        return 14 + (int) Math.ceil(len * 9.6) + 8 + 24 + 10;
    }

    /** Geschätzte Breite einer Pille aus der Zeichenzahl, mindestens 44. */
    public static int pillWidth(String label) {
        int len = label == null ? 0 : label.length();
        // 2 characters give 22 + ceil(16.4) = 39, which is raised to the minimum of 44.
        return Math.max(44, 22 + (int) Math.ceil(len * 8.2));
    }

    /** Geschätzte Breite eines Chips aus der Zeichenzahl, mindestens 30. */
    public static int chipWidth(String label) {
        int len = label == null ? 0 : label.length();
        // 6 characters give 14 + 42 = 56.
        return Math.max(30, 14 + (int) Math.ceil(len * 7.0));
    }

    /**
     * Geschätzte Pixelbreite einer Zahlzeile, damit die Einheit direkt dahinter liegt.
     */
    public static int numberWidth(String text, int fontSize) {
        int len = text == null ? 0 : text.length();
        // "28,760" at font size 20 gives ceil(6 × 20 × 0.62) + 2 = 75 + 2 = 77.
        return (int) Math.ceil(len * fontSize * 0.62) + 2;
    }

    /** Dreistellig gruppieren: {@code 28760} mit {@code "."} → {@code 28.760}. */
    public static String group(long value, String sep) {
        String digits = Long.toString(Math.abs(value));
        StringBuilder out = new StringBuilder();
        // Size of the first group: 28760 has 5 digits, so the first separator goes after 2. A null
        // separator leaves the digits ungrouped.
        int lead = digits.length() % 3;
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (i - lead) % 3 == 0 && sep != null) {
                out.append(sep);
            }
            out.append(digits.charAt(i));
        }
        return (value < 0 ? "-" : "") + out;
    }

    // ──────────────────────────── Tageslimit ────────────────────────────

    /**
     * Restzeit bis zur nächsten Mitternacht.
     *
     * @return {@code {Stunden, Minuten}}
     */
    public static int[] untilMidnight(LocalDateTime now) {
        LocalDateTime midnight = now.toLocalDate().plusDays(1).atStartOfDay();
        // Minutes are truncated, so 23:59:30 yields {0, 0} and 22:15 yields {1, 45}.
        long minutes = Math.max(0, Duration.between(now, midnight).toMinutes());
        return new int[] {(int) (minutes / 60), (int) (minutes % 60)};
    }

    /** Zwei Ziffern: {@code 9} → {@code "09"}. */
    public static String twoDigits(int n) {
        // Negative numbers come out as "00".
        return n < 10 ? "0" + Math.max(0, n) : String.valueOf(n);
    }

    /** Ein Kategoriename als Anzeigename — {@code "brighty_ores"} → {@code "Brighty ores"}. */
    public static String prettyCategory(String category) {
        if (category == null || category.isBlank()) {
            return "";
        }
        String s = category.trim().replace('_', ' ').replace('-', ' ');
        // Only the first character is uppercased, and the rest keeps its case.
        return s.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + s.substring(1);
    }
}
