// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A codec for a plain data class: a JSON object whose keys are read into fields through
 * setters and written from getters. Keys the object lacks leave their field untouched.
 */
public class BuilderCodec<T> implements Codec<T> {

    private record Field<T, V>(KeyedCodec<V> codec, BiConsumer<T, V> setter, Function<T, V> getter) {
        void read(T target, JsonObject json) {
            JsonElement e = json.get(codec.getKey());
            if (e != null) {
                setter.accept(target, codec.getCodec().decode(e));
            }
        }

        void write(T source, JsonObject json) {
            V value = getter.apply(source);
            if (value != null) {
                json.add(codec.getKey(), codec.getCodec().encode(value));
            }
        }
    }

    private final Class<T> type;
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Class<T> type, Supplier<T> factory, List<Field<T, ?>> fields) {
        this.type = type;
        this.factory = factory;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(type, factory);
    }

    @Override
    public T decode(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        T value = factory.get();
        JsonObject object = json.getAsJsonObject();
        for (Field<T, ?> field : fields) {
            field.read(value, object);
        }
        return value;
    }

    /** Decodes a JSON object text. */
    public T decodeJson(String json) {
        return decode(JsonParser.parseString(json));
    }

    @Override
    public JsonElement encode(T value) {
        JsonObject json = new JsonObject();
        for (Field<T, ?> field : fields) {
            field.write(value, json);
        }
        return json;
    }

    /** Collects the fields of a {@link BuilderCodec}. */
    public static class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Class<T> type, Supplier<T> factory) {
            this.type = type;
            this.factory = factory;
        }

        public <V> Builder<T> addField(KeyedCodec<V> codec, BiConsumer<T, V> setter, Function<T, V> getter) {
            fields.add(new Field<>(codec, setter, getter));
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(type, factory, fields);
        }
    }
}
