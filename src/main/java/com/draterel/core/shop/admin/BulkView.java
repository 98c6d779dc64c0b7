/*
 * Builds the bulk price pane: fixed labels, the percentage field, a row of scope pills, rounding
 * and sell choices, a warning, and a preview list of old and new prices. render reads and updates
 * the shared AdminState: it resets a stale bulkScope and records the keys of the shown preview
 * rows. bind rebuilds the same scope labels and slot layout, so each pill's click carries the
 * index of the label drawn in that slot. The percentage text is parsed once per render, and a null
 * parse marks the field invalid and keeps the apply button off.
 */
package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.shop.view.ShopUi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pane: bulk price tool. Scope + percentage + preview + apply.
 */
public final class BulkView {

    /**
     * UI templates: the pane itself, and one preview row appended to #BulkList for each previewed
     * item.
     */
    static final String PANE = "Pages/ShopAdmin/ShopAdminBulk.ui";
    static final String ROW = "Pages/ShopAdmin/ShopAdminBulkRow.ui";

    /** render() packs the scopes into two rows of 4 slots. */
    static final int SCOPE_SLOTS = 8;

    /** Quick percentage presets, one button each. */
    static final int[] QUICK = {-10, -5, 5, 10};

    /**
     * Width limit that slots() passes to ShopAdminModel.pack for each row of scope pills.
     */
    private static final int SCOPE_ROW_WIDTH = 290;

    private BulkView() {
    }

    static void labels(final UICommandBuilder ui) {
        AdminUi.section(ui, "#SecBulk", AdminText.t("bulk.section"));
        AdminUi.section(ui, "#SecBulkPrev", AdminText.t("bulk.preview"));
        ui.set("#BulkIntro.Text", AdminText.t("bulk.intro"));
        ui.set("#BScopeLabel.Text", AdminText.t("bulk.scope"));
        ui.set("#BPctLabel.Text", AdminText.t("bulk.change"));
        ui.set("#BRoundLabel.Text", AdminText.t("bulk.round"));
        ui.set("#BRoundHint.Text", AdminText.t("bulk.round_hint"));
        ui.set("#BSellLabel.Text", AdminText.t("bulk.sell"));
        ui.set("#BSellHint.Text", AdminText.t("bulk.sell_hint"));
        ui.set("#BulkCancel.Text", AdminText.t("strip.cancel"));
        ui.set("#BColItem.Text", AdminText.t("bulk.col_item"));
        ui.set("#BColOld.Text", AdminText.t("bulk.col_now"));
        ui.set("#BColNew.Text", AdminText.t("bulk.col_new"));
        ui.set("#BColDiff.Text", AdminText.t("bulk.col_diff"));
        ui.set("#BulkFoot.Text", AdminText.t("bulk.foot"));
    }

    /** Writes the percentage field's text. */
    static void values(final UICommandBuilder ui, final AdminContext ctx) {
        AdminUi.field(ui, "#FBulkPct", ctx.s.bulkPct, false);
    }

    /** The scopes offered: "all", then up to seven categories that exist. */
    static List<String> scopes(final AdminContext ctx) {
        List<String> cats = ShopAdminModel.categories(ctx.d().items);

        /*
         * Only SCOPE_SLOTS are on screen. A shop with more categories gets the
         * first seven plus "all".
         */
        if (cats.size() > SCOPE_SLOTS - 1) {
            cats = cats.subList(0, SCOPE_SLOTS - 1);
        }
        return cats;
    }

