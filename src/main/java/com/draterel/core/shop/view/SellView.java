/*
 * Fills the shop's sell page through a UICommandBuilder and binds its buttons. rows() writes up to
 * seven item rows and the empty marker. notBought() shows the bubble for items the server does not
 * buy. noDetail() and detail() switch the right-hand panel between a hint and the selected item
 * with its quantity, total and sell button. Limit, block, width and total rules come from
 * ShopModel, texts and colors from ShopText, and widget writes from ShopUi. rows() and bind()
 * should get the same page list so that #SRow i selects the item shown in it.
 */
package com.draterel.core.shop.view;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.shop.CurrencyProvider;

import java.util.List;

/**
 * Zustände des Seiten-Körpers: Verkaufen.
 *
 * <ul>
 *   <li><b>#SRow0–#SRow6</b> — die Zeilen des linken Rasters.</li>
 *   <li><b>#SellEmpty</b> — „nichts zu verkaufen".</li>
 *   <li><b>#SellNote</b> + <b>#SellNoteText</b> — „nicht angenommen"-Hinweis.</li>
 * </ul>
 *
 * Das Detail rechts hat zwei Zustände: <b>#SdEmpty</b> (keine Auswahl)
 * und <b>#SdBody</b> (Auswahl).
 */
public final class SellView {

    /**
     * Inner pixel width of the daily-limit bar, passed to ShopModel.fill; sold 3 of limit 10 gives
     * 170 * 3 / 10 = 51 px.
     */
    private static final int BAR_INNER = 170;

    /** Eine Zeile im Verkaufs-Raster: Bestand, Stückpreis und Tageslimit eines Items. */
    public record Row(String itemId, int have, int price, int sold, int limit, int modified) {
        /**
         * Returns -1 when limit is 0 or less, meaning no limit; otherwise limit minus sold,
         * clamped to 0, so limit 10 with sold 12 gives 0.
         */
        public int left() {
            return ShopModel.left(limit, sold);
        }

        /**
         * True only when something is carried and the remaining limit is not 0; unlimited rows
         * (-1) are sellable whenever have > 0.
         */
        public boolean sellable() {
            return ShopModel.sellable(have, left());
        }
    }

    private SellView() {}

    /** Die sieben Zeilen. */
    public static void rows(UICommandBuilder ui, List<Row> page, String selectedId, CurrencyProvider currency,
            PlayerRef viewer, boolean noRows) {
        // The unit label depends only on currency and viewer, so it is built once and reused for
        // every row.
        String perPiece = ShopText.t("shop.ui.sell.unit", ShopText.currencyName(currency, viewer));
        for (int i = 0; i < ShopModel.ROWS_PER_PAGE; i++) {
            String p = "#SRow" + i;
            // Row slots past the page size are hidden so rows from an earlier, longer page do not
            // linger; entries past the seventh are ignored.
            boolean used = i < page.size();
            ui.set(p + ".Visible", used);
            if (used) {
                // Selection matches by item id, so a null selectedId highlights no row.
                row(ui, p, page.get(i), page.get(i).itemId().equals(selectedId), perPiece, viewer);
            }
        }
        // The empty marker follows the caller's noRows flag, not page.isEmpty().
        ui.set("#SellEmpty.Visible", noRows);
        if (noRows) {
            ui.set("#SellEmpty.Text", ShopText.t("shop.ui.sell.empty"));
        }
    }

