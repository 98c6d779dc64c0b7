package com.draterel.core.util;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * HUD bridge &mdash; key + zOrder API.
 *
 * <p>Single place to mount/hide custom HUDs through the player's HUD
 * manager.</p>
 */
public final class HudBridge {

    private HudBridge() {
    }

    /**
     * Mounts a custom HUD. The {@code zOrder} is written to the HUD object via
     * {@link CustomUIHud#setZOrder(int)} when it differs from the current one.
     *
     * @param player     {@link Player} entity whose HUD manager is used.
     * @param playerRef  {@link PlayerRef} of the same player.
     * @param hud        fully-constructed {@link CustomUIHud}.
     * @param key        HUD key (not used when mounting).
     * @param zOrder     preferred layer, stored on the {@link CustomUIHud}.
     * @return always {@code true}.
     */
    public static boolean setHud(
            Player player,
            PlayerRef playerRef,
            CustomUIHud hud,
            String key,
            int zOrder) {
        // The current value is compared first, so an unchanged zOrder is never written again.
        if (hud.getZOrder() != zOrder) {
            hud.setZOrder(zOrder);
        }
        // The key parameter is ignored when mounting. hideHud removes by key, so callers must pass
        // the key the manager files this HUD under.
        player.getHudManager().addCustomHud(playerRef, hud);
        // The result is constant; a failure surfaces only as an exception thrown by the HUD
        // manager.
        return true;
    }

    /**
     * Removes the HUD under {@code key}.
     *
     * @return always {@code true}.
     */
    public static boolean hideHud(
            Player player,
            PlayerRef playerRef,
            String key) {
        player.getHudManager().removeCustomHud(playerRef, key);
        return true;
    }
}
