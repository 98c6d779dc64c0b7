// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.protocol;

/** The nameplate text of an entity. */
public class NameplateUpdate extends ComponentUpdate {
    public String text;

    public NameplateUpdate() {
    }

    public NameplateUpdate(String text) {
        this.text = text;
    }
}
