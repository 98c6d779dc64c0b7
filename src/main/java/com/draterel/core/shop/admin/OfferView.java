package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.shop.view.ShopText;
import com.draterel.core.shop.view.ShopUi;
import com.draterel.core.ui.RowFit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Editor > Offer: the item list rail and the selected item form. */
public final class OfferView {

    static final String PANE = "Pages/ShopAdmin/ShopAdminOffer.ui";
    static final String ROW = "Pages/ShopAdmin/ShopAdminItemRow.ui";

    /** Fixed number of category-filter slots in the rail. */
    static final int CAT_SLOTS = 10;

    /** Free rail width for the category pills. */
    private static final int CAT_ROW_WIDTH = 316;

    /** Free width of the item form's full-width message area. */
    private static final int MSG_W = 314;

    /** Room in the editor header for the item chips. */
    static final int HEAD_CHIP_ROOM = 296;

    /** Most chips the editor header shows before "+n". */
    static final int HEAD_CHIP_SLOTS = 4;

    /** Width of an inter-chip gap in .ui pixels. */
    private static final int HEAD_CHIP_GAP = 5;

    private OfferView() {}

    /** Labels that only change with the language. */
    static void labels(UICommandBuilder ui) {
        ui.set("#ItemSearch.PlaceholderText", AdminText.t("offer.search"));
        ui.set("#AddItemBtn.Text", AdminText.t("offer.add"));
        ui.set("#BulkBtn.Text", AdminText.t("offer.bulk"));
        ui.set("#EArtLabel.Text", AdminText.t("offer.art"));
        ui.set("#ArtItemLabel.Text", AdminText.t("offer.art_item"));
        ui.set("#ArtCmdLabel.Text", AdminText.t("offer.art_cmd"));
        ui.set("#ECmdLabel.Text", AdminText.t("offer.cmd"));
        ui.set("#FCmd.PlaceholderText", AdminText.t("offer.cmd_ph"));
        ui.set("#ERunLabel.Text", AdminText.t("offer.run_as"));
        ui.set("#RunServerLabel.Text", AdminText.t("offer.run_console"));
        ui.set("#RunPlayerLabel.Text", AdminText.t("offer.run_player_pill"));
        ui.set("#PickItemBtn.Text", AdminText.t("pick"));
        ui.set("#EPriceLabel.Text", AdminText.t("offer.price"));
        ui.set("#QtyUnit.Text", AdminText.t("offer.qty_unit"));
        ui.set("#FCost.PlaceholderText", AdminText.t("offer.price_ph"));
        ui.set("#ELimLabel.Text", AdminText.t("offer.limit"));
        ui.set("#LimUnit.Text", AdminText.t("offer.limit_unit"));
        ui.set("#ENameLabel.Text", AdminText.t("offer.name"));
        ui.set("#EDescLabel.Text", AdminText.t("offer.desc"));
        ui.set("#ECatLabel.Text", AdminText.t("offer.cat"));
        // The category hint is shown in the low-key colour instead of the red error one.
        ui.set("#FCat.PlaceholderText", AdminText.t("offer.cat_ph"));
        ui.set("#FCatMsg.Text", AdminText.t("offer.cat_hint"));
        ui.set("#FCatMsg.Style.TextColor", "#5f6470");
        ui.set("#EWLabel.Text", AdminText.t("offer.weight"));
        ui.set("#EPermLabel.Text", AdminText.t("offer.perm"));
        ui.set("#FIPerm.PlaceholderText", AdminText.t("set.perm_ph"));
        AdminUi.section(ui, "#SecItemSell", AdminText.t("offer.sell_section"));
        ui.set("#ESpLabel.Text", AdminText.t("offer.sell"));
        ui.set("#SpUnit.Text", AdminText.t("offer.sell_unit"));
        ui.set("#MsUnit.Text", AdminText.t("offer.sell_limit_unit"));
        ui.set("#ResetBtn.Text", AdminText.t("offer.reset"));
        ui.set("#ResetOffLabel.Text", AdminText.t("offer.reset"));
        ui.set("#DupItemBtn.Text", AdminText.t("offer.duplicate"));
        ui.set("#RemoveBtn.Text", AdminText.t("offer.remove"));
        ui.set("#RemoveCancel.Text", AdminText.t("strip.cancel"));
        ui.set("#RemoveDo.Text", AdminText.t("offer.remove_go"));
        ui.set("#NoItem.Text", AdminText.t("offer.no_items"));
    }

    /** The selected item, falling back to the first. */
    static ShopDraft.Item selected(AdminContext ctx) {
        var d = ctx.d();
        var it = d.item(ctx.s.selItem);
        if (it == null && !d.items.isEmpty()) it = d.items.get(0);
        // Writes the key back: a stale or missing selection becomes the first item's key, and null
        // once there are no items.
        ctx.s.selItem = it != null ? it.k : null;
        return it;
    }

