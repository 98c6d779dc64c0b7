/*
 * Renders and wires the sell and buy-back pane: a sell toggle, percentage and sell-currency
 * fields, two chip grids of item ids (white and black lists), and a list of fixed buy-back rows
 * with price and limit fields. render reads the draft and the check result held in AdminState,
 * rebuilds the chip grids and the fixed list only when their layout signatures change, and reports
 * whether the fixed list was rebuilt. values fills the fields of the fixed rows recorded in
 * s.shownFix, and bind uses that same list and the same chip packing, so both rely on render
 * having run first. In read-only mode the remove and pick controls are hidden and bind registers
 * no events.
 */
package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.shop.view.ShopUi;

import java.util.ArrayList;
import java.util.List;

/**
 * Pane: sell / buy-back.
 *
 * <p>White is an allow-list, black a deny-list, fixed a list of set buy-back
 * prices with limits.
 */
public final class BuyBackView {

    /**
     * The pane template, plus the templates appended into #FixList, into #WhiteRows and
     * #BlackRows, and into each chip row.
     */
    static final String PANE = "Pages/ShopAdmin/ShopAdminSell.ui";
    static final String FIX_ROW = "Pages/ShopAdmin/ShopAdminFixRow.ui";
    static final String CHIP_ROW = "Pages/ShopAdmin/ShopAdminChipRow.ui";
    static final String CHIP = "Pages/ShopAdmin/ShopAdminChip.ui";

    private static final int COL = 318;
    /** Width a row of chips may fill; also the wrap width of the field messages. */
    private static final int CHIP_ROW_WIDTH = 318;
    /** Wrap width of a fixed row's message. */
    private static final int FIX_MSG_W = 330;

    private BuyBackView() {
    }

    static void labels(final UICommandBuilder ui) {
        AdminUi.section(ui, "#SecSell", AdminText.t("sell.section"));
        AdminUi.section(ui, "#SecWhich", AdminText.t("sell.which"));
        AdminUi.section(ui, "#SecFix", AdminText.t("sell.fixed"));
        ui.set("#TgSellLabel.Text", AdminText.t("sell.toggle"));
        ui.set("#FPctLabel.Text", AdminText.t("sell.pct"));
        ui.set("#FSellCurLabel.Text", AdminText.t("sell.cur"));
        ui.set("#FSellCur.PlaceholderText", AdminText.t("sell.cur_ph"));
        ui.set("#WhiteLabel.Text", AdminText.t("sell.white"));
        ui.set("#WhiteEmpty.Text", AdminText.t("sell.white_empty"));
        ui.set("#BlackLabel.Text", AdminText.t("sell.black"));
        ui.set("#BlackEmpty.Text", AdminText.t("sell.black_empty"));
        ui.set("#BlackHint.Text", AdminText.t("sell.black_hint"));
        ui.set("#PickWhiteBtn.Text", AdminText.t("sell.pick_items"));
        ui.set("#PickBlackBtn.Text", AdminText.t("sell.pick_items"));
        ui.set("#PickFixBtn.Text", AdminText.t("sell.pick_items"));
        ui.set("#FixIntro.Text", AdminText.t("sell.fixed_intro"));
        ui.set("#FixColItem.Text", AdminText.t("sell.col_item"));
        ui.set("#FixColPrice.Text", AdminText.t("sell.col_price"));
        ui.set("#FixColLimit.Text", AdminText.t("sell.col_limit"));
        ui.set("#FixEmpty.Text", AdminText.t("sell.fixed_empty"));
        ui.set("#FixHint.Text", AdminText.t("sell.fixed_hint"));
    }

    static void values(final UICommandBuilder ui, final AdminContext ctx) {
        ShopDraft d = ctx.d();
        AdminUi.field(ui, "#FPct", d.pct, ctx.ro());
        AdminUi.field(ui, "#FSellCur", d.sellCur, ctx.ro());
        /* Also the price and limit fields of the fixed rows on screen. */
        AdminState s = ctx.s;
        // Only rows currently on screen are filled, by their position in s.shownFix; a key whose
        // row is no longer in the draft (fix returns null) is skipped and that row's fields are
        // left as they are.
        for (int i = 0; i < s.shownFix.size(); i++) {
            ShopDraft.FixRow r = d.fix(s.shownFix.get(i));
            if (r != null) {
                AdminUi.field(ui, "#FixList[" + i + "] #FxPrice", r.price, ctx.ro());
                AdminUi.field(ui, "#FixList[" + i + "] #FxLim", r.lim, ctx.ro());
            }
        }
    }

