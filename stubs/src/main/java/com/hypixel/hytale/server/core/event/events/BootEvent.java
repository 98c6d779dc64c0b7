// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.event.events;

/** Fired once, after every plugin has started. */
public class BootEvent {
}