    /** The filtered rail rows. */
    static List<ShopDraft.Item> shown(AdminContext ctx) {
        return ShopAdminModel.filterItems(ctx.d().items, ctx.s.itemQuery, ctx.s.itemCat,
                i -> AdminText.itemName(i, ctx.viewer));
    }

    /** The rail's pill list: the catalog categories (9 + "All" fill the slots;
     *  further categories get no own pill — their rows stay reachable via "All"). */
    static List<String> pillCategories(AdminContext ctx) {
        List<String> cats = ShopAdminModel.categories(ctx.d().items);
        // Side effect: a filter on a category that no longer exists in the items is reset to
        // "All", so the rail never stays filtered by a vanished category.
        if (ctx.s.itemCat != null && !cats.contains(ctx.s.itemCat)) ctx.s.itemCat = null;
        return cats.size() > CAT_SLOTS - 1 ? cats.subList(0, CAT_SLOTS - 1) : cats;
    }

    /** Item form field values. */
    static void values(UICommandBuilder ui, AdminContext ctx) {
        var it = selected(ctx);
        if (it == null) return;
        boolean ro = ctx.ro();
        // Command and permission are also read-only for console-locked items, matching bind, which
        // leaves those fields unbound.
        AdminUi.field(ui, "#FCmd", it.cmd, ro || ctx.consoleLocked(it));
        AdminUi.field(ui, "#FItemId", it.id, ro);
        AdminUi.field(ui, "#FQty", it.qty, ro);
        AdminUi.field(ui, "#FCost", it.cost, ro);
        AdminUi.field(ui, "#FLim", it.lim, ro);
        AdminUi.field(ui, "#FName", it.displayName, ro);
        AdminUi.field(ui, "#FDesc", it.desc, ro);
        AdminUi.field(ui, "#FCat", it.cat, ro);
        AdminUi.field(ui, "#FW", it.w, ro);
        AdminUi.field(ui, "#FIPerm", it.perm, ro || ctx.consoleLocked(it));
        AdminUi.field(ui, "#FSp", it.sp, ro);
        AdminUi.field(ui, "#FMs", it.ms, ro);
    }

    static void render(UICommandBuilder ui, AdminContext ctx) {
        var d = ctx.d();
        var s = ctx.s;
        boolean ro = ctx.ro();
        // The search value is pushed only when requested and the flag is then cleared, so later
        // renders leave the field's own value alone.
        if (s.itemPushQuery) {
            ui.set("#ItemSearch.Value", s.itemQuery);
            s.itemPushQuery = false;
        }
        // pills runs before list on purpose: pillCategories may clear a stale category filter, and
        // list must then filter with the cleared value.
        pills(ui, ctx);
        list(ui, ctx);
        ui.set("#AddItemBtn.Visible", !ro);
        // Bulk needs items; bind binds it under the same condition.
        ui.set("#BulkBtn.Visible", !ro && !d.items.isEmpty());
        var it = selected(ctx);
        ui.set("#NoItem.Visible", it == null);
        ui.set("#ItemForm.Visible", it != null);
        if (it != null) form(ui, ctx, it);
    }

    /**
     * Packs the category pills over rail width and two rows
     * (each .ui row hosts up to 5 pills). Pills that overflow simply stay hidden;
     * the rail filter remains fully usable.
     */
    private static void pills(UICommandBuilder ui, AdminContext ctx) {
        var cats = pillCategories(ctx);
        List<String> labels = new ArrayList<>();
        labels.add(AdminText.t("offer.cat_all")); // index 0 = All
        for (String c : cats) labels.add(AdminText.category(c));

        List<Integer> widths = new ArrayList<>();
        for (String l : labels) widths.add(AdminText.pillWidth(l));
        List<List<Integer>> rows = ShopAdminModel.pack(widths, CAT_ROW_WIDTH, 0);

        // All chrome follows the pills: without categories neither the pill
        // row, its gap nor the second row has any business on screen.
        boolean show = !cats.isEmpty();
        ui.set("#CatRow0.Visible", show);
        ui.set("#CatRowGap.Visible", show && rows.size() > 1);
        ui.set("#CatRow1.Visible", show && rows.size() > 1);

        // Row 1 always starts at slot 5, however many pills row 0 used, matching the fixed
        // five-pill rows in the .ui.
        int rowFill0 = 0, rowFill1 = 5;
        // Every slot is hidden first so pills from an earlier render with more categories don't
        // linger.
        for (int i = 0; i < CAT_SLOTS; i++) AdminUi.hide(ui, "#Cat" + i);
        if (!show) return;
        // Only the first two packed rows get slots; anything the packing puts in a third row stays
        // hidden.
        for (int r = 0; r < Math.min(2, rows.size()); r++) {
            for (int idx : rows.get(r)) {
                int slot = r == 0 ? rowFill0++ : rowFill1++;
                // A pill past its row's five slots gets no slot and stays hidden; e.g. a first
                // packed row of six pills shows five, and the sixth is dropped rather than moved
                // down.
                if (r == 0 && slot >= 5 || slot >= CAT_SLOTS) continue;
                boolean on = idx == 0
                        ? ctx.s.itemCat == null
                        : cats.get(idx - 1).equals(ctx.s.itemCat);
                AdminUi.pill(ui, "#Cat" + slot, labels.get(idx), on);
            }
        }
    }

