/*
 * Mounts a custom HUD on a joined player and tracks it through HudRemountGuard. It then drives the
 * player's visible HUD components with presets and with per-component hide and show calls. It
 * checks both the HudManager's set and the lines the host recorded for the player.
 */
package com.draterel.core.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.HudComponent;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** HudBridge, HudRemountGuard and HudVisibilityHelper on a joined player. */
class HudHelpersTest {

    @TempDir
    Path folder;

    HytaleServer host;

    @AfterEach
    void quit() {
        if (host != null) host.stop();
    }

    @Test
    void hudMountsGoesMissingWhenHiddenAndPresetsSetTheComponents() {
        host = HytaleServer.start(folder);
        host.run("join Ann");
        PlayerRef ann = Universe.get().getPlayerByUsername("Ann");
        Ref<EntityStore> ref = ann.getReference();
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        // A HUD with id quest, an empty build and z order 0; setHud replaces the z order with the
        // 7 it is given.
        CustomUIHud hud = new CustomUIHud(ann, "quest", 0) {
            @Override
            protected void build(UICommandBuilder ui) {
            }
        };

        // isMissing is true before the HUD is mounted and again after hideHud, and false while it
        // is shown.
        assertTrue(HudRemountGuard.isMissing(player, "quest"));
        HudBridge.setHud(player, ann, hud, "quest", 7);
        assertEquals(7, hud.getZOrder());
        assertFalse(HudRemountGuard.isMissing(player, "quest"));
        HudBridge.hideHud(player, ann, "quest");
        assertTrue(HudRemountGuard.isMissing(player, "quest"));
        assertTrue(host.shown("Ann").containsAll(List.of("[hud Ann] show quest", "[hud Ann] hide quest")));

        // MINIMAL leaves exactly these five components visible.
        HudVisibilityHelper.applyPreset(player, ann, HudVisibilityHelper.Preset.MINIMAL);
        assertEquals(EnumSet.of(HudComponent.Hotbar, HudComponent.Health, HudComponent.Reticle,
                HudComponent.Chat, HudComponent.Notifications), player.getHudManager().getVisibleHudComponents());
        // hide and show change the current set rather than replacing it: the five from MINIMAL,
        // minus Chat and Health, plus Compass, gives these four.
        HudVisibilityHelper.hide(player, ann, HudComponent.Chat, HudComponent.Health);
        HudVisibilityHelper.show(player, ann, HudComponent.Compass);
        assertEquals(EnumSet.of(HudComponent.Hotbar, HudComponent.Reticle, HudComponent.Notifications,
                HudComponent.Compass), player.getHudManager().getVisibleHudComponents());
        // CINEMATIC empties the set, which the host records as visible (none); ALL then restores
        // every HudComponent.
        HudVisibilityHelper.applyPreset(player, ann, HudVisibilityHelper.Preset.CINEMATIC);
        assertTrue(player.getHudManager().getVisibleHudComponents().isEmpty());
        HudVisibilityHelper.applyPreset(player, ann, HudVisibilityHelper.Preset.ALL);
        assertEquals(EnumSet.allOf(HudComponent.class), player.getHudManager().getVisibleHudComponents());
        assertTrue(host.shown("Ann").contains("[hud Ann] visible (none)"));
    }
}