    static void render(final UICommandBuilder ui, final AdminContext ctx) {
        AdminState s = ctx.s;
        ShopDraft d = ctx.d();
        List<String> cats = scopes(ctx);
        /* A stored scope that is no longer offered falls back to "all". */
        if (s.bulkScope != null && !cats.contains(s.bulkScope)) {
            s.bulkScope = null;   // the scope's category is gone
        }

        // Label 0 is always "all" with the total item count, and label k (k >= 1) names cats.get(k
        // - 1) with that category's item count; bind() builds the identical list so click indices
        // line up.
        List<String> labels = new ArrayList<>();
        labels.add(AdminText.t("bulk.scope_all", Integer.valueOf(d.items.size())));
        for (String c : cats) {
            labels.add(AdminText.t("bulk.scope_cat", AdminText.category(c),
                    Integer.valueOf(ShopAdminModel.inScope(d.items, c).size())));
        }
        int[] slot = slots(labels);
        // Every slot is hidden first so a slot left from a longer earlier layout does not stay
        // visible; only labels that slots() placed are shown again.
        for (int i = 0; i < SCOPE_SLOTS; i++) {
            AdminUi.hide(ui, "#BScope" + i);
        }
        for (int idx = 0; idx < labels.size(); idx++) {
            // A label packed beyond the two rows has slot -1 and gets no pill, so that scope
            // cannot be picked.
            if (slot[idx] < 0) {
                continue;
            }
            // The "all" pill is active while bulkScope is null; a category pill is active when its
            // category equals the stored scope.
            boolean on = idx == 0
                    ? s.bulkScope == null
                    : cats.get(idx - 1).equals(s.bulkScope);
            AdminUi.pill(ui, "#BScope" + slot[idx], labels.get(idx), on);
        }
        // The second row and its gap are shown only when some label landed in slot 4 or higher.
        boolean secondRow = false;
        for (int idx = 0; idx < labels.size(); idx++) {
            if (slot[idx] >= 4) {
                secondRow = true;
            }
        }
        ui.set("#BScopeGap.Visible", secondRow);
        ui.set("#BScopeRow1.Visible", secondRow);

        // A null result is treated as unreadable input: the box gets a ring, the hint shows the
        // error text in red, no quick preset is lit and apply stays off.
        Integer pct = ShopAdminModel.percent(s.bulkPct);
        AdminUi.ring(ui, "#FBulkPctBox", pct == null);
        // For valid input the hint states the direction, and a negative value is shown by its
        // magnitude, e.g. -5 is passed as 5 to the "down" text.
        String hint = pct == null
                ? AdminText.t("bulk.pct_error")
                : pct.intValue() > 0
                        ? AdminText.t("bulk.pct_up", pct)
                        : pct.intValue() < 0
                                ? AdminText.t("bulk.pct_down", Integer.valueOf(-pct.intValue()))
                                : AdminText.t("bulk.pct_none");
        AdminUi.msg(ui, "#FBulkPctMsgRow", "#FBulkPctMsg", "#FBulkPctDot",
                hint,
                pct == null ? "#f18da0" : "#5f6470",
                pct == null, 280);
        for (int i = 0; i < QUICK.length; i++) {
            int q = QUICK[i];
            // Pill labels read "-10", "-5", "+5", "+10"; a preset is lit only when the typed
            // percent equals it exactly.
            AdminUi.pill(ui, "#BQuick" + i, (q > 0 ? "+" : "-") + Math.abs(q), pct != null && pct.intValue() == q);
        }

        AdminUi.choice(ui, "#BRoundRound", AdminText.t("bulk.round_round"),
                s.bulkRound == ShopAdminModel.Rounding.ROUND);
        AdminUi.choice(ui, "#BRoundDown", AdminText.t("bulk.round_down"),
                s.bulkRound == ShopAdminModel.Rounding.DOWN);
        AdminUi.choice(ui, "#BRoundUp", AdminText.t("bulk.round_up"),
                s.bulkRound == ShopAdminModel.Rounding.UP);

        AdminUi.toggle(ui, "#BSell", s.bulkSell);

        // Asks ShopAdminModel.buyBackAboveAfter for a count over the current scope, percent and
        // rounding, but only for a valid percent with bulk sell off; otherwise the count stays 0.
        int above = pct != null && !s.bulkSell
                ? ShopAdminModel.buyBackAboveAfter(d.items, s.bulkScope, pct.intValue(), s.bulkRound)
                : 0;
        // One item uses the singular text, more use the count, and zero leaves the warning text
        // empty.
        AdminUi.msg(ui, "#BWarnRow", "#BWarn", "#BWarnDot",
                above == 0
                        ? ""
                        : above == 1
                                ? AdminText.t("bulk.warn_one")
                                : AdminText.t("bulk.warn", Integer.valueOf(above)),
                "#e0a23c", true, 280);

        // preview is called with pct even when it is null; the rows it returns still drive the
        // count line and the list below.
        List<ShopAdminModel.PriceRow> rows = ShopAdminModel.preview(d.items, s.bulkScope, pct, s.bulkRound);
        int changed = ShopAdminModel.changedCount(rows);
        // Apply needs both a valid percent and at least one changed row; otherwise the disabled
        // twin button with the "nothing" label is shown instead.
        boolean can = pct != null && changed > 0;
        ui.set("#BulkApply.Visible", can);
        ui.set("#BulkApplyOff.Visible", !can);
        if (can) {
            ui.set("#BulkApply.Text", changed == 1
                    ? AdminText.t("bulk.apply_one")
                    : AdminText.t("bulk.apply", Integer.valueOf(changed)));
        } else {
            ui.set("#BulkApplyOffLabel.Text", AdminText.t("bulk.nothing"));
        }
        // Shows changed rows out of all previewed rows, e.g. 3 of 12.
        ui.set("#BulkCount.Text", AdminText.t("bulk.count",
                Integer.valueOf(changed), Integer.valueOf(rows.size())));

        rows(ui, ctx, rows);
    }

