package com.draterel.core.shop.view;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.shop.CurrencyProvider;
import com.draterel.core.shop.ShopConfig;

import java.util.List;

/**
 * Pure view-builder for the player shop's buying side: the storefront cards
 * and the offer-detail pane. Side effects only on {@code ui}.
 */
public final class BuyView {

    /**
     * One offer to render. {@code index} is the row id used in the buy binding.
     */
    public record Offer(int index, ShopConfig.ShopItemConfig item, int left, boolean permitted) {

        public boolean command() {
            return item.isCommand();
        }
    }

    /** The BuyDetail, fully resolved. */
    public record Detail(Offer offer, int have, int fitBundles, int freeSlots,
            boolean available, int qty, int max, long balance, boolean pending,
            boolean payingFreesSpace, boolean stepper) {}

    /** Room for the chips, in inner pixels. */
    private static final int CHIP_ROOM = 137;
    private static final int HERO_CHIP_ROOM = 194;

    /** The limit bar's inner width. */
    private static final int BAR_INNER = 170;

    private BuyView() {}

    // ---- storefront cards ---------------------------------------------------------

    public static void cards(UICommandBuilder ui, List<Offer> page, int selectedIndex,
            long balance, CurrencyProvider currency, PlayerRef viewer, boolean noOffers) {
        String unit = ShopText.currencyName(currency, viewer);
        String coin = currency != null ? currency.getIconItemId() : null;
        // Every slot is written on each call so cards left over from a longer page get hidden.
        for (int i = 0; i < ShopModel.CARDS_PER_PAGE; i++) {
            String s = "#Card" + i;
            boolean used = i < page.size();
            ui.set(s + ".Visible", used);
            if (used) {
                card(ui, s, page.get(i), selectedIndex, balance, unit, coin, viewer);
            }
        }
        ui.set("#BuyEmpty.Visible", noOffers);
        if (noOffers) {
            ui.set("#BuyEmpty.Text", ShopText.t("shop.ui.buy.empty"));
        }
    }

    private static void card(UICommandBuilder ui, String s, Offer offer, int selectedIndex,
            long balance, String unit, String coin, PlayerRef viewer) {
        ShopConfig.ShopItemConfig item = offer.item();
        ShopUi.icon(ui, s + " #CIcon", item.itemId);
        ShopUi.ring(ui, s + " #C", ShopText.tier(item.itemId));
        // The quantity badge shows only for bundles above one, never for commands.
        ui.set(s + " #CQty.Text", item.quantity > 1 && !offer.command() ? String.valueOf(item.quantity) : "");
        ui.set(s + " #CName.Text", ShopText.offerName(item, viewer));
        ui.set(s + " #CDesc.Text", ShopText.offerDescription(item, viewer));

        // Category + ONE note: the note takes the slot, the category drops out
        // when both cannot fit.
        String category = ShopText.category(item.category);
        String[] note = note(offer);
        // Chips sit 5 px apart. With a 60 px category and a 70 px note, 60 + 5 + 70 = 135 fits in
        // 137; a 75 px note makes 140 and drops the category.
        boolean bothFit = ShopModel.chipWidth(category) + 5 + ShopModel.chipWidth(note[0]) <= CHIP_ROOM;
        // The category is blanked only when there is a note; with no note it always shows.
        ShopUi.chip(ui, s + " #CCat", (!note[0].isEmpty() && !bothFit) ? "" : category, "#938f86", "#2a3240ff");
        ShopUi.chip(ui, s + " #CNote", note[0], note[1], note[2]);

        // Price: fixed-width number + a full-size coin.
        String cost = ShopText.amount(item.cost);
        ShopUi.icon(ui, s + " #CCoin", coin);
        ui.set(s + " #CCost.Text", cost);
        ShopUi.width(ui, s + " #CCost", ShopModel.numberWidth(cost, 15));
        // The card compares the balance with one bundle's cost, while the detail total compares it
        // with price x qty.
        ui.set(s + " #CCost.Style.TextColor", balance >= item.cost ? "#eef0f4" : "#f18da0");
        ui.set(s + " #CUnit.Text", unit);

        // The bundle hint, or blank (commands, single-item offers).
        ui.set(s + " #CPer.Text", item.quantity > 1 && !offer.command()
                ? ShopText.t("shop.ui.card.per", item.quantity) : "");

        // Selected frame + dimmed when the daily limit is spent.
        ui.set(s + " #CSel.Visible", offer.index() == selectedIndex);
        // Only exactly zero dims the card; cardNote decides which single note wins.
        ui.set(s + " #CDim.Visible", offer.left() == 0);
    }

