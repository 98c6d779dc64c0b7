// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.protocol;

/** The layer an entity animation plays on. */
public enum AnimationSlot {
    Movement,
    Status,
    Action,
    Face,
    Emote
}
