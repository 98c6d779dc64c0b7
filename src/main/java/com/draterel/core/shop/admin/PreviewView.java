/*
 * Builds the shop admin's preview pane, showing the unsaved draft the way a player would see the
 * shop. render turns the draft into a config and settles which tab is active. It then fetches the
 * balance in that tab's currency and draws the header and tab strip. Finally it hands off to
 * renderBuy, which reuses BuyView's cards and detail pane, or to renderSell. bind recomputes the
 * same offers, categories, filter and page so that the click ids it registers line up with the
 * slots render drew. Both methods read and write shared AdminState fields such as pvCat, pvPage,
 * pvSel, pvSelId and shownPvSell. bind slices with pvPage as stored and does not clamp it, so its
 * pages match render's only after render has clamped the value.
 */
package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.shop.CurrencyProvider;
import com.draterel.core.shop.ShopConfig;
import com.draterel.core.shop.ShopService;
import com.draterel.core.shop.view.BuyView;
import com.draterel.core.shop.view.ShopModel;
import com.draterel.core.shop.view.ShopText;
import com.draterel.core.shop.view.ShopUi;
import com.draterel.core.util.ItemUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The "as the player sees it" pane: the Buy tab ({@code BuyView}) or the Sell tab rendered from the
 * in-progress draft, plus the player's balance. Nothing is saved.
 */
public final class PreviewView {

    private PreviewView() {
    }

    static final String PANE = "Pages/ShopAdmin/ShopAdminPreview.ui";
    static final String SELL_ROW = "Pages/ShopAdmin/ShopAdminPvSellRow.ui";
    /**
     * Slot 0 is always the "All" pill, which leaves six slots for real categories; that is why
     * categories() asks ShopModel for CAT_SLOTS - 1.
     */
    static final int CAT_SLOTS = 7;

    /**
     * Fixed captions mix admin strings with the player-facing shop strings, so the preview uses
     * the same wording as the live shop.
     */
    static void labels(UICommandBuilder ui) {
        ui.set("#PvBalCap.Text", AdminText.t("pv.balance"));
        ui.set("#PvTabBuyLabel.Text", ShopText.t("shop.ui.tab.buy"));
        ui.set("#PvTabSellLabel.Text", ShopText.t("shop.ui.tab.sell"));
        ui.set("#PvSellHint.Text", AdminText.t("pv.sell_hint"));
        ui.set("#BdPriceCap.Text", ShopText.t("shop.ui.kv.price"));
        ui.set("#BdLimitCap.Text", ShopText.t("shop.ui.kv.bought_today"));
        ui.set("#BdQtyCap.Text", ShopText.t("shop.ui.kv.quantity"));
        ui.set("#BdTotalCap.Text", ShopText.t("shop.ui.kv.total"));
        ui.set("#PvSellSec.Text", AdminText.t("pv.sell_how"));
        ui.set("#PvSellNote.Text", AdminText.t("pv.sell_note"));
        ui.set("#PvSellOffLabel.Text", AdminText.t("pv.sell_off"));
        ui.set("#PvSellEmpty.Text", AdminText.t("pv.sell_empty"));
        ui.set("#PvNone.Text", AdminText.t("warn.both_off_preview"));
    }

    /** The entries the player would see: today's rotation, or every enabled item with an id. */
    static List<ShopConfig.ShopItemConfig> entries(AdminContext ctx, ShopConfig config) {
        // The daily rotation is used only when the draft has a positive daily size and the admin
        // has not switched on pvAll; the rotation is computed for the viewer's UUID.
        if (config.settings.dailyShopSize > 0 && !ctx.s.pvAll) {
            return ctx.service.previewRotation(config, ctx.viewer.getUuid());
        }
        List<ShopConfig.ShopItemConfig> out = new ArrayList<>();
        for (ShopConfig.ShopItemConfig i : config.items) {
            // Disabled items and items with a null or blank id never appear, matching what the buy
            // list can render.
            if (i.isEnabled() && i.itemId != null && !i.itemId.isBlank()) out.add(i);
        }
        return out;
    }

