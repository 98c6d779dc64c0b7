// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol;

/** The mixer channel a sound plays on. */
public enum SoundCategory {
    SFX
}
