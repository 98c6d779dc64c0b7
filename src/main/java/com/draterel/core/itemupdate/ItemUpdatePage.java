/*
 * Shows one player's item-update window and reacts to its button events. build appends the layout,
 * then renders and binds the events. Each event carries an Action string that may change the
 * filter, the done list or the status. refresh then rescans the inventory, rebuilds the model
 * view, re-renders it and rebinds the events. The fields filter, done, status and rendered persist
 * across events for the life of the page. Dismissing the page resumes the movement of the citizen
 * it was opened from, if there is one.
 */
package com.draterel.core.itemupdate;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.i18n.I18nContext;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The item-update window. Layout in {@code ItemUpdateWindow.ui}, look in
 * {@link ItemUpdateView}, data in {@link ItemUpdateService} + {@link ItemUpdateModel}.
 */
public class ItemUpdatePage extends InteractiveCustomUIPage<ItemUpdatePage.ItemUpdateEventData> {

    private static final Logger LOGGER = Logger.getLogger("DrateRel ItemUpdate");

    private final ItemUpdateService service;
    private final Player player;
    private final PlayerRef playerRef;
    @Nullable
    private final String citizenId;

    /**
     * Active filter, starting at ALL. Only "sec:" actions change it.
     */
    private ItemUpdateModel.Filter filter = ItemUpdateModel.Filter.ALL;
    /**
     * Slots updated while this page is open; entries are only ever added. The list is passed to
     * every ItemUpdateModel.build call, so updated slots stay listed as DONE rows instead of
     * moving to the current list.
     */
    private final List<ItemUpdateModel.Done> done = new ArrayList<>();
    /**
     * Outcome of the last update action, passed into every render. It stays null until an update
     * action sets it.
     */
    private ItemUpdateView.Status status;
    /**
     * Result of the last render. Its signature is fed back into the next render, and its
     * updateRefs decide which per-row buttons get bound.
     */
    private ItemUpdateView.Rendered rendered;