    /** {@link BuyView} is the right renderer for this, but its offers must carry an index. */
    static List<BuyView.Offer> offers(AdminContext ctx, ShopConfig config) {
        List<ShopConfig.ShopItemConfig> list = entries(ctx, config);
        List<BuyView.Offer> out = new ArrayList<>();
        // The offer index is the position in the entries list (the rotation list or the filtered
        // item list), not the position in config.items.
        for (int i = 0; i < list.size(); i++) {
            ShopConfig.ShopItemConfig it = list.get(i);
            // With pvPerms on, every offer counts as permitted; otherwise only items with no
            // permission node, or a blank one, are permitted.
            boolean permitted = ctx.s.pvPerms || it.permission == null || it.permission.isBlank();
            // A maxPurchases of zero or less is passed on as -1; for example 0 becomes -1 and 5
            // stays 5.
            out.add(new BuyView.Offer(
                    i, it, it.maxPurchases > 0 ? it.maxPurchases : -1, permitted));
        }
        return out;
    }

    static List<String> categories(List<BuyView.Offer> offers) {
        List<String> cats = new ArrayList<>();
        // One category per offer, duplicates included; ShopModel.categories reduces this list and
        // caps it at six entries.
        for (BuyView.Offer o : offers) cats.add(o.item().category);
        return ShopModel.categories(cats, CAT_SLOTS - 1);
    }

    static List<BuyView.Offer> filtered(AdminContext ctx, List<BuyView.Offer> offers) {
        List<BuyView.Offer> out = new ArrayList<>();
        for (BuyView.Offer o : offers) {
            // Keeps offers whose category matches the selected pvCat, as decided by
            // ShopModel.inCategory.
            if (ShopModel.inCategory(o.item().category, ctx.s.pvCat)) out.add(o);
        }
        return out;
    }

    static void render(UICommandBuilder ui, AdminContext ctx) {
        AdminState s = ctx.s;
        ShopDraft d = ctx.d();
        // The config is rebuilt from the draft on every render, so the preview reflects edits that
        // are not yet saved.
        ShopConfig config = d.toConfig();
        boolean buy = config.buyEnabled;
        boolean sell = config.sellEnabled;
        // A sell tab left open is closed once selling is disabled, and it is forced open when only
        // selling is enabled; with both sides off, pvSell stays false and the "none" path below
        // takes over.
        if (s.pvSell && !sell) s.pvSell = false;
        if (!s.pvSell && !buy && sell) s.pvSell = true;

        // The sell tab uses the separate sell currency when one is set; otherwise, and always on
        // the buy tab, the shop's main currency is used. A null provider is handled by balance().
        CurrencyProvider currency = ctx.service.getCurrency(
                s.pvSell && config.sellCurrencyId != null ? config.sellCurrencyId : config.currencyId);
        long balance = balance(ctx, currency);
        header(ui, ctx, d, config, currency, balance);

        // Only enabled sides are computed, and an empty list stands in for the other, so tab
        // counts show totals before any category filter.
        List<BuyView.Offer> offers = buy ? offers(ctx, config) : List.of();
        List<ShopService.SellOffer> sells = sell ? ctx.service.sellOffers(config) : List.of();

        tab(ui, "#PvTabBuy", buy, !s.pvSell, offers.size());
        tab(ui, "#PvTabSell", sell, s.pvSell, sells.size());

        boolean none = !buy && !sell;
        ui.set("#PvNone.Visible", none);
        ui.set("#PvBuy.Visible", !none && !s.pvSell);
        ui.set("#PvSell.Visible", !none && s.pvSell);
        ui.set("#PvCats.Visible", !none && !s.pvSell);
        ui.set("#PvSellHint.Visible", !none && s.pvSell);
        // When both sides are off, only the notice is shown and neither list is redrawn.
        if (none) return;

        if (s.pvSell) {
            renderSell(ui, ctx, sells, currency);
        } else {
            renderBuy(ui, ctx, config, offers, currency, balance);
        }
    }

