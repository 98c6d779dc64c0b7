package com.draterel.core.kronen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Wo die Kronen haengen -- gelesen aus den Dateien, die jedes Mod ohnehin selbst schreibt.
 *
 * <p>Welche Datei welchen Preis traegt, steht hart im Code: {@link KronenSourceTable} liest je Mod
 * eine Zeile.</p>
 *
 * <p>Zwei besondere Zustaende. {@code UNKNOWN} heisst: die Datei konnte nicht gelesen werden.
 * {@code WARN} heisst: die Datei ist gelesen, der Wert laesst sich aber nicht sicher zuordnen.</p>
 */
public final class KronenSources {

    private KronenSources() {}

    public enum Direction {
        /** fliesst einem zu (Verkauf, Belohnung) */
        IN,
        /** geht zurueck (Grundstuecks-Rueckgabe, Laden-Loeschung) */
        BACK,
        /** geht weg */
        OUT
    }

    /** WARN = Datei gelesen, der Wert laesst sich aber nicht sicher zuordnen. */
    public enum State {
        ON,
        OFF,
        WARN,
        UNKNOWN
    }

    /** Art des Betrags: PERCENT traegt Kauf und Verkauf. */
    public enum Kind {
        AMOUNT,
        PER_DAY,
        PERCENT,
        RANGE,
        COUNT,
        MODE,
        NONE
    }

    /** Hinweis zu einer Zeile. */
    public enum Hint {
        NONE,
        NOTE,
        /** An, ab Werk aber aus. */
        FACTORY_OFF,
        /** An, ab Werk gibt es keine solche Quelle. */
        FACTORY_NONE,
        /** Der Wert weicht vom Werkswert ab. */
        FACTORY_VALUE
    }

    /** Eine Quelle, je nach Grad der Auskunft:
     *  <ul>
     *    <li>{@code count(n)} — existiert eine Quelle: n = Anzahl</li>
     *    <li>{@code amount(c)} — eine Summe in Cent</li>
     *    <li>{@code perDay(c)} — eine Miete in Cent je Kalendertag</li>
     *    <li>{@code range(min,max)} — eine Spanne in Cent</li>
     *    <li>{@code percent(buy,sell)} — Saetze in Basispunkten (500 = 5,00%)</li>
     *    <li>{@code mode(s)} — kein Betrag (internal/economy)</li>
     *  </ul> */
    public record Value(Kind kind, long amount, long max, String mode) {

        public static final Value NONE = new Value(Kind.NONE, 0, 0, "");

        public static Value amount(long cents) { return new Value(Kind.AMOUNT, cents, cents, ""); }
        public static Value perDay(long cents) { return new Value(Kind.PER_DAY, cents, cents, ""); }
        public static Value percent(long first, long second) { return new Value(Kind.PERCENT, first, second, ""); }
        public static Value range(long min, long max) { return new Value(Kind.RANGE, min, max, ""); }
        public static Value count(long n) { return new Value(Kind.COUNT, n, n, ""); }
        public static Value mode(String mode) { return new Value(Kind.MODE, 0, 0, mode == null ? "" : mode); }

        public boolean positive() {
            // MODE and NONE are never positive. A PERCENT value is positive if either rate is; a
            // RANGE value is positive if its max is.
            return kind != Kind.MODE && kind != Kind.NONE && Math.max(amount, max) > 0;
        }
    }

    /** Eine Zeile des Berichts.
     *  @param id stabil, snake_case.
     *  @param hubKey Schluessel der zugehoerigen Hub-Seite. */
    public record Row(String id, String plugin, Direction direction, State state, Value value,
                      String hubKey, boolean defaultOn, Value defaultValue, String note) {

        /** Der Hinweis zur Zeile: Notiz, Abweichung vom Werkszustand oder vom Werkswert. */
        public Hint hint() {
            // A note takes precedence over every factory comparison; shops_delete carries "half"
            // and therefore always shows NOTE.
            if (note != null) return Hint.NOTE;
            // For a COUNT row, ON against a factory default of off means the factory ships no such
            // source at all.
            if (state == State.ON && !defaultOn)
                return value.kind() == Kind.COUNT ? Hint.FACTORY_NONE : Hint.FACTORY_OFF;
            // Counts, NONE and UNKNOWN rows are never compared with the factory value. Record
            // equality also compares kind, so perDay(x) differs from amount(x).
            if (state != State.UNKNOWN && value.kind() != Kind.COUNT && value.kind() != Kind.NONE
                && !value.equals(defaultValue))
                return Hint.FACTORY_VALUE;
            return Hint.NONE;
        }
    }

    /** Alle Zeilen plus die Arbitrage-Warnungen. */
    public record Report(List<Row> rows, List<KronenArbitrage.Warning> warnings) {

        public List<Row> of(Direction d) {
            return rows.stream().filter(r -> r.direction() == d).toList();
        }

        public long countOn(Direction d) {
            return rows.stream().filter(r -> r.direction() == d && r.state() == State.ON).count();
        }
    }

    /** Eine Aenderung: Zeile, Mod und Wert. */
    public record Change(String rowId, String plugin, Value value) {}

    /** Der Dateizugriff — reine I/O, ohne eine einzige Regel. */
    public interface Files {
        boolean installed(String modId);

        /** Eine Datei im Ordner eines Mods. */
        Read read(String folder, String file);

