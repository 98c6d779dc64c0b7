package com.draterel.core.shop.view;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.shop.CurrencyProvider;
import com.draterel.core.ui.RowFit;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The shop's page views, shared by the buy and the sell tab. The caller decides
 * which tab is active and what is shown; the sizing and attribute writing lives
 * here once.
 */
public final class ShopView {

    /** One shared page — {@code #Tab*} and {@code #PagePrev/Next} are used by both tabs. */
    public static final String UI = "Pages/Shop/CoreShop.ui";

    /**
     * Width of the page content.
     */
    private static final int CONTENT_WIDTH = 1032;

    /** Number of category-pill slots declared in the .ui; categories beyond this are not shown. */
    public static final int PILL_SLOTS = 8;

    private ShopView() {}

    /**
     * Static captions — set identically in both views.
     */
    public static void labels(UICommandBuilder ui) {
        ui.set("#BalCap.Text",         ShopText.t("shop.ui.balance"));
        ui.set("#TabBuyLabel.Text",    ShopText.t("shop.ui.tab.buy"));
        ui.set("#TabSellLabel.Text",   ShopText.t("shop.ui.tab.sell"));
        ui.set("#SellHint.Text",       ShopText.t("shop.ui.sell.per_piece_hint"));

        ui.set("#BdPriceCap.Text",     ShopText.t("shop.ui.kv.price"));
        ui.set("#BdLimitCap.Text",     ShopText.t("shop.ui.kv.bought_today"));
        ui.set("#BdHaveCap.Text",      ShopText.t("shop.ui.kv.in_inventory"));
        ui.set("#BdQtyCap.Text",       ShopText.t("shop.ui.kv.quantity"));
        ui.set("#BdTotalCap.Text",     ShopText.t("shop.ui.kv.total"));

        ui.set("#SdPriceCap.Text",     ShopText.t("shop.ui.kv.per_piece"));
        ui.set("#SdLimitCap.Text",     ShopText.t("shop.ui.kv.sold_today"));
        ui.set("#SdQtyCap.Text",       ShopText.t("shop.ui.kv.quantity"));
        ui.set("#SdTotalCap.Text",     ShopText.t("shop.ui.kv.you_get"));
        ui.set("#SdNote.Text",         ShopText.t("shop.ui.sell.safety"));
    }

    /**
     * Title, subtitle (reset countdown for rotating shops), shop icon and
     * balance widget.
     *
     * <p>{@code #ShopBox} is shown only when {@code iconItemId} names an existing
     * item, otherwise it is hidden.
     *
     * @param viewer the player whose language names the currency
     */
    public static void header(UICommandBuilder ui, String title, boolean dailyRotation,
                              String iconItemId, long balance, CurrencyProvider currency,
                              PlayerRef viewer) {
        ui.set("#Title.Text", title);

        if (dailyRotation) {
            // The two countdown fields are joined with a colon into one value for the translated
            // subtitle.
            int[] left = ShopModel.untilMidnight(LocalDateTime.now());
            ui.set("#Subtitle.Text", ShopText.t("shop.ui.subtitle.daily",
                    ShopModel.twoDigits(left[0]) + ":" + ShopModel.twoDigits(left[1])));
        } else {
            // The subtitle is written in both branches, so a shop without rotation gets an empty
            // subtitle rather than an unset one.
            ui.set("#Subtitle.Text", "");
        }

        boolean icon = ShopText.exists(iconItemId);
        // The gap is hidden together with the box, so a missing icon leaves no empty space before
        // the title.
        ui.set("#ShopBox.Visible", icon);
        ui.set("#ShopBoxGap.Visible", icon);
        if (icon) {
            // The item id is only written when the box is shown. An unknown id is never passed to
            // the icon slot.
            ui.set("#ShopIcon.ItemId", iconItemId);
        }

        String value = ShopText.amount(balance);
        ui.set("#BalValue.Text", value);
        // The balance field is sized to its formatted text, so longer balances push the unit label
        // right.
        ShopUi.width(ui, "#BalValue", ShopModel.numberWidth(value, 16));
        ui.set("#BalUnit.Text", ShopText.currencyName(currency, viewer));
        // A null currency passes a null icon id on to the icon helper.
        ShopUi.icon(ui, "#BalIcon", currency != null ? currency.getIconItemId() : null);
    }

    /**
     * The tab row. Each shown tab gets its width, underline, colour and entry
     * count; then the pane of the active tab is shown.
     */
    public static void tabs(UICommandBuilder ui, boolean buyShown, boolean sellShown,
                            boolean sellActive, int buyCount, int sellCount) {
        // Buy counts as active whenever sell is not. Exactly one pane is visible even if the
        // active tab itself is hidden.
        tab(ui, "Buy", buyShown, !sellActive, buyCount, ShopText.t("shop.ui.tab.buy"));
        tab(ui, "Sell", sellShown, sellActive, sellCount, ShopText.t("shop.ui.tab.sell"));
        ui.set("#BuyPane.Visible", !sellActive);
        ui.set("#SellPane.Visible", sellActive);
    }

