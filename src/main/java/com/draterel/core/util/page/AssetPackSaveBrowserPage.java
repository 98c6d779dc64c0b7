/*
 * Defines a player UI page that, as soon as it is built, posts a chat notice to the player and
 * closes itself, so code that opens it shows that notice instead of a save dialog. withDefaults is
 * the only way to create one because the constructor is private. Client events are decoded through
 * the event-data codec, but handleDataEvent discards them. build does not use the document path or
 * the selector constants.
 */
package com.draterel.core.util.page;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.browser.AssetPackSaveBrowserEventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Stub asset-pack save browser page.
 *
 * <p>Building the page only tells the player that the browser is unavailable
 * and closes it again; the callbacks passed to {@link #withDefaults} are ignored.
 */
public class AssetPackSaveBrowserPage extends InteractiveCustomUIPage<AssetPackSaveBrowserEventData> {

    /** UI document path. */
    public static final String DOCUMENT_PATH = "Pages/KsBrowser/AssetPackSaveBrowser.ui";

    /** Element selectors. */
    public static final String SEL_TITLE = "#Title.Label";
    public static final String SEL_BROWSE_BUTTON = "#BrowseBtn";
    public static final String SEL_CONFIRM_BUTTON = "#ConfirmBtn";
    public static final String SEL_CANCEL_BUTTON = "#CancelBtn";

    private static final Logger LOGGER = Logger.getLogger("DrateRel AssetPackSaveBrowser (stub)");

    private AssetPackSaveBrowserPage(@Nonnull PlayerRef playerRef) {
        // The lifetime lets the player dismiss the page; the codec turns incoming client data into
        // AssetPackSaveBrowserEventData before handleDataEvent sees it.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, AssetPackSaveBrowserEventData.CODEC);
    }

    /**
     * Stub: all arguments except the player are ignored.
     */
    public static AssetPackSaveBrowserPage withDefaults(@Nonnull PlayerRef playerRef,
                                                        @Nonnull String suggestedPackName,
                                                        @Nonnull Consumer<AssetPack> onSaved,
                                                        @Nonnull Runnable onCancel) {
        // Only the player ref reaches the page, so the returned page holds no reference to the
        // suggested name or either callback.
        return new AssetPackSaveBrowserPage(playerRef);
    }

    /**
     * Stub. Sends a chat message and closes the page.
     */
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        try {
            // The notice is sent before closing so the player learns why the page vanished; any
            // exception from sending is swallowed so close() still runs.
            playerRef.sendMessage(Message.raw(
                "Asset-pack save browser is temporarily unavailable on prerelease 2026.04.30 "
                    + "(Hytale asset-registry bug).").color("#FF5555"));
        } catch (Exception ignored) {
            // best effort
        }
        // Closing inside build leaves the ui and events builders empty, so no elements or bindings
        // are ever set up for this page.
        close();
    }

    /**
     * Incoming event data has no effect; nothing in this class reacts to it.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull AssetPackSaveBrowserEventData data) {
        // no-op
    }
}
