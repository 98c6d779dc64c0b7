// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * An entity-component store: entities are {@link Ref}s, each carrying a map of components.
 * The external data is the owner (e.g. the world's {@code EntityStore}).
 */
public class Store<ECS> {

    /** Entity ids are unique across the stores of one kind (all entity stores), so the host can name them {@code #N}. */
    private static final Map<Class<?>, AtomicInteger> NEXT_ID = new ConcurrentHashMap<>();

    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new ConcurrentHashMap<>();
    private final List<BiConsumer<Ref<ECS>, RemoveReason>> removeListeners = new ArrayList<>();

    public Store(ECS externalData) {
        this.externalData = externalData;
    }

    /** Host use: entity ids start again at 1 (a new server start). */
    public static void resetIds() {
        NEXT_ID.clear();
    }

    public ECS getExternalData() {
        return externalData;
    }

    /** Adds an entity with the holder's components and returns its ref. */
    public Ref<ECS> addEntity(Holder<ECS> holder, AddReason reason) {
        Ref<ECS> ref = new Ref<>(this, NEXT_ID.computeIfAbsent(externalData.getClass(), c -> new AtomicInteger(1)).getAndIncrement());
        Map<ComponentType<ECS, ?>, Object> map = new LinkedHashMap<>();
        if (holder != null) {
            map.putAll(holder.components);
        }
        entities.put(ref, java.util.Collections.synchronizedMap(map));
        return ref;
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        if (ref == null || entities.remove(ref) == null) {
            return;
        }
        ref.valid = false;
        for (BiConsumer<Ref<ECS>, RemoveReason> l : List.copyOf(removeListeners)) {
            l.accept(ref, reason);
        }
    }

    /** Host use: removes the entity (as unloaded) and returns its components, e.g. to move it into another store. */
    public Holder<ECS> removeEntityToHolder(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Object> map = ref == null ? null : entities.get(ref);
        Holder<ECS> holder = new Holder<>();
        if (map != null) {
            synchronized (map) {
                holder.components.putAll(map);
            }
            removeEntity(ref, RemoveReason.UNLOAD);
        }
        return holder;
    }

    /** Host hook: called after an entity left the store. */
    public void onRemove(BiConsumer<Ref<ECS>, RemoveReason> listener) {
        removeListeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> map = ref == null ? null : entities.get(ref);
        return map == null ? null : (T) map.get(type);
    }

    public <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Map<ComponentType<ECS, ?>, Object> map = entities.get(ref);
        if (map == null) {
            throw new IllegalStateException("Entity is not in this store: " + ref);
        }
        if (map.containsKey(type)) {
            throw new IllegalStateException("Entity already has " + type + ": " + ref);
        }
        map.put(type, component);
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Map<ComponentType<ECS, ?>, Object> map = entities.get(ref);
        if (map != null) {
            map.put(type, component);
        }
    }

    public <T> boolean tryRemoveComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> map = ref == null ? null : entities.get(ref);
        return map != null && map.remove(type) != null;
    }

    public <T> void removeComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        tryRemoveComponent(ref, type);
    }

    public Archetype<ECS> getArchetype(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Object> map = entities.get(ref);
        return new Archetype<>(map == null ? java.util.Set.of() : java.util.Set.copyOf(map.keySet()));
    }

    /** Host use: every live entity, oldest first. */
    public List<Ref<ECS>> getRefs() {
        List<Ref<ECS>> refs = new ArrayList<>(entities.keySet());
        refs.sort(java.util.Comparator.comparingInt(Ref::getIndex));
        return refs;
    }

    /**
     * Calls {@code action} with the entities carrying {@code type} (one chunk) and a buffer whose
     * queued changes apply afterwards.
     */
    public <T> void forEachChunk(ComponentType<ECS, T> type, BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> action) {
        CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
        List<Ref<ECS>> refs = getRefsWith(type);
        if (!refs.isEmpty()) {
            action.accept(new ArchetypeChunk<>(refs), buffer);
        }
        buffer.apply();
    }

    /** Host use: the entities carrying {@code type}. */
    public <T> List<Ref<ECS>> getRefsWith(ComponentType<ECS, T> type) {
        List<Ref<ECS>> out = new ArrayList<>();
        for (Ref<ECS> ref : getRefs()) {
            if (getComponent(ref, type) != null) {
                out.add(ref);
            }
        }
        return out;
    }
}