    /**
     * A missing currency, or a provider that throws a RuntimeException, yields a balance of 0 so
     * that the preview still renders.
     */
    private static long balance(AdminContext ctx, CurrencyProvider currency) {
        if (currency == null) return 0L;
        try {
            return currency.getBalance(ctx.player);
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private static void header(UICommandBuilder ui, AdminContext ctx, ShopDraft d, ShopConfig config,
                               CurrencyProvider currency, long balance) {
        AdminState s = ctx.s;
        boolean icon = ShopText.exists(config.icon);
        ui.set("#PvIconBox.Visible", icon);
        ui.set("#PvIconGap.Visible", icon);
        if (icon) ui.set("#PvIcon.ItemId", config.icon);
        ui.set("#PvTitle.Text", AdminText.shopTitle(d.title, d.id));

        // A shop permission the viewer lacks takes precedence over the rotation subtitle.
        boolean blocked = !s.pvPerms && config.permission != null;
        String sub;
        if (blocked) {
            sub = AdminText.t("pv.blocked", config.permission);
        } else if (config.settings.dailyShopSize > 0) {
            int shown = ShopAdminModel.dailyShown(d.daily, d.items);
            if (s.pvAll) {
                sub = AdminText.t("pv.sub_all", shown);
            } else {
                // Each of the two values is passed through twoDigits and joined with a colon to
                // fill the countdown in the daily subtitle.
                int[] left = ShopModel.untilMidnight(LocalDateTime.now());
                sub = ShopText.t("shop.ui.subtitle.daily",
                        ShopModel.twoDigits(left[0]) + ":" + ShopModel.twoDigits(left[1]));
            }
        } else {
            sub = AdminText.t("pv.sub_fixed");
        }
        ui.set("#PvSub.Text", sub);
        ui.set("#PvSub.Style.TextColor", blocked ? "#f18da0" : "#938f86");

        // The badge switches to its draft wording when the context reports unsaved changes.
        String badge = ctx.dirty() ? AdminText.t("pv.badge_draft") : AdminText.t("pv.badge");
        AdminUi.chip(ui, "#PvBadge", badge, "#e9d3a0", "#8a7444ff");

        String value = ShopText.amount(balance);
        ui.set("#PvBal.Text", value);
        // The balance label is sized from the formatted text, so long amounts widen it instead of
        // being clipped.
        AdminUi.width(ui, "#PvBal", ShopModel.numberWidth(value, 16));
        ui.set("#PvBalUnit.Text", ShopText.currencyName(currency, ctx.viewer));
        ShopUi.icon(ui, "#PvCoin", currency != null ? currency.getIconItemId() : null);
    }

    /**
     * A hidden tab needs no other properties; a shown tab gets its underline and highlight colour
     * only while active, plus its offer count.
     */
    private static void tab(UICommandBuilder ui, String id, boolean shown, boolean active, int count) {
        ui.set(id + ".Visible", shown);
        if (!shown) return;
        ui.set(id + "Line.Visible", active);
        ui.set(id + "Label.Style.TextColor", active ? "#e9d3a0" : "#938f86");
        ui.set(id + "Count.Text", String.valueOf(count));
    }

    /** The Buy tab, drawn with {@link BuyView}'s cards and detail pane. */
    private static void renderBuy(UICommandBuilder ui, AdminContext ctx, ShopConfig config,
                                  List<BuyView.Offer> offers, CurrencyProvider currency, long balance) {
        AdminState s = ctx.s;
        List<String> cats = categories(offers);
        // A selected category that no longer exists after a draft edit is reset to null, which
        // shows the "All" pill as on.
        if (s.pvCat != null && !cats.contains(s.pvCat)) s.pvCat = null;
        for (int i = 0; i < CAT_SLOTS; i++) {
            String slot = "#PvCat" + i;
            // Slot i is shown while i <= cats.size(). For example, with 3 categories slots 0–3
            // show ("All" plus three) and slots 4–6 hide; with no categories even "All" is hidden.
            if (cats.isEmpty() || i > cats.size()) {
                AdminUi.hide(ui, slot);
                continue;
            }
            boolean on = i == 0 ? s.pvCat == null : cats.get(i - 1).equals(s.pvCat);
            AdminUi.pill(ui, slot, i == 0 ? ShopText.t("shop.ui.cat.all") : ShopText.category(cats.get(i - 1)), on);
        }

        List<BuyView.Offer> list = filtered(ctx, offers);
        // The page is clamped after filtering, so switching to a smaller category cannot leave the
        // view past the last page.
        s.pvPage = ShopModel.clampPage(s.pvPage, list.size(), ShopModel.CARDS_PER_PAGE);
        List<BuyView.Offer> page = ShopModel.slice(list, s.pvPage, ShopModel.CARDS_PER_PAGE);

        BuyView.Offer sel = null;
        // Selection must match both the index and the item id, so if a draft edit moves another
        // item into the same index, the old selection is dropped instead of pointing at the wrong
        // item.
        for (BuyView.Offer o : list) {
            if (o.index() == s.pvSel && o.item().itemId.equals(s.pvSelId)) sel = o;
        }
        // Without a valid selection, the first card of the current page is selected and saved to
        // state; on an empty page nothing is selected and the detail pane is cleared.
        if (sel == null && !page.isEmpty()) {
            sel = page.get(0);
            s.pvSel = sel.index();
            s.pvSelId = sel.item().itemId;
        }

        BuyView.cards(ui, page, sel != null ? sel.index() : -1, balance, currency, ctx.viewer, list.isEmpty());
        if (list.isEmpty()) ui.set("#BuyEmpty.Text", AdminText.t("pv.buy_empty"));
        if (sel == null) {
            BuyView.noDetail(ui);
        } else {
            detail(ui, ctx, config, sel, currency, balance);
        }

        // Paging arrows: prev is live from page 1 onward and next before the last page; each has a
        // disabled twin that is shown in its place.
        int pages = ShopModel.pages(list.size(), ShopModel.CARDS_PER_PAGE);
        boolean prev = s.pvPage > 0;
        boolean next = s.pvPage < pages - 1;
        ui.set("#PvPrev.Visible", prev);
        ui.set("#PvPrevOff.Visible", !prev);
        ui.set("#PvNext.Visible", next);
        ui.set("#PvNextOff.Visible", !next);
        ui.set("#PvPage.Text", ShopText.t("shop.ui.page", s.pvPage + 1, pages));

        // Footer priority: the daily-rotation note comes first, then a count of hidden items with
        // a singular form for exactly one, then the generic limits hint.
        int hidden = ShopAdminModel.hiddenCount(ctx.d().items);
        String foot;
        if (config.settings.dailyShopSize > 0 && !s.pvAll) {
            foot = AdminText.t("pv.foot_today");
        } else if (hidden > 0) {
            foot = hidden == 1 ? AdminText.t("pv.foot_hidden_one") : AdminText.t("pv.foot_hidden", hidden);
        } else {
            foot = ShopText.t("shop.ui.hint.limits");
        }
        ui.set("#PvFoot.Text", foot);
    }

    private static void detail(UICommandBuilder ui, AdminContext ctx, ShopConfig config,
                               BuyView.Offer offer, CurrencyProvider currency, long balance) {
        ShopConfig.ShopItemConfig item = offer.item();
        boolean cmd = offer.command();
        // Command offers grant no item, so their inventory count is fixed at 0 instead of scanning
        // the player's inventory.
        int have = cmd ? 0 : ItemUtils.countItemAnyState(ctx.player, item.itemId);
        BuyView.detail(ui, new BuyView.Detail(offer, have, 1, 0, true, 1, 1, balance,
                false, false, config.settings.allowBuyMultiple && !cmd), currency, ctx.viewer);

        // Items behind a permission show the node and whether the viewer has it instead of the inventory count.
        boolean perm = item.permission != null && !item.permission.isBlank();
        // Items behind a permission reuse the inventory row to show the node and whether the
        // viewer holds it.
        ui.set("#BdHaveCap.Text", perm ? AdminText.t("pv.needs_perm") : ShopText.t("shop.ui.kv.in_inventory"));
        if (perm) {
            ui.set("#BdHave.Text", item.permission + " · "
                    + (offer.permitted() ? AdminText.t("pv.perm_has") : AdminText.t("pv.perm_missing")));
            ui.set("#BdHave.Style.TextColor", offer.permitted() ? "#43c98b" : "#f18da0");
        } else {
            ui.set("#BdHave.Style.TextColor", "#eef0f4");
        }

        String info;
        String color;
        // Info priority: a locked permission first, then the command-service text with its run
        // mode and currency, then the plain item hint.
        if (!offer.permitted()) {
            info = AdminText.t("pv.info_locked", item.permission);
            color = "#f18da0";
        } else if (cmd) {
            info = AdminText.t("pv.info_service",
                    item.commandRunAsServer ? AdminText.t("offer.run_console") : AdminText.t("offer.run_player_pill"),
                    ShopText.currencyName(currency, ctx.viewer));
            color = "#938f86";
        } else {
            info = AdminText.t("pv.info");
            color = "#938f86";
        }
        ui.set("#BdFitText.Text", info);
        ui.set("#BdFitText.Style.TextColor", color);
        // The dot turns red only for the locked state; every other state uses the grey dot.
        ui.setObject("#BdFitDot.Background", ListView.dotPatch(color.equals("#f18da0") ? "#f18da0" : "#5f6470"));

        // A preview never buys: the real button is hidden and a disabled copy is shown instead.
        ui.set("#BdBuy.Visible", false);
        ui.set("#BdBuyOff.Visible", true);
        ui.set("#BdBuyOffLabel.Text", AdminText.t("pv.buy_off"));
    }

    private static void renderSell(UICommandBuilder ui, AdminContext ctx,
                                   List<ShopService.SellOffer> sells, CurrencyProvider currency) {
        AdminState s = ctx.s;
        List<String> keys = new ArrayList<>();
        for (ShopService.SellOffer o : sells) keys.add(o.itemId());
        // Rows are cleared and re-appended only when the sequence of sold item ids changes;
        // otherwise the existing rows are updated in place, and shownPvSell records which sequence
        // is currently built.
        if (!keys.equals(s.shownPvSell)) {
            ui.clear("#PvSellList");
            for (int i = 0; i < keys.size(); i++) ui.append("#PvSellList", SELL_ROW);
            s.shownPvSell = keys;
        }
        ui.set("#PvSellEmpty.Visible", sells.isEmpty());

        String unit = ShopText.currencyName(currency, ctx.viewer);
        ShopDraft d = ctx.d();
        // The percent can fail to parse as a whole number, and the percent source label then shows
        // 0.
        Integer pct = ShopDraftCheck.whole(d.pct);
        for (int i = 0; i < sells.size(); i++) {
            ShopService.SellOffer o = sells.get(i);
            // Rows are addressed by position, which relies on the row count matching sells, as
            // ensured above.
            String r = "#PvSellList[" + i + "]";
            ShopUi.icon(ui, r + " #PsIcon", o.itemId());
            ui.set(r + " #PsName.Text", ShopText.itemName(o.itemId(), ctx.viewer));
            ui.set(r + " #PsSrc.Text", switch (o.source()) {
                case OWN -> AdminText.t("pv.src_own");
                case FIXED -> AdminText.t("pv.src_fixed");
                case PERCENT -> AdminText.t("pv.src_percent", pct != null ? pct : 0);
            });
            // A positive limit gets a gold chip with the number; zero or less reads as no limit
            // and gets a grey chip.
            String lim = o.limit() > 0 ? AdminText.t("pv.lim", o.limit()) : AdminText.t("pv.no_lim");
            AdminUi.chip(ui, r + " #PsLim", lim,
                    o.limit() > 0 ? "#e9d3a0" : "#5f6470", o.limit() > 0 ? "#8a7444ff" : "#2a3240ff");
            ui.set(r + " #PsPrice.Text", ShopText.amount(o.price()));
            ui.set(r + " #PsUnit.Text", AdminText.t("pv.per_piece", unit));
        }

        // An empty whitelist means every item sells; a non-empty blacklist appends its note to
        // either wording.
        String which = d.white.isEmpty() ? AdminText.t("pv.sell_all") : AdminText.t("pv.sell_white");
        if (!d.black.isEmpty()) which += AdminText.t("pv.sell_black");
        ui.set("#PvSellInfo.Text", AdminText.t("pv.sell_info", which, unit));
    }

    // ── events ───────────────────────────────────────────────────────────────────

    static void bind(UIEventBuilder events, AdminContext ctx) {
        AdminState s = ctx.s;
        ShopConfig config = ctx.d().toConfig();
        // Tab clicks are bound only for enabled sides, matching the tabs render shows.
        if (config.buyEnabled) AdminUi.click(events, "#PvTabBuyBtn", "pv:buy");
        if (config.sellEnabled) AdminUi.click(events, "#PvTabSellBtn", "pv:sell");
        // On the sell tab, or when buying is off, there are no category, card or paging controls
        // to bind.
        if (s.pvSell || !config.buyEnabled) return;
        List<BuyView.Offer> offers = offers(ctx, config);
        List<String> cats = categories(offers);
        if (!cats.isEmpty()) {
            // The bound range is the same as render's visible slots, i <= cats.size(), with a cap
            // of CAT_SLOTS; the event's index uses slot 0 for "All".
            for (int i = 0; i <= cats.size() && i < CAT_SLOTS; i++) {
                AdminUi.click(events, "#PvCat" + i + " #PBtn", "pv:cat:" + i);
            }
        }
        List<BuyView.Offer> list = filtered(ctx, offers);
        List<BuyView.Offer> page = ShopModel.slice(list, s.pvPage, ShopModel.CARDS_PER_PAGE);
        for (int i = 0; i < page.size(); i++) {
            BuyView.Offer o = page.get(i);
            // Card events carry both the offer index and the item id, the pair renderBuy checks
            // before it keeps a selection.
            AdminUi.click(events, "#Card" + i + " #CBtn", "pv:card:" + o.index() + ":" + o.item().itemId);
        }
        int pages = ShopModel.pages(list.size(), ShopModel.CARDS_PER_PAGE);
        // Prev and next are bound under the same conditions render uses to show the live arrows.
        if (s.pvPage > 0) AdminUi.click(events, "#PvPrev", "pv:prev");
        if (s.pvPage < pages - 1) AdminUi.click(events, "#PvNext", "pv:next");
    }
}
