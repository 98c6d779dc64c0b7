/*
 * Registers the command under NAME with the admin permission. When a player runs it, the command
 * finds that player's Player component and passes the player, player reference, entity reference
 * and store to the kit, which opens the admin window.
 */
package com.draterel.core.kronen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * {@code /kskronenadmin}, opens the admin window of the server currency for players holding the
 * admin permission.
 */
final class KronenAdminCommand extends AbstractPlayerCommand {

    static final String NAME = "kskronenadmin";

    private final KronenKit kit;

    KronenAdminCommand(KronenKit kit) {
        super(NAME, "Opens the admin window of the server currency");
        requirePermission("ks.kronen.admin");
        this.kit = kit;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // If the entity has no Player component, nothing opens.
        if (player == null) return;
        kit.openAdmin(player, playerRef, ref, store);
    }
}