    /**
     * Mirrors {@link #pills}' slot layout: slot -> index into
     * {@link #pillCategories(AdminContext)} (0 = "All", n = category n-1), -1 =
     * hidden. The two must stay in lockstep or a click filters the wrong row;
     * sharing the packing keeps them honest.
     */
    static int[] slotToIndex(AdminContext ctx) {
        var cats = pillCategories(ctx);
        int[] map = new int[CAT_SLOTS];
        Arrays.fill(map, -1);
        // Matches pills, which hides every slot when there are no categories, so no slot gets a
        // binding.
        if (cats.isEmpty()) return map;

        List<Integer> widths = new ArrayList<>();
        // Index 0 is the "All" pill, as in pills' label list; category n sits at index n+1.
        widths.add(AdminText.pillWidth(AdminText.t("offer.cat_all")));
        for (String c : cats) widths.add(AdminText.pillWidth(AdminText.category(c)));
        List<List<Integer>> rows = ShopAdminModel.pack(widths, CAT_ROW_WIDTH, 0);

        int rowFill0 = 0, rowFill1 = 5;
        for (int r = 0; r < Math.min(2, rows.size()); r++) {
            for (int idx : rows.get(r)) {
                int slot = r == 0 ? rowFill0++ : rowFill1++;
                if (r == 0 && slot >= 5 || slot >= CAT_SLOTS) continue;
                map[slot] = idx;
            }
        }
        return map;
    }

    private static void list(UICommandBuilder ui, AdminContext ctx) {
        var d = ctx.d();
        var s = ctx.s;
        var c = s.check;
        int hidden = ShopAdminModel.hiddenCount(d.items);

        List<String> parts = new ArrayList<>();
        parts.add(d.items.size() == 1 ? AdminText.t("offer.count_one")
                : AdminText.t("offer.count", d.items.size()));
        if (hidden > 0) parts.add(AdminText.t("offer.count_hidden", hidden));
        boolean dailyOn = ShopAdminModel.dailyShown(d.daily, d.items) > 0;
        if (dailyOn) parts.add(AdminText.t("offer.count_pool", c.pool));
        int errItems = c.errorsIn(ShopDraftCheck.Tab.OFFER);
        if (errItems > 0) parts.add(AdminText.t("offer.count_errors", errItems));
        // The legend has its own variant when a daily pool is shown.
        parts.add(dailyOn ? AdminText.t("offer.legend_daily") : AdminText.t("offer.legend"));
        ui.set("#ItemCount.Text", String.join(" · ", parts));

        var rows = shown(ctx);
        List<String> keys = new ArrayList<>();
        for (var i : rows) keys.add(i.k);
        // Row elements are rebuilt only when the visible key list changes; otherwise the existing
        // rows are reused and just re-filled. shownItems is also the index-to-key table bind
        // relies on, so it must be stored in rail order.
        if (!keys.equals(s.shownItems)) {
            ui.clear("#ItemList");
            for (int i = 0; i < rows.size(); i++) ui.append("#ItemList", ROW);
            s.shownItems = keys;
        }
        var sel = selected(ctx);
        for (int i = 0; i < rows.size(); i++) {
            row(ui, ctx, i, rows.get(i), sel, dailyOn);
        }
        ui.set("#ItemListEmpty.Visible", rows.isEmpty());
        if (rows.isEmpty()) ui.set("#ItemListEmpty.Text", d.items.isEmpty()
                ? AdminText.t("offer.empty") : AdminText.t("offer.no_hits"));
    }

