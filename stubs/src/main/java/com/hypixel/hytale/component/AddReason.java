// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.component;

/** Why an entity enters its store. */
public enum AddReason {
    SPAWN,
    LOAD
}
