// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEvent;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEventType;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.ui.UiSurface;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The player's custom page: at most one is open. Opening prints {@code [page NAME] open Pages/X.ui}
 * (the first document the page appends) and then each UI command; closing prints
 * {@code [page NAME] close}. The host's {@code click}, {@code type} and {@code close} lines
 * come in through {@link #hostClick}, {@link #hostType} and {@link #hostClose}.
 */
public class PageManager {

    private static final Logger LOGGER = Logger.getLogger("PageManager");

    private final PlayerRef playerRef;
    private CustomUIPage page;
    private UiSurface surface;
    /** Whether the open page was announced (its build finished without closing it). */
    private boolean announced;

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    /** The open page, or null. */
    public synchronized CustomUIPage getCustomPage() {
        return page;
    }

    /** Opens {@code next} in place of the open page, which is dismissed first. */
    public synchronized void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage next) {
        CustomUIPage old = page;
        if (old != null) {
            page = null;
            surface = null;
            dismissed(old);
        }
        UiSurface view = new UiSurface(name(), "ui");
        page = next;
        surface = view;
        announced = false;
        next.manager = this;
        next.ref = ref;
        next.store = store;
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        try {
            next.build(ref, ui, events, store);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Page build failed: " + next.getClass().getName(), e);
            HytaleServer.print("[ui error] " + name() + ": " + next.getClass().getSimpleName() + " failed to build: " + e);
            if (page == next) {
                page = null;
                surface = null;
            }
            return;
        }
        if (page != next) {
            return; // closed while building
        }
        CustomUICommand[] commands = ui.getCommands();
        CustomUICommand first = UiSurface.firstRootAppend(commands);
        HytaleServer.print("[page " + name() + "] open " + (first == null ? "(no document)" : first.text));
        announced = true;
        view.apply(commands, first);
        view.bind(events.getEvents());
    }

    /** A page's {@code sendUpdate}: applied only while it is the open page. */
    synchronized void update(CustomUIPage from, UICommandBuilder ui, UIEventBuilder events, boolean clear) {
        if (from != page || surface == null) {
            return;
        }
        if (clear) {
            surface.reset();
        }
        surface.apply(ui.getCommands(), null);
        if (events != null) {
            surface.bind(events.getEvents());
        }
    }

    /** A page's {@code close()}: closes it if it is still the open page. */
    synchronized void close(CustomUIPage which) {
        if (which != page) {
            return;
        }
        page = null;
        surface = null;
        if (announced) {
            HytaleServer.print("[page " + name() + "] close");
        }
        dismissed(which);
    }

    private void dismissed(CustomUIPage old) {
        try {
            old.onDismiss(old.ref, old.store);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Page dismiss failed: " + old.getClass().getName(), e);
        }
    }

    /** Host {@code click SELECTOR}: fires the Activating binding of that element. */
    public void hostClick(String selector) {
        CustomUIPage open;
        CustomUIEventBinding binding;
        synchronized (this) {
            open = page;
            if (open == null) {
                HytaleServer.print("[ui error] " + name() + ": no page open");
                return;
            }
            if (!surface.check(selector)) {
                return;
            }
            binding = surface.binding(CustomUIEventBindingType.Activating, selector);
            if (binding == null) {
                HytaleServer.print("[ui error] " + name() + ": nothing to click at " + selector.trim());
                return;
            }
        }
        fire(open, binding);
    }

    /** Host {@code type SELECTOR TEXT}: sets the element's value and fires its ValueChanged binding. */
    public void hostType(String selector, String text) {
        CustomUIPage open;
        CustomUIEventBinding binding;
        synchronized (this) {
            open = page;
            if (open == null) {
                HytaleServer.print("[ui error] " + name() + ": no page open");
                return;
            }
            if (!surface.check(selector)) {
                return;
            }
            surface.type(selector, text);
            binding = surface.binding(CustomUIEventBindingType.ValueChanged, selector);
        }
        if (binding != null) {
            fire(open, binding);
        }
    }

    /** Host {@code close}: the player dismisses the open page. */
    public void hostClose() {
        CustomUIPage open = getCustomPage();
        if (open == null) {
            HytaleServer.print("[ui error] " + name() + ": no page open");
            return;
        }
        if (playerRef.getPacketHandler().receive(new CustomPageEvent(CustomPageEventType.Dismiss, null))) {
            return;
        }
        if (open.getLifetime() == CustomPageLifetime.CantClose) {
            HytaleServer.print("[ui error] " + name() + ": this page cannot be closed");
            return;
        }
        onWorld(open, () -> close(open));
    }

    /**
     * Sends the binding's event: literal values as bound, each {@code @Key} with the current value
     * of the element it names. The packet passes the inbound filters, then the page handles it.
     */
    private void fire(CustomUIPage open, CustomUIEventBinding binding) {
        JsonObject data = new JsonObject();
        synchronized (this) {
            if (binding.data != null) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(binding.data).getAsJsonObject().entrySet()) {
                    if (!e.getKey().startsWith("@")) {
                        data.add(e.getKey(), e.getValue());
                    } else if (surface != null && surface.value(e.getValue().getAsString()) != null) {
                        data.addProperty(e.getKey(), surface.value(e.getValue().getAsString()));
                    }
                }
            }
        }
        String json = data.toString();
        if (playerRef.getPacketHandler().receive(new CustomPageEvent(CustomPageEventType.Data, json))) {
            return;
        }
        if (!(open instanceof InteractiveCustomUIPage<?> interactive)) {
            return;
        }
        onWorld(open, () -> {
            if (getCustomPage() != open) {
                return;
            }
            try {
                interactive.handleRawData(open.ref, open.store, json);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Page event failed: " + open.getClass().getName(), e);
                HytaleServer.print("[ui error] " + name() + ": " + open.getClass().getSimpleName() + " event failed: " + e);
            }
        });
    }

    private static void onWorld(CustomUIPage open, Runnable task) {
        open.store.getExternalData().getWorld().execute(task);
    }

    private String name() {
        return playerRef.getUsername();
    }
}
