// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.HudComponent;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.ui.UiSurface;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The player's HUD: the built-in components shown and the custom HUDs mounted by key. Prints
 * {@code [hud NAME] show KEY Hud/X.ui}, each command, {@code [hud NAME] hide KEY} and
 * {@code [hud NAME] visible A, B, ...} when the component set changes.
 */
public class HudManager {

    private static final Logger LOGGER = Logger.getLogger("HudManager");

    private final PlayerRef playerRef;
    private final Set<HudComponent> visible = EnumSet.allOf(HudComponent.class);
    private final Map<String, CustomUIHud> huds = new HashMap<>();
    private final Map<CustomUIHud, UiSurface> surfaces = new HashMap<>();

    public HudManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    /** Mounts the HUD under its key, replacing a HUD mounted there before. */
    public synchronized void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        CustomUIHud old = huds.remove(hud.getKey());
        if (old != null) {
            old.manager = null;
            surfaces.remove(old);
        }
        UiSurface view = new UiSurface(name(), "hud");
        huds.put(hud.getKey(), hud);
        surfaces.put(hud, view);
        hud.manager = this;
        UICommandBuilder ui = new UICommandBuilder();
        try {
            hud.build(ui);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "HUD build failed: " + hud.getKey(), e);
            HytaleServer.print("[ui error] " + name() + ": HUD " + hud.getKey() + " failed to build: " + e);
            return;
        }
        CustomUICommand[] commands = ui.getCommands();
        CustomUICommand first = UiSurface.firstRootAppend(commands);
        HytaleServer.print("[hud " + name() + "] show " + hud.getKey() + (first == null ? "" : " " + first.text));
        view.apply(commands, first);
    }

    /** Removes the HUD mounted under {@code key}, if any. */
    public synchronized void removeCustomHud(PlayerRef playerRef, String key) {
        CustomUIHud hud = huds.remove(key);
        if (hud == null) {
            return;
        }
        hud.manager = null;
        surfaces.remove(hud);
        HytaleServer.print("[hud " + name() + "] hide " + key);
    }

    /** The HUD mounted under {@code key}, or null. */
    public synchronized CustomUIHud getCustomHud(String key) {
        return huds.get(key);
    }

    synchronized void update(CustomUIHud hud, boolean clear, UICommandBuilder ui) {
        UiSurface view = surfaces.get(hud);
        if (view == null) {
            return;
        }
        if (clear) {
            view.reset();
        }
        view.apply(ui.getCommands(), null);
    }

    public synchronized void hideHudComponents(PlayerRef playerRef, HudComponent... components) {
        if (visible.removeAll(Arrays.asList(components))) {
            printVisible();
        }
    }

    public synchronized void showHudComponents(PlayerRef playerRef, HudComponent... components) {
        if (visible.addAll(Arrays.asList(components))) {
            printVisible();
        }
    }

    /** Shows exactly these components. */
    public synchronized void setVisibleHudComponents(PlayerRef playerRef, HudComponent... components) {
        Set<HudComponent> next = EnumSet.noneOf(HudComponent.class);
        next.addAll(Arrays.asList(components));
        if (!next.equals(visible)) {
            visible.clear();
            visible.addAll(next);
            printVisible();
        }
    }

    /** Shows every component again. */
    public synchronized void resetHud(PlayerRef playerRef) {
        setVisibleHudComponents(playerRef, HudComponent.values());
    }

    public synchronized Set<HudComponent> getVisibleHudComponents() {
        return Collections.unmodifiableSet(EnumSet.copyOf(visible));
    }

    private void printVisible() {
        HytaleServer.print("[hud " + name() + "] visible " + (visible.isEmpty() ? "(none)"
                : visible.stream().map(Enum::name).collect(Collectors.joining(", "))));
    }

    private String name() {
        return playerRef.getUsername();
    }
}
