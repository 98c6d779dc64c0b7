// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.component;

/** Changes to a store queued while iterating it; applied after the iteration. */
public class CommandBuffer<ECS> {

    private final Store<ECS> store;
    private final java.util.List<Runnable> queued = new java.util.ArrayList<>();

    CommandBuffer(Store<ECS> store) {
        this.store = store;
    }

    public <T> void addComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        queued.add(() -> store.addComponent(ref, type, component));
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        queued.add(() -> store.removeEntity(ref, reason));
    }

    void apply() {
        for (Runnable r : queued) {
            r.run();
        }
        queued.clear();
    }
}