    /**
     * The one note chip: sold out, locked, instant for commands, the count left
     * today, or nothing.
     *
     * @return [text, text colour, border colour]
     */
    private static String[] note(Offer offer) {
        return switch (ShopModel.cardNote(offer.command(), offer.permitted(), offer.left())) {
            case SOLD_OUT -> new String[] {ShopText.t("shop.ui.card.sold_out"), "#5f6470", "#2a3240ff"};
            case LOCKED -> new String[] {ShopText.t("shop.ui.card.locked"), "#5f6470", "#2a3240ff"};
            case INSTANT -> new String[] {ShopText.t("shop.ui.card.instant"), "#b57bf0", "#4a3266ff"};
            case LEFT_TODAY -> new String[] {ShopText.t("shop.ui.card.left_today", offer.left()),
                    "#e9d3a0", "#8a7444ff"};
            case NONE -> new String[] {"", "#938f86", "#2a3240ff"};
        };
    }

    // ---- the BuyDetail pane ---------------------------------------------------------

    /**
     * The empty state with the "pick an item" hint.
     */
    public static void noDetail(UICommandBuilder ui) {
        ui.set("#BdBody.Visible", false);
        ui.set("#BdEmpty.Visible", true);
        ui.set("#BdEmpty.Text", ShopText.t("shop.ui.buy.pick"));
    }

    public static void detail(UICommandBuilder ui, Detail d, CurrencyProvider currency, PlayerRef viewer) {
        ui.set("#BdBody.Visible", true);
        ui.set("#BdEmpty.Visible", false);
        Offer offer = d.offer();
        ShopConfig.ShopItemConfig item = offer.item();
        boolean command = offer.command();
        String unit = ShopText.currencyName(currency, viewer);

        hero(ui, offer, viewer);

        // Price-per-bundle: number at full size + currency + the per line.
        String price = ShopText.money(item.cost, currency, viewer);
        ui.set("#BdPrice.Text", price);
        ShopUi.width(ui, "#BdPrice", ShopModel.numberWidth(price, 13));
        ui.set("#BdPer.Text", command ? ShopText.t("shop.ui.price.service")
                : item.quantity > 1 ? ShopText.t("shop.ui.price.for_n", item.quantity)
                : ShopText.t("shop.ui.price.for_one"));

        limit(ui, item.maxPurchases, offer.left());

        // How many the player already has; commands show a dash.
        ui.set("#BdHave.Text", command ? "-" : ShopText.amount(d.have()));

        // Quantity stepper, shown when the detail allows it.
        ui.set("#BdQtyRow.Visible", d.stepper());
        ui.set("#BdQtyValue.Text", String.valueOf(d.qty()));
        ui.set("#BdMax.Text", ShopText.t("shop.ui.qty.max", d.max()));

        // Total: price x qty; red when the balance falls short.
        long total = ShopModel.total(Math.max(1, d.qty()), item.cost);
        String totalText = ShopText.amount(total);
        ui.set("#BdTotal.Text", totalText);
        ShopUi.width(ui, "#BdTotal", ShopModel.numberWidth(totalText, 20));
        ui.set("#BdTotal.Style.TextColor", d.balance() < total ? "#f18da0" : "#e9d3a0");
        ui.set("#BdTotalUnit.Text", unit);
        ShopUi.icon(ui, "#BdTotalCoin", currency != null ? currency.getIconItemId() : null);

        // Inventory fit.
        ShopModel.Fit fit = ShopModel.fit(command, d.fitBundles());
        fitLine(ui, fit, d.freeSlots(), unit);

        // The buy button: live label (total + currency) or the wording per reason.
        ShopModel.Block block = ShopModel.buyBlock(d.pending(), offer.left(), offer.permitted(),
                d.available(), fit, d.payingFreesSpace(), d.balance(), item.cost);
        // The missing amount is formatted even when the button is enabled and never shows it.
        button(ui, block, ShopText.t("shop.ui.buy.go", ShopText.amount(total), unit),
                ShopText.amount(ShopModel.missing(d.balance(), item.cost)), unit);
    }

