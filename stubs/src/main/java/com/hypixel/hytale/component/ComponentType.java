// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.component;

import java.util.concurrent.atomic.AtomicInteger;

/** A component kind of one store family; identity-compared. */
public final class ComponentType<ECS, T> {

    private static final AtomicInteger NEXT = new AtomicInteger();

    private final Class<T> typeClass;
    private final int index = NEXT.getAndIncrement();

    public ComponentType(Class<T> typeClass) {
        this.typeClass = typeClass;
    }

    public Class<T> getTypeClass() {
        return typeClass;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "ComponentType[" + typeClass.getSimpleName() + "]";
    }
}
