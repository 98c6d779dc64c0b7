package com.draterel.core.util;

import com.hypixel.hytale.protocol.packets.interface_.HudComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Per-player HUD component visibility helper.
 *
 * <p>Wraps the HUD manager's show/hide/set-visible/reset calls with
 * convenience methods so consumers don't need to fetch the HUD manager
 * themselves. Failures are logged, never thrown.</p>
 */
public final class HudVisibilityHelper {

    private static final Logger LOGGER = Logger.getLogger("DrateRel HudVisibility");

    private HudVisibilityHelper() {}

    /**
     * Hide the supplied HUD components.
     */
    public static void hide(
            @Nonnull Player player,
            @Nonnull PlayerRef playerRef,
            @Nonnull HudComponent... components
    ) {
        try {
            // The varargs array is passed straight through; calling with no components passes an
            // empty array.
            player.getHudManager().hideHudComponents(playerRef, components);
        } catch (Exception e) {
            LOGGER.warning("Failed to hide HUD components: " + e.getMessage());
        }
    }

    /**
     * Show the supplied HUD components.
     */
    public static void show(
            @Nonnull Player player,
            @Nonnull PlayerRef playerRef,
            @Nonnull HudComponent... components
    ) {
        try {
            player.getHudManager().showHudComponents(playerRef, components);
        } catch (Exception e) {
            LOGGER.warning("Failed to show HUD components: " + e.getMessage());
        }
    }

    /**
     * Set the exact visible component set in a single call, instead of
     * many {@link #hide} / {@link #show} calls.
     */
    public static void setVisible(
            @Nonnull Player player,
            @Nonnull PlayerRef playerRef,
            @Nonnull Set<HudComponent> visible
    ) {
        try {
            // The set is copied into an array in its iteration order, which is declaration order
            // for an EnumSet. An empty set asks for no visible components.
            player.getHudManager().setVisibleHudComponents(playerRef, visible.toArray(new HudComponent[0]));
        } catch (Exception e) {
            LOGGER.warning("Failed to set visible HUD components: " + e.getMessage());
        }
    }

    /**
     * Reset the player's HUD via the HUD manager's {@code resetHud}.
     */
    public static void resetToDefault(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        try {
            player.getHudManager().resetHud(playerRef);
        } catch (Exception e) {
            LOGGER.warning("Failed to reset HUD: " + e.getMessage());
        }
    }

    /**
     * Apply a named visibility preset.
     *
     * @param player    player to apply the preset to
     * @param playerRef playerRef of the same player
     * @param preset    the {@link Preset} to apply
     */
    public static void applyPreset(
            @Nonnull Player player,
            @Nonnull PlayerRef playerRef,
            @Nonnull Preset preset
    ) {
        // This is a statement switch, so it need not be exhaustive. A new Preset constant without
        // a case here applies nothing and raises no error.
        switch (preset) {
            // ALL and RESET behave the same way: both defer to the HUD manager's reset.
            case ALL -> resetToDefault(player, playerRef);
            case RESET -> resetToDefault(player, playerRef);
            // NONE and CINEMATIC both send an empty set and give the same result.
            case NONE -> setVisible(player, playerRef, EnumSet.noneOf(HudComponent.class));
            // Each list replaces the whole visible set, so any component not named here is hidden.
            case MINIMAL -> setVisible(player, playerRef, EnumSet.of(
                    HudComponent.Hotbar,
                    HudComponent.Health,
                    HudComponent.Reticle,
                    HudComponent.Chat,
                    HudComponent.Notifications
            ));
            case DUNGEON -> setVisible(player, playerRef, EnumSet.of(
                    HudComponent.Hotbar,
                    HudComponent.Health,
                    HudComponent.Mana,
                    HudComponent.Stamina,
                    HudComponent.Reticle,
                    HudComponent.AmmoIndicator,
                    HudComponent.StatusIcons,
                    HudComponent.Notifications,
                    HudComponent.EventTitle,
                    HudComponent.ObjectivePanel,
                    HudComponent.Chat
            ));
            case CUTSCENE -> setVisible(player, playerRef, EnumSet.of(
                    HudComponent.Notifications,
                    HudComponent.Chat
            ));
            case CINEMATIC -> setVisible(player, playerRef, EnumSet.noneOf(HudComponent.class));
            case BUILD -> setVisible(player, playerRef, EnumSet.of(
                    HudComponent.Hotbar,
                    HudComponent.Reticle,
                    HudComponent.BuilderToolsLegend,
                    HudComponent.BuilderToolsMaterialSlotSelector,
                    HudComponent.UtilitySlotSelector,
                    HudComponent.BlockVariantSelector,
                    HudComponent.Chat,
                    HudComponent.Notifications,
                    HudComponent.PlayerList,
                    HudComponent.Compass
            ));
            case PVP -> setVisible(player, playerRef, EnumSet.of(
                    HudComponent.Hotbar,
                    HudComponent.Health,
                    HudComponent.Mana,
                    HudComponent.Stamina,
                    HudComponent.Reticle,
                    HudComponent.AmmoIndicator,
                    HudComponent.KillFeed,
                    HudComponent.PlayerList,
                    HudComponent.Notifications,
                    HudComponent.Chat
            ));
        }
    }

    /**
     * Pre-baked HUD-visibility presets for common game modes.
     */
    public enum Preset {
        /**
         * Every constant needs a matching case in applyPreset, or applying it does nothing.
         */
        ALL, RESET, NONE, MINIMAL, DUNGEON, CUTSCENE, CINEMATIC, BUILD, PVP
    }
}
