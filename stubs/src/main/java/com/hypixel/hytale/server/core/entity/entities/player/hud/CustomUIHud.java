// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A custom HUD layer, mounted under its key through the player's {@link HudManager}. */
public abstract class CustomUIHud {

    protected final PlayerRef playerRef;
    private final String key;
    private int zOrder;

    /** Set while the HUD is mounted. */
    HudManager manager;

    protected CustomUIHud(PlayerRef playerRef, String key, int zOrder) {
        this.playerRef = playerRef;
        this.key = key;
        this.zOrder = zOrder;
    }

    /** Writes the whole HUD when it is mounted. */
    protected abstract void build(UICommandBuilder ui);

    /** Sends commands to the mounted HUD; ignored while it is not mounted. */
    public void update(boolean clear, UICommandBuilder ui) {
        HudManager m = manager;
        if (m != null) {
            m.update(this, clear, ui);
        }
    }

    public String getKey() {
        return key;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }
}
