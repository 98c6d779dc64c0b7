/*
 * Turns the ksshop chat command and its subcommands into calls to ShopService.openShop, passing
 * the trimmed shop id, no citizen, and the buy or sell mode fixed when each subcommand is built.
 * Both levels require no permission of their own, so every access refusal and its chat message
 * come from openShop.
 */
package com.draterel.core.shop;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.shop.view.ShopText;

/**
 * {@code /ksshop open <shop>} and {@code /ksshop sell <shop>} (alias {@code /ksnpcshop}):
 * opens a shop on its buy or its sell side. Who may open which shop is decided by
 * {@link ShopService#openShop}.
 */
public class ShopCommand extends AbstractPlayerCommand {

    public ShopCommand(ShopService service) {
        super("ksshop", "Open a shop: open <shop> | sell <shop>");
        requireNoPermission();
        addAliases("ksnpcshop");
        // One Open class serves both subcommands; only the mode differs, and it sets both the
        // subcommand name and the page side.
        addSubCommand(new Open(service, ShopPage.Mode.BUY));
        addSubCommand(new Open(service, ShopPage.Mode.SELL));
    }

    /** Bare {@code /ksshop}: the usage. */
    @Override
    protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                           PlayerRef playerRef, World world) {
        I18nContext.run(playerRef, () -> playerRef.sendMessage(
                Message.raw(ShopText.t("shop.cmd.usage")).color("#FFAA00")));
    }

    /** {@code open <shop>} or {@code sell <shop>}. */
    static final class Open extends AbstractPlayerCommand {

        private final ShopService service;
        private final ShopPage.Mode mode;
        private final RequiredArg<String> shop;

        Open(ShopService service, ShopPage.Mode mode) {
            // Any mode other than SELL is registered as "open".
            super(mode == ShopPage.Mode.SELL ? "sell" : "open",
                    mode == ShopPage.Mode.SELL ? "Open a shop's sell side" : "Open a shop");
            requireNoPermission();
            this.service = service;
            this.mode = mode;
            this.shop = withRequiredArg("shop", "The shop id", ArgTypes.STRING);
        }

        @Override
        protected void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                               PlayerRef playerRef, World world) {
            Player player = store.getComponent(ref, Player.getComponentType());
            // Without a Player component the command ends silently, with no chat reply.
            if (player == null) return;
            // A null citizen id marks this as a command open, so openShop refuses shops whose
            // openVia is "npc".
            service.openShop(player, playerRef, ref, store, ctx.get(shop).trim(), null, mode);
        }
    }
}