    /** One row of the main rail. The daily toggle is only shown once a pool
     *  exists and the item is enabled. */
    static void row(UICommandBuilder ui, AdminContext ctx, int index, ShopDraft.Item it,
                    ShopDraft.Item sel, boolean dailyOn) {
        var r = "#ItemList[" + index + "]";
        // Selection is matched by key, not by row position.
        boolean selected = sel != null && sel.k.equals(it.k);
        ShopUi.background(ui, r + " #ILine", selected ? "#c9a45cff" : "#1a212dff");
        ShopUi.background(ui, r + " #IFill", selected ? "#151c27ff" : "#0f141dff");

        String id = it.id.trim();
        ShopUi.icon(ui, r + " #IIcon", id);
        Integer qty = ShopDraftCheck.whole(it.qty);
        // Quantity badge only for item offers with a whole quantity above 1; anything else leaves
        // it empty.
        ui.set(r + " #IQty.Text", !it.command && qty != null && qty > 1 ? String.valueOf(qty) : "");
        ui.set(r + " #IName.Text", AdminText.itemName(it, ctx.viewer));
        // Disabled is dimmed, not struck through — strikethrough reads as broken.
        ui.set(r + " #IName.Style.TextColor", it.enabled ? "#eef0f4" : "#5f6470");
        ui.set(r + " #ISub.Text", sub(ctx, it));

        // Command offers get a chip naming how they run.
        String cmd = it.command ? (it.runAsServer
                ? AdminText.t("offer.chip_console") : AdminText.t("offer.chip_command")) : "";
        AdminUi.chipAt(ui, r + " #ICmd", cmd, "#b57bf0", "#4a3266ff", 15);
        // The permission marker shows for any non-blank permission text.
        ui.set(r + " #IPerm.Visible", !it.perm.isBlank());
        // At most one attention marker: validation beats workshop state — a
        // broken row must not read as a plain draft change.
        int errors = ctx.s.check.itemErrorCount(it.k);
        var state = ShopAdminModel.itemState(it, ctx.s.base);
        // No marker at all in read-only mode; a draft-change marker also needs a base to compare
        // against.
        boolean mark = !ctx.ro() && (errors > 0
                || (ctx.s.base != null && state != ShopAdminModel.ItemState.SAME));
        ui.set(r + " #IMark.Visible", mark);
        if (mark) ui.setObject(r + " #IMarkImg.Background",
                ListView.dotPatch(errors > 0 ? "#f18da0" : "#d4af6a"));

        AdminUi.toggle(ui, r + " #IEye", it.enabled);
        ui.set(r + " #IEye.TooltipText", it.enabled
                ? AdminText.t("offer.eye_tip_on") : AdminText.t("offer.eye_tip_off"));
        boolean rot = dailyOn && it.enabled;
        ui.set(r + " #IRotWrap.Visible", rot);
        if (rot) AdminUi.toggle(ui, r + " #IRot", ShopAdminModel.inPool(it));
    }

    /** The row's subtitle line: price, quantity, limit and hidden state. */
    private static String sub(AdminContext ctx, ShopDraft.Item it) {
        List<String> parts = new ArrayList<>();
        Integer cost = ShopDraftCheck.whole(it.cost);
        // A blank price says so, a price that isn't a whole number is shown as typed, and only a
        // whole price is formatted with the currency.
        parts.add(it.cost.isBlank() ? AdminText.t("offer.sub_no_price")
                : cost == null ? it.cost.trim()
                : AdminText.t("offer.sub_price", AdminText.amount(cost), ctx.currencyName(ctx.d().cur)));
        Integer qty = ShopDraftCheck.whole(it.qty);
        // A quantity that isn't a whole number falls back to 1 in the subtitle.
        if (!it.command) parts.add(AdminText.t("offer.sub_qty", qty != null ? qty : 1));
        Integer lim = ShopDraftCheck.whole(it.lim);
        // A limit of 0 or less, or one that isn't a whole number, adds nothing.
        if (lim != null && lim > 0) parts.add(AdminText.t("offer.sub_limit", lim));
        if (!it.enabled) parts.add(AdminText.t("offer.sub_hidden"));
        return String.join(" · ", parts);
    }

