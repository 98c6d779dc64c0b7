package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.shop.ShopConfig;
import com.draterel.core.shop.view.ShopText;
import com.draterel.core.shop.view.ShopUi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The left pane: the shop list, its filter chips, the search line and the
 * "new shop" button, plus the row list it draws.
 */
public final class ListView {
    /**
     * The row template; render appends one copy per shown row, so row i of #ShopList is filled
     * from filtered row i.
     */
    static final String ROW = "Pages/ShopAdmin/ShopAdminShopRow.ui";

    /** One row of the left list. */
    record Row(String key, String title, String id, String owner, boolean isNew,
               String icon, int items, List<String> npcs, List<String> words) {}

    private ListView() {}

    /**
     * Rows follow ctx.shops() order. The saved shop whose id equals the draft key is replaced by
     * the draft's row, and a draft with no original id is added last.
     */
    static List<Row> rows(AdminContext ctx) {
        // NPC links keyed by shop, built once, so no row has to walk the whole
        // citizen list again.
        Map<String, List<String>> npcByShop = new HashMap<>();
        for (NpcLinks.Npc n : NpcLinks.all(ctx.viewer)) {
            // Citizens without a shop are skipped. Names keep the order NpcLinks.all returns,
            // which is by name and then by id.
            if (n.shopId() != null) {
                npcByShop.computeIfAbsent(n.shopId(), k -> new ArrayList<>()).add(n.name());
            }
        }
        ShopDraft d = ctx.d();
        List<Row> out = new ArrayList<>();
        for (ShopConfig c : ctx.shops()) {
            if (d != null && c.id.equals(d.key)) {
                out.add(draftRow(ctx, d));    // the shop being edited, with unsaved work
                continue;
            }
            List<String> words = new ArrayList<>();
            // A shop with null items gets no offer words and an item count of 0.
            if (c.items != null) {
                for (ShopConfig.ShopItemConfig i : c.items) {
                    if (i != null && i.itemId != null) {
                        words.add(ShopText.offerName(i, ctx.viewer));
                    }
                }
            }
            List<String> npcs = npcByShop.getOrDefault(c.id, List.of());
            words.addAll(npcs);
            // A shop the admin may edit carries no owner; only the others get one.
            String owner = ctx.service.isEditable(c.id) ? null : ownerName(ctx, c.id);
            out.add(new Row(c.id, AdminText.shopTitle(c.title, c.id), c.id, owner, false,
                    c.icon, c.items != null ? c.items.size() : 0, npcs, words));
        }
        if (d != null && d.originalId == null) {
            out.add(draftRow(ctx, d)); // a new shop exists only here, so add it once
        }
        return out;
    }

    private static Row draftRow(AdminContext ctx, ShopDraft d) {
        List<String> words = new ArrayList<>();
        for (ShopDraft.Item i : d.items) {
            words.add(AdminText.itemName(i, ctx.viewer));
        }
        List<String> npcs = NpcLinks.names(d.npcs, ctx.viewer);
        words.addAll(npcs);
        // The shown id is trimmed but the key is kept as is. Only a draft with no original id
        // counts as new.
        return new Row(d.key, AdminText.shopTitle(d.title, d.id), d.id.trim(), d.owner, d.originalId == null,
                d.icon.trim(), d.items.size(), npcs, words);
    }

    /** Who a shop belongs to, for the list chip. */
    static String ownerName(AdminContext ctx, String shopId) {
        // A null or blank owner falls back to the "owner_mod" text. So a shop that may not be
        // edited always has a non-null owner, which is the flag that the filter, colour and chip
        // read.
        String o = ctx.service.getShopOwner(shopId);
        return o != null && !o.isBlank() ? o : AdminText.t("owner_mod");
    }

