package com.draterel.core.dialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Objects;

/**
 * The serializer for a {@link DialogTree}: reading, writing and copying trees.
 *
 * <p>On disk, a text field holds either a plain string (a key or literal) or an
 * inline-text object. In memory, the objects live in parallel {@code *I18n} fields.
 * {@link TextFactory} moves the objects into those fields on the way in and folds
 * them back on the way out, for {@link DialogTree}, {@link DialogNode} and
 * {@link DialogChoice}, each with its own field names.
 */
public final class DialogJson {

    /** Pretty-printed, without HTML escaping, with the text folding registered. */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapterFactory(new TextFactory())
            .create();

    private DialogJson() {}

    public static Gson gson() {
        return GSON;
    }

    /** Reads a tree, or {@code null} when the text holds none. */
    public static DialogTree read(String json) {
        // Each tree, node and choice passes through TextFactory on the way in, so the *I18n fields
        // are filled before this cleanup.
        DialogTree tree = GSON.fromJson(json, DialogTree.class);
        // Gson keeps a JSON null in a list as a null element; drop those here so later
        // code does not trip over them.
        if (tree != null && tree.nodes != null) {
            tree.nodes.removeIf(Objects::isNull);
            for (DialogNode n : tree.nodes) {
                if (n.choices != null) n.choices.removeIf(Objects::isNull);
                // A null line becomes an empty one rather than a literal "null".
                if (n.lines != null) n.lines.replaceAll(l -> l == null ? "" : l);
                dropNullActions(n.macro);
                if (n.choices != null)
                    for (DialogChoice c : n.choices) dropNullActions(c.macro);
            }
        }
        return tree;
    }

    /** Strips {@code null} slots from a macro's {@code actions} and {@code commands} lists. */
    private static void dropNullActions(DialogMacro m) {
        if (m == null) return;
        if (m.actions != null) m.actions.removeIf(Objects::isNull);
        if (m.commands != null) m.commands.removeIf(Objects::isNull);
    }

    /** Writes a tree in the on-disk shape — inline-text objects, never {@code *I18n}. */
    public static String write(DialogTree tree) {
        return GSON.toJson(tree);
    }

    /** A deep copy, or {@code null} for {@code null}. */
    public static DialogTree copy(DialogTree tree) {
        // The copy goes through fold and then unfold, so inline texts survive it. Fields Gson does
        // not write, such as transient ones, are not copied.
        return tree == null ? null : GSON.fromJson(GSON.toJson(tree), DialogTree.class);
    }

    /** Deep copy of any value through the same JSON as {@link #copy(DialogTree)}. */
    public static <T> T copy(T value, Class<T> type) {
        // Types other than the three dialog classes go through Gson's default adapters.
        return value == null ? null : GSON.fromJson(GSON.toJson(value), type);
    }

    // ------------------------------------------------------------------
    // Factory
    // ------------------------------------------------------------------

