package com.draterel.core.util;

import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Cheap re-mount guard for per-player HUDs.
 *
 * <p>Probes the player's HUD manager for a custom HUD under a key. The
 * method is stateless; any throttling of the actual re-mount is up to the
 * caller.</p>
 */
public final class HudRemountGuard {

    private static final Logger LOGGER = Logger.getLogger("HudRemountGuard");

    private HudRemountGuard() {
        // The constructor throws even if invoked through reflection, so no instance can exist.
        throw new AssertionError("static utility");
    }

    /**
     * Returns {@code true} when the HUD manager has no custom HUD registered
     * under {@code hudKey} for the given player.
     *
     * @param player  the player whose HUD we're probing
     * @param hudKey  HUD key
     * @return {@code true} when the manager reports {@code null} for the key;
     *         {@code false} when a HUD is registered or the probe itself failed
     */
    public static boolean isMissing(@Nonnull Player player, @Nonnull String hudKey) {
        try {
            // A null result is the only case reported as missing.
            return player.getHudManager().getCustomHud(hudKey) == null;
        } catch (Exception ex) {
            LOGGER.fine("[HudRemountGuard] getCustomHud probe failed for key '" +
                    hudKey + "': " + ex.getMessage());
            // A failed probe reports "not missing", so an error never triggers a re-mount. The log
            // uses level FINE, which is hidden under the default java.util.logging setup.
            return false;
        }
    }
}