    /** The Offer tab's editor: the selected item's full form. The .ui templates
     *  carry placeholders; this view fills values, visibility and, where text
     *  can exceed the field, the row height. */
    private static void form(UICommandBuilder ui, AdminContext ctx, ShopDraft.Item it) {
        var d = ctx.d();
        var c = ctx.s.check;
        boolean ro = ctx.ro();
        String k = it.k;
        String id = it.id.trim();

        // ---- Header -------------------------------------------------------
        head(ui, ctx, it);

        // ---- Artikel ------------------------------------------------------
        AdminUi.choice(ui, "#ArtItem", AdminText.t("offer.art_item"), !it.command);
        AdminUi.choice(ui, "#ArtCmd", AdminText.t("offer.art_cmd"), it.command);
        ui.set("#CmdRow.Visible", it.command);
        ui.set("#RunRow.Visible", it.command);
        ui.set("#CmdGap.Visible", it.command);

        if (it.command) {
            var err = c.itemError(k, "cmd");
            var warn = c.itemWarning(k, "cmd");
            AdminUi.ring(ui, "#FCmdBox", err != null);
            boolean locked = !ro && ctx.consoleLocked(it);
            int h;
            // Precedence: console lock, then error, then warning, then the ok line naming the
            // command root. The lock message only appears while the draft is editable.
            if (locked) h = AdminUi.msg(ui, "#FCmdMsgRow", "#FCmdMsg", "#FCmdDot",
                    AdminText.t("offer.cmd_locked", "ks.core.admin.dialog.console"),
                    "#e0a23c", true, MSG_W);
            else if (err != null) h = AdminUi.msg(ui, "#FCmdMsgRow", "#FCmdMsg", "#FCmdDot",
                    AdminText.msg(err), "#f18da0", true, MSG_W);
            else if (warn != null) h = AdminUi.msg(ui, "#FCmdMsgRow", "#FCmdMsg", "#FCmdDot",
                    AdminText.msg(warn), "#e0a23c", true, MSG_W);
            else h = AdminUi.msg(ui, "#FCmdMsgRow", "#FCmdMsg", "#FCmdDot",
                    AdminText.t("offer.cmd_ok", ShopAdminModel.commandRoot(it.cmd)),
                    "#43c98b", true, MSG_W);
            // The row is the fixed 30 plus the message height, the same rule rowMsg applies.
            AdminUi.height(ui, "#CmdRow", 30 + h);

            AdminUi.choice(ui, "#RunServer", AdminText.t("offer.run_console"), it.runAsServer);
            AdminUi.choice(ui, "#RunPlayer", AdminText.t("offer.run_player_pill"), !it.runAsServer);
            ShopUi.background(ui, "#RunBox", it.runAsServer ? "#5a4420ff" : "#2a3240ff");
            ui.setObject("#RunDot.Background", ListView.dotPatch(
                    it.runAsServer ? "#e0a23c" : "#5f6470"));
            ui.set("#RunText.Text", it.runAsServer
                    ? AdminText.t("offer.run_server") : AdminText.t("offer.run_player"));
            ui.set("#RunText.Style.TextColor", it.runAsServer ? "#e0a23c" : "#938f86");
        }

        // ---- Stammdaten ----------------------------------------------------
        ui.set("#EIdLabel.Text", it.command ? AdminText.t("offer.symbol") : AdminText.t("offer.item"));
        ui.set("#FItemId.PlaceholderText", it.command ? AdminText.t("offer.symbol_ph") : AdminText.t("offer.item_ph"));
        var idErr = c.itemError(k, "id");
        var idWarn = c.itemWarning(k, "id");
        AdminUi.ring(ui, "#FItemIdBox", idErr != null);
        String idHint = it.command ? AdminText.t("offer.symbol_hint")
                : ShopText.exists(id) ? AdminText.t("offer.item_ok", ShopText.itemName(id, ctx.viewer)) : "";
        rowMsg(ui, "#IdRow", "#FItemIdMsgRow", "#FItemIdMsg", "#FItemIdDot", idErr,
                idWarn != null ? AdminText.msg(idWarn) : null, idHint);
        ui.set("#PickItemBtn.Visible", !ro);
        ui.set("#PickItemGap.Visible", !ro);

        // Quantity only means something for items. The per-unit price
        // breakdown only shows once there is a quantity above one.
        ui.set("#FQtyBox.Visible", !it.command);
        ui.set("#QtyUnit.Visible", !it.command);
        var qtyErr = c.itemError(k, "qty");
        var costErr = c.itemError(k, "cost");
        AdminUi.ring(ui, "#FQtyBox", qtyErr != null);
        AdminUi.ring(ui, "#FCostBox", costErr != null);
        ui.set("#CurUnit.Text", ctx.currencyName(d.cur));
        Integer qty = ShopDraftCheck.whole(it.qty);
        String priceHint = it.command ? AdminText.t("offer.price_cmd")
                : qty != null && qty > 1
                ? AdminText.t("offer.price_per", ShopAdminModel.tenths(
                    ShopAdminModel.perUnitTenths(it), AdminText.t("decimal")), ctx.currencyName(d.cur))
                : AdminText.t("offer.price_one");
        rowMsg(ui, "#PriceRow", "#FPriceMsgRow", "#FPriceMsg", "#FPriceDot",
                costErr != null ? costErr : qtyErr, null, priceHint);

        var limErr = c.itemError(k, "lim");
        AdminUi.ring(ui, "#FLimBox", limErr != null);
        rowMsg(ui, "#LimRow", "#FLimMsgRow", "#FLimMsg", "#FLimDot", limErr, null,
                AdminText.t("offer.limit_hint"));

        // The name field is optional: the placeholder shows the game name the
        // item falls back to; a legacy name key is named in the hint.
        String legacy = it.legacyName.trim();
        String gameName = ShopText.exists(id) ? ShopText.itemName(id, ctx.viewer) : "";
        ui.set("#FName.PlaceholderText", it.command ? AdminText.t("offer.name_cmd_ph")
                : (!gameName.isEmpty() ? gameName : AdminText.t("offer.name_ph")));
        String nameHint;
        // The legacy hint applies only while no display name is set; a legacy key CoreI18n knows
        // is shown translated, otherwise the raw key is shown.
        if (!legacy.isEmpty() && it.displayName.isBlank())
            nameHint = AdminText.t("offer.name_legacy",
                    CoreI18n.getInstance().has(legacy)
                            ? CoreI18n.getInstance().get(legacy) : legacy);
        else nameHint = it.command ? AdminText.t("offer.name_cmd") : AdminText.t("offer.name_hint");
        rowMsg(ui, "#NameRow", "#FNameMsgRow", "#FNameMsg", "#FNameDot", null, null, nameHint);

        String desc = it.desc.trim();
        // A description that is a known translation key gets its resolved text in the hint; any
        // other text is taken literally.
        String descHint = !desc.isEmpty()
                ? (CoreI18n.getInstance().has(desc)
                ? AdminText.t("offer.desc_key", ShopText.configText(desc)) : AdminText.t("offer.desc_text"))
                : (it.command ? AdminText.t("offer.desc_empty_cmd") : AdminText.t("offer.desc_empty"));
        ui.set("#FDesc.PlaceholderText", it.command ? AdminText.t("offer.desc_ph_cmd")
                : AdminText.t("offer.desc_ph"));
        rowMsg(ui, "#DescRow", "#FDescMsgRow", "#FDescMsg", "#FDescDot", null, null, descHint);

        List<String> others = new ArrayList<>();
        for (String cat : ShopAdminModel.categories(d.items))
            if (!cat.equals(it.cat.trim())) others.add(cat);
        for (int i = 0; i < 4; i++) {
            // Four suggestion slots: the first four other categories fill them, the rest stay
            // hidden, and all are hidden in read-only mode.
            if (i < others.size() && !ro) AdminUi.pill(ui, "#CatSug" + i, AdminText.category(others.get(i)), false);
            else AdminUi.hide(ui, "#CatSug" + i);
        }
        // Both rows get fixed heights here instead of being measured like the rowMsg rows.
        AdminUi.height(ui, "#FCatMsgRow", AdminUi.MSG_ONE);
        AdminUi.height(ui, "#CatFormRow", 51);

        // ---- Pool ---------------------------------------------------------
        boolean dailyOn = ShopAdminModel.dailyShown(d.daily, d.items) > 0
                || (ShopDraftCheck.whole(d.daily) != null && ShopDraftCheck.whole(d.daily) > 0);
        // The pool counts as on here also when the daily setting is a whole number above 0, not
        // only when ShopAdminModel.dailyShown reports it, so this can show the share where the
        // rail shows no pool.
        int share = ShopAdminModel.poolShare(it, d.items);
        ui.set("#EShare.Text", !dailyOn ? ""
                : share > 0 ? AdminText.t("offer.share", share)
                : AdminText.t("offer.share_never"));
        var wErr = c.itemError(k, "w");
        AdminUi.ring(ui, "#FWBox", wErr != null);
        rowMsg(ui, "#WRow", "#FWMsgRow", "#FWMsg", "#FWDot", wErr, null,
                dailyOn ? AdminText.t("offer.weight_on") : AdminText.t("offer.weight_off"));

        // ---- Rechte -------------------------------------------------------
        boolean permLocked = !ro && ctx.consoleLocked(it);
        // The row is at least one message line high.
        int hPerm = AdminUi.msg(ui, "#FIPermMsgRow", "#FIPermMsg", null,
                permLocked ? AdminText.t("offer.perm_locked", "ks.core.admin.dialog.console")
                : it.perm.isBlank() ? AdminText.t("offer.perm_empty") : AdminText.t("offer.perm_set"),
                permLocked ? "#e0a23c" : "#5f6470", false, MSG_W);
        AdminUi.height(ui, "#PermRow", 30 + Math.max(hPerm, AdminUi.MSG_ONE));

        // ---- Verkauf ------------------------------------------------------
        // Meaningless for command offers.
        boolean item = !it.command;
        ui.set("#SellSec.Visible", item);
        ui.set("#SellSecGap.Visible", item);
        ui.set("#SpRow.Visible", item);
        if (item) sellRow(ui, ctx, it);

        actions(ui, ctx, it);
    }