    /**
     * Packs the scope pills into two rows of four slots:
     *   0 1 2 3
     *   4 5 6 7
     *
     * A label that does not fit gets -1.
     */
    static int[] slots(final List<String> labels) {
        // Widths come from AdminText.pillWidth, so the packing follows the drawn pill sizes.
        List<Integer> widths = new ArrayList<>();
        for (String l : labels) {
            widths.add(Integer.valueOf(AdminText.pillWidth(l)));
        }
        List<List<Integer>> rows = ShopAdminModel.pack(widths, SCOPE_ROW_WIDTH, 0);
        int[] out = new int[labels.size()];
        Arrays.fill(out, -1);
        // Only the first two packed rows and the first four entries of each are used; each entry
        // is a label index and its slot is row * 4 + column. Example: packed [[0,1,2],[3,4]] gives
        // out = {0,1,2,4,5}, while labels in a third row stay -1.
        for (int r = 0; r < Math.min(2, rows.size()); r++) {
            List<Integer> row = rows.get(r);
            for (int c = 0; c < row.size() && c < 4; c++) {
                out[row.get(c).intValue()] = r * 4 + c;
            }
        }
        return out;
    }

    private static void rows(final UICommandBuilder ui, final AdminContext ctx,
                             final List<ShopAdminModel.PriceRow> rows) {
        AdminState s = ctx.s;
        /* The list is rebuilt only when the shown keys change. */
        List<String> keys = new ArrayList<>();
        for (ShopAdminModel.PriceRow r : rows) {
            keys.add(r.key());
        }
        // Comparing the key list with s.shownBulk avoids clearing and re-appending templates on
        // every render; when the lists are equal, the existing rows are only refilled.
        if (!keys.equals(s.shownBulk)) {
            ui.clear("#BulkList");
            for (int i = 0; i < keys.size(); i++) {
                ui.append("#BulkList", ROW);
            }
            s.shownBulk = keys;
        }
        for (int i = 0; i < rows.size(); i++) {
            ShopAdminModel.PriceRow p = rows.get(i);
            // The item lookup by key may return null, in which case the icon gets null and the
            // name is left empty.
            ShopDraft.Item it = ctx.d().item(p.key());
            String r = "#BulkList[" + i + "]";
            ShopUi.icon(ui, r + " #BIcon", it != null ? it.id.trim() : null);
            ui.set(r + " #BName.Text", it != null ? AdminText.itemName(it, ctx.viewer) : "");
            // A missing before or after price shows "-" and leaves the difference blank and grey.
            ui.set(r + " #BOld.Text", p.before() != null ? AdminText.amount(p.before().intValue()) : "-");
            ui.set(r + " #BNew.Text", p.after() != null ? AdminText.amount(p.after().intValue()) : "-");
            String diff = "";
            String color = "#5f6470";
            if (p.before() != null && p.after() != null) {
                // Delta is after minus before, e.g. 100 to 120 gives 20, shown as "+" followed by
                // amount(20) in green; a negative delta gets no added "+" and is red, and zero
                // stays grey.
                int delta = p.after().intValue() - p.before().intValue();
                diff = (delta > 0 ? "+" : "") + AdminText.amount(delta);
                color = delta > 0 ? "#43c98b" : delta < 0 ? "#f18da0" : "#5f6470";
            }
            ui.set(r + " #BDiff.Text", diff);
            ui.set(r + " #BDiff.Style.TextColor", color);
            // Rows that the change leaves as they are get the dim overlay.
            ui.set(r + " #BDim.Visible", !p.changed());
        }
    }

    static void bind(final UIEventBuilder events, final AdminContext ctx) {
        // Rebuilds labels and slots exactly as render() does; a change to one must be made to the
        // other, or clicks would select the wrong scope.
        List<String> cats = scopes(ctx);
        List<String> labels = new ArrayList<>();
        labels.add(AdminText.t("bulk.scope_all", Integer.valueOf(ctx.d().items.size())));
        for (String c : cats) {
            labels.add(AdminText.t("bulk.scope_cat", AdminText.category(c),
                    Integer.valueOf(ShopAdminModel.inScope(ctx.d().items, c).size())));
        }
        int[] slot = slots(labels);
        for (int idx = 0; idx < labels.size(); idx++) {
            // Only placed labels get a handler; index 0 means "all" and index k the (k-1)th
            // category from scopes().
            if (slot[idx] >= 0) {
                /* The event carries the label index, not the slot. */
                AdminUi.click(events, "#BScope" + slot[idx] + " #PBtn", "b:scope:" + idx);
            }
        }
        AdminUi.text(events, "#FBulkPct", "f:bpct");
        for (int i = 0; i < QUICK.length; i++) {
            // Quick events carry the preset's index into QUICK, not its value.
            AdminUi.click(events, "#BQuick" + i + " #PBtn", "b:q:" + i);
        }
        AdminUi.click(events, "#BRoundRound", "b:round:round");
        AdminUi.click(events, "#BRoundDown", "b:round:down");
        AdminUi.click(events, "#BRoundUp", "b:round:up");
        AdminUi.click(events, "#BSellTg", "b:sell");
        AdminUi.click(events, "#BulkCancel", "b:cancel");
        AdminUi.click(events, "#BulkApply", "b:apply");
    }
}