    private static void tab(UICommandBuilder ui, String id, boolean shown, boolean active,
                            int count, String label) {
        ui.set("#Tab" + id + ".Visible", shown);
        // A hidden tab only gets its visibility written. Its width, underline, colour and count
        // are left as they were.
        if (!shown) {
            return;
        }
        ShopUi.width(ui, "#Tab" + id, ShopModel.tabWidth(label));
        ui.set("#Tab" + id + "Line.Visible", active);
        ui.set("#Tab" + id + "Label.Style.TextColor", active ? "#e9d3a0" : "#938f86");
        ui.set("#Tab" + id + "Count.Text", String.valueOf(count));
    }

    /**
     * The pixel budget the category row may spend — the content width minus
     * whichever tabs are currently shown.
     */
    public static int pillRoom(boolean buyShown, boolean sellShown) {
        // 12 pixels of the content width are never given to pills. The sell tab costs 4 pixels
        // more than its own width. Example: tab widths 100 and 120 leave 1032 - 12 - 100 - 124 =
        // 796.
        int room = CONTENT_WIDTH - 12;
        if (buyShown) {
            room -= ShopModel.tabWidth(ShopText.t("shop.ui.tab.buy"));
        }
        if (sellShown) {
            room -= ShopModel.tabWidth(ShopText.t("shop.ui.tab.sell")) + 4;
        }
        return room;
    }

    /**
     * The single-line category row: an "All" pill followed by the categories,
     * at most {@link #PILL_SLOTS} in total. Pills are sized to their text and
     * only those fitting into {@code room} are shown; the active pill is always
     * kept. The sell tab shows no pills.
     *
     * @param active     the category whose pill is highlighted (null = All)
     * @param room       pixels available to the pill row (tab widths already deducted)
     * @param categories the shop's categories, in display order
     */
    public static void pills(UICommandBuilder ui, boolean sellActive, List<String> categories,
                             String active, int room) {
        // With no categories the whole row is hidden. The count below is then 0 and every slot is
        // hidden.
        boolean show = !sellActive && !categories.isEmpty();
        ui.set("#Pills.Visible", show);
        ui.set("#SellHint.Visible", sellActive);

        // The "All" pill takes slot 0, so at most 7 categories fit. Example: 10 categories give 8
        // pills, All plus the first 7.
        int count = show ? Math.min(PILL_SLOTS, categories.size() + 1) : 0;
        List<String> labels = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        int activeIndex = -1;
        for (int i = 0; i < count; i++) {
            String label = (i == 0) ? ShopText.t("shop.ui.cat.all") : ShopText.category(categories.get(i - 1));
            labels.add(label);
            // Each pill gets 6 pixels more than its measured label width. The same width is used
            // for fitting and for sizing.
            widths.add(ShopModel.pillWidth(label) + 6);
            // A null active category highlights All. An active category beyond the slots leaves
            // activeIndex at -1.
            boolean on = (i == 0) ? active == null : categories.get(i - 1).equals(active);
            if (on) {
                activeIndex = i;
            }
        }

        // These are the slot indices to show. Any slot not listed is hidden below.
        List<Integer> shown = RowFit.keep(widths, activeIndex, room, 0);
        // The loop covers every declared slot, not just count, so slots left over from a longer
        // category list are hidden.
        for (int i = 0; i < PILL_SLOTS; i++) {
            String s = "#Pill" + i;
            boolean fits = shown.contains(i);
            ui.set(s + ".Visible", fits);
            if (!fits) {
                continue;
            }
            String label = labels.get(i);
            boolean on = (i == activeIndex);
            int width = widths.get(i);
            ui.set(s + " #PLabel.Text", label);
            ui.set(s + " #PLabel.Style.TextColor", on ? "#e9d3a0" : "#938f86");
            ui.set(s + " #POn.Visible", on);
            ShopUi.size(ui, s, width, 26);
        }
    }

    /**
     * Status line and pager.
     */
    public static void footer(UICommandBuilder ui, String status, boolean ok, String hint,
                              int page, int pages) {
        boolean hasStatus = (status != null && !status.isEmpty());
        ui.set("#StatusDot.Visible", hasStatus);
        // A status replaces the hint. With neither, the text is empty and the dot hidden.
        ui.set("#StatusText.Text", hasStatus ? status : (hint != null ? hint : ""));
        ui.set("#StatusText.Style.TextColor", hasStatus ? (ok ? "#43c98b" : "#f18da0") : "#5f6470");

        boolean prev = page > 0;
        boolean next = page < pages - 1;
        ui.set("#PagePrev.Visible", prev);
        ui.set("#PagePrevOff.Visible", !prev);
        ui.set("#PageNext.Visible", next);
        ui.set("#PageNextOff.Visible", !next);
        ui.set("#PageLabel.Text", ShopText.t("shop.ui.page", page + 1, pages));
    }

    /**
     * Binds the close / tab / pager / category events.
     */
    public static void bind(UIEventBuilder events, int pillCount) {
        ShopUi.bind(events, "#CloseBtn", "close");
        ShopUi.bind(events, "#TabBuyBtn", "tab:buy");
        ShopUi.bind(events, "#TabSellBtn", "tab:sell");
        ShopUi.bind(events, "#PagePrev", "page:prev");
        ShopUi.bind(events, "#PageNext", "page:next");
        // Binding stops at the declared slots. The index sent is the slot index, so cat:0 is the
        // All pill.
        for (int i = 0; i < Math.min(pillCount, PILL_SLOTS); i++) {
            ShopUi.bind(events, "#Pill" + i + " #PBtn", "cat:" + i);
        }
    }
}
