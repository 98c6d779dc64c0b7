// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.cosmetics;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.StubContent;

/** A player emote animation. */
public class Emote {

    private final String id;
    private final String name;

    Emote(JsonObject o) {
        this.id = StubContent.str(o, "Id");
        this.name = StubContent.str(o, "Name");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