    private static void hero(UICommandBuilder ui, Offer offer, PlayerRef viewer) {
        ShopConfig.ShopItemConfig item = offer.item();
        int tier = ShopText.tier(item.itemId);
        ShopUi.icon(ui, "#BdIcon", item.itemId);
        ShopUi.ring(ui, "#Bd", tier);
        ui.set("#BdQty.Text", item.quantity > 1 && !offer.command() ? String.valueOf(item.quantity) : "");
        ui.set("#BdName.Text", ShopText.offerName(item, viewer));
        ui.set("#BdDesc.Text", ShopText.offerDescription(item, viewer));
        // Rarity chip + category chip; the category steps aside when both cannot fit.
        String rarity = tier >= 0 ? ShopText.t("shop.ui.rarity." + tier) : "";
        String category = ShopText.category(item.category);
        // Rarity has priority: with no rarity the category always shows; otherwise the category
        // drops when both exceed 194.
        boolean bothFit = rarity.isEmpty()
                || ShopModel.chipWidth(rarity) + 5 + ShopModel.chipWidth(category) <= HERO_CHIP_ROOM;
        ShopUi.chip(ui, "#BdRarChip", rarity, tier >= 0 ? ShopText.TIER_COLORS[tier] : "#938f86", "#2a3240ff");
        ShopUi.chip(ui, "#BdCatChip", bothFit ? category : "", "#938f86", "#2a3240ff");
    }

    private static void limit(UICommandBuilder ui, int limit, int left) {
        // A limit of 0 or below means unlimited and hides the row.
        boolean has = limit > 0;
        ui.set("#BdLimitRow.Visible", has);
        if (!has) {
            return;
        }
        // A negative left counts as zero: limit 5 with 2 left shows 3 of 5; with -1 left it shows
        // 5 of 5.
        int done = limit - Math.max(0, left);
        ui.set("#BdLimitText.Text", ShopText.t("shop.ui.of", done, limit));
        ShopUi.fill(ui, "#BdLimitFill", ShopModel.fill(done, limit, BAR_INNER), 3);
        // Gold fill; grey once the daily limit is spent.
        ShopUi.background(ui, "#BdLimitFill", left == 0 ? "#5f6470ff" : "#c9a45cff");
    }

    private static void fitLine(UICommandBuilder ui, ShopModel.Fit fit, int freeSlots, String unit) {
        String text;
        String color;
        switch (fit) {
            case SERVICE -> { text = ShopText.t("shop.ui.fit.service", unit); color = "#938f86"; }
            case FULL -> { text = ShopText.t("shop.ui.fit.full"); color = "#f18da0"; }
            default -> {
                // One free slot takes the singular wording.
                text = freeSlots == 1 ? ShopText.t("shop.ui.fit.ok_one") : ShopText.t("shop.ui.fit.ok", freeSlots);
                color = "#43c98b";
            }
        }
        ui.set("#BdFitText.Text", text);
        ui.set("#BdFitText.Style.TextColor", color);
    }

    private static void button(UICommandBuilder ui, ShopModel.Block block, String go, String missing, String unit) {
        // Exactly one of the two buttons is visible; only the enabled one gets the live label.
        boolean enabled = block == ShopModel.Block.NONE;
        ui.set("#BdBuy.Visible", enabled);
        ui.set("#BdBuyOff.Visible", !enabled);
        if (enabled) {
            ui.set("#BdBuyLabel.Text", go);
            return;
        }
        String s = switch (block) {
            case PENDING -> ShopText.t("shop.ui.buy.pending");
            case SOLD_OUT -> ShopText.t("shop.ui.buy.sold_out");
            case NO_PERMISSION -> ShopText.t("shop.ui.buy.no_permission");
            case UNAVAILABLE -> ShopText.t("shop.ui.buy.unavailable");
            case FULL -> ShopText.t("shop.ui.buy.full");
            // Every remaining block falls to the funds wording.
            default -> ShopText.t("shop.ui.buy.no_funds", unit, missing);
        };
        ui.set("#BdBuyOffLabel.Text", s);
    }

    // ---- bindings ---------------------------------------------------------------------

    /**
     * Card + quantity + buy bindings.
     */
    public static void bind(UIEventBuilder events, List<Offer> page) {
        // Bounded by both the page size and the slot count, so extra offers get no binding.
        for (int i = 0; i < page.size() && i < ShopModel.CARDS_PER_PAGE; i++) {
            Offer offer = page.get(i);
            // The payload carries the row id and the item id.
            ShopUi.bind(events, "#Card" + i + " #CBtn", "buy:" + offer.index() + ":" + offer.item().itemId);
        }

        ShopUi.bind(events, "#BdDec", "qty:dec");
        ShopUi.bind(events, "#BdInc", "qty:inc");
        // The detail button sends no index; the selected offer is implied.
        ShopUi.bind(events, "#BdBuy", "buy");
    }
}
