package com.draterel.core.citizen.admin;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Tek bir NPC'nin düzenlenebilir alanlarının <b>değeri</b>.
 *
 * <h3>Tasarım</h3>
 * <ul>
 *   <li>Alan kümesi {@link NpcField} enum'undan gelir — alan başına sabit
 *       kısayollar yoktur; {@link #text(NpcField)} / {@link #with}
 *       gibi tipli erişicilerle okunur ve yazılır.</li>
 *   <li><b>Ham</b> metin tutulur (örn. yarıçap "3.5" metin olarak kalır).</li>
 *   <li><b>Tip-güvenli boş değer:</b> metin→"", bool→false, int→0, liste/harita→boş.
 *       Yani her alan için daima bir değer vardır.</li>
 * </ul>
 *
 * <p>Immutable: {@link #with}/{@link #withAll} yeni form döner.</p>
 */
public final class NpcForm {

    private final Map<NpcField, Object> values;

    // ======================= Yapısal alan şekilleri =======================

    /** Bir rota durağı. */
    public record Waypoint(double x, double y, double z, float rotY, float pause) {}

    /** Bir diyalog bağlantısı; koşul isteğe bağlıdır. */
    public record DialogLink(String id, Condition condition) {
        /** Bağlantının bir koşulu var mı. */
        public boolean conditional() { return condition != null; }
    }

    /** Bağlantıya bağlı koşul (varsa). */
    public record Condition(String type, String value, boolean negate) {}

    /** Bir etkileşim hücresi — yapısal komut biçimi. */
    public record Command(String text, boolean console) {}

    /** Bir animasyon hücresi. */
    public record Animation(String trigger, String name, int slot, float interval,
                            float range, boolean stop, float stopTime, String stopAnim) {}

    /** Bir tepki hücresi. */
    public record Reaction(String type, String value, float range, int cooldown,
                           boolean enter, boolean exit) {
        /** Tepki türü komut ise true. */
        public boolean console() { return "command".equals(type); }
    }

    private NpcForm(EnumMap<NpcField, Object> values) {
        // Every caller passes a freshly built map that nothing else holds, so wrapping it keeps
        // the form immutable.
        this.values = Collections.unmodifiableMap(values);
    }

    /** Tüm alanları tip-güvenli boş değerle dolduran başlangıç formu. */
    public static NpcForm empty() {
        EnumMap<NpcField, Object> m = new EnumMap<>(NpcField.class);
        // Seeding every field means get never needs its fallback for forms built here.
        for (NpcField f : NpcField.values()) m.put(f, emptyValue(f));
        return new NpcForm(m);
    }

    // ======================= Erişim =======================

    public Object get(NpcField f) {
        Object v = values.get(f);
        // This is a guard only, since forms built by this class hold a value for every field.
        return v != null ? v : emptyValue(f);
    }

    public String text(NpcField f) {
        Object v = get(f);
        // Non-String values are printed, so false gives "false" and an empty list gives "[]".
        return v instanceof String s ? s : String.valueOf(v);
    }

    public boolean bool(NpcField f) {
        return get(f) instanceof Boolean b && b;
    }

    public int integer(NpcField f) {
        return get(f) instanceof Integer i ? i : 0;
    }

    /** LIST alanı (ReadOnly). */
    @SuppressWarnings("unchecked")
    public <T> List<T> list(NpcField f) {
        Object v = get(f);
        // The element type is not checked. A wrong T fails later, at the point of use.
        return v instanceof List<?> l ? (List<T>) l : List.of();
    }

    /** MAP alanı (ReadOnly, anahtara göre sıralı). */
    @SuppressWarnings("unchecked")
    public Map<String, String> map(NpcField f) {
        Object v = get(f);
        return v instanceof Map<?, ?> m ? (Map<String, String>) m : Map.of();
    }

    // ======================= Değişiklik (immutable) =======================

    /** {@code f} alanı {@code value} olmuş yeni form. Değer tipe normalize edilir. */
    public NpcForm with(NpcField f, Object value) {
        EnumMap<NpcField, Object> m = new EnumMap<>(NpcField.class);
        m.putAll(values);
        m.put(f, normalize(f, value));
        return new NpcForm(m);
    }

    /** Bir dizi atama uygulanmış yeni form; değişiklik yoksa aynı form döner. */
    public NpcForm withAll(Map<NpcField, ?> changes) {
        // An empty change set returns this same instance rather than a copy.
        if (changes.isEmpty()) return this;
        EnumMap<NpcField, Object> m = new EnumMap<>(NpcField.class);
        m.putAll(values);
        changes.forEach((f, v) -> m.put(f, normalize(f, v)));
        return new NpcForm(m);
    }

    /** {@code source}'taki seçili alanların kopyalandığı yeni form. */
    public NpcForm withFrom(NpcForm source, Set<NpcField> fields) {
        EnumMap<NpcField, Object> m = new EnumMap<>(NpcField.class);
        m.putAll(values);
        // The source's values are already normalized, so they are copied as they are.
        for (NpcField f : fields) m.put(f, source.get(f));
        return new NpcForm(m);
    }

    // ======================= Karşılaştırma =======================

    /**
     * Bu formla {@code base} arasında değeri FARKLI olan alanlar.
     *
     * <p>Karşılaştırma alan başına {@link #same} ile yapılır.</p>
     */
    public Set<NpcField> changedAgainst(NpcForm base) {
        EnumSet<NpcField> out = EnumSet.noneOf(NpcField.class);
        for (NpcField f : NpcField.values()) {
            if (!same(f, get(f), base.get(f))) out.add(f);
        }
        return out;
    }

    /** {@link #changedAgainst} sonucu boş mu (yani iki form aynı mı). */
    public boolean sameAs(NpcForm other) {
        return changedAgainst(other).isEmpty();
    }

    /**
     * {@code f} alanı için iki ham değerin "aynı" sayılıp sayılmayacağı.
     * Sayısal alanlar parse edilip karşılaştırılır; parse edilemezlerse
     * kırpılmış metin olarak kıyaslanır. Metin alanları kırpılarak kıyaslanır.
     */
    public static boolean same(NpcField f, Object a, Object b) {
        if (f.kind() == NpcField.Kind.NUMBER) {
            Double da = NpcFormat.parse(a instanceof String s ? s : null);
            Double db = NpcFormat.parse(b instanceof String s ? s : null);
            // If both sides parse, numbers within 1e-6 count as equal; otherwise the trimmed raw
            // text decides, and a non-String side counts as "".
            if (da != null && db != null) return Math.abs(da - db) < 1e-6;
            String sa = a instanceof String s ? s.trim() : "";
            String sb = b instanceof String s ? s.trim() : "";
            return sa.equals(sb);
        }
        if (f.kind() == NpcField.Kind.TEXT) {
            // Text fields compare trimmed, so " Bob" and "Bob" are the same value.
            String sa = a instanceof String s ? s.trim() : "";
            String sb = b instanceof String s ? s.trim() : "";
            return sa.equals(sb);
        }
        // Other kinds compare after normalizing, so null equals that kind's empty value, and
        // Integer 5 equals Long 5.
        return Objects.equals(normalize(f, a), normalize(f, b));
    }

    // ======================= İç yardımcılar =======================

    private static Object emptyValue(NpcField f) {
        return switch (f.kind()) {
            case TEXT, NUMBER -> "";
            case BOOL         -> Boolean.FALSE;
            case INT          -> 0;
            case LIST         -> List.of();
            case MAP          -> Map.of();
        };
    }

    private static Object normalize(NpcField f, Object v) {
        if (v == null) return emptyValue(f);
        return switch (f.kind()) {
            case TEXT, NUMBER -> String.valueOf(v);
            // Text counts as true only for "true" in any letter case. Everything else is false.
            case BOOL         -> v instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(v));
            // Non-Number input becomes 0, so the text "5" turns into 0. A long beyond int range
            // wraps via intValue.
            case INT          -> v instanceof Number n ? n.intValue() : 0;
            // List.copyOf throws NullPointerException if any element is null.
            case LIST         -> v instanceof List<?> l ? List.copyOf(l) : List.of();
            case MAP          -> v instanceof Map<?, ?> m ? sortedCopy(m) : Map.of();
        };
    }

    /** MAP içeriğini boş değerleri atlayıp kırparak sıralı, ReadOnly bir {@link TreeMap} kopyasına çevirir. */
    private static Map<String, String> sortedCopy(Map<?, ?> m) {
        TreeMap<String, String> t = new TreeMap<>();
        // Entries with a null key, a null value or a blank value are dropped, and values are
        // trimmed but keys are not. If two keys print the same, the one met later wins.
        m.forEach((k, v) -> { if (k != null && v != null && !String.valueOf(v).isBlank()) t.put(String.valueOf(k), String.valueOf(v).trim()); });
        return Collections.unmodifiableMap(t);
    }

    /** Yapısal kıyas: {@link #sameAs}. */
    @Override
    public boolean equals(Object o) {
        return o instanceof NpcForm other && sameAs(other);
    }

    @Override
    public int hashCode() {
        // Only NAME and WORLD feed the hash, so forms that differ elsewhere collide but stay
        // unequal.
        return Objects.hash(text(NpcField.NAME), text(NpcField.WORLD));
    }
}
