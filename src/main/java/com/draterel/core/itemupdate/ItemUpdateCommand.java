/*
 * Runs when a player invokes the item-update command. It checks the permission node itself, then
 * looks up the player's cached entity and the item-update service. It opens the item-update page
 * only when all three checks pass, and otherwise replies with a red message and stops.
 */
package com.draterel.core.itemupdate;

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
import com.draterel.core.i18n.CoreI18n;

/**
 * {@code /ksitemupdate} (alias {@code /itemupdate}) — opens the item-update scanner
 * for the invoking player. Requires {@code ks.itemupdate.user.use}.
 */
public class ItemUpdateCommand extends AbstractPlayerCommand {

    public ItemUpdateCommand() {
        super("ksitemupdate", "Check items for outdated asset versions and replace them");
        // The command requires no permission at the framework level. Instead, execute checks
        // ks.itemupdate.user.use itself so that it can reply with its own red "No permission."
        // message.
        this.requireNoPermission();
        this.addAliases("itemupdate");
    }

    @Override
    protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                           PlayerRef playerRef, World world) {
        if (!playerRef.hasPermission("ks.itemupdate.user.use", true)) {
            playerRef.sendMessage(Message.raw("No permission.").color("#FF5555"));
            return;
        }

        // The player entity comes from the plugin's cache, keyed by UUID. A miss returns null and
        // stops the command before the service is touched.
        Player player = CorePlugin.getInstance().getPlayer(playerRef.getUuid());
        if (player == null) {
            ctx.sendMessage(Message.raw("Player entity not cached.").color("#FF5555"));
            return;
        }

        ItemUpdateService service = ItemUpdateService.getInstance();
        // A null instance means the service is not available. The player gets the translated
        // itemupdate.error.not_available text instead of a page.
        if (service == null) {
            ctx.sendMessage(Message.raw(CoreI18n.getInstance()
                    .get("itemupdate.error.not_available")).color("#FF5555"));
            return;
        }

        // The last argument passed to openPage is null here.
        service.openPage(player, playerRef, ref, store, null);
    }
}
