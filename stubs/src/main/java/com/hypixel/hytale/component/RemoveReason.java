// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.component;

/** Why an entity leaves its store. */
public enum RemoveReason {
    REMOVE,
    UNLOAD
}