    private static void row(UICommandBuilder ui, String p, Row row, boolean selected, String perPiece,
            PlayerRef viewer) {
        boolean sellable = row.sellable();

        ShopUi.icon(ui, p + " #RIcon", row.itemId());
        // The quantity badge stays blank when the item is not carried.
        ui.set(p + " #RQty.Text", row.have() > 0 ? ShopText.amount(row.have()) : "");

        ui.set(p + " #RName.Text", ShopText.itemName(row.itemId(), viewer));
        ui.set(p + " #RName.Style.TextColor", sellable ? ShopText.TEXT : ShopText.MUTED);

        // Untertitel: Bestand bzw. „nicht dabei", ggf. mit Hinweis auf veränderte Stücke.
        String keep = row.have() > 0
            ? ShopText.t("shop.ui.sell.have", ShopText.amount(row.have())) : ShopText.t("shop.ui.sell.not_carried");
        if (row.modified() > 0) {
            keep += " · " + ShopText.t("shop.ui.sell.modified", row.modified());
        }
        ui.set(p + " #RSub.Text", keep);

        // Tageslimit-Chip — immer gesetzt, auch ohne Verkaufsgrenze.
        int left = row.left();
        // left is 0 only for an exhausted limit, so that red chip is checked first; limit > 0 then
        // shows sold of limit in gold, and anything else is the unlimited case.
        if (left == 0) {
            ShopUi.chip(ui, p + " #RLim", ShopText.t("shop.ui.sell.limit_reached"), ShopText.DANGER,
                ShopText.LINE_DANGER);
        } else if (row.limit() > 0) {
            ShopUi.chip(ui, p + " #RLim", ShopText.t("shop.ui.sell.today", row.sold(), row.limit()),
                ShopText.CHAMPAGNE, ShopText.LINE_GOLD);
        } else {
            ShopUi.chip(ui, p + " #RLim", ShopText.t("shop.ui.sell.no_limit"), ShopText.FAINT, ShopText.LINE);
        }

        ui.set(p + " #RPrice.Text", ShopText.amount(row.price()));
        ui.set(p + " #RUnit.Text", perPiece);

        ui.set(p + " #RSel.Visible", selected);
        // The dim overlay uses the same sellable test as the name color.
        ui.set(p + " #RDim.Visible", !sellable);
    }

    /**
     * Die „nicht angenommen"-Blase für Inventar-Items, die der Server nicht ankauft.
     *
     * @param firstNames bis zu zwei Beispielnamen
     */
    public static void notBought(UICommandBuilder ui, List<String> firstNames, int total) {
        // Needs both a positive total and at least one example name; otherwise the bubble is
        // hidden and its text left untouched.
        boolean shown = total > 0 && !firstNames.isEmpty();
        ui.set("#SellNote.Visible", shown);
        if (!shown) {
            return;
        }
        String text;
        // total 5 with two names takes the last branch with a remainder of 3; total 2 with only
        // one name also lands there, with an empty second name and 0.
        if (total == 1) {
            text = ShopText.t("shop.ui.sell.not_bought_one", firstNames.get(0));
        } else if (total == 2 && firstNames.size() > 1) {
            text = ShopText.t("shop.ui.sell.not_bought_two", firstNames.get(0), firstNames.get(1));
        } else {
            text = ShopText.t("shop.ui.sell.not_bought_more", firstNames.get(0),
                firstNames.size() > 1 ? firstNames.get(1) : "", total - 2);
        }
        ui.set("#SellNoteText.Text", text);
    }

    /** Detail, keine Auswahl: Hinweis statt Preis. */
    public static void noDetail(UICommandBuilder ui) {
        ui.set("#SdBody.Visible", false);
        ui.set("#SdEmpty.Visible", true);
        ui.set("#SdEmpty.Text", ShopText.t("shop.ui.sell.pick"));
    }

