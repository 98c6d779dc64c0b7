package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.shop.ShopConfig;
import com.draterel.core.shop.ShopService;
import com.draterel.core.shop.view.ShopUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The "new shop" pane: the preset cards, the starting templates and the
 * copy-from pills, where a fresh shop is born.
 */
public final class NewShopView {
    static final String PANE = "Pages/ShopAdmin/ShopAdminNew.ui";
    static final String CHIP_ROW = "Pages/ShopAdmin/ShopAdminChipRow.ui";
    static final String PILL = "Pages/ShopAdmin/ShopAdminCopyPill.ui";
    /** The usable width of one chip row. */
    private static final int ROW_WIDTH = 770;
    /** The room one preset card has for its chips on one line. */
    static final int CARD_CHIP_ROOM = 163;
    private static final int CARD_CHIP_GAP = 4;

    private NewShopView() {}

    /* The preset cards, in the order they are drawn (#Preset0, #Preset1, ...). */
    static final ShopAdminModel.Preset[] PRESETS = {
        ShopAdminModel.Preset.EMPTY, ShopAdminModel.Preset.DAILY,
        ShopAdminModel.Preset.SELL_ONLY, ShopAdminModel.Preset.NPC_ONLY};

    static void labels(UICommandBuilder ui) {
        ui.set("#NewTitle.Text", AdminText.t("new.title"));
        ui.set("#NewSub.Text", AdminText.t("new.sub"));
        ui.set("#NewCancel.Text", AdminText.t("strip.cancel"));
        AdminUi.section(ui, "#SecPresets", AdminText.t("new.presets"));
        ui.set("#SecPresetsNote.Text", AdminText.t("new.presets_note"));
        AdminUi.section(ui, "#SecTemplates", AdminText.t("new.templates"));
        ui.set("#SecTemplatesNote.Text", AdminText.t("new.templates_note"));
        AdminUi.section(ui, "#SecCopy", AdminText.t("new.copy"));
        ui.set("#CopyHint.Text", AdminText.t("new.copy_hint"));
        ui.set("#CopyEmpty.Text", AdminText.t("new.copy_empty"));
        // What each preset card promises, as chip text keys.
        String[][] chips = {{"new.chip_buy"}, {"new.chip_buy", "new.chip_daily"}, {"new.chip_sell"}, {"new.chip_buy", "new.chip_npc"}};
        for (int i = 0; i < PRESETS.length; i++) {
            String p = "#Preset" + i;
            String key = PRESETS[i].name().toLowerCase(Locale.ROOT);
            ui.set(p + " #PTitle.Text", AdminText.t("new.preset." + key));
            ui.set(p + " #PDesc.Text", AdminText.t("new.preset." + key + "_desc"));
            // A card with a single chip key passes null as the second chip.
            String[] shown = cardChips(AdminText.t(chips[i][0]),
                chips[i].length > 1 ? AdminText.t(chips[i][1]) : null);
            AdminUi.chip(ui, p + " #PChip0", shown[0], "#938f86", "#2a3240ff");
            boolean second = shown.length > 1;
            ui.set(p + " #PChipGap.Visible", second);
            // The hidden second chip still gets its text cleared.
            AdminUi.chip(ui, p + " #PChip1", second ? shown[1] : "", "#938f86", "#2a3240ff");
        }
    }

    /**
     * The chips a preset card may show: both of them when they fit on ONE line
     * within {@link #CARD_CHIP_ROOM}, otherwise just the second.
     */
    static String[] cardChips(String first, String second) {
        if (second == null) {
            return new String[] {first};
        }
        // Worked example: widths 70 and 80 give 70 + 4 + 80 = 154 ≤ 163, so both chips show.
        // Widths 90 and 80 give 174, so only the second shows.
        if (AdminText.chipWidth(first) + CARD_CHIP_GAP + AdminText.chipWidth(second) <= CARD_CHIP_ROOM) {
            return new String[] {first, second};
        }
        return new String[] {second};
    }

