// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol;

/** One changed component of an entity, inside an {@link EntityUpdate}. */
public abstract class ComponentUpdate {
}