    /** Packs the editor header's item chips: whole chips only; when they don't
     *  all fit, the tail is replaced by a "+n" chip in the last used slot. */
    static List<String[]> headChips(List<String[]> chips) {
        List<Integer> widths = new ArrayList<>();
        for (var c : chips) widths.add(AdminText.chipWidth(c[0]));
        int shown = RowFit.fit(widths, HEAD_CHIP_ROOM, HEAD_CHIP_GAP,
                n -> AdminText.chipWidth("+" + n));
        // The list is kept as is only when every chip fits and there are at most four. Otherwise
        // one slot goes to "+n": six chips of which five fit become three chips plus "+3".
        if (shown == chips.size() && shown <= HEAD_CHIP_SLOTS) return chips;
        shown = Math.min(shown, HEAD_CHIP_SLOTS - 1);
        List<String[]> out = new ArrayList<>(chips.subList(0, shown));
        out.add(new String[] {"+" + (chips.size() - shown), "#938f86", "#2a3240ff"});
        return out;
    }

    /** Icon + selected item name + property chips + reorder + "n of N". */
    private static void head(UICommandBuilder ui, AdminContext ctx, ShopDraft.Item it) {
        var d = ctx.d();
        String id = it.id.trim();
        ShopUi.icon(ui, "#EIcon", id);
        // A command offer has no item tier and keeps the plain frame.
        ShopUi.ring(ui, "#E", it.command ? -1 : ShopText.tier(id));
        Integer qty = ShopDraftCheck.whole(it.qty);
        ui.set("#EQty.Text", !it.command && qty != null && qty > 1 ? String.valueOf(qty) : "");
        ui.set("#EName.Text", AdminText.itemName(it, ctx.viewer));

        List<String[]> chips = new ArrayList<>();
        if (!it.cat.isBlank())
            chips.add(new String[] {AdminText.category(it.cat), "#938f86", "#2a3240ff"});
        if (it.command)
            chips.add(new String[] {it.runAsServer ? AdminText.t("chip.cmd_console") : AdminText.t("chip.cmd_player"),
                    "#b57bf0", "#4a3266ff"});
        if (!it.enabled)
            chips.add(new String[] {AdminText.t("chip.hidden"), "#938f86", "#2a3240ff"});
        var state = ShopAdminModel.itemState(it, ctx.s.base);
        // The new chip needs a base draft to compare against; the changed chip is tested on the
        // state alone.
        if (ctx.s.base != null && state == ShopAdminModel.ItemState.NEW)
            chips.add(new String[] {AdminText.t("chip.new"), "#e9d3a0", "#8a7444ff"});
        else if (state == ShopAdminModel.ItemState.CHANGED)
            chips.add(new String[] {AdminText.t("chip.changed"), "#e9d3a0", "#8a7444ff"});
        int errors = ctx.s.check.itemErrorCount(it.k);
        if (errors > 0)
            chips.add(new String[] {errors == 1
                    ? AdminText.t("chip.error_one") : AdminText.t("chip.errors", errors),
                    "#f18da0", "#5a2a35ff"});
        // Each gap left of a slot is only visible while that slot holds a chip.
        chips = headChips(chips);
        for (int i = 0; i < HEAD_CHIP_SLOTS; i++) {
            var ch = i < chips.size() ? chips.get(i) : null;
            if (i > 0) ui.set("#EChipGap" + i + ".Visible", ch != null);
            AdminUi.chip(ui, "#EChip" + i, ch != null ? ch[0] : "",
                    ch != null ? ch[1] : "#938f86",
                    ch != null ? ch[2] : "#2a3240ff");
        }

        int idx = ShopAdminModel.indexOf(d.items, it.k);
        // Moving is offered only while editable and not already at the start or end; the Off
        // variants fill the slot otherwise. A key not found in the items gives position 0.
        boolean up = !ctx.ro() && idx > 0;
        boolean down = !ctx.ro() && idx < d.items.size() - 1;
        ui.set("#EUp.Visible", up);
        ui.set("#EUpOff.Visible", !up);
        ui.set("#EDown.Visible", down);
        ui.set("#EDownOff.Visible", !down);
        ui.set("#EPos.Text", AdminText.t("offer.pos", idx + 1, d.items.size()));
    }

