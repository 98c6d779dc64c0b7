/*
 * Server-side state and rendering for one player's shop window, with one side for buying and one
 * for selling. build lays out the page once, and render then reads the shop config again by id on
 * every pass. It works out the direction, currency, offers or sell rows and category pills, and
 * hands off to renderBuy or renderSell. Each client event carries one Action string that
 * handleDataEvent sends to dispatch, which changes the selection, page, quantity or status fields
 * before refresh rebuilds the whole view. Command purchases finish later through onCommandDone,
 * which talks to the window through the pendingUntil and dismissed fields.
 */
package com.draterel.core.shop;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.shop.view.BuyView;
import com.draterel.core.shop.view.SellView;
import com.draterel.core.shop.view.ShopModel;
import com.draterel.core.shop.view.ShopText;
import com.draterel.core.shop.view.ShopView;
import com.draterel.core.util.ItemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class ShopPage extends InteractiveCustomUIPage<ShopPage.ShopEventData> {

    /**
     * Shared by all windows; failures are logged here so that an event never closes the page.
     */
    private static final Logger LOGGER = Logger.getLogger("DrateRel Shop");

    /** Which of the shop's two directions the window shows. */
    public enum Mode { BUY, SELL }

    private final ShopService shopService;
    private final String shopId;
    private final Player player;
    private final PlayerRef playerRef;
    private final String citizenId;

    /**
     * Can be changed by render when the config no longer allows the current direction, not only by
     * tab events.
     */
    private Mode mode;
    /**
     * Null means no category filter, which is pill 0. A non-null value that stops matching any
     * offer's category is reset to null during render.
     */
    private String category;

    /**
     * Buy and sell keep separate page numbers, so switching tabs returns to where the player was.
     * Both are clamped to the real page count on each render.
     */
    private int buyPage;
    private int sellPage;

    /**
     * A buy selection is the pair of display index and item id; -1 means none yet. Both must
     * match, so an item that moves to another display slot counts as deselected.
     */
    private int selIndex = -1;
    private String selId;
    /**
     * The sell selection is the item id alone, because each sell row has a distinct id in practice
     * and the lookup matches on it.
     */
    private String sellId;
    /**
     * One quantity is shared by both directions and is clamped to the current maximum on every
     * render, so out-of-range values from events settle there.
     */
    private int qty = 1;
    private String status;
    private boolean statusOk;
    /**
     * Wall-clock deadline while a command purchase runs. It is volatile because the completion
     * callback may write it from another thread than the event handler.
     */
    private volatile long pendingUntil;
    /**
     * Set on dismiss so that a late command completion does not try to update a closed window.
     */
    private volatile boolean dismissed;
    private static final long PENDING_TIMEOUT_MS = 30_000L;

    public ShopPage(ShopService shopService, ShopConfig config,
                    CurrencyProvider currency,
                    Player player, PlayerRef playerRef,
                    List<ShopConfig.ShopItemConfig> displayItems,
                    ShopPlayerData playerData,
                    String citizenId) {
        // Opens on the buy side unless the sell-only rule in the other constructor overrides it.
        this(shopService, config, currency, player, playerRef, displayItems, playerData, citizenId,
                Mode.BUY);
    }

    /**
     * Opens on {@code initialMode}, falling back to SELL when the shop is sell-only.
     */
    public ShopPage(ShopService shopService, ShopConfig config,
                    CurrencyProvider currency,
                    Player player, PlayerRef playerRef,
                    List<ShopConfig.ShopItemConfig> displayItems,
                    ShopPlayerData playerData,
                    String citizenId, Mode initialMode) {
        // Events from the client decode through ShopEventData.CODEC, so each event arrives as a
        // single Action string.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, ShopEventData.CODEC);
        this.shopService = shopService;
        // Only the shop id is kept, and render looks the config up again each time, so a reloaded
        // or removed shop shows up on the next render.
        this.shopId = config.id;
        this.player = player;
        this.playerRef = playerRef;
        this.citizenId = citizenId;
        // Example: buyEnabled false and sellEnabled true gives SELL, even if BUY was asked for.
        this.mode = !config.buyEnabled && config.sellEnabled
                ? Mode.SELL : initialMode;
    }

    // ── Build ────────────────────────────────────────────────────

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // Texts are resolved in the player's language.
        I18nContext.run(playerRef, () -> {
            // The base layout is appended once here; later updates from refresh only send the
            // changed values.
            ui.append("Pages/Shop/CoreShop.ui");
            ShopView.labels(ui);
            render(ui, events);
        });
    }

    // ── State ────────────────────────────────────────────────────

    private void refresh() {
        // Starts from fresh builders on each pass, because render writes every value and binding
        // again rather than sending a difference.
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        render(ui, events);
        sendUpdate(ui, events, false);
    }

    private void render(UICommandBuilder ui, UIEventBuilder events) {
        ShopConfig config = shopService.getShop(shopId);
        // The shop vanished, for example after a reload: only a status footer with no pills is
        // shown, and nothing else is bound.
        if (config == null) {
            ShopView.footer(ui, ShopText.t("shop.ui.status.gone"), false, null, 0, 1);
            ShopView.bind(events, 0);
            return;
        }
        // A shop may be buy-only or sell-only; never render a direction it cannot serve.
        if (mode == Mode.BUY && !config.buyEnabled && config.sellEnabled) mode = Mode.SELL;
        // If both directions are disabled, the page falls through to BUY and the offers list is
        // empty.
        if (mode == Mode.SELL && !config.sellEnabled) mode = Mode.BUY;
        boolean sell = mode == Mode.SELL;

        CurrencyProvider currency = sell ? shopService.getSellCurrency(config)
                : shopService.getBuyCurrency(config);
        // With no currency resolved the balance reads 0, so nothing appears affordable.
        long balance = currency != null ? currency.getBalance(player) : 0L;

        String title = config.title != null ? ShopText.configText(config.title) : config.id;
        ShopView.header(ui, title, config.settings.dailyShopSize > 0, config.icon, balance, currency,
                playerRef);

        // The offer list is built even on the sell tab, because the tab counts and the category
        // pills need it.
        List<BuyView.Offer> offers = config.buyEnabled ? offers(config) : List.of();
        List<SellView.Row> rows = config.sellEnabled ? sellRows(config) : List.of();

        ShopView.tabs(ui, config.buyEnabled, config.sellEnabled, sell, offers.size(), rows.size());

        List<String> itemCategories = new ArrayList<>();
        for (BuyView.Offer offer : offers) itemCategories.add(offer.item().category);
        List<String> categories = ShopModel.categories(itemCategories, ShopModel.MAX_PILLS);
        // Drops a filter whose category disappeared, for example after a daily rotation, so the
        // buy list never ends up empty for that reason alone.
        if (category != null && !categories.contains(category)) category = null;
        int room = ShopView.pillRoom(config.buyEnabled, config.sellEnabled);
        ShopView.pills(ui, sell, categories, category, room);
        // The pill count includes the leading all pill, so 3 categories bind 4 pills. On the sell
        // tab, or with no categories, no pills are bound.
        ShopView.bind(events, sell || categories.isEmpty() ? 0 : categories.size() + 1);

        if (sell) renderSell(ui, events, config, rows, currency);
        else renderBuy(ui, events, config, offers, currency, balance);
    }

    // ── Buy ──────────────────────────────────────────────────────

    private List<BuyView.Offer> offers(ShopConfig config) {
        // Display items come from the player's stored data, which may be a daily or
        // permission-filtered subset of the shop's items.
        ShopPlayerData data = shopService.getOrLoadPlayerData(playerRef.getUuid());
        List<ShopConfig.ShopItemConfig> display =
                shopService.getDisplayItems(player, config, data);
        ShopPlayerData.ShopState state = data.getShopState(config.id);

        List<BuyView.Offer> out = new ArrayList<>(display.size());
        // The index i is the slot in the display list and is kept for every offer, even when null
        // entries are skipped, so the index and id pair stays stable between renders.
        for (int i = 0; i < display.size(); i++) {
            ShopConfig.ShopItemConfig item = display.get(i);
            if (item == null || item.itemId == null) continue;
            int left = ShopModel.left(item.maxPurchases, state.getPurchaseCount(item.itemId));
            // A null or empty permission means the offer is open to everyone.
            boolean permitted = item.permission == null || item.permission.isEmpty()
                    || playerRef.hasPermission(item.permission);
            out.add(new BuyView.Offer(i, item, left, permitted));
        }
        return out;
    }

    private void renderBuy(UICommandBuilder ui, UIEventBuilder events, ShopConfig config,
                           List<BuyView.Offer> offers, CurrencyProvider currency, long balance) {
        List<BuyView.Offer> filtered = new ArrayList<>();
        for (BuyView.Offer offer : offers) {
            if (ShopModel.inCategory(offer.item().category, category)) filtered.add(offer);
        }
        // Clamping happens after filtering, because a category change or a shrinking list can
        // leave buyPage past the end. The page:next event never checks the upper bound itself.
        buyPage = ShopModel.clampPage(buyPage, filtered.size(), ShopModel.CARDS_PER_PAGE);
        List<BuyView.Offer> page = ShopModel.slice(filtered, buyPage, ShopModel.CARDS_PER_PAGE);

        // May change selIndex, selId and qty as a side effect, which is why it runs before the
        // cards are drawn.
        BuyView.Offer selected = selectedOffer(filtered, page);
        BuyView.cards(ui, page, selected != null ? selected.index() : -1, balance, currency, playerRef,
                filtered.isEmpty());

        if (selected == null) BuyView.noDetail(ui);
        else BuyView.detail(ui, detail(selected, balance, currency, config.settings.allowBuyMultiple),
                currency, playerRef);
        BuyView.bind(events, page);

        // The limits hint takes priority over the daily-rotation hint, and it checks all offers,
        // not only the filtered ones.
        boolean limits = offers.stream().anyMatch(o -> o.item().maxPurchases > 0);
        String hint = limits ? ShopText.t("shop.ui.hint.limits")
                : config.settings.dailyShopSize > 0 ? ShopText.t("shop.ui.hint.daily") : "";
        ShopView.footer(ui, status, statusOk, hint, buyPage, ShopModel.pages(filtered.size(), ShopModel.CARDS_PER_PAGE));
    }

    private BuyView.Offer selectedOffer(List<BuyView.Offer> filtered, List<BuyView.Offer> page) {
        // The whole filtered list is searched, so a selection stays valid when the player moves to
        // another page. Only a filter that hides it, or its removal, drops it.
        for (BuyView.Offer offer : filtered) {
            if (offer.index() == selIndex && offer.item().itemId.equals(selId)) return offer;
        }
        // Falls back to the first card on the current page and resets the quantity, so the detail
        // panel is never empty while any card is visible.
        if (page.isEmpty()) return null;
        BuyView.Offer first = page.get(0);
        selIndex = first.index();
        selId = first.item().itemId;
        qty = 1;
        return first;
    }

    private BuyView.Detail detail(BuyView.Offer offer, long balance, CurrencyProvider currency,
                                  boolean multiple) {
        ShopConfig.ShopItemConfig item = offer.item();
        boolean command = offer.command();
        // Command offers grant nothing to the inventory, so the held count, fit and free slots do
        // not apply; a fit of -1 marks this case for buyMax.
        int have = command ? 0 : ItemUtils.countItemAnyState(player, item.itemId);
        int fit = command ? -1 : ItemUtils.maxBundlesFit(player, item.itemId, item.quantity, ShopModel.MAX_BUNDLES);
        int free = command ? 0 : ItemUtils.freeSlots(player);
        boolean available = !command || CommandPurchase.available(item, playerRef);
        // Only item currencies take items out of the inventory, which is why only they can make
        // room.
        boolean payingFreesSpace = !command && currency instanceof ItemCurrencyProvider;
        // Paying with items may free space, so allow at least one bundle even when none fits yet.
        int max = ShopModel.buyMax(offer.left(), balance, item.cost,
                payingFreesSpace && fit == 0 ? 1 : fit, command, multiple);
        // Writes the clamped value back, so an all request of 9999 becomes, for example, 4 when
        // only 4 bundles are affordable.
        qty = ShopModel.clampQty(qty, max);
        return new BuyView.Detail(offer, have, fit, free, available, qty, max, balance, pending(),
                payingFreesSpace, multiple && !command);
    }

    private boolean pending() {
        // Returns false once the 30-second deadline passes, even if the completion callback never
        // fires, so buying cannot stay blocked forever.
        return System.currentTimeMillis() < pendingUntil;
    }

    // ── Sell ─────────────────────────────────────────────────────

    /**
     * Sellable rows first; rows that cannot be sold right now stay visible after them.
     */
    private List<SellView.Row> sellRows(ShopConfig config) {
        ShopPlayerData.ShopState state = shopService.getShopState(playerRef.getUuid(), config.id);
        List<SellView.Row> usable = new ArrayList<>();
        List<SellView.Row> rest = new ArrayList<>();
        for (SellableItem s : shopService.getSellableItems(player, config)) {
            // Example: holding 10 of an item with 7 sellable gives 3 reserved. The result is
            // floored at 0 in case the sellable count is higher than the held total.
            int reserved = ItemUtils.countItemAnyState(player, s.itemId) - s.quantity;
            SellView.Row row = new SellView.Row(s.itemId, s.quantity, s.sellPrice,
                    state.getSellCount(s.itemId), shopService.getMaxSells(config, s.itemId),
                    Math.max(0, reserved));
            (row.sellable() ? usable : rest).add(row);
        }
        // Appending the unsellable rows after the sellable ones keeps the order of each group as
        // getSellableItems returned it.
        usable.addAll(rest);
        return usable;
    }

    private void renderSell(UICommandBuilder ui, UIEventBuilder events, ShopConfig config,
                            List<SellView.Row> rows, CurrencyProvider currency) {
        // There is no category filter on this side, so the full row list is paged directly.
        sellPage = ShopModel.clampPage(sellPage, rows.size(), ShopModel.ROWS_PER_PAGE);
        List<SellView.Row> page = ShopModel.slice(rows, sellPage, ShopModel.ROWS_PER_PAGE);
        SellView.Row selected = selectedRow(rows, page);
        SellView.rows(ui, page, selected != null ? selected.itemId() : null, currency, playerRef,
                rows.isEmpty());

        // Held items this shop does not buy: the first two names plus the total count.
        List<String> notBought = shopService.getUnsellableHeld(player, config);
        List<String> firstNames = new ArrayList<>();
        // Example: with 5 unbought items, two names are shown together with the count 5.
        for (int i = 0; i < Math.min(2, notBought.size()); i++) {
            firstNames.add(ShopText.itemName(notBought.get(i), playerRef));
        }
        SellView.notBought(ui, firstNames, notBought.size());

        if (selected == null) SellView.noDetail(ui);
        else {
            // The maximum is limited by both the held amount and the remaining sell allowance.
            int max = ShopModel.sellMax(selected.have(), selected.left());
            qty = ShopModel.clampQty(qty, max);
            SellView.detail(ui, selected, qty, max, currency, playerRef);
        }
        SellView.bind(events, page);
        ShopView.footer(ui, status, statusOk, ShopText.t("shop.ui.hint.sell"), sellPage,
                ShopModel.pages(rows.size(), ShopModel.ROWS_PER_PAGE));
    }

    private SellView.Row selectedRow(List<SellView.Row> rows, List<SellView.Row> page) {
        // Matches across all rows, so the selection survives a page change. If none matches, the
        // first row of the current page is selected and the quantity is reset to 1.
        for (SellView.Row row : rows) if (row.itemId().equals(sellId)) return row;
        if (page.isEmpty()) return null;
        sellId = page.get(0).itemId();
        qty = 1;
        return page.get(0);
    }

    // ── Events ───────────────────────────────────────────────────

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ShopEventData data) {
        I18nContext.run(playerRef, () -> {
            try {
                // The base handler runs first for every event, including close.
                super.handleDataEvent(ref, store, data);
                String action = data.action;
                if (action == null) {
                    // An event with no action still gets an empty update, so the client is
                    // answered without a re-render.
                    sendUpdate(new UICommandBuilder(), false);
                    return;
                }
                if ("close".equals(action)) {
                    // Returns without a refresh, because there is no window left to update.
                    close();
                    return;
                }
                dispatch(action);
                // Every handled action, including unknown ones, ends in a full re-render.
                refresh();
            } catch (Exception e) {
                // Any failure must leave the window open and recoverable.
                LOGGER.log(Level.WARNING, "[Shop] Shop window event failed", e);
                // An empty update keeps the window alive after the failure, and the next event
                // re-renders everything.
                sendUpdate(new UICommandBuilder(), false);
            }
        });
    }

    private void dispatch(String action) {
        ShopConfig config = shopService.getShop(shopId);
        // A vanished shop makes every action a no-op; the refresh that follows then shows the
        // shop-gone footer.
        if (config == null) return;

        if (action.startsWith("tab:")) {
            // The client-supplied tab id is advice, not authority: the requested
            // direction must be both legal in this config and different from the
            // currently rendered one. Only that accepted change resets row/qty state.
            Mode next = "sell".equals(action.substring(4)) ? Mode.SELL : Mode.BUY;
            boolean allowed = next == Mode.SELL ? config.sellEnabled : config.buyEnabled;
            if (allowed && next != mode) {
                mode = next;
                qty = 1;
                status = null;
            }
        } else if (action.startsWith("cat:")) {
            selectCategory(config, parse(action.substring(4)));
        } else if (action.startsWith("page:")) {
            // Anything other than next counts as previous. The lower bound is enforced here and
            // the upper bound by clampPage on the next render.
            int step = "next".equals(action.substring(5)) ? 1 : -1;
            if (mode == Mode.SELL) sellPage = Math.max(0, sellPage + step);
            else buyPage = Math.max(0, buyPage + step);
        } else if (action.startsWith("buy:")) {
            selectOffer(config, action.substring(4));
        } else if (action.startsWith("sel:")) {
            // The id is not checked here; if no row matches it, selectedRow replaces it with the
            // first row on the page.
            String id = action.substring(4);
            if (!id.equals(sellId)) qty = 1;
            sellId = id;
        } else if (action.startsWith("qty:")) {
            changeQty(action.substring(4));
        } else if ("buy".equals(action)) {
            buy(config);
        } else if ("sell".equals(action)) {
            sell(config);
        }
    }

    private void selectCategory(ShopConfig config, int pill) {
        // parse returns -1 for text that is not a number, so such pills are ignored.
        if (pill < 0) return;
        List<String> itemCategories = new ArrayList<>();
        for (BuyView.Offer offer : offers(config)) itemCategories.add(offer.item().category);
        // Categories are recomputed just as render does, so pill numbers match what the player
        // saw. Pill 0 is all, and pill n maps to categories.get(n - 1).
        List<String> categories = ShopModel.categories(itemCategories, ShopModel.MAX_PILLS);
        if (pill > categories.size()) return;
        category = pill == 0 ? null : categories.get(pill - 1);
        // A new filter starts again from the first page.
        buyPage = 0;
    }

    private void selectOffer(ShopConfig config, String ref) {
        int colon = ref.indexOf(':');
        // Expects the form index:id, for example 4:x gives index 4 and id x. A missing colon or an
        // empty index is ignored.
        if (colon <= 0) return;
        int index = parse(ref.substring(0, colon));
        String id = ref.substring(colon + 1);
        // Only a pair that matches a current offer is accepted, so stale or made-up references
        // leave the selection unchanged.
        for (BuyView.Offer offer : offers(config)) {
            if (offer.index() == index && offer.item().itemId.equals(id)) {
                if (index != selIndex) qty = 1;
                selIndex = index;
                selId = id;
                return;
            }
        }
    }

    private void changeQty(String how) {
        switch (how) {
            case "dec" -> qty = Math.max(1, qty - 1);
            // There is no upper bound here; render clamps it against the current maximum.
            case "inc" -> qty++;
            case "all" -> qty = 9999; // clamped against reality on the next render
        }
    }

    private void buy(ShopConfig config) {
        // Only one command purchase may run at a time, until it completes or the deadline passes.
        if (pending()) return;
        ShopConfig.ShopItemConfig item = null;
        // Checks the selection against the offers as they are now, not as they were when the page
        // was last drawn.
        for (BuyView.Offer offer : offers(config)) {
            if (offer.index() == selIndex && offer.item().itemId.equals(selId)) item = offer.item();
        }
        if (item == null) return;

        // Command offers, and shops without multi-buy, always buy exactly one bundle, whatever qty
        // holds.
        int bundles = item.isCommand() || !config.settings.allowBuyMultiple ? 1 : Math.max(1, qty);
        CurrencyProvider currency = shopService.getBuyCurrency(config);
        String name = ShopText.offerName(item, playerRef);
        // The price text is built before the purchase, so the callback can quote it if a command
        // fails later.
        String paid = ShopText.money(ShopModel.total(bundles, item.cost), currency, playerRef);

        PurchaseResult result = shopService.purchase(player, config, item, bundles,
                done -> onCommandDone(done, name, paid));
        switch (result) {
            case SUCCESS -> say(ShopText.t("shop.ui.status.bought",
                    bundles * item.quantity, name, paid), true);
            case COMMAND_PENDING -> {
                // The deadline is set only after purchase returns, and onCommandDone clears it, so
                // a callback that runs before this line would leave the timeout to expire on its
                // own.
                pendingUntil = System.currentTimeMillis() + PENDING_TIMEOUT_MS;
                say(ShopText.t("shop.ui.status.running", name), true);
            }
            default -> say(failure(result), false);
        }
        // The quantity goes back to 1 after any attempt, whether it worked or not.
        qty = 1;
    }

    /**
     * Results that are not listed, including those only a sell can produce, fall back to the
     * generic failure text.
     */
    private static String failure(PurchaseResult result) {
        return switch (result) {
            case INSUFFICIENT_FUNDS -> ShopText.t("shop.ui.status.no_funds");
            case INVENTORY_FULL -> ShopText.t("shop.ui.status.full");
            case PURCHASE_LIMIT_REACHED -> ShopText.t("shop.ui.status.limit");
            case NO_PERMISSION -> ShopText.t("shop.ui.status.no_permission");
            case COMMAND_UNAVAILABLE -> ShopText.t("shop.ui.status.unavailable");
            case BUY_DISABLED -> ShopText.t("shop.ui.status.buy_disabled");
            case CURRENCY_NOT_FOUND -> ShopText.t("shop.error.currency_not_found");
            default -> ShopText.t("shop.ui.status.failed");
        };
    }

    private void onCommandDone(PurchaseResult result, String name, String paid) {
        // Cleared outside the language context, so buying opens up again even if the message work
        // below throws.
        pendingUntil = 0L;
        I18nContext.run(playerRef, () -> {
            boolean ok = result == PurchaseResult.SUCCESS;
            String text = ok ? ShopText.t("shop.ui.status.service_done", name)
                    : ShopText.t("shop.ui.status.service_failed", name, paid);
            // The window is already gone: only failures reach the player, as a chat message, and
            // successes are dropped.
            if (dismissed) {
                if (!ok) playerRef.sendMessage(Message.raw(text).color("#F18DA0"));
                return;
            }
            say(text, ok);
            try {
                refresh();
            } catch (RuntimeException e) {
                // An asynchronous completion may lose the race against the window closing.
                LOGGER.fine("[Shop] Window gone before the command finished: " + e.getMessage());
            }
        });
    }

    private void sell(ShopConfig config) {
        SellView.Row row = null;
        // Rows are read again at the moment of sale, so the held counts and limits are current.
        for (SellView.Row r : sellRows(config)) if (r.itemId().equals(sellId)) row = r;
        if (row == null) return;
        int amount = ShopModel.clampQty(qty, ShopModel.sellMax(row.have(), row.left()));
        // Zero when nothing can be sold, for example when the sell limit is used up; the sale is
        // then skipped.
        if (amount <= 0) return;

        CurrencyProvider currency = shopService.getSellCurrency(config);
        String name = ShopText.itemName(row.itemId(), playerRef);
        SellResult result = shopService.sell(player, config, row.itemId(), amount);
        if (result == SellResult.SUCCESS) {
            // The shown proceeds are the quantity times the row price as read before the sale.
            say(ShopText.t("shop.ui.status.sold", amount, name,
                    ShopText.money(ShopModel.total(amount, row.price()), currency, playerRef)), true);
        } else {
            say(switch (result) {
                case ITEM_NOT_FOUND -> ShopText.t("shop.ui.status.sell_missing");
                case SELL_LIMIT_REACHED -> ShopText.t("shop.ui.status.sell_limit");
                case PAYOUT_FAILED -> ShopText.t("shop.ui.status.payout_failed");
                case ITEM_NOT_SELLABLE -> ShopText.t("shop.ui.status.not_bought");
                case SELL_DISABLED -> ShopText.t("shop.ui.status.sell_disabled");
                case CURRENCY_NOT_FOUND -> ShopText.t("shop.error.currency_not_found");
                default -> ShopText.t("shop.ui.status.failed");
            }, false);
        }
        qty = 1;
    }

    private void say(String text, boolean ok) {
        // Kept until the next say call or a tab change, and drawn in the footer on every render.
        status = text;
        statusOk = ok;
    }

    /**
     * Returns -1 for bad input, which every caller treats as no match.
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Set before anything else, so a command completion that arrives during dismissal takes
        // the chat-message path.
        dismissed = true;
        try {
            // A failure in the base dismissal is only logged, so citizen movement is still
            // resumed.
            super.onDismiss(ref, store);
        } catch (Exception e) {
            LOGGER.warning("super.onDismiss error: " + e.getMessage());
        }
        resumeCitizenMovement();
    }

    private void resumeCitizenMovement() {
        // A null citizen id means there is no citizen movement to resume.
        if (citizenId == null) return;
        try {
            CitizenService citizenService = CitizenService.getInstance();
            if (citizenService != null) {
                LOGGER.fine("[Shop] resumeCitizenMovement: citizenId=" + citizenId);
                citizenService.resumeMovement(citizenId);
            }
        } catch (Exception e) {
            LOGGER.warning("[Shop] Failed to resume citizen movement for " + citizenId + ": " + e.getMessage());
        }
    }

    public static class ShopEventData {
        /**
         * Maps the client's Action key onto the action field, which is null when the key is
         * missing.
         */
        public static final BuilderCodec<ShopEventData> CODEC =
                BuilderCodec.builder(ShopEventData.class, ShopEventData::new)
                        .addField(new KeyedCodec<>("Action", Codec.STRING),
                                (data, v) -> data.action = v,
                                data -> data.action)
                        .build();
        private String action;
    }
}
