package com.draterel.core.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Ränder-/Zeilen-Mathematik für Beschriftungen.
 *
 * KEIN UI hier, nur Zahlen. Die Breiten/Budgets kommen vom Aufrufer, hier nur die
 * Entscheidung: Was steht in welcher Reihe, ab welchem Zeichen bricht ein Name ab.
 */
public final class RowFit {

    /** Markiert einen abgeschnittenen Namen. */
    public static final String ELLIPSIS = "…";

    private RowFit() {}

    /**
     * Legt Marken der Reihe nach in Reihen; passt eine nicht mehr in die aktuelle
     * Reihe, beginnt sie eine neue.
     *
     * @param widths   Breiten in Marken-Reihenfolge.
     * @param rowWidth nutzbare Breite pro Reihe (px).
     * @param gap      px zwischen zwei Marken.
     * @return Reihen mit Indizes in Eingangsreihenfolge (leer bei leeren `widths`).
     */
    public static List<List<Integer>> pack(List<Integer> widths, int rowWidth, int gap) {
        List<List<Integer>> rows = new ArrayList<>();
        List<Integer> row = new ArrayList<>();
        int used = 0;
        for (int i = 0; i < widths.size(); i++) {
            int w = widths.get(i);
            // The first mark of a row pays no gap. Widths 40 and 30, with gap 5 and rowWidth 80,
            // need 40 + 5 + 30 = 75 and share a row.
            int need = row.isEmpty() ? w : used + gap + w;
            // Only a non-empty row is closed, so a mark wider than rowWidth still gets a row of
            // its own and is not dropped.
            if (!row.isEmpty() && need > rowWidth) {
                rows.add(row);
                row = new ArrayList<>();
                need = w;
            }
            row.add(i);
            used = need;
        }
        if (!row.isEmpty()) rows.add(row);
        return rows;
    }

    /**
     * Weist Marken feste Slots in Reihen zu. Eine Reihe ist voll, wenn ihre Slots
     * belegt sind oder die nächste Marke nicht mehr in `rowWidth` passt; dann geht es
     * in der nächsten Reihe weiter. Marken jenseits der letzten Reihe werden verworfen.
     *
     * @param rowSlots Slots pro Reihe, oben nach unten.
     * @return Slotindex je Marke (-1 = verworfen), gleiche Reihenfolge wie `widths`.
     */
    public static int[] slots(List<Integer> widths, int rowWidth, int gap, int... rowSlots) {
        int[] out = new int[widths.size()];
        int row = 0;
        int first = 0;     // Indexbasis der aktuellen Reihe
        int inRow = 0;     // belegte Slots der aktuellen Reihe
        int used = 0;      // Pixel-Accumulator, gleiche Formel wie pack
        for (int i = 0; i < widths.size(); i++) {
            int w = widths.get(i);
            // Volle Reihe oder zu breit: in die nächste Reihe wechseln.
            boolean full = row < rowSlots.length && inRow >= rowSlots[row];
            // The next row starts after the full slot count of this row, even if fewer slots were
            // used. With rowSlots 4, 3 the second row always starts at slot 4.
            if (inRow > 0 && (full || used + gap + w > rowWidth)) {
                first += rowSlots[row];
                row++;
                inRow = 0;
                used = 0;
            }
            // Past the last row, or on a row with 0 slots, the mark gets -1. inRow then stays 0,
            // so the row never advances and every later mark is dropped too.
            if (row < rowSlots.length && rowSlots[row] > 0) {
                out[i] = first + inRow;
                used = inRow == 0 ? w : used + gap + w;
                inRow++;
            } else {
                out[i] = -1;
            }
        }
        return out;
    }

    /** Zeile eines Slots innerhalb `rowSlots`; -1 wenn keiner. */
    public static int rowOf(int slot, int... rowSlots) {
        if (slot < 0) return -1;
        int first = 0;
        for (int r = 0; r < rowSlots.length; r++) {
            // Slot ranges add up row by row. With rowSlots 4, 3, slots 0–3 are row 0, slots 4–6
            // are row 1, and 7 and up give -1.
            if (slot < first + rowSlots[r]) return r;
            first += rowSlots[r];
        }
        return -1;
    }

