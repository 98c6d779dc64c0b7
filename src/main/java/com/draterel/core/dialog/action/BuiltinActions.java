/*
 * Defines the ten built-in dialog action types and the two core windows, and registers them with
 * DialogActions. Each type parses its value text again through ActionValues on every call and
 * keeps no state of its own. While a dialog is edited, validate rejects a value and warn only
 * flags it; unavailable says whether the verb can work at all. When an outcome plays, check gives
 * a translated reason to refuse or null, run reports success, and undo reverses a step. Item verbs
 * go through ItemUtils, coin verbs through a CurrencyProvider from ShopService, and labels, hints
 * and messages through translation keys.
 */
package com.draterel.core.dialog.action;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent2D;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.settings.KsSettings;
import com.draterel.core.shop.CurrencyProvider;
import com.draterel.core.shop.ShopService;
import com.draterel.core.util.ItemUtils;

import java.util.List;
import java.util.logging.Logger;

import org.joml.Vector3d;

/**
 * The built-in action types, each with a label, a hint, up-front checks
 * and undo. Registered in a fixed order.
 *
 * <p>TAKE verbs are checked before anything is taken and can be undone:
 * money is refunded, items are put back.
 */
public final class BuiltinActions {

    // stable order of the verbs as the picker lists them
    public static final String GIVE_ITEM   = "give_item";
    public static final String TAKE_ITEM   = "take_item";
    public static final String GIVE_COINS  = "give_coins";
    public static final String TAKE_COINS  = "take_coins";
    public static final String START_QUEST = "start_quest";
    public static final String OPEN_SHOP   = "open_shop";
    public static final String OPEN_WINDOW = "open_window";
    public static final String TELEPORT    = "teleport";
    public static final String PLAY_SOUND  = "play_sound";
    public static final String SET_FACT    = "set_fact";

    /**
     * Holds the same ten ids in the same sequence in which registerAll registers the types, so
     * both stay aligned when a verb is added.
     */
    public static final List<String> ORDER = List.of(GIVE_ITEM, TAKE_ITEM, GIVE_COINS, TAKE_COINS,
            START_QUEST, OPEN_SHOP, OPEN_WINDOW, TELEPORT, PLAY_SOUND, SET_FACT);

    private static final Logger LOGGER = Logger.getLogger("DrateRel Dialogs");

    /**
     * Reported as owner() by every builtin through Base, and used as the owner of both core
     * windows.
     */
    private static final String OWNER = "core";
    /**
     * Currency id used whenever a coin value names no currency of its own.
     */
    private static final String ECONOMY = "economy";

    private BuiltinActions() {}

    /**
     * Each call creates fresh instances of all ten types; the singleton instances are not reused
     * across calls.
     */
    public static void registerAll() {
        DialogActions.registerBuiltin(new GiveItem());
        DialogActions.registerBuiltin(new TakeItem());
        DialogActions.registerBuiltin(new GiveCoins());
        DialogActions.registerBuiltin(new TakeCoins());
        DialogActions.registerBuiltin(new StartQuestPlaceholder());
        DialogActions.registerBuiltin(new OpenShop());
        DialogActions.registerBuiltin(new OpenWindow());
        DialogActions.registerBuiltin(new Teleport());
        DialogActions.registerBuiltin(new PlaySound());
        DialogActions.registerBuiltin(new SetFact());
    }

    /** Translates in the given language, or in the default one when it is null. */
    static String t(String language, String key, Object... args) {
        // The lambda cannot assign a local variable, so the translation is passed out through a
        // one-element array that the Runnable fills.
        String[] out = new String[1];
        Runnable resolve = () -> out[0] = CoreI18n.getInstance().get(key, args);
        if (language == null) resolve.run(); else I18nContext.runWithLanguage(language, resolve);
        return out[0];
    }

    /** Builtins: one owner, label/hint from translation keys. */
    private abstract static class Base implements DialogActionType {
        @Override public String owner() { return OWNER; }

        @Override
        public String label(String lang) {
            // Keys are built from the id: for "give_item" the label key is
            // "dialog.action.give_item" and the hint key is "dialog.action.give_item.hint".
            return t(lang, "dialog.action." + id());
        }

        @Override
        public String valueHint(String lang) {
            return t(lang, "dialog.action." + id() + ".hint");
        }
    }

