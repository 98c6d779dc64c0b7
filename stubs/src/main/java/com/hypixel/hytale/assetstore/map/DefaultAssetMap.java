// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Assets by key, each with a stable index (its load order). */
public class DefaultAssetMap<K, T> {

    private final Map<K, T> assets = new LinkedHashMap<>();
    private final List<K> keys = new ArrayList<>();

    /** Stand-in loader use. */
    public synchronized void put(K key, T asset) {
        if (assets.put(key, asset) == null) {
            keys.add(key);
        }
    }

    public synchronized T getAsset(K key) {
        return key == null ? null : assets.get(key);
    }

    public synchronized T getAsset(int index) {
        return index < 0 || index >= keys.size() ? null : assets.get(keys.get(index));
    }

    /** The key's index, or {@code Integer.MIN_VALUE} when it is unknown. */
    public synchronized int getIndex(K key) {
        int i = keys.indexOf(key);
        return i < 0 ? Integer.MIN_VALUE : i;
    }

    public synchronized int getIndexOrDefault(K key, int def) {
        int i = keys.indexOf(key);
        return i < 0 ? def : i;
    }

    /** A read-only view of every asset by key. */
    public synchronized Map<K, T> getAssetMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(assets));
    }
}
