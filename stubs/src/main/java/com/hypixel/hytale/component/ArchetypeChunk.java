// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.component;

import java.util.List;

/** A batch of entities that carry a queried component kind. */
public class ArchetypeChunk<ECS> {

    private final List<Ref<ECS>> refs;

    ArchetypeChunk(List<Ref<ECS>> refs) {
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }
}