    /** Wraps the default adapter of the three dialog classes with fold/unfold. */
    private static final class TextFactory implements TypeAdapterFactory {

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<?> raw = type.getRawType();
            if (raw != DialogTree.class && raw != DialogNode.class && raw != DialogChoice.class) {
                // Returning null makes Gson keep looking for another factory or its built-in
                // adapter.
                return null; // not ours — everything else goes through the defaults
            }
            // The delegate skips this factory. Asking gson.getAdapter here would return this
            // wrapper again and recurse forever.
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // The delegate writes nested nodes and choices through their own wrapped
                    // adapters. Each level is therefore folded by its own rules before its parent
                    // is.
                    JsonElement tree = delegate.toJsonTree(value);
                    if (tree != null && tree.isJsonObject()) {
                        fold(raw, tree.getAsJsonObject());
                    }
                    elements.write(out, tree);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement tree = elements.read(in);
                    if (tree != null && tree.isJsonObject()) {
                        // Unfolding happens on the raw JSON before binding, so the delegate sees
                        // the in-memory field names.
                        unfold(raw, tree.getAsJsonObject());
                    }
                    return delegate.fromJsonTree(tree);
                }
            };
        }
    }

    // ------------------------------------------------------------------
    // Fold / unfold — the disk shape and the memory shape, per class
    // ------------------------------------------------------------------

    /** Disk → memory: inline-text objects move into their {@code *I18n} fields. */
    static void unfold(Class<?> type, JsonObject obj) {
        if (type == DialogTree.class) {
            moveObject(obj, "speakerName", "speakerNameI18n");
            moveObject(obj, "speakerRole", "speakerRoleI18n");
        } else if (type == DialogNode.class) {
            moveObject(obj, "inputPlaceholder", "inputPlaceholderI18n");
            unfoldLines(obj);
        } else if (type == DialogChoice.class) {
            moveObject(obj, "text", "textI18n");
            moveObject(obj, "tag", "tagI18n");
        }
    }

    /** Memory → disk. */
    static void fold(Class<?> type, JsonObject obj) {
        if (type == DialogTree.class) {
            foldObject(obj, "speakerName", "speakerNameI18n");
            foldObject(obj, "speakerRole", "speakerRoleI18n");
        } else if (type == DialogNode.class) {
            foldObject(obj, "inputPlaceholder", "inputPlaceholderI18n");
            foldLines(obj);
        } else if (type == DialogChoice.class) {
            foldObject(obj, "text", "textI18n");
            foldObject(obj, "tag", "tagI18n");
        }
    }

    /**
     * Moves an inline-text object out of {@code field} into {@code i18nField}. A
     * primitive or null stays; anything else (an array) is dropped.
     */
    private static void moveObject(JsonObject obj, String field, String i18nField) {
        JsonElement value = obj.get(field);
        // A string stays in the field as a key or literal. An object moves to the *I18n field,
        // which the delegate then binds.
        if (value != null && value.isJsonObject()) {
            obj.remove(field);
            obj.add(i18nField, value);
        } else if (value != null && !value.isJsonNull() && !value.isJsonPrimitive()) {
            // An array in a text slot is junk — drop it.
            obj.remove(field);
        }
    }

    /** Moves an object back out of {@code i18nField}; a missing or empty object is dropped. */
    private static void foldObject(JsonObject obj, String field, String i18nField) {
        // The *I18n field is always removed, so it never reaches disk.
        JsonElement value = obj.remove(i18nField);
        // An empty object is not written, so a read leaves the field absent instead of holding {}.
        if (value != null && value.isJsonObject() && value.getAsJsonObject().size() > 0) {
            obj.add(field, value);
        }
    }

    /**
     * When a node's {@code lines} hold any inline-text object, splits them into
     * aligned {@code lines} (keys, "" for an object slot) and {@code linesI18n}
     * (objects, null for a key slot). A {@code lines} value that is not an array is dropped.
     */
    private static void unfoldLines(JsonObject obj) {
        JsonElement value = obj.get("lines");
        if (value == null || !value.isJsonArray()) {
            if (value != null && !value.isJsonNull()) obj.remove("lines"); // not a list of lines
            return;
        }
        JsonArray lines = value.getAsJsonArray();
        boolean anyObject = false;
        for (JsonElement e : lines) {
            if (e != null && e.isJsonObject()) { anyObject = true; break; }
        }
        // With no objects, no linesI18n is written, and foldLines later returns at once.
        if (!anyObject) return; // plain strings — keep them, write nothing extra

        // For example, ["a", {"en":"Hi"}] becomes lines ["a", ""] and linesI18n [null,
        // {"en":"Hi"}], aligned slot by slot.
        JsonArray keys = new JsonArray();
        JsonArray inline = new JsonArray();
        for (JsonElement e : lines) {
            if (e != null && e.isJsonObject()) {
                keys.add("");
                inline.add(e);
            } else {
                keys.add(e == null || e.isJsonNull() ? ""
                        : (e.isJsonPrimitive() ? e.getAsString() : ""));
                inline.add(JsonNull.INSTANCE);
            }
        }
        obj.add("lines", keys);
        obj.add("linesI18n", inline);
    }

    /**
     * {@code lines} (keys) and {@code linesI18n} (inline objects) are aligned slot by
     * slot. Folding prefers the inline form and falls back to the key; a slot with
     * neither becomes an empty string.
     */
    private static void foldLines(JsonObject obj) {
        JsonElement inlineValue = obj.remove("linesI18n");
        if (inlineValue == null || !inlineValue.isJsonArray()) return; // keys are already the lines
        JsonArray inline = inlineValue.getAsJsonArray();
        JsonElement keyValue = obj.get("lines");
        JsonArray keys = keyValue != null && keyValue.isJsonArray()
                ? keyValue.getAsJsonArray() : new JsonArray();
        // The longer array sets the length. With 3 inline slots and 2 keys, slot 3 takes its
        // object if it has one, and otherwise becomes "".
        int n = Math.max(inline.size(), keys.size());
        JsonArray merged = new JsonArray();
        for (int i = 0; i < n; i++) {
            JsonElement in = i < inline.size() ? inline.get(i) : null;
            if (in != null && in.isJsonObject()) { merged.add(in); continue; }
            JsonElement key = i < keys.size() ? keys.get(i) : null;
            // A missing or non-primitive key becomes "" so slot positions stay aligned.
            merged.add(key == null || !key.isJsonPrimitive() ? new JsonPrimitive("") : key);
        }
        obj.add("lines", merged);
    }
}
