package com.draterel.core.dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Die typisierten Voraussetzungen eines Antwortpfads: Conditions
 *  entscheiden vorher, ob ein Pfad überhaupt angeboten wird.
 *
 *  Built-ins: permission, fact und has_item. Die übrigen Typen gehören
 *  zu einem Modul (quest_* zum Quest-Modul, achievement_* zum
 *  Achievement-Modul); weitere lassen sich per {@link #register} ergänzen. */
public final class DialogConditions {

    private DialogConditions() {}

    public static final String PERMISSION = "permission";
    public static final String FACT = "fact";
    public static final String HAS_ITEM = "has_item";

    /** Eine Bedingungsart. {@code valueKey}/{@code hintKey} sind
     *  i18n-Keys für Eingabefeldname und Platzhalter. */
    public record Type(String id, String provider, String valueKey, String hintKey) {
        public String labelKey() { return "dialog.editor.cond." + id; }
    }

    public static final List<Type> TYPES = List.of(
            new Type(PERMISSION, "dialog.editor.mod.core",
                    "dialog.editor.cond.v.node", "dialog.editor.cond.ph.permission"),
            new Type(FACT, "dialog.editor.mod.core",
                    "dialog.editor.cond.v.fact", "dialog.editor.cond.ph.fact"),
            new Type(HAS_ITEM, "dialog.editor.mod.core",
                    "dialog.editor.cond.v.item", "dialog.editor.cond.ph.item"),
            new Type("quest_active", "dialog.editor.mod.quests",
                    "dialog.editor.cond.v.quest", "dialog.editor.cond.ph.quest"),
            new Type("quest_completed", "dialog.editor.mod.quests",
                    "dialog.editor.cond.v.quest", "dialog.editor.cond.ph.quest"),
            new Type("quest_available", "dialog.editor.mod.quests",
                    "dialog.editor.cond.v.quest", "dialog.editor.cond.ph.quest"),
            new Type("quest_ready", "dialog.editor.mod.quests",
                    "dialog.editor.cond.v.quest", "dialog.editor.cond.ph.quest"),
            new Type("achievement_unlocked", "dialog.editor.mod.achievements",
                    "dialog.editor.cond.v.achievement", "dialog.editor.cond.ph.achievement"),
            new Type("achievement_count", "dialog.editor.mod.achievements",
                    "dialog.editor.cond.v.min", "dialog.editor.cond.ph.count"));

    /**
     * Copy-on-write lets all() and find() iterate while register or unregister run on another
     * thread, without a ConcurrentModificationException.
     */
    private static final List<Type> REGISTERED = new CopyOnWriteArrayList<>();

    /** Adds an extra condition type. Same id as a built-in type → ignored;
     *  re-registering an id replaces it. */
    public static void register(Type type) {
        if (type == null || type.id() == null || type.id().isBlank()) return;
        // Built-in ids cannot be shadowed: a type reusing one is dropped silently.
        for (Type t : TYPES) if (t.id().equals(type.id())) return;
        // Removing before adding keeps one entry per id, and the replacement moves to the end of
        // the registered order.
        REGISTERED.removeIf(t -> t.id().equals(type.id()));
        REGISTERED.add(type);
    }

    /** Removes a registered type; the types in {@link #TYPES} stay. */
    public static void unregister(String id) {
        REGISTERED.removeIf(t -> t.id().equals(id));
    }

    /** Built-in types plus all registered types. */
    public static List<Type> all() {
        // With nothing registered, the immutable TYPES list itself is returned. Otherwise each
        // call builds a new read-only list with the built-ins first.
        if (REGISTERED.isEmpty()) return TYPES;
        List<Type> out = new ArrayList<>(TYPES);
        out.addAll(REGISTERED);
        return Collections.unmodifiableList(out);
    }

    /** True for the core types permission, fact and has_item. */
    public static boolean isBuiltin(String type) {
        // Covers only the three core ids, not the quest_ and achievement_ entries that are also in
        // TYPES.
        return PERMISSION.equals(type) || FACT.equals(type) || HAS_ITEM.equals(type);
    }

    public static Type find(String type) {
        if (type == null) return null;
        for (Type t : all()) if (t.id().equals(type)) return t;
        return null;
    }

    /** {@code fact}-Ausdruck gegen Gesprächsvariablen:
     *  {@code key=value} bzw. {@code key==value} (trim, case-insensitiv),
     *  {@code key!=value} (Inverse) oder {@code key} allein (gesetzt, nicht
     *  leer, nicht "false" und nicht "0"). Der Key wird kleingeschrieben
     *  nachgeschlagen. */
    public static boolean factMatches(String expression, Function<String, String> facts) {
        if (expression == null || expression.isBlank() || facts == null) return false;
        String e = expression.trim();
        boolean notEqual = false;
        String key;
        String expected = null;
        // "!=" is looked up first because indexOf('=') also finds the '=' inside it. In
        // "door!=open", ne is 4 and eq is 5, so splitting at eq would give the key "door!".
        int ne = e.indexOf("!=");
        int eq = e.indexOf('=');
        if (ne >= 0) {
            notEqual = true;
            key = e.substring(0, ne);
            expected = e.substring(ne + 2);
        } else if (eq >= 0) {
            key = e.substring(0, eq);
            // A second '=' right after the first is skipped: "mode==day" gives key "mode" and
            // expected "day". In "a=b=c" the value is "b=c", and in "key=" it is empty.
            expected = e.substring(e.startsWith("==", eq) ? eq + 2 : eq + 1);
        } else {
            key = e;
        }
        // Lookups always use the lowercase key, so the facts function must answer to lowercase
        // names.
        key = key.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return false;
        String actual = facts.apply(key);
        if (expected == null) {
            // Bloßer Key = "ist gesetzt und nicht false/0".
            return actual != null && !actual.isBlank()
                    && !"false".equalsIgnoreCase(actual) && !"0".equals(actual);
        }
        // An unset fact (null) never matches. That makes "key!=value" true when the key is
        // missing, while "key=" matches only an empty or blank fact.
        boolean same = actual != null && actual.trim().equalsIgnoreCase(expected.trim());
        return notEqual ? !same : same;
    }
}
