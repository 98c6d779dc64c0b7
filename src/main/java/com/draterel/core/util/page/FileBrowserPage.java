/*
 * Defines a player UI page that, when built, posts a chat notice that file browsing is
 * unavailable, pointing the player to command arguments for paths, and then closes itself. Callers
 * reach it only through forPlayer and the nested Builder, whose fluent setters keep the usual call
 * chains compiling while storing nothing. Only the player ref travels from forPlayer through
 * Builder.build into the page. Client events decoded by the codec go to handleDataEvent, which
 * ignores them, and the declared document path and selectors are not used by build.
 */
package com.draterel.core.util.page;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.browser.FileBrowserEventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stub file browser page.
 *
 * <p>Building the page only tells the player that the file browser is unavailable
 * and closes it again. The {@link Builder} accepts the usual settings but ignores them.
 */
public class FileBrowserPage extends InteractiveCustomUIPage<FileBrowserEventData> {

    /** UI document path. */
    public static final String DOCUMENT_PATH = "Pages/KsBrowser/FileBrowser.ui";

    /** Element selectors. */
    public static final String SEL_LIST = "#FileList";
    public static final String SEL_ROOT_SELECTOR = "#RootSelector";
    public static final String SEL_SEARCH_INPUT = "#SearchInput";
    public static final String SEL_CURRENT_PATH = "#CurrentPath";
    public static final String SEL_TITLE = "#Title.Label";
    public static final String SEL_CANCEL_BUTTON = "#CancelBtn";
    public static final String SEL_BACK_BUTTON = "#BackBtn";

    private static final Logger LOGGER = Logger.getLogger("DrateRel FileBrowser (stub)");

    private FileBrowserPage(@Nonnull PlayerRef playerRef) {
        // The fully qualified name refers to the same imported CustomPageLifetime constant; it
        // lets the player dismiss the page, and the codec decodes client events into
        // FileBrowserEventData.
        super(playerRef,
            com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime.CanDismissOrCloseThroughInteraction,
            FileBrowserEventData.CODEC);
    }

    /**
     * Stub. Sends a chat message and closes the page.
     */
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        try {
            // The message is sent before close() so the player sees why nothing appeared; a
            // failing send is swallowed so the page still closes.
            playerRef.sendMessage(Message.raw(
                "File browser is temporarily unavailable on prerelease 2026.04.30 "
                    + "(Hytale asset-registry bug). Pass paths via command arguments instead.")
                .color("#FF5555"));
        } catch (Exception ignored) {
            // best effort
        }
        // Closing during build means the ui and events builders are returned empty.
        close();
    }

    /**
     * Any event that arrives is dropped without effect.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull FileBrowserEventData data) {
        // no-op: page closed in build.
    }

    /** Returns a stub Builder whose settings are ignored. */
    public static Builder forPlayer(@Nonnull PlayerRef playerRef) {
        // Each call creates an independent builder; no page exists until Builder.build() is
        // called.
        return new Builder(playerRef);
    }

    /**
     * Stub builder. All settings are ignored; {@link #build()} returns a page that
     * only shows the unavailability message.
     */
    public static class Builder {
        /**
         * This is the only state the builder keeps; every setter below returns this without
         * reading or storing its argument.
         */
        private final PlayerRef playerRef;
        private Builder(PlayerRef playerRef) { this.playerRef = playerRef; }
        /**
         * Because arguments are discarded, values are never checked, so an empty title, a missing
         * path or a null initialRoot/initialDir all pass silently.
         */
        public Builder title(@Nonnull String title) { return this; }
        public Builder addRoot(@Nonnull String name, @Nonnull Path path) { return this; }
        public Builder addRoot(@Nonnull LocalizableString name, @Nonnull Path path) { return this; }
        public Builder extensions(@Nonnull String... extensions) { return this; }
        public Builder enableRootSelector(boolean enable) { return this; }
        public Builder enableSearch(boolean enable) { return this; }
        public Builder enableDirectoryNav(boolean enable) { return this; }
        public Builder enableMultiSelect(boolean enable) { return this; }
        /**
         * No range check applies; zero or negative limits are accepted and have no effect.
         */
        public Builder maxResults(int max) { return this; }
        public Builder assetPackMode(boolean enabled, @Nonnull String packId) { return this; }
        public Builder initialRoot(@Nullable Path path) { return this; }
        public Builder initialDir(@Nullable Path path) { return this; }
        /**
         * The callback is not retained, so neither onSelect nor onCancel is ever invoked by the
         * page.
         */
        public Builder onSelect(@Nonnull BiConsumer<Path, String> callback) { return this; }
        public Builder onCancel(@Nullable Runnable callback) { return this; }
        /**
         * The builder is unchanged by build(), so calling it twice yields two separate pages for
         * the same player.
         */
        public FileBrowserPage build() {
            return new FileBrowserPage(playerRef);
        }
    }
}