    public ItemUpdatePage(ItemUpdateService service, Player player, PlayerRef playerRef,
                          @Nullable String citizenId) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction,
                ItemUpdateEventData.CODEC);
        this.service = service;
        this.player = player;
        this.playerRef = playerRef;
        this.citizenId = citizenId;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        I18nContext.run(playerRef, () -> {
            ui.append("Pages/ItemUpdate/ItemUpdateWindow.ui");
            // Clearing rendered makes a full build pass no previous signature to
            // ItemUpdateView.render, exactly as on first open.
            rendered = null;
            render(ui);
            // Binding must follow render, because bindEvents reads rendered.updateRefs. In the
            // other order the row buttons would be bound from the previous render, or not at all.
            bindEvents(events);
        });
    }

    /** Full content rebuild: pills, counters, rows and their selectors. */
    private void refresh() {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        render(ui);
        bindEvents(events);
        sendUpdate(ui, events, false);
    }

    private void render(UICommandBuilder ui) {
        List<ItemUpdateModel.Entry> entries = new ArrayList<>();
        // Every render rescans the live inventory, so the rows reflect slots changed by an update
        // or from outside the page.
        for (ItemUpdateService.ScannedItem item : service.scan(player)) {
            entries.add(item.toEntry());
        }
        ItemUpdateModel.View view = ItemUpdateModel.build(entries, done, filter);
        rendered = ItemUpdateView.render(ui, view, status,
                rendered != null ? rendered.signature() : null);
    }

    private void bindEvents(UIEventBuilder events) {
        bind(events, "#CloseBtn", "close");
        bind(events, "#AllBtn", "all");
        for (ItemUpdateModel.Filter f : ItemUpdateModel.Filter.values()) {
            // Each pill is bound to "sec:" plus its filter id; for example, HOTBAR sends
            // "sec:hotbar".
            bind(events, ItemUpdateView.pillId(f) + "Btn", "sec:" + f.id());
        }
        if (rendered != null) {
            for (ItemUpdateView.RowBinding b : rendered.updateRefs()) {
                // Each row's update button sends "upd:" plus its section:slot:itemId ref, for
                // example "upd:hotbar:2:<itemId>". The row is addressed by its child index in the
                // rendered list.
                bind(events, ItemUpdateView.child(b.index()) + " #RowUpdateBtn",
                        "upd:" + b.ref());
            }
        }
    }

    private static void bind(UIEventBuilder events, String selector, String action) {
        // The binding sends a single Action field, which matches the one key that
        // ItemUpdateEventData.CODEC decodes.
        events.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of("Action", action), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ItemUpdateEventData data) {
        I18nContext.run(playerRef, () -> {
            try {
                super.handleDataEvent(ref, store, data);

                String action = data.action;
                // An event without an Action gets an empty update and changes no state.
                if (action == null) {
                    sendUpdate(new UICommandBuilder(), false);
                    return;
                }
                if ("close".equals(action)) {
                    close();
                    return;
                }
                if ("all".equals(action)) {
                    updateAll();
                } else if (action.startsWith("sec:")) {
                    // substring(4) strips the "sec:" prefix. An unknown id falls back to ALL
                    // through Filter.parse.
                    filter = ItemUpdateModel.Filter.parse(action.substring(4));
                } else if (action.startsWith("upd:")) {
                    updateOne(action.substring(4));
                } else {
                    // An unrecognised action gets an empty update and skips the refresh.
                    sendUpdate(new UICommandBuilder(), false);
                    return;
                }
                // Each recognised non-close action ends in one full content rebuild.
                refresh();
            } catch (Exception e) {
                LOGGER.severe("[ItemUpdate] Event failed: " + e.getMessage());
                sendUpdate(new UICommandBuilder(), false);
            }
        });
    }

    private void updateAll() {
        // Every Done returned by updateAllDetailed is appended to done, and the status reports how
        // many items were updated.
        List<ItemUpdateModel.Done> updated = service.updateAllDetailed(player);
        done.addAll(updated);
        status = ItemUpdateView.Status.all(updated.size());
    }

    private void updateOne(String refText) {
        // parseRef returns null for malformed input, such as a non-numeric slot, a slot above
        // Short.MAX_VALUE, an unknown section or an empty item id.
        ItemUpdateModel.Ref target = ItemUpdateModel.parseRef(refText);
        if (target == null) {
            LOGGER.warning("[ItemUpdate] Invalid row ref: " + refText);
            status = ItemUpdateView.Status.stale();
            return;
        }
        ItemUpdateModel.Done result = service.updateSlot(player, target.section(),
                target.slot(), target.itemId());
        // A null result with a matching entry already in done means the slot was updated earlier
        // in this session, so the status is left as it is. Any other null result marks the status
        // stale.
        if (result == null) {
            String key = ItemUpdateModel.ref(target.section(), target.slot(), target.itemId());
            if (done.stream().noneMatch(d -> d.ref().equals(key))) {
                status = ItemUpdateView.Status.stale();
            }
            return;
        }
        done.add(result);
        status = ItemUpdateView.Status.one(result);
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // A failure in super.onDismiss is logged and swallowed, so that citizen movement still
        // resumes.
        try {
            super.onDismiss(ref, store);
        } catch (Exception e) {
            LOGGER.warning("[ItemUpdate] super.onDismiss error: " + e.getMessage());
        }
        resumeCitizenMovement();
    }

    /** Resumes the citizen this page was opened from, if any, on every dismiss path. */
    private void resumeCitizenMovement() {
        if (citizenId == null) {
            return;
        }
        try {
            CitizenService citizenService = CitizenService.getInstance();
            if (citizenService != null) {
                citizenService.resumeMovement(citizenId);
            }
        } catch (Exception e) {
            LOGGER.warning("[ItemUpdate] Failed to resume citizen movement for "
                    + citizenId + ": " + e.getMessage());
        }
    }

    /**
     * Decoded event payload; action is null when the event carried no Action key.
     */
    public static class ItemUpdateEventData {
        public static final BuilderCodec<ItemUpdateEventData> CODEC =
                BuilderCodec.builder(ItemUpdateEventData.class, ItemUpdateEventData::new)
                        .addField(new KeyedCodec<>("Action", Codec.STRING),
                                (data, value) -> data.action = value,
                                data -> data.action)
                        .build();
        private String action;
    }
}