    /** @return true when #FixList was rebuilt since the last render. */
    static boolean render(final UICommandBuilder ui, final AdminContext ctx) {
        ShopDraft d = ctx.d();
        ShopDraftCheck.Result c = ctx.s.check;
        boolean ro = ctx.ro();

        AdminUi.toggle(ui, "#TgSell", d.sell);
        ui.set("#TgSellHint.Text", d.sell ? AdminText.t("sell.toggle_on") : AdminText.t("sell.toggle_off"));

        // The error from the latest check, if any, rings the box and is passed to
        // SettingsView.message together with the default hint text.
        ShopDraftCheck.Msg pctErr = c.shopError("pct");
        AdminUi.ring(ui, "#FPctBox", pctErr != null);
        SettingsView.message(ui, "#FPctMsgRow", "#FPctMsg", "#FPctDot", pctErr, null,
                AdminText.t("sell.pct_hint"), CHIP_ROW_WIDTH);

        ShopDraftCheck.Msg curErr = c.shopError("sellCur");
        AdminUi.ring(ui, "#FSellCurBox", curErr != null);
        // A blank sell currency means the shop currency is used, so the hint names d.cur;
        // otherwise it names the entered currency.
        String sc = d.sellCur.trim();
        SettingsView.message(ui, "#FSellCurMsgRow", "#FSellCurMsg", "#FSellCurDot", curErr, null,
                sc.isEmpty() ? AdminText.t("sell.cur_same", ctx.currencyName(d.cur))
                             : AdminText.t("set.cur_ok", ctx.currencyName(sc)),
                CHIP_ROW_WIDTH);

        // shownWhite and shownBlack are the state's own lists, which chips() updates in place.
        chips(ui, ctx, "#WhiteRows", d.white, ctx.s.shownWhite, "white");
        ui.set("#WhiteEmpty.Visible", d.white.isEmpty());
        ui.set("#WhiteHint.Text", d.white.isEmpty()
                ? AdminText.t("sell.white_hint_empty") : AdminText.t("sell.white_hint"));
        chips(ui, ctx, "#BlackRows", d.black, ctx.s.shownBlack, "black");
        ui.set("#BlackEmpty.Visible", d.black.isEmpty());
        ui.set("#PickWhiteBtn.Visible", !ro);
        ui.set("#PickBlackBtn.Visible", !ro);
        ui.set("#PickFixBtn.Visible", !ro);

        ui.set("#FixCount.Text", String.valueOf(d.fixed.size()));
        return fixed(ui, ctx);
    }

    /**
     * Fill an icon+name+x chip grid. Each grid keeps its own signature in
     * {@code shown} and is rebuilt only when that signature changes.
     */
    private static void chips(final UICommandBuilder ui, final AdminContext ctx, final String rows,
                              final List<String> ids, final List<String> shown, final String kind) {
        // Names and widths are computed once and reused both for packing and for sizing each chip.
        List<String> names = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        for (String id : ids) {
            String n = AdminText.gameName(id, ctx.viewer);
            names.add(n);
            widths.add(Integer.valueOf(chipWidth(n, ctx.ro())));
        }
        List<List<Integer>> packed = ShopAdminModel.pack(widths, CHIP_ROW_WIDTH, 0);

        // The signature holds the ids, one "|n" entry per packed row giving its length, and the
        // read-only flag, since ro changes chip widths and the remove button; e.g. ids [a,b,c]
        // packed [[0,1],[2]] while editable gives [a,b,c,|2,|1,|false].
        List<String> signature = new ArrayList<>(ids);
        for (List<Integer> row : packed) {
            signature.add("|" + row.size());
        }
        signature.add("|" + ctx.ro());
        // On a mismatch the grid is cleared and rebuilt as one chip row per packed row, with one
        // chip per entry; then shown is overwritten in place so the state list holds the new
        // signature.
        if (!signature.equals(shown)) {
            ui.clear(rows);
            for (int r = 0; r < packed.size(); r++) {
                ui.append(rows, CHIP_ROW);
                for (@SuppressWarnings("unused") Integer slot : packed.get(r)) {
                    ui.append(rows + "[" + r + "]", CHIP);
                }
            }
            shown.clear();
            shown.addAll(signature);
        }
        // Grid height is 30 per row, e.g. 3 rows give 90; each chip is then sized to its own width
        // and 26 high.
        AdminUi.height(ui, rows, packed.size() * 30);

        for (int r = 0; r < packed.size(); r++) {
            List<Integer> row = packed.get(r);
            for (int c = 0; c < row.size(); c++) {
                int i = row.get(c).intValue();
                // Addresses chip c of row r, the same form chipSelector() returns.
                String sel = rows + "[" + r + "][" + c + "]";
                AdminUi.size(ui, sel, widths.get(i).intValue(), 26);
                ShopUi.icon(ui, sel + " #ChIcon", ids.get(i));
                ui.set(sel + " #ChName.Text", names.get(i));
                ui.set(sel + " #ChRemove.Visible", !ctx.ro());
            }
        }
    }

