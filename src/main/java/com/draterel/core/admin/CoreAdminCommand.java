/*
 * Registers `/ksadmin`, which checks the admin permission itself and then opens the admin hub page
 * for the calling player.
 */
package com.draterel.core.admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.ui.CoreAdminPage;

import javax.annotation.Nonnull;

/**
 * {@code /ksadmin} — opens the admin hub. Requires {@link HubActions#ADMIN_PERMISSION}.
 */
public class CoreAdminCommand extends AbstractPlayerCommand {

    private final CorePlugin plugin;

    public CoreAdminCommand(CorePlugin plugin) {
        super("ksadmin", "Open the DrateRel admin hub");
        // The framework's permission check is switched off; `execute` checks the permission itself
        // so it can answer with a translated red message instead.
        requireNoPermission();
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // The texts looked up inside this block are resolved for this player's language.
        I18nContext.run(playerRef, () -> {
            if (!playerRef.hasPermission(HubActions.ADMIN_PERMISSION)) {
                playerRef.sendMessage(Message.raw(HubText.t("cmd.no_permission", HubActions.ADMIN_PERMISSION))
                        .color("#FF5555"));
                return;
            }
            // Without a `Player` component on the ref there is no page manager, so the command
            // ends silently.
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                return;
            }
            // The page gets the plugin, the entity and the ref of the admin who ran the command.
            player.getPageManager().openCustomPage(ref, store, new CoreAdminPage(plugin, player, playerRef));
        });
    }
}
