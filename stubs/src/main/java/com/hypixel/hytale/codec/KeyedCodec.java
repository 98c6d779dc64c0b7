// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.codec;

/** A codec bound to one key of a JSON object. */
public class KeyedCodec<T> {

    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }
}