    static int chipWidth(final String name, final boolean ro) {
        // Width is 30 + text width at 6.6 + 6 + 4, plus 20 for the remove button when editable,
        // capped at CHIP_ROW_WIDTH; e.g. a text width of 50 gives 110 editable or 90 read-only.
        return Math.min(CHIP_ROW_WIDTH, 30 + AdminText.textWidth(name, 6.6) + 6 + (ro ? 0 : 20) + 4);
    }

    /** Selector of the chip that shows the given index, or null if none does. */
    static String chipSelector(final AdminContext ctx, final String rows, final List<String> ids, final int index) {
        // Repeats the width and packing steps of chips() so the selector matches the drawn grid;
        // both must call chipWidth with the same name and ro flag. An index that no packed row
        // contains yields null.
        List<Integer> widths = new ArrayList<>();
        for (String id : ids) {
            widths.add(Integer.valueOf(chipWidth(AdminText.gameName(id, ctx.viewer), ctx.ro())));
        }
        List<List<Integer>> packed = ShopAdminModel.pack(widths, CHIP_ROW_WIDTH, 0);
        for (int r = 0; r < packed.size(); r++) {
            int c = packed.get(r).indexOf(Integer.valueOf(index));
            if (c >= 0) {
                return rows + "[" + r + "][" + c + "]";
            }
        }
        return null;
    }

    /**
     * @return whether #FixList was rebuilt. It is rebuilt only when the row keys
     * change.
     */
    private static boolean fixed(final UICommandBuilder ui, final AdminContext ctx) {
        ShopDraft d = ctx.d();
        AdminState s = ctx.s;
        ShopDraftCheck.Result c = s.check;
        // Rows are identified by r.k; the list is rebuilt and s.shownFix replaced only when the
        // keys or their order change, and the returned flag tells the caller that fresh rows were
        // appended.
        List<String> keys = new ArrayList<>();
        for (ShopDraft.FixRow r : d.fixed) {
            keys.add(r.k);
        }
        boolean rebuilt = !keys.equals(s.shownFix);
        if (rebuilt) {
            ui.clear("#FixList");
            for (int i = 0; i < keys.size(); i++) {
                ui.append("#FixList", FIX_ROW);
            }
            s.shownFix = keys;
        }
        ui.set("#FixEmpty.Visible", keys.isEmpty());
        // The unit label uses the sell currency when set, else the shop currency.
        String unit = ctx.currencyName(d.sellCur.isBlank() ? d.cur : d.sellCur);
        for (int i = 0; i < d.fixed.size(); i++) {
            fixRow(ui, ctx, i, d.fixed.get(i), unit, c);
        }
        return rebuilt;
    }