    /** Per-item sell price override and its limit. */
    private static void sellRow(UICommandBuilder ui, AdminContext ctx, ShopDraft.Item it) {
        var d = ctx.d();
        var c = ctx.s.check;
        var spErr = c.itemError(it.k, "sp");
        var msErr = c.itemError(it.k, "ms");
        AdminUi.ring(ui, "#FSpBox", spErr != null);
        AdminUi.ring(ui, "#FMsBox", msErr != null);
        var warn = c.itemWarning(it.k, "sell");
        var note = c.itemNote(it.k, "sell");
        Integer sp = ShopDraftCheck.whole(it.sp);
        String hint;
        // Precedence: selling off for the shop, then the item's own positive price, then the
        // fallback from the shop percentage; a percentage that isn't a whole number is shown as 0.
        if (!d.sell) hint = AdminText.t("offer.sell_off");
        else if (sp != null && sp > 0) hint = AdminText.t("offer.sell_own");
        else {
            int fb = ShopAdminModel.fallbackSellPrice(it, d.pct);
            Integer pct = ShopDraftCheck.whole(d.pct);
            hint = fb > 0
                    ? AdminText.t("offer.sell_fallback", pct != null ? pct : 0, fb)
                    : AdminText.t("offer.sell_fallback_none", pct != null ? pct : 0);
        }
        // A warning wins over a note; only one is shown.
        String warnText = warn != null ? AdminText.msg(warn) : note != null ? AdminText.msg(note) : null;
        // A sell price error wins over a sell limit error.
        rowMsg(ui, "#SpRow", "#FSellMsgRow", "#FSellMsg", "#FSellDot",
                spErr != null ? spErr : msErr, warnText, hint);
    }

