package com.draterel.core.shop;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.core.economy.ExternalEconomyCurrencyProvider;
import com.draterel.core.util.CommandUtils;

import java.time.LocalDate;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Execution and refund handling of virtual command items.
 * <p>
 * Runs a command instead of handing out an item. The player is read fresh at
 * completion time so a refund never writes to a stale object, a logout between buy
 * and completion is handled explicitly, and every error state is logged.
 */
final class CommandPurchase {

    private static final Logger LOGGER = Logger.getLogger("DrateRel ShopService");

    /** How many world changes are followed while looking for the player after dispatch. */
    private static final int WORLD_HOPS = 3;

    private CommandPurchase() {}

    /** Per-attempt purchase context, so the completion handler takes almost just the player. */
    private record Order(ShopService service, UUID playerId, String username, ShopConfig config,
                         ShopConfig.ShopItemConfig item, CurrencyProvider currency, int total,
                         String line, LocalDate day, Consumer<PurchaseResult> onDone) {}

    /** Resolves the {player}/{PlayerName}/{uuid} placeholders for the buyer. */
    static String commandLine(ShopConfig.ShopItemConfig item, PlayerRef playerRef) {
        // A null command after slash stripping gives an empty line rather than null, so later
        // string operations and log lines never see null.
        String cmd = CommandUtils.stripSlash(item.command);
        if (cmd == null) return "";
        // {player} and {PlayerName} both resolve to the username.
        return cmd
            .replace("{player}", playerRef.getUsername())
            .replace("{PlayerName}", playerRef.getUsername())
            .replace("{uuid}", playerRef.getUuid().toString());
    }

    /** Final availability gate: registered on the server or runnable by the player, depending on the mode. */
    static boolean available(ShopConfig.ShopItemConfig item, PlayerRef playerRef) {
        String line = commandLine(item, playerRef);
        return item.commandRunAsServer
            ? CommandUtils.isCommandRegistered(line)
            : CommandUtils.canRun(playerRef, line);
    }

    /**
     * Charges, records and runs the command off-thread. {@link PurchaseResult#COMMAND_PENDING}
     * means the fate of the purchase is decided in the completion handler, which
     * reports through {@code onDone}; everything else is final right here.
     */
    static PurchaseResult buy(ShopService service, Player player, ShopConfig config,
                              ShopConfig.ShopItemConfig item, CurrencyProvider currency, int total,
                              Consumer<PurchaseResult> onDone) {
        PlayerRef playerRef = player.getPlayerRef();
        if (!available(item, playerRef)) {
            LOGGER.warning("Shop " + config.id + ": command item '" + item.itemId
                + "' not sold, the command is not available: " + item.command);
            return PurchaseResult.COMMAND_UNAVAILABLE;
        }
        // The availability check comes first, so an unavailable command never charges. A total of
        // zero or less skips spend entirely.
        if (total > 0 && !currency.spend(player, total)) {
            return PurchaseResult.INSUFFICIENT_FUNDS;
        }

        UUID playerId = playerRef.getUuid();
        // The purchase is recorded and saved before dispatch, so limits count it while the command
        // runs. takeBack undoes it if the command does not run.
        service.getOrLoadPlayerData(playerId).getShopState(config.id)
            .recordPurchase(item.itemId, 1);
        service.savePlayerData(playerId); // recorded before dispatch

        String line = commandLine(item, playerRef);
        Order order = new Order(service, playerId, playerRef.getUsername(), config, item,
            currency, total, line, LocalDate.now(), onDone);
        CommandUtils.dispatch(player, line, item.commandRunAsServer ? "server" : "player")
            .whenComplete((outcome, error) -> onPlayerThread(playerId, current -> finish(order, outcome, current),
                WORLD_HOPS));
        return PurchaseResult.COMMAND_PENDING;
    }

