package com.draterel.core.util.serversideui;

import com.hypixel.hytale.protocol.packets.interface_.InitServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.InsertCollectionItemServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.RemoveCollectionItemServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.ServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.SetElementPropertyServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.SetPropertyServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.UIBoolDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIDoubleDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIFloatDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIIntDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UIStringDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UpdateServersideUIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Helper class for the Hytale Server-side UI protocol.
 *
 * <p>Queues server-side UI commands for one player:
 *
 * <ul>
 * <li>{@link InitServersideUICommand} — bootstrap (page id + UI file path)</li>
 * <li>{@link SetPropertyServersideUICommand} — typed property values
 *     (string/int/float/double/bool)</li>
 * <li>{@link InsertCollectionItemServersideUICommand} — array inserts</li>
 * <li>{@link RemoveCollectionItemServersideUICommand} — array removals</li>
 * <li>{@link SetElementPropertyServersideUICommand} — generic selector +
 *     property update</li>
 * </ul>
 *
 * <p>All commands go out in a single {@link UpdateServersideUIPage} packet
 * via {@link ServersideUiHelper#send()}.
 */
public final class ServersideUiHelper {

    private static final Logger LOGGER = Logger.getLogger("DrateRel ServersideUI");

    private final PlayerRef playerRef;
    /**
     * Commands are sent in the order they were added. The list is never cleared, so a second
     * send() resends every earlier command plus any added since.
     */
    private final List<ServersideUICommand> commands = new ArrayList<>();
    /**
     * This stays null until page or init is called, and send() refuses to write without it. A
     * later call replaces the id, and the whole batch goes to the last id set.
     */
    private String pageId;

    /**
     * Instances are created only through forPlayer.
     */
    private ServersideUiHelper(@Nonnull PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    /**
     * Create a new helper builder for the given player.
     */
    public static ServersideUiHelper forPlayer(@Nonnull PlayerRef playerRef) {
        return new ServersideUiHelper(playerRef);
    }

    /**
     * Set the page id this batch is targeting.
     */
    public ServersideUiHelper page(@Nonnull String pageId) {
        // This sets the target only and queues no command. It is for batches that do not need the
        // init command.
        this.pageId = pageId;
        return this;
    }

    /**
     * Set the page id and queue a command that loads the given UI document.
     */
    public ServersideUiHelper init(@Nonnull String pageId, @Nonnull String uiFilePath) {
        this.pageId = pageId;
        // The init command takes its place in the list at the point init is called. Properties
        // queued before init therefore reach the client ahead of it in the packet.
        InitServersideUICommand cmd = new InitServersideUICommand();
        cmd.filePath = uiFilePath;
        commands.add(cmd);
        return this;
    }

    /** Set a string property. */
    public ServersideUiHelper setString(@Nonnull String property, @Nonnull String value) {
        UIStringDataValue v = new UIStringDataValue();
        v.value = value;
        // Each typed setter wraps its value in the matching UIDataValue subtype and delegates to
        // setProperty, so all setters share one queueing path.
        return setProperty(property, v);
    }

    /** Set an int property. */
    public ServersideUiHelper setInt(@Nonnull String property, int value) {
        UIIntDataValue v = new UIIntDataValue();
        v.value = value;
        return setProperty(property, v);
    }

    /** Set a float property. */
    public ServersideUiHelper setFloat(@Nonnull String property, float value) {
        UIFloatDataValue v = new UIFloatDataValue();
        v.value = value;
        return setProperty(property, v);
    }

    /** Set a double property. */
    public ServersideUiHelper setDouble(@Nonnull String property, double value) {
        UIDoubleDataValue v = new UIDoubleDataValue();
        v.value = value;
        return setProperty(property, v);
    }

    /** Set a boolean property. */
    public ServersideUiHelper setBool(@Nonnull String property, boolean value) {
        UIBoolDataValue v = new UIBoolDataValue();
        v.value = value;
        return setProperty(property, v);
    }

    /** Set any property using a pre-built UIDataValue. */
    public ServersideUiHelper setProperty(@Nonnull String property, @Nonnull UIDataValue value) {
        commands.add(new SetPropertyServersideUICommand(property, value));
        return this;
    }

    /** Insert into a UI collection at the given index. */
    public ServersideUiHelper insertCollectionItem(@Nonnull String property, int index,
                                                   @Nonnull UIDataValue value) {
        // The index is not checked here, so negative or out-of-range values are sent as given.
        commands.add(new InsertCollectionItemServersideUICommand(property, index, value));
        return this;
    }

    /** Insert a string into a collection. */
    public ServersideUiHelper insertCollectionItem(@Nonnull String property, int index,
                                                   @Nonnull String value) {
        UIStringDataValue v = new UIStringDataValue();
        v.value = value;
        return insertCollectionItem(property, index, v);
    }

    /** Remove from a UI collection at the given index. */
    public ServersideUiHelper removeCollectionItem(@Nonnull String property, int index) {
        // The index is not checked here. Removals and inserts in one batch apply in queue order,
        // so later indices must account for earlier changes.
        commands.add(new RemoveCollectionItemServersideUICommand(property, index));
        return this;
    }

    /** Target a specific element via selector. */
    public ServersideUiHelper setElementProperty(@Nonnull String selector,
                                                 @Nonnull String propertyName,
                                                 @Nonnull UIDataValue value) {
        commands.add(new SetElementPropertyServersideUICommand(selector, propertyName, value));
        return this;
    }

    /**
     * Send all queued commands to the player's client as a single
     * {@link UpdateServersideUIPage} packet.
     *
     * <p>A page id must have been set via {@link #page(String)} or
     * {@link #init(String, String)}.
     *
     * @return true if a packet was sent; false if no commands were queued,
     *         no page id was set or sending failed
     */
    public boolean send() {
        // An empty batch returns false without logging, even when no page id was set.
        if (commands.isEmpty()) return false;
        if (pageId == null) {
            LOGGER.warning("ServersideUI batch dropped: no page id (call init(...) or page(...) first)");
            return false;
        }
        try {
            // The queued commands are copied into an array for the packet, and the list itself is
            // left untouched.
            playerRef.getPacketHandler().write(
                new UpdateServersideUIPage(pageId, commands.toArray(new ServersideUICommand[0]))
            );
            return true;
        } catch (Exception e) {
            // A write failure is reported as false, and the queued commands stay in the list, so
            // send can be called again.
            LOGGER.warning("Failed to send ServersideUI batch (" + commands.size()
                + " cmds): " + e.getMessage());
            return false;
        }
    }
}
