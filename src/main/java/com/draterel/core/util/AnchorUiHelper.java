package com.draterel.core.util;

import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.UpdateAnchorUI;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Per-anchor custom UI helper.
 *
 * <p>Sends {@link UpdateAnchorUI} packets to a single player's client so an
 * anchored UI can be updated or cleared. Failures are logged, never thrown.</p>
 */
public final class AnchorUiHelper {

    private static final Logger LOGGER = Logger.getLogger("DrateRel AnchorUI");

    private AnchorUiHelper() {}

    /**
     * Sends an incremental update for an anchored UI.
     *
     * @param playerRef the player whose client receives the update
     * @param anchorId  client-side anchor identifier
     * @param ui        builder for command operations
     * @param events    builder for event bindings
     */
    public static void update(
            @Nonnull PlayerRef playerRef,
            @Nonnull String anchorId,
            @Nonnull UICommandBuilder ui,
            @Nonnull UIEventBuilder events
    ) {
        // The short form always sends with clear set to false, so the anchor's existing content
        // stays and these commands apply on top of it.
        update(playerRef, anchorId, ui, events, false);
    }

    /**
     * Full form with the {@code clear} flag exposed.
     *
     * @param clearFirst if {@code true}, the packet is sent with its
     *                   {@code clear} flag set before the commands apply;
     *                   use {@code false} for incremental updates
     */
    public static void update(
            @Nonnull PlayerRef playerRef,
            @Nonnull String anchorId,
            @Nonnull UICommandBuilder ui,
            @Nonnull UIEventBuilder events,
            boolean clearFirst
    ) {
        // Building the packet and writing it share one try, so a failure in either the builders or
        // the packet handler is logged with the anchor ID and never reaches the caller.
        try {
            UpdateAnchorUI packet = new UpdateAnchorUI();
            packet.anchorId = anchorId;
            packet.clear = clearFirst;
            packet.commands = ui.getCommands();
            packet.eventBindings = events.getEvents();
            playerRef.getPacketHandler().write(packet);
        } catch (Exception e) {
            // Only the exception message is logged, with no stack trace; a null message is
            // appended as the text "null".
            LOGGER.warning("Failed to update anchor UI '" + anchorId + "': " + e.getMessage());
        }
    }

    /**
     * Sends a clearing update with no commands and no event bindings for the
     * anchor.
     *
     * @param playerRef the player whose client owns the anchor
     * @param anchorId  client-side anchor identifier
     */
    public static void clear(@Nonnull PlayerRef playerRef, @Nonnull String anchorId) {
        try {
            UpdateAnchorUI packet = new UpdateAnchorUI();
            packet.anchorId = anchorId;
            packet.clear = true;
            // Empty arrays give the packet zero commands and zero bindings, so the clear flag is
            // the only change the client is asked to make.
            packet.commands = new CustomUICommand[0];
            packet.eventBindings = new CustomUIEventBinding[0];
            playerRef.getPacketHandler().write(packet);
        } catch (Exception e) {
            LOGGER.warning("Failed to clear anchor UI '" + anchorId + "': " + e.getMessage());
        }
    }
}