    static void fixRow(final UICommandBuilder ui, final AdminContext ctx, final int i,
                       final ShopDraft.FixRow row, final String unit,
                       final ShopDraftCheck.Result c) {
        String r = "#FixList[" + i + "]";
        // The id is trimmed before it is used for the icon, the name and the id text.
        String id = row.id.trim();
        ShopUi.icon(ui, r + " #FxIcon", id);
        ui.set(r + " #FxName.Text", AdminText.gameName(id, ctx.viewer));
        ui.set(r + " #FxId.Text", id);
        ui.set(r + " #FxUnit.Text", unit);
        ui.set(r + " #FxRemove.Visible", !ctx.ro());

        ShopDraftCheck.Msg idErr = c.fixError(row.k, "id");
        ShopDraftCheck.Msg priceErr = c.fixError(row.k, "price");
        ShopDraftCheck.Msg limErr = c.fixError(row.k, "lim");
        // Only price and limit have input boxes to ring; an id error reaches the user through the
        // inline message.
        AdminUi.ring(ui, r + " #FxPriceBox", priceErr != null);
        AdminUi.ring(ui, r + " #FxLimBox", limErr != null);

        /* The row shows one message inline: price error first, then id, then limit, else a note. */
        ShopDraftCheck.Msg err = priceErr != null ? priceErr : idErr != null ? idErr : limErr;
        // A note is shown, in amber, only when the row has no price, id or limit error.
        ShopDraftCheck.Msg note = c.fixNote(row.k);
        /* Tint the whole row when it has an error. */
        boolean hasErr = c.fixHasError(row.k);
        ShopUi.background(ui, r + " #FxLine", hasErr ? "#5a2a35ff" : "#1a212dff");

        // The row height is 50 plus the value AdminUi.msg returns; the no-message case still goes
        // through msg, with visibility off.
        int h = err != null
                ? AdminUi.msg(ui, r + " #FxMsgRow", r + " #FxMsg", r + " #FxMsgDot", AdminText.msg(err), "#f18da0", true, FIX_MSG_W)
                : note != null
                ? AdminUi.msg(ui, r + " #FxMsgRow", r + " #FxMsg", r + " #FxMsgDot", AdminText.msg(note), "#e0a23c", true, FIX_MSG_W)
                : AdminUi.msg(ui, r + " #FxMsgRow", r + " #FxMsg", r + " #FxMsgDot", "", "#5f6470", false, FIX_MSG_W);
        AdminUi.height(ui, r, 50 + h);
    }

    static void bind(final UIEventBuilder events, final AdminContext ctx) {
        // In read-only mode no handlers are bound at all, not even the toggle or the fields.
        if (ctx.ro()) {
            return;
        }
        ShopDraft d = ctx.d();
        AdminUi.click(events, "#TgSell", "tg:sell");
        AdminUi.text(events, "#FPct", "f:pct");
        AdminUi.text(events, "#FSellCur", "f:sellCur");
        AdminUi.click(events, "#PickWhiteBtn", "pick:white");
        AdminUi.click(events, "#PickBlackBtn", "pick:black");
        AdminUi.click(events, "#PickFixBtn", "pick:fix");

        /* Remove events carry the item id, not the slot. */
        for (int i = 0; i < d.white.size(); i++) {
            // Each chip's position is found by repacking, and a chip with no position gets no
            // remove handler.
            String sel = chipSelector(ctx, "#WhiteRows", d.white, i);
            if (sel != null) {
                AdminUi.click(events, sel + " #ChRemove", "white:rm:" + d.white.get(i));
            }
        }
        for (int i = 0; i < d.black.size(); i++) {
            String sel = chipSelector(ctx, "#BlackRows", d.black, i);
            if (sel != null) {
                AdminUi.click(events, sel + " #ChRemove", "black:rm:" + d.black.get(i));
            }
        }

        /* Rows exist for s.shownFix only. */
        List<String> keys = ctx.s.shownFix;
        // Field and remove events carry the row key rather than the position; keys.get(i) ties
        // each key to the i-th row built from s.shownFix.
        for (int i = 0; i < keys.size(); i++) {
            String r = "#FixList[" + i + "]";
            AdminUi.text(events, r + " #FxPrice", "fix:" + keys.get(i) + ":price");
            AdminUi.text(events, r + " #FxLim", "fix:" + keys.get(i) + ":lim");
            AdminUi.click(events, r + " #FxRemove", "fix:" + keys.get(i) + ":rm");
        }
    }
}