    /** The shipped shops that load, in shipping order, as template cards. */
    static List<ShopConfig> templates(ShopService service) {
        List<ShopConfig> out = new ArrayList<>();
        // A shipped shop that fails to load is skipped, so card indices count loaded shops only.
        // bind calls this again and must get the same list.
        for (String id : ShopService.SHIPPED_SHOPS) {
            ShopConfig c = service.loadShippedShop(id);
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }

    static void render(UICommandBuilder ui, AdminContext ctx) {
        // The grid holds 6 cells; fill the placed ones and hide the rest.
        List<ShopConfig> tpl = templates(ctx.service);
        // The grid has a fixed six cells. Templates past the sixth are not shown, and bind stops
        // at six as well.
        for (int i = 0; i < 6; i++) {
            String t = "#Tpl" + i;
            if (i >= tpl.size()) {
                AdminUi.hide(ui, t);
                continue;
            }
            ShopConfig c = tpl.get(i);
            ui.set(t + ".Visible", true);
            ShopUi.icon(ui, t + " #TIcon", c.icon);
            ui.set(t + " #TName.Text", AdminText.shopTitle(c.title, c.id));
            ui.set(t + " #TSub.Text", AdminText.t("new.template_sub",
                c.id, c.items.size(), ctx.currencyName(c.currencyId)));
        }
        copies(ui, ctx);
    }

    /**
     * The "copy an existing shop" pills, flowing into as many rows as needed.
     */
    private static void copies(UICommandBuilder ui, AdminContext ctx) {
        List<ShopConfig> shops = ctx.shops();
        List<String> labels = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        for (ShopConfig c : shops) {
            String l = AdminText.shopTitle(c.title, c.id);
            labels.add(l);
            // bind has to compute the width with the same formula, or its packing will not match
            // these rows.
            widths.add(AdminText.pillWidth(l) + 6);
        }
        // Each packed row lists indices into widths and labels.
        List<List<Integer>> rows = ShopAdminModel.pack(widths, ROW_WIDTH, 0);

        // Rebuild only when the shops or the way they are packed into rows changed.
        List<String> signature = new ArrayList<>();
        for (ShopConfig c : shops) {
            signature.add(c.id);
        }
        for (List<Integer> row : rows) {
            // Row sizes are part of the signature, so the same shops packed differently still
            // trigger a rebuild.
            signature.add("|" + row.size());
        }
        if (!signature.equals(ctx.s.shownCopy)) {
            ui.clear("#CopyRows");
            for (int r = 0; r < rows.size(); r++) {
                ui.append("#CopyRows", CHIP_ROW);
                // One pill is appended per index in the row; only the count matters here.
                for (int ignored : rows.get(r)) {
                    ui.append("#CopyRows[" + r + "]", PILL);
                }
            }
            ctx.s.shownCopy = signature;
        }

        // Worked example: three rows of 28-high pills give a height of 90.
        AdminUi.height(ui, "#CopyRows", rows.size() * 30);
        ui.set("#CopyEmpty.Visible", shops.isEmpty());
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).size(); c++) {
                int i = rows.get(r).get(c);
                String sel = "#CopyRows[" + r + "][" + c + "]";
                AdminUi.size(ui, sel, widths.get(i), 28);
                ui.set(sel + " #CpLabel.Text", labels.get(i));
            }
        }
    }

    static void bind(UIEventBuilder events, AdminContext ctx) {
        AdminUi.click(events, "#NewCancel", "new:cancel");
        for (int i = 0; i < PRESETS.length; i++) {
            AdminUi.click(events, "#Preset" + i, "new:preset:" + i);
        }
        List<ShopConfig> tpl = templates(ctx.service);
        // The same six-cell cap as render.
        for (int i = 0; i < tpl.size() && i < 6; i++) {
            AdminUi.click(events, "#Tpl" + i, "new:tpl:" + tpl.get(i).id);
        }
        // Rebuild the pack the render built, so every pill is bound to what it is.
        List<ShopConfig> shops = ctx.shops();
        List<Integer> widths = new ArrayList<>();
        for (ShopConfig c : shops) {
            widths.add(AdminText.pillWidth(AdminText.shopTitle(c.title, c.id)) + 6);
        }
        // This uses the same widths and pack arguments as copies, so [r][c] names the same shop,
        // provided ctx.shops() keeps its order.
        List<List<Integer>> rows = ShopAdminModel.pack(widths, ROW_WIDTH, 0);
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).size(); c++) {
                AdminUi.click(events, "#CopyRows[" + r + "][" + c + "] #CpBtn",
                        "new:copy:" + shops.get(rows.get(r).get(c)).id);
            }
        }
    }
}