    /**
     * The editor's action line: a divider-framed bottom row that follows the
     * content. Reset keeps its slot and only goes inactive; the remove
     * confirmation replaces the row inline.
     */
    private static void actions(UICommandBuilder ui, AdminContext ctx, ShopDraft.Item it) {
        boolean ro = ctx.ro();
        // A pending remove confirmation is ignored in read-only mode.
        boolean confirm = ctx.s.confirmRemove && !ro;
        // Read-only has no actions and no confirm, so the frame goes with them.
        for (String gap : new String[] {"#ActGap", "#ActLine", "#ActGapB"})
            ui.set(gap + ".Visible", !ro);
        // The confirm row replaces the action row instead of adding to it.
        ui.set("#ActRow.Visible", !ro && !confirm);
        ui.set("#ConfirmRow.Visible", confirm);
        if (ro) return;

        // Reset never vanishes: an unchanged item gets the inactive
        // placeholder instead, so the action stays findable and the row does
        // not reflow.
        boolean canReset = ShopAdminModel.itemState(it, ctx.s.base) == ShopAdminModel.ItemState.CHANGED;
        ui.set("#ResetBtn.Visible", canReset);
        ui.set("#ResetOff.Visible", !canReset);

        if (confirm) ui.set("#RemoveText.Text", AdminText.t("offer.remove_q",
                AdminText.itemName(it, ctx.viewer)));
    }

    /** Full-width message row. Owns the row height so it always hugs its content. */
    private static void rowMsg(UICommandBuilder ui, String row, String msgRow, String label, String dot,
                               ShopDraftCheck.Msg err, String warn, String hint) {
        // rowMsg always sets the row height, so callers don't size these rows themselves.
        int h = SettingsView.message(ui, msgRow, label, dot, err, warn, hint, MSG_W);
        AdminUi.height(ui, row, 30 + h);
    }

    /** All bindings of this tab. */
    static void bind(UIEventBuilder events, AdminContext ctx) {
        var s = ctx.s;
        AdminUi.text(events, "#ItemSearch", "iq");
        // Filter click maps to the category the pill actually shows (slots
        // fill row by row) — the click id carries the index.
        int[] map = OfferView.slotToIndex(ctx);
        for (int i = 0; i < OfferView.CAT_SLOTS; i++) {
            // Slots left at -1 are hidden pills and get no binding.
            if (map[i] >= 0) AdminUi.click(events, "#Cat" + i + " #PBtn", "icat:" + map[i]);
        }
        // Row i's events carry the key stored for row i, so bind has to run after render has
        // refreshed shownItems, or clicks land on the wrong item.
        for (int i = 0; i < s.shownItems.size(); i++) {
            String k = s.shownItems.get(i);
            AdminUi.click(events, "#ItemList[" + i + "] #IBtn", "item:" + k);
            if (!ctx.ro()) {
                AdminUi.click(events, "#ItemList[" + i + "] #IEye", "eye:" + k);
                AdminUi.click(events, "#ItemList[" + i + "] #IRot", "rot:" + k);
            }
        }
        if (ctx.ro()) return;

        AdminUi.click(events, "#AddItemBtn", "add");
        // Bound only while there are items, as the button is only visible then.
        if (!ctx.d().items.isEmpty()) AdminUi.click(events, "#BulkBtn", "bulk");
        var it = selected(ctx);
        // Without a selected item there is no form, so none of its fields are bound.
        if (it == null) return;

        // A console-locked item keeps its type, run mode, command and
        // permission unbound.
        boolean locked = ctx.consoleLocked(it);
        // Running as console additionally needs ctx.mayConsole(); running as player only needs the
        // item to be unlocked.
        boolean mayConsole = !locked && ctx.mayConsole();
        if (!locked) {
            AdminUi.click(events, "#ArtItem", "art:item");
            AdminUi.click(events, "#ArtCmd", "art:cmd");
            if (mayConsole) AdminUi.click(events, "#RunServer", "run:server");
            AdminUi.click(events, "#RunPlayer", "run:player");
            AdminUi.text(events, "#FCmd", "fi:cmd");
        }
        AdminUi.text(events, "#FItemId", "fi:id");
        AdminUi.text(events, "#FQty", "fi:qty");
        AdminUi.text(events, "#FCost", "fi:cost");
        AdminUi.text(events, "#FLim", "fi:lim");
        AdminUi.text(events, "#FName", "fi:name");
        AdminUi.text(events, "#FDesc", "fi:desc");
        AdminUi.text(events, "#FCat", "fi:cat");
        AdminUi.text(events, "#FW", "fi:w");
        if (!locked) AdminUi.text(events, "#FIPerm", "fi:perm");
        AdminUi.text(events, "#FSp", "fi:sp");
        AdminUi.text(events, "#FMs", "fi:ms");
        AdminUi.click(events, "#PickItemBtn", "pick:itemid");
        for (int i = 0; i < 4; i++)
            AdminUi.click(events, "#CatSug" + i + " #PBtn", "catsug:" + i);

        AdminUi.click(events, "#EUp", "up");
        AdminUi.click(events, "#EDown", "down");
        AdminUi.click(events, "#ResetBtn", "reset");
        // Console-locked items can't be duplicated or removed here.
        if (locked) return;
        AdminUi.click(events, "#DupItemBtn", "dupitem");

        AdminUi.click(events, "#RemoveBtn", "rm");
        AdminUi.click(events, "#RemoveCancel", "rm:no");
        AdminUi.click(events, "#RemoveDo", "rm:yes");
    }
}