    /**
     * The rows shown under the current filter and search, in list order. The
     * row clicks bind by position ({@code #ShopList[i]}), so this has to stay in
     * the same order {@link #render} draws them in.
     */
    static List<Row> filtered(AdminContext ctx, List<Row> all) {
        List<ShopAdminModel.ListEntry> entries = new ArrayList<>();
        for (Row r : all) {
            // A row with no owner is passed as a core entry.
            entries.add(new ShopAdminModel.ListEntry(r.key(), r.title(), r.id(), r.owner() == null, r.words()));
        }
        List<ShopAdminModel.ListEntry> hit = ShopAdminModel.filterShops(entries, ctx.s.listQuery, ctx.s.listFilter);
        List<Row> out = new ArrayList<>();
        // Match an entry to its row by key rather than position, so the order of the
        // result does not depend on matching two lists by index.
        for (ShopAdminModel.ListEntry e : hit) {
            // Each hit adds every row with the same key.
            for (Row r : all) {
                if (r.key().equals(e.key())) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    static void labels(UICommandBuilder ui) {
        ui.set("#ShopSearch.PlaceholderText", AdminText.t("list.search"));
        ui.set("#NewShopBtn.Text", AdminText.t("list.new"));
        ui.set("#NewShopOffLabel.Text", AdminText.t("list.new"));
    }

    static void render(UICommandBuilder ui, AdminContext ctx) {
        AdminState s = ctx.s;
        List<Row> all = rows(ctx);
        // The core count is the rows with no owner, and the mods chip shows the rest, so core +
        // mods always equals all. The counts ignore the search query.
        int core = 0;
        for (Row r : all) {
            if (r.owner() == null) {
                core++;
            }
        }
        AdminUi.choice(ui, "#FilterAll", AdminText.t("list.filter_all", all.size()),
                s.listFilter == ShopAdminModel.ListFilter.ALL);
        AdminUi.choice(ui, "#FilterCore", AdminText.t("list.filter_core", core),
                s.listFilter == ShopAdminModel.ListFilter.CORE);
        AdminUi.choice(ui, "#FilterMods", AdminText.t("list.filter_mods", all.size() - core),
                s.listFilter == ShopAdminModel.ListFilter.MODS);

        List<Row> rows = filtered(ctx, all);
        // Only rebuild the rows when the shown set really changed; their contents
        // are set again on every frame.
        List<String> keys = new ArrayList<>();
        for (Row r : rows) {
            keys.add(r.key());
        }
        // The same keys in the same order skip the clear and append. shownShops must be updated
        // here, because bind reads it to number the clicks.
        if (!keys.equals(s.shownShops)) {
            ui.clear("#ShopList");
            for (int i = 0; i < rows.size(); i++) {
                ui.append("#ShopList", ROW);
            }
            s.shownShops = keys;
        }
        // Row contents are written on every call, even when the list was not rebuilt.
        for (int i = 0; i < rows.size(); i++) {
            row(ui, ctx, "#ShopList[" + i + "]", rows.get(i));
        }
        ui.set("#ShopListEmpty.Visible", rows.isEmpty());
        if (rows.isEmpty()) {
            ui.set("#ShopListEmpty.Text",
                    s.listQuery.isBlank() ? AdminText.t("list.empty") : AdminText.t("list.no_hits", s.listQuery.trim()));
        }
        ui.set("#NewShopBtn.Visible", !s.creating);
        ui.set("#NewShopOff.Visible", s.creating);
    }

    private static void row(UICommandBuilder ui, AdminContext ctx, String r, Row row) {
        AdminState s = ctx.s;
        boolean icon = ShopText.exists(row.icon());
        ui.set(r + " #RIcon.Visible", icon);
        if (icon) {
            ui.set(r + " #RIcon.ItemId", row.icon());
        }
        ui.set(r + " #RNoIcon.Visible", !icon);

        ui.set(r + " #RName.Text", row.title());
        // Only a shop you may NOT edit is drawn in a lowered colour.
        ui.set(r + " #RName.Style.TextColor", row.owner() != null ? "#938f86" : "#eef0f4");

        // The sub line names the linked NPCs, so a shop can be found by its NPC.
        String npcs = row.npcs().isEmpty() ? AdminText.t("list.no_npc") : String.join(", ", row.npcs());
        String id = row.id().isEmpty() ? AdminText.t("list.no_id") : row.id();
        ui.set(r + " #RSub.Text", AdminText.t("list.sub", id, row.items(), npcs));

        // No row is selected while a new shop is being created.
        boolean selected = !s.creating && s.draft != null && row.key().equals(s.draft.key);
        ui.set(r + " #RSel.Visible", selected);

        // The chip says what KIND of shop this is; the mark says whether you have
        // work on it and how it stands.
        String chip = row.owner() != null ? row.owner() : (row.isNew() ? AdminText.t("chip.new") : "");
        ui.set(r + " #RChip.Visible", !chip.isEmpty());
        if (!chip.isEmpty()) {
            boolean lock = row.owner() != null;
            ui.set(r + " #RChipLock.Visible", lock);
            ui.set(r + " #RChipText.Text", chip);
            // The lock lives INSIDE the chip, so the chip has to grow with it.
            ui.set(r + " #RChipText.Style.TextColor", lock ? "#938f86" : "#e9d3a0");
            ShopUi.background(ui, r + " #RChip", lock ? "#2a3240ff" : "#8a7444ff");
            // Worked example: a chip whose text is 40 wide becomes 53 wide when it carries the
            // lock.
            AdminUi.sizeAt(ui, r + " #RChip", AdminText.chipWidth(chip) + (lock ? 13 : 0), 17, 17);
        }

        // The status mark appears only on the selected row, and never in read-only mode.
        boolean edited = selected && !ctx.ro();
        int errors = edited && s.check != null ? s.check.errorCount() : 0;
        boolean mark = edited && (errors > 0 || s.changes > 0);
        ui.set(r + " #RMark.Visible", mark);
        if (mark) {
            // Errors take the colour before pending changes.
            ui.setObject(r + " #RMarkImg.Background", dotPatch(errors > 0 ? "#f18da0" : "#d4af6a"));
        }
    }

    /** A tiny dot for the row status, recoloured per state. */
    static PatchStyle dotPatch(String color) {
        return new PatchStyle().setTexturePath(Value.of(AdminText.dot(color)));
    }

    static void bind(UIEventBuilder events, AdminContext ctx) {
        AdminUi.text(events, "#ShopSearch", "q");
        AdminUi.click(events, "#FilterAll", "filter:all");
        AdminUi.click(events, "#FilterCore", "filter:core");
        AdminUi.click(events, "#FilterMods", "filter:mods");
        // Bind by the rows actually shown, so a click always opens what it looks like.
        List<String> keys = ctx.s.shownShops;
        // These indices match the rows render appended only if render ran first and stored
        // shownShops.
        for (int i = 0; i < keys.size(); i++) {
            AdminUi.click(events, "#ShopList[" + i + "] #RBtn", "shop:" + keys.get(i));
        }
        if (!ctx.s.creating) {
            AdminUi.click(events, "#NewShopBtn", "newshop");
        }
    }
}