    /** Detail, Auswahl offen: Mengenwähler + Erlös + Verkaufen-Button. */
    public static void detail(UICommandBuilder ui, Row row, int qty, int max, CurrencyProvider currency,
            PlayerRef viewer) {
        ui.set("#SdBody.Visible", true);
        ui.set("#SdEmpty.Visible", false);
        String unit = ShopText.currencyName(currency, viewer);
        // A tier of -1 makes ring() hide every ring.
        int tier = ShopText.tier(row.itemId());

        ShopUi.icon(ui, "#SdIcon", row.itemId());
        ShopUi.ring(ui, "#Sd", tier);

        ui.set("#SdName.Text", ShopText.itemName(row.itemId(), viewer));

        // Sub-Zeile: was man schon hat.
        ShopUi.chip(ui, "#SdHave", ShopText.t("shop.ui.sell.have_chip", ShopText.amount(row.have())),
            ShopText.MUTED, ShopText.LINE);

        // Stückpreis inkl. Währung.
        ui.set("#SdPrice.Text", ShopText.money(row.price(), currency, viewer));

        // Verkaufslimit des Tages (ohne Limit: kein Balken).
        if (row.limit() > 0) {
            ui.set("#SdLimitText.Text",
                ShopText.t("shop.ui.of", row.sold(), row.limit()));
            ui.set("#SdLimitBar.Visible", true);
            ShopUi.fill(ui, "#SdLimitFill", ShopModel.fill(row.sold(), row.limit(), BAR_INNER), 3);
        } else {
            ui.set("#SdLimitText.Text", ShopText.t("shop.ui.sell.no_daily_limit"));
            ui.set("#SdLimitBar.Visible", false);
        }

        // Mengenwähler.
        ui.set("#SdQtyValue.Text", String.valueOf(qty));
        // The label is written only to whichever of the two All buttons is visible; max 0 or less
        // shows the disabled one.
        String allText = ShopText.t("shop.ui.sell.all", max);
        ui.set("#SdAll.Visible", max > 0);
        ui.set("#SdAllOff.Visible", max <= 0);
        ui.set((max > 0 ? "#SdAllLabel" : "#SdAllOffLabel") + ".Text", allText);

        // Erlös-Summe mit Einheit.
        long total = ShopModel.total(qty, row.price());
        // The formatted total is reused in the sell button label; the width estimate for "1,200"
        // is ceil(5 * 20 * 0.62) + 2 = 64 px.
        String totalText = ShopText.amount(total);
        ui.set("#SdTotal.Text", totalText);
        // Zahl so breit wie ihr Text, damit die Einheit direkt dahinter sitzt.
        ShopUi.width(ui, "#SdTotal", ShopModel.numberWidth(totalText, 20));
        ui.set("#SdTotalUnit.Text", unit);
        // A null currency passes a null id, which icon() hides because exists(null) is false.
        ShopUi.icon(ui, "#SdTotalCoin", currency != null ? currency.getIconItemId() : null);

        // Verkaufen-Button.
        ShopModel.SellBlock block = qty > 0 ? ShopModel.SellBlock.NONE : ShopModel.sellBlock(row.have(), row.left());
        boolean enabled = block == ShopModel.SellBlock.NONE;
        ui.set("#SdSell.Visible", enabled);
        ui.set("#SdSellOff.Visible", !enabled);
        if (enabled) {
            ui.set("#SdSellLabel.Text",
                ShopText.t("shop.ui.sell.go", qty, totalText, unit));
        } else {
            // Any block other than LIMIT here is NOT_CARRIED.
            ui.set("#SdSellOffLabel.Text", block == ShopModel.SellBlock.LIMIT
                ? ShopText.t("shop.ui.sell.btn_limit")
                : ShopText.t("shop.ui.sell.btn_not_carried"));
        }
    }

    // ────────────────────────── Event-Bindungen ──────────────────────────

    /** Zeile → „sel:<id>", dazu Mengenwähler und Verkaufen. */
    public static void bind(UIEventBuilder events, List<Row> page) {
        // Bounded by both the list and ROWS_PER_PAGE, matching the slots rows() can show; the
        // detail buttons are bound on every call, even while the detail is hidden.
        for (int i = 0; i < page.size() && i < ShopModel.ROWS_PER_PAGE; i++) {
            ShopUi.bind(events, "#SRow" + i + " #RBtn", "sel:" + page.get(i).itemId());
        }
        ShopUi.bind(events, "#SdDec", "qty:dec");
        ShopUi.bind(events, "#SdInc", "qty:inc");
        ShopUi.bind(events, "#SdAll", "qty:all");
        ShopUi.bind(events, "#SdSell", "sell");
    }
}