    /** Reihen, die ein `slots`-Ergebnis tatsächlich belegt. */
    public static int rowsUsed(int[] slots, int... rowSlots) {
        int rows = 0;
        // A dropped mark (-1) gives rowOf -1 and so counts as 0 rows. An empty array gives 0.
        for (int s : slots) rows = Math.max(rows, rowOf(s, rowSlots) + 1);
        return rows;
    }

    /**
     * Wie viele Marken (von vorne) in `room` passen. Passen nicht alle, muss neben den
     * behaltenen noch die Breite des Rest-Hinweises (`more` für die Anzahl der
     * weggelassenen) samt Abstand Platz finden.
     *
     * @return Anzahl der behaltenen Marken; 0, wenn keine passt.
     */
    public static int fit(List<Integer> widths, int room, int gap,
                          IntUnaryOperator more) {
        int n = widths.size();
        if (total(widths, n, gap) <= room) return n;
        // k stops at 1, so if not even one mark fits beside the hint the result is 0. Take widths
        // 30, 30, 30, gap 5, room 80 and a 10 px hint: all three need 100, while two need 65 + 5 +
        // 10 = 80 and are kept.
        for (int k = n - 1; k > 0; k--) {
            if (total(widths, k, gap) + gap + more.applyAsInt(n - k) <= room) return k;
        }
        return 0;
    }

    /**
     * Behält die Marke `keep` immer (falls gültig) und dazu in Eingangsreihenfolge
     * jede weitere, die noch in `keepRoom` Pixel passt.
     *
     * @return zu behaltende Indizes in Eingangsreihenfolge.
     */
    public static List<Integer> keep(List<Integer> widths, int keep, int keepRoom, int gap) {
        boolean kept = keep >= 0 && keep < widths.size();
        // left goes negative when the kept mark alone is wider than keepRoom. It is kept anyway,
        // and nothing else fits.
        int left = kept ? keepRoom - widths.get(keep) : keepRoom;
        int count = kept ? 1 : 0;
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < widths.size(); i++) {
            if (i == keep) {
                out.add(i);
                continue;
            }
            // Once anything is counted, including the kept mark, each further mark pays one gap.
            int need = widths.get(i) + (count > 0 ? gap : 0);
            if (need <= left) {
                left -= need;
                count++;
                out.add(i);
            }
        }
        return out;
    }

    /**
     * Schneidet zeichengenau (Codepoints) ab und hängt {@link #ELLIPSIS} an; ein
     * Zeichen Platz bleibt für die Ellipse reserviert.
     *
     * @param per Pixel je Zeichen.
     * @param pad fester Rand in Pixeln.
     */
    public static String cut(String text, int maxPx, double per, int pad) {
        String s = text == null ? "" : text;
        // Counting code points keeps surrogate pairs whole, so offsetByCodePoints never splits
        // one.
        int chars = s.codePointCount(0, s.length());
        if (pad + chars * per <= maxPx) return s;
        // One character is reserved for the ellipsis. maxPx 100, pad 10 and per 8 give floor(90 /
        // 8) - 1 = 10 code points.
        int keep = (int) Math.floor((maxPx - pad) / per) - 1;
        if (keep <= 0) return ELLIPSIS;
        // Trailing blanks are stripped before the ellipsis, so fewer than keep characters may
        // remain.
        return s.substring(0, s.offsetByCodePoints(0, keep)).stripTrailing() + ELLIPSIS;
    }

    private static int total(List<Integer> widths, int k, int gap) {
        int sum = 0;
        for (int i = 0; i < k; i++) sum += widths.get(i);
        // k marks have k - 1 gaps, and k = 0 adds none.
        return sum + Math.max(0, k - 1) * gap;
    }
}