        /** Alle Dateien in folder/dir. */
        List<Read> readAll(String folder, String dir);
    }

    /** Ergebnis eines Lesevorgangs: fehlend, kaputt oder JSON. Eine fehlende Datei gilt als leeres
     *  Objekt. */
    public record Read(JsonElement json, boolean missing, boolean broken) {

        public static final Read MISSING = new Read(null, true, false);
        public static final Read BROKEN = new Read(null, false, true);

        public static Read of(JsonElement json) {
            // A null element is treated as a broken file, not as a missing one.
            return json == null ? BROKEN : new Read(json, false, false);
        }

        JsonObject object() {
            // Only a missing file becomes an empty object, so readers fall back to their defaults.
            // A broken file or non-object JSON throws.
            if (broken || (json != null && !json.isJsonObject())) throw new KronenJson.Unreadable("not a JSON object");
            return json == null ? new JsonObject() : json.getAsJsonObject();
        }
    }

    /** Was ein Leser unter den Haenden hat: Dateizugriff, Ordner des Mods und die Hauptwaehrung. */
    static final class Ctx {
        final Files files;
        final String folder;
        /** Prueft, ob eine Waehrungs-ID die Hauptwaehrung ist. */
        final Predicate<String> mainCurrency;

        Ctx(Files files, String folder, Predicate<String> mainCurrency) {
            this.files = files;
            this.folder = folder;
            this.mainCurrency = mainCurrency;
        }

        JsonObject config() { return files.read(folder, "config.json").object(); }
        JsonObject file(String path) { return files.read(folder, path).object(); }

        /** Alle Dateien eines Ordners als JSON; eine unlesbare Datei wirft. */
        List<JsonElement> folderJson(String dir) {
            List<JsonElement> out = new ArrayList<>();
            for (Read r : files.readAll(folder, dir)) {
                // Non-object JSON such as an array is accepted here; only broken files throw.
                if (r.broken() || r.json() == null) throw new KronenJson.Unreadable(dir + " holds a file that cannot be read");
                out.add(r.json());
            }
            return out;
        }

        /** Alle Dateien eines Ordners als Objekte; eine Datei, die kein Objekt ist, wirft. */
        List<JsonObject> folderObjects(String dir) {
            List<JsonObject> out = new ArrayList<>();
            for (Read r : files.readAll(folder, dir)) out.add(r.object());
            return out;
        }
    }

    /** Zustand und Wert einer gelesenen Quelle. */
    record Result(State state, Value value) {
        static Result of(boolean on, Value value) { return new Result(on ? State.ON : State.OFF, value); }
    }

    record Spec(String id, String plugin, Direction direction, String hubKey,
                         boolean defaultOn, Value defaultValue, String note, Function<Ctx, Result> read) {}

    /** Der Datenordner eines Mods. */
    static String folderOf(String plugin) { return "draterel_" + plugin; }

    /** Liest die Zeilen aller installierten Mods; ein Lesefehler macht die Zeile UNKNOWN statt die
     *  Ansicht abstuerzen zu lassen. */
    public static Report evaluate(Files files, Predicate<String> mainCurrency) {
        List<Row> rows = new ArrayList<>();
        for (Spec spec : KronenSourceTable.SPECS) {
            // Rows of mods that are not installed are left out of the report entirely; they are
            // not listed as OFF.
            if (!files.installed(spec.plugin())) continue;
            Result result;
            try {
                // Each reader gets a fresh Ctx on the folder of its own mod.
                result = spec.read().apply(new Ctx(files, folderOf(spec.plugin()), mainCurrency));
            } catch (KronenJson.Unreadable | IllegalStateException | ClassCastException
                    | UnsupportedOperationException e) {
                // Unlesbare oder unerwartet geformte Datei: die Zeile ist UNKNOWN, nicht OFF.
                result = new Result(State.UNKNOWN, Value.NONE);
            }
            rows.add(new Row(spec.id(), spec.plugin(), spec.direction(), result.state(), result.value(),
                spec.hubKey(), spec.defaultOn(), spec.defaultValue(), spec.note()));
        }
        // The rows are handed out unmodifiable; the arbitrage warnings are read independently of
        // them.
        return new Report(List.copyOf(rows), KronenArbitrage.find(files, mainCurrency));
    }

    /** Hoechstens max Aenderungen aus aktiven Zeilen mit positivem Wert: erst Ausgaenge, dann
     *  Eingaenge. Die Rueckgaben bleiben aussen vor. */
    public static List<Change> changes(Report report, int max) {
        List<Change> out = new ArrayList<>();
        // Outgoing rows come first, so they are kept when max cuts the list. Within a direction,
        // table order decides.
        for (Direction d : List.of(Direction.OUT, Direction.IN)) {
            for (Row r : report.of(d)) {
                if (r.state() != State.ON || !r.value().positive()) continue;
                // The loop runs on past max; changesLeftOut() reports how many were dropped. A max
                // of zero or less yields an empty list.
                if (out.size() < max) out.add(new Change(r.id(), r.plugin(), r.value()));
            }
        }
        return List.copyOf(out);
    }

    /** Wie viele aktive Ein- und Ausgaenge ueber max hinausgehen. */
    public static int changesLeftOut(Report report, int max) {
        int all = 0;
        for (Row r : report.rows())
            if (r.direction() != Direction.BACK && r.state() == State.ON && r.value().positive()) all++;
        return Math.max(0, all - max);
    }
}