    /**
     * Whether the item is known. Answers yes when the asset map is missing,
     * empty or cannot be read, so only a loaded registry can reject an id.
     */
    private static boolean itemExists(String itemId) {
        try {
            DefaultAssetMap<String, Item> items = Item.getAssetMap();
            if (items == null || items.getAssetMap().isEmpty()) return true;
            return items.getAsset(itemId) != null;
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    /**
     * Returns null for a usable value. A value that does not parse gives the generic item error,
     * and a parsed but unknown id gives a message naming that id. Shared by GiveItem and TakeItem.
     */
    private static String itemProblem(String value, String lang) {
        ActionValues.ItemAmount item = ActionValues.item(value);
        if (item == null) return t(lang, "dialog.action.error.item");
        return itemExists(item.itemId()) ? null
                : t(lang, "dialog.action.error.item_unknown", item.itemId());
    }

    // --- items --------------------------------------------------------

    static final class GiveItem extends Base {
        public String id() { return GIVE_ITEM; }
        public Kind kind() { return Kind.GIVE; }

        public String validate(String value, String lang) { return itemProblem(value, lang); }

        /**
         * Asks whether the whole amount fits in the inventory before run, so a full inventory
         * refuses the step up front instead of failing midway.
         */
        public String check(DialogActionContext ctx, String value) {
            ActionValues.ItemAmount item = ActionValues.item(value);
            if (item == null) return t(ctx.language(), "dialog.action.reason.broken");
            return ItemUtils.canFit(ctx.player(), item.itemId(), item.amount()) ? null
                    : t(ctx.language(), "dialog.action.reason.full");
        }

        public boolean run(DialogActionContext ctx, String value) {
            ActionValues.ItemAmount item = ActionValues.item(value);
            // False both for a value that does not parse and for a grant that fails.
            return item != null && ItemUtils.grantItem(ctx.player(), item.itemId(), item.amount());
        }

        /**
         * Removes the amount that run granted; a failure is only logged and does not throw, so the
         * remaining undo steps still proceed.
         */
        public void undo(DialogActionContext ctx, String value) {
            ActionValues.ItemAmount item = ActionValues.item(value);
            if (item != null && !ItemUtils.removeItem(ctx.player(), item.itemId(), item.amount())) {
                LOGGER.warning("Dialog " + ctx.dialogId() + ": could not take back "
                        + value + " from " + ctx.username());
            }
        }
    }

    static final class TakeItem extends Base {
        public String id() { return TAKE_ITEM; }
        public Kind kind() { return Kind.TAKE; }
        @Override public String note(String lang) { return t(lang, "dialog.action.note.checked"); }

        public String validate(String value, String lang) { return itemProblem(value, lang); }

        public String check(DialogActionContext ctx, String value) {
            ActionValues.ItemAmount item = ActionValues.item(value);
            if (item == null) return t(ctx.language(), "dialog.action.reason.broken");
            // Counts what the player holds, so the reason can name the shortfall: with 5 required
            // and 2 held, the message gets 3 and the formatted item name.
            int have = ItemUtils.countItem(ctx.player(), item.itemId());
            if (have >= item.amount()) return null;
            return t(ctx.language(), "dialog.action.reason.items",
                    item.amount() - have, ItemUtils.formatItemName(item.itemId()));
        }

        public boolean run(DialogActionContext ctx, String value) {
            ActionValues.ItemAmount item = ActionValues.item(value);
            return item != null && ItemUtils.removeItem(ctx.player(), item.itemId(), item.amount());
        }

        public void undo(DialogActionContext ctx, String value) {
            ActionValues.ItemAmount item = ActionValues.item(value);
            if (item == null) return;
            // the counted give tells how much actually came back, so a
            // partial return becomes visible as an item loss
            int back = ItemUtils.grantItemCounted(ctx.player(), item.itemId(), item.amount());
            if (back < item.amount()) {
                // Logged as severe because the missing part is lost to the player; back is clamped
                // at zero for the message, so a negative count prints as 0.
                LOGGER.severe("Dialog " + ctx.dialogId() + ": could only return "
                        + Math.max(0, back) + " of " + value + " to " + ctx.username()
                        + " (inventory full)");
            }
        }
    }

    // --- economy-----------------------------------------------------------

    /** Resolves the currency by id, or the default one; null when shops are not running. */
    private static CurrencyProvider currency(String id) {
        ShopService shops = ShopService.getInstance();
        // A null id falls back to the default "economy" currency; an unknown id yields whatever
        // getCurrency returns for it, which provider() treats as no currency when null.
        return shops == null ? null : shops.getCurrency(id == null ? ECONOMY : id);
    }

    private static String currencyName(CurrencyProvider p, String lang) {
        // the display name is used as a translation key
        String name = p.getDisplayName();
        // A null or blank display name falls back to the generic coin word from
        // "dialog.action.coins.default".
        return name != null && !name.isBlank() ? t(lang, name)
                : t(lang, "dialog.action.coins.default");
    }

    private abstract static class CoinBase extends Base {
        /**
         * Shops are checked first, so with both missing the shops message wins; null means both
         * are present and the verb can be offered.
         */
        @Override
        public String unavailable(String lang) {
            // separate messages for missing shops and missing economy
            ShopService shops = ShopService.getInstance();
            if (shops == null) return t(lang, "dialog.action.unavailable.shops");
            if (!ExternalEconomyBridge.getInstance().isAvailable())
                return t(lang, "dialog.action.unavailable.economy");
            return null;
        }

        @Override
        public String note(String lang) { return t(lang, "dialog.action.note.economy"); }

        public String validate(String value, String lang) {
            return ActionValues.coins(value) == null ? t(lang, "dialog.action.error.coins") : null;
        }

        /**
         * A value without a currency id never warns, because it uses the default currency.
         */
        @Override
        public String warn(String value, String lang) {
            ActionValues.Coins coins = ActionValues.coins(value);
            if (coins == null || coins.currency() == null) return null;
            // an unknown currency id is only a warning
            return currency(coins.currency()) == null
                    ? t(lang, "dialog.action.warn.currency", coins.currency()) : null;
        }

        /**
         * Null when the value does not parse, shops are not running, or the named currency does
         * not resolve.
         */
        CurrencyProvider provider(String value) {
            ActionValues.Coins coins = ActionValues.coins(value);
            return coins == null ? null : currency(coins.currency());
        }

        static int amount(String value) {
            ActionValues.Coins coins = ActionValues.coins(value);
            // Clamps to int range: an amount of 3000000000 becomes 2147483647. A value that does
            // not parse gives 0.
            return coins == null ? 0 : (int) Math.min(Integer.MAX_VALUE, coins.amount());
        }
    }

    static final class GiveCoins extends CoinBase {
        public String id() { return GIVE_COINS; }
        public Kind kind() { return Kind.GIVE; }

        /**
         * Only confirms that a currency resolves; giving needs no balance, so there is nothing
         * else to check.
         */
        public String check(DialogActionContext ctx, String value) {
            return provider(value) == null
                    ? t(ctx.language(), "dialog.action.reason.no_economy") : null;
        }

        public boolean run(DialogActionContext ctx, String value) {
            CurrencyProvider p = provider(value);
            // Credits the player through tryRefund, the same call TakeCoins uses to pay money
            // back.
            return p != null && p.tryRefund(ctx.player(), amount(value));
        }

        /**
         * Takes the given amount back with spend; a failure, for example when the player already
         * spent it, is only logged.
         */
        public void undo(DialogActionContext ctx, String value) {
            CurrencyProvider p = provider(value);
            if (p != null && !p.spend(ctx.player(), amount(value))) {
                LOGGER.warning("Dialog " + ctx.dialogId() + ": could not take back "
                        + value + " from " + ctx.username());
            }
        }
    }

    static final class TakeCoins extends CoinBase {
        public String id() { return TAKE_COINS; }
        public Kind kind() { return Kind.TAKE; }
        @Override public String note(String lang) { return t(lang, "dialog.action.note.checked"); }

        /**
         * Refuses with the currency's display name when the player cannot afford the amount,
         * before anything is taken.
         */
        public String check(DialogActionContext ctx, String value) {
            CurrencyProvider p = provider(value);
            if (p == null) return t(ctx.language(), "dialog.action.reason.no_economy");
            return p.canAfford(ctx.player(), amount(value)) ? null
                    : t(ctx.language(), "dialog.action.reason.coins", currencyName(p, ctx.language()));
        }

        public boolean run(DialogActionContext ctx, String value) {
            CurrencyProvider p = provider(value);
            return p != null && p.spend(ctx.player(), amount(value));
        }

        public void undo(DialogActionContext ctx, String value) {
            CurrencyProvider p = provider(value);
            // A missing provider also counts as a failed refund, because the player has already
            // paid; this is logged as severe.
            if (p == null || !p.tryRefund(ctx.player(), amount(value))) {
                LOGGER.severe("Dialog " + ctx.dialogId() + ": refund of " + value
                        + " to " + ctx.username() + " failed");
            }
        }
    }

    // --- quests, not provided yet --------------------------------------

    /** Placeholder: no mod provides quests so far. */
    static final class StartQuestPlaceholder extends Base {
        public String id() { return START_QUEST; }

        @Override
        public String unavailable(String lang) { return t(lang, "dialog.action.unavailable.quests"); }

        /**
         * The value must still be a well-formed id, even though run never uses it to start
         * anything.
         */
        public String validate(String value, String lang) { return idProblem(value, lang); }

        /**
         * Always returns false after an info log, so the step is reported as not done.
         */
        public boolean run(DialogActionContext ctx, String value) {
            LOGGER.info("Dialog " + ctx.dialogId() + ": 'start_quest " + value
                    + "' skipped - no mod provides quests");
            return false;
        }
    }

    private static String idProblem(String value, String lang) {
        return ActionValues.isId(value) ? null : t(lang, "dialog.action.error.id");
    }

    // --- other verbs ---------------------------------------------------

    /** Opens a shop after the dialog has closed. */
    static final class OpenShop extends Base {
        public String id() { return OPEN_SHOP; }
        /**
         * Runs only once the dialog has closed, so the shop UI does not compete with the dialog
         * window.
         */
        @Override public Timing timing() { return Timing.AFTER_DIALOG; }
        @Override public String note(String lang) { return t(lang, "dialog.action.note.after"); }

        public String unavailable(String lang) {
            return ShopService.getInstance() == null
                    ? t(lang, "dialog.action.unavailable.shops") : null;
        }

        public String validate(String value, String lang) { return idProblem(value, lang); }

        @Override
        public String warn(String value, String lang) {
            ShopService shops = ShopService.getInstance();
            // Stays silent when shops are not running, since unavailable already reports that; the
            // value is trimmed before lookup and in the message.
            return shops != null && value != null && shops.getShop(value.trim()) == null
                    ? t(lang, "dialog.action.warn.shop", value.trim()) : null;
        }

        public boolean run(DialogActionContext ctx, String value) {
            ShopService shops = ShopService.getInstance();
            // The shop is looked up again at run time; if it is missing, run returns false and
            // opens nothing.
            if (shops == null || value == null || shops.getShop(value.trim()) == null) {
                return false;
            }
            // Passes the citizen id along with the trimmed shop id, so the shop is opened on
            // behalf of the dialog's citizen.
            shops.openShop(ctx.player(), ctx.playerRef(), ctx.ref(), ctx.store(),
                    value.trim(), ctx.citizenId());
            return true;
        }
    }

    /** Opens one of the windows a module has registered, after the dialog has closed. */
    static final class OpenWindow extends Base {
        public String id() { return OPEN_WINDOW; }
        @Override public Timing timing() { return Timing.AFTER_DIALOG; }
        @Override public String note(String lang) { return t(lang, "dialog.action.note.after"); }

        public String validate(String value, String lang) { return idProblem(value, lang); }

        @Override
        public String warn(String value, String lang) {
            // A null value or a registered window gives no warning. Otherwise the message lists
            // the registered ids joined by ", ", for example "settings, language", or "-" when
            // none are registered.
            if (value == null || DialogActions.window(value) != null) return null;
            StringBuilder known = new StringBuilder();
            for (DialogActions.Window w : DialogActions.windows()) {
                if (known.length() > 0) known.append(", ");
                known.append(w.id());
            }
            return t(lang, "dialog.action.warn.window", value.trim(), known.length() == 0 ? "-" : known.toString());
        }

        public boolean run(DialogActionContext ctx, String value) {
            // An unregistered id is logged at info level and makes run return false; the opener
            // gets the same player, refs and store as the dialog.
            DialogActions.Window window = DialogActions.window(value);
            if (window == null) {
                LOGGER.info("Dialog " + ctx.dialogId() + ": window '" + value
                        + "' is not registered");
                return false;
            }
            window.opener().open(ctx.player(), ctx.playerRef(), ctx.ref(), ctx.store());
            return true;
        }

        /** Shows the window's translated name instead of its id. */
        @Override
        public String describe(String value, String lang) {
            // Falls back to the raw value when no window is registered under it, giving for
            // example the label followed by »value«.
            DialogActions.Window window = DialogActions.window(value);
            String name = window != null ? window.label().apply(lang) : value;
            return label(lang) + " »" + name + "«";
        }
    }

    /** Moves the player to the coordinates in {@code value}, keeping the look direction. */
    static final class Teleport extends Base {
        public String id() { return TELEPORT; }
        @Override public Timing timing() { return Timing.AFTER_DIALOG; }
        @Override public String note(String lang) { return t(lang, "dialog.action.note.after"); }

        public String validate(String value, String lang) {
            return ActionValues.coords(value) == null ? t(lang, "dialog.action.error.coords") : null;
        }

        /**
         * Needs a parsed value and a still-valid entity ref; otherwise it returns false without
         * touching the entity.
         */
        public boolean run(DialogActionContext ctx, String value) {
            ActionValues.Coords c = ActionValues.coords(value);
            Ref<EntityStore> ref = ctx.ref();
            if (c == null || ref == null || !ref.isValid()) return false;
            Store<EntityStore> store = ref.getStore();
            HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
            TransformComponent body = store.getComponent(ref, TransformComponent.getComponentType());
            // Keeps the look direction from the head rotation, then the body transform, then a
            // default rotation, copying it into a new Rotation3f.
            Rotation3f look = head != null ? new Rotation3f(head.getRotation())
                    : body != null ? new Rotation3f(body.getRotation()) : new Rotation3f();
            // The fully qualified name is required because the nested Teleport class shadows the
            // engine's Teleport component type.
            ComponentType<EntityStore, com.hypixel.hytale.server.core.modules.entity.teleport.Teleport> type =
                    com.hypixel.hytale.server.core.modules.entity.teleport.Teleport.getComponentType();
            // Any pending teleport component is removed first, so only the new target remains on
            // the entity.
            store.tryRemoveComponent(ref, type);
            store.addComponent(ref, type,
                    com.hypixel.hytale.server.core.modules.entity.teleport.Teleport
                            .createForPlayer(new Vector3d(c.x(), c.y(), c.z()), look));
            return true;
        }
    }

    /**
     * Plays a sound event to the player, identified by its sound-event
     * asset id, by writing a {@link PlaySoundEvent2D} packet to the
     * player's connection.
     */
    static final class PlaySound extends Base {
        public String id() { return PLAY_SOUND; }

        public String validate(String value, String lang) { return idProblem(value, lang); }

        @Override
        public String warn(String value, String lang) {
            // an unknown sound id is only a warning, not an error
            return value != null && soundIndex(value.trim()) < 0
                    ? t(lang, "dialog.action.warn.sound", value.trim()) : null;
        }

        public boolean run(DialogActionContext ctx, String value) {
            // A null value or an unknown id makes run return false; otherwise the packet goes
            // straight to this player's connection with both float factors at 1.0.
            int index = value == null ? -1 : soundIndex(value.trim());
            if (index < 0) return false;
            ctx.playerRef().getPacketHandler().writeNoCache(
                    new PlaySoundEvent2D(index, SoundCategory.SFX, 1.0f, 1.0f));
            return true;
        }

        // -1 for an unknown id; an unreadable registry answers 0 so it is
        // not reported as unknown
        private static int soundIndex(String id) {
            try {
                return SoundEvent.getAssetMap().getIndexOrDefault(id, -1);
            } catch (RuntimeException | LinkageError e) {
                return 0;
            }
        }
    }

    /** Sets a fact for the player. */
    static final class SetFact extends Base {
        public String id() { return SET_FACT; }

        public String validate(String value, String lang) {
            return ActionValues.fact(value) == null ? t(lang, "dialog.action.error.fact") : null;
        }

        /**
         * Fails when the value does not parse or DialogService is not running; otherwise the fact
         * is stored under the player's UUID together with the username.
         */
        public boolean run(DialogActionContext ctx, String value) {
            ActionValues.Fact fact = ActionValues.fact(value);
            DialogService service = DialogService.getInstance();
            if (fact == null || service == null) return false;
            service.getStates().setFact(ctx.playerId(), ctx.username(), fact.name(), fact.value());
            return true;
        }
    }

    // --- the built-in windows -----------------------------------------

    /** Registers the core's own windows: settings and language. */
    public static void registerCoreWindows() {
        // Both windows open KsSettings; they differ only in the last argument, null for "settings"
        // and "language" for the language window, and each label is translated on demand.
        DialogActions.registerWindow("settings", OWNER, lang -> t(lang, "dialog.action.window.settings"),
                (p, pr, ref, store) -> KsSettings.open(p, pr, ref, store, null));
        DialogActions.registerWindow("language", OWNER, lang -> t(lang, "dialog.action.window.language"),
                (p, pr, ref, store) -> KsSettings.open(p, pr, ref, store, "language"));
    }
}
