// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.npc.movement.controllers;

/** How an NPC moves (e.g. {@code Walk}). */
public class MotionController {

    private final String type;

    public MotionController(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
