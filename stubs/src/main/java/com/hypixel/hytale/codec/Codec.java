// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.function.Function;

/** Turns a value into JSON and back. */
public interface Codec<T> {

    Codec<String> STRING = of(JsonElement::getAsString, JsonPrimitive::new);
    Codec<Boolean> BOOLEAN = of(e -> e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean()
            : Boolean.parseBoolean(e.getAsString().trim()), JsonPrimitive::new);
    Codec<Integer> INTEGER = of(e -> Integer.parseInt(e.getAsString().trim()), JsonPrimitive::new);
    Codec<Long> LONG = of(e -> Long.parseLong(e.getAsString().trim()), JsonPrimitive::new);
    Codec<Float> FLOAT = of(e -> Float.parseFloat(e.getAsString().trim()), JsonPrimitive::new);
    Codec<Double> DOUBLE = of(e -> Double.parseDouble(e.getAsString().trim()), JsonPrimitive::new);

    /** The value of a JSON element; a JSON null reads as {@code null}. */
    T decode(JsonElement json);

    /** The JSON of a value; {@code null} writes a JSON null. */
    JsonElement encode(T value);

    private static <T> Codec<T> of(Function<JsonElement, T> read, Function<T, JsonElement> write) {
        return new Codec<>() {
            @Override
            public T decode(JsonElement json) {
                return json == null || json.isJsonNull() ? null : read.apply(json);
            }

            @Override
            public JsonElement encode(T value) {
                return value == null ? JsonNull.INSTANCE : write.apply(value);
            }
        };
    }
}