    /** Dispatch completion on the player's world thread. Refunds on any non-success. */
    private static void finish(Order o, CommandUtils.Outcome outcome, Player current) {
        try {
            // A null outcome means dispatch failed, so it takes the refund path like any other
            // non-success.
            if (outcome != null && outcome.ran()) {
                LOGGER.info("Shop command executed: " + o.line()
                    + " (runAsServer=" + o.item().commandRunAsServer + ")");
                notify(o.onDone(), PurchaseResult.SUCCESS);
                return;
            }
            refund(o, outcome, current);
            // A null current means the player was not found, so takeBack clears their data instead
            // of saving it.
            takeBack(o, current == null);
            LOGGER.warning("Shop " + o.config().id + ": command did not run (" + outcome
                + "): " + o.line());
            notify(o.onDone(), PurchaseResult.COMMAND_FAILED);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Shop command completion failed for "
                + o.username() + " (" + o.playerId() + ")", e);
        }
    }

    /**
     * Gives the money back when the command did not run. An online player is refunded
     * directly; for an offline player only economy currency can be deposited, anything
     * else is logged as owed.
     */
    private static void refund(Order o, CommandUtils.Outcome outcome, Player current) {
        // Free or zero-total purchases charged nothing, so there is nothing to refund.
        if (o.total() <= 0) return;
        String what = "command " + o.item().command + " (" + outcome + ")";
        try {
            if (current != null) {
                o.service().refundOrLog(current, o.currency(), o.total(), what);
                return;
            }
            // Logged off mid-dispatch: economy gold can be banked straight into the
            // player's stored account, everything else cannot reach them and must be
            // paid out by hand — never a silent loss.
            if (o.currency() instanceof ExternalEconomyCurrencyProvider
                    && ExternalEconomyBridge.getInstance().deposit(o.playerId(), o.total())) {
                LOGGER.info("Refunded " + o.total() + " economy to offline player "
                    + o.username() + " for " + what);
                return;
            }
            LOGGER.severe("Refund owed: " + o.total() + " " + o.currency().getCurrencyId()
                + " to " + o.username() + " (" + o.playerId() + "), player offline when the "
                + what + " ended - please refund by hand");
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Refund owed: " + o.total() + " "
                + o.currency().getCurrencyId() + " to " + o.username() + " (" + o.playerId()
                + "), refund failed for " + what, e);
        }
    }

    /**
     * Takes back the recorded purchase after the command did not run. Only on the day
     * of the purchase, so a date rollover does not subtract from the new day's counters.
     * An offline player's data is cleared from memory, an online player's data is saved.
     */
    private static void takeBack(Order o, boolean offline) {
        try {
            // This compares against the day captured at purchase. After midnight the counter is
            // left alone.
            if (!o.day().equals(LocalDate.now())) return;
            o.service().getOrLoadPlayerData(o.playerId()).getShopState(o.config().id)
                .unrecordPurchase(o.item().itemId, 1);
            // An offline player's data was loaded only for this undo, so it is dropped from memory
            // rather than saved.
            if (offline) o.service().clearPlayer(o.playerId()); else o.service().savePlayerData(o.playerId());
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not take back the purchase of "
                + o.item().itemId + " for " + o.username(), e);
        }
    }

    private static void notify(Consumer<PurchaseResult> onDone, PurchaseResult result) {
        // A null callback is allowed. Callback exceptions are only logged, so they cannot undo a
        // refund already made.
        if (onDone == null) return;
        try { onDone.accept(result); }
        catch (RuntimeException e) {
            LOGGER.warning("Shop command callback failed: " + e.getMessage());
        }
    }

    /**
     * Runs {@code task} on the player's world thread. Re-checks ONLINE status and the
     * CURRENT world once the potentially slow dispatch has completed: a player who
     * logged out, or hopped worlds, in the meantime is handed as null instead of being
     * run against a stale object, and at most {@code hopsLeft} further hops are followed.
     */
    private static void onPlayerThread(UUID playerId, Consumer<Player> task, int hopsLeft) {
        PlayerRef ref = onlineRef(playerId);
        World world = ref != null ? worldOf(ref) : null;
        // Offline, or the world cannot be resolved: the task runs at once on the calling thread
        // with null.
        if (world == null) { task.accept(null); return; }
        try {
            world.execute(() -> {
                // Fresh read: the ref or its world may have changed during the hop.
                Player player = playerIn(world, ref);
                // The player is gone from this world, but the ref is still valid and points
                // elsewhere, so the hop is followed. With WORLD_HOPS = 3 this makes at most four
                // scheduling attempts before null is handed on.
                if (player == null && hopsLeft > 0 && ref.isValid() && worldOf(ref) != world) {
                    onPlayerThread(playerId, task, hopsLeft - 1);
                    return;
                }
                task.accept(player);
            });
        } catch (RuntimeException e) {
            // The world rejected the task, so the task runs here with null and the refund still
            // happens.
            LOGGER.fine("World not accepting tasks, finishing shop command without the player: " + e.getMessage());
            task.accept(null);
        }
    }

    private static PlayerRef onlineRef(UUID playerId) {
        try {
            PlayerRef ref = Universe.get().getPlayer(playerId);
            // An invalid ref counts as offline.
            return ref != null && ref.isValid() ? ref : null;
        } catch (RuntimeException e) { return null; }
    }

    private static World worldOf(PlayerRef ref) {
        try {
            UUID worldId = ref.getWorldUuid();
            return worldId != null ? Universe.get().getWorld(worldId) : null;
        } catch (RuntimeException e) { return null; }
    }

    /** Resolves the player on {@code world}, null unless they are still there and running. */
    private static Player playerIn(World world, PlayerRef ref) {
        try {
            Ref<EntityStore> entity = ref.getReference();
            if (entity == null || !entity.isValid()) return null;
            // The entity now lives in another world's store. Returning null lets the hop check
            // above follow the player.
            if (entity.getStore().getExternalData().getWorld() != world) return null;
            return entity.getStore().getComponent(entity, Player.getComponentType());
        } catch (RuntimeException e) { return null; }
    }
}
