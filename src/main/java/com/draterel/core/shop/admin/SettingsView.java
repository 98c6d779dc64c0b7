/*
 * Builds the settings pane of the shop admin editor from an AdminContext, which holds the current
 * draft, its saved base, and the check result. labels fills fixed localized text, values copies
 * draft fields into inputs, render draws hints, warnings, toggles, currency pills and NPC link
 * rows, and bind registers the events the pane sends back. render and bind must agree: both
 * compute currency pill slots with the same helpers, and bind numbers unlink events by the
 * shownLinks list that render's links step stores in the state. In read-only mode values and
 * render still show data, but bind registers nothing.
 */
package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.shop.CurrencyProvider;
import com.draterel.core.shop.ItemCurrencyProvider;
import com.draterel.core.shop.ShopService;
import com.draterel.core.shop.view.ShopText;

import java.util.ArrayList;
import java.util.List;

public final class SettingsView {
    static final String PANE = "Pages/ShopAdmin/ShopAdminSettings.ui";
    static final String LINK_ROW = "Pages/ShopAdmin/ShopAdminLinkRow.ui";
    /**
     * Caps how many currency choices are offered. It also sets the number of pill elements per
     * row: currencyPills allocates CUR_SLOTS * 2 of them and treats any slot at or above CUR_SLOTS
     * as the second row.
     */
    static final int CUR_SLOTS = 6;
    /**
     * Message width for rows that span the full column; HALF is for the id and permission
     * messages, which sit side by side.
     */
    private static final int COL = 370;
    private static final int HALF = 178;
    /**
     * curSlots numbers slots as row * CUR_ROW_SLOTS + position, while currencyPills tests the
     * second row against CUR_SLOTS, so the two constants must stay equal.
     */
    static final int CUR_ROW_SLOTS = 6;
    /**
     * Pixel budget per pill row, compared against the summed pill widths from AdminText.pillWidth.
     */
    static final int CUR_ROW_WIDTH = 350;
    private static final int CUR_ROW_GAP = 4;

    private SettingsView() {
    }

    /**
     * Sets only fixed localized captions and placeholders; draft-dependent text is set in values
     * and render.
     */
    static void labels(UICommandBuilder ui) {
        AdminUi.section(ui, "#SecGeneral", AdminText.t("set.general"));
        AdminUi.section(ui, "#SecDaily", AdminText.t("set.daily"));
        AdminUi.section(ui, "#SecBuy", AdminText.t("set.buy"));
        AdminUi.section(ui, "#SecVia", AdminText.t("set.via"));
        ui.set("#FTitleLabel.Text", AdminText.t("set.title"));
        ui.set("#FTitle.PlaceholderText", AdminText.t("set.title_ph"));
        ui.set("#FIdLabel.Text", AdminText.t("set.id"));
        ui.set("#FId.PlaceholderText", AdminText.t("set.id_ph"));
        ui.set("#FPermLabel.Text", AdminText.t("set.perm"));
        ui.set("#FPerm.PlaceholderText", AdminText.t("set.perm_ph"));
        ui.set("#FIconLabel.Text", AdminText.t("set.icon"));
        ui.set("#FIcon.PlaceholderText", AdminText.t("set.icon_ph"));
        ui.set("#PickIconBtn.Text", AdminText.t("pick"));
        ui.set("#TgDailyLabel.Text", AdminText.t("set.daily_toggle"));
        ui.set("#FDailyLabel.Text", AdminText.t("set.daily_size"));
        ui.set("#TgBuyLabel.Text", AdminText.t("set.buy_toggle"));
        ui.set("#FCurLabel.Text", AdminText.t("set.cur"));
        ui.set("#FCur.PlaceholderText", AdminText.t("set.cur_ph"));
        ui.set("#TgMultiLabel.Text", AdminText.t("set.multi"));
        ui.set("#TgMultiHint.Text", AdminText.t("set.multi_hint"));
        ui.set("#PickNpcBtn.Text", AdminText.t("set.link_npc"));
        ui.set("#LinkEmpty.Text", AdminText.t("set.no_links"));
        ui.set("#MoveNpcHint.Text", AdminText.t("set.move_hint"));
    }

    /**
     * Read-only locks every input; the permission field is also locked when the context reports
     * the shop permission as locked, even when the rest is editable.
     */
    static void values(UICommandBuilder ui, AdminContext ctx) {
        ShopDraft d = ctx.d();
        boolean ro = ctx.ro();
        AdminUi.field(ui, "#FTitle", d.title, ro);
        AdminUi.field(ui, "#FId", d.id, ro);
        AdminUi.field(ui, "#FPerm", d.perm, ro || ctx.shopPermissionLocked());
        AdminUi.field(ui, "#FIcon", d.icon, ro);
        AdminUi.field(ui, "#FCur", d.cur, ro);
        AdminUi.field(ui, "#FDaily", d.daily, ro);
    }

    static void render(UICommandBuilder ui, AdminContext ctx) {
        ShopDraft d = ctx.d();
        ShopDraftCheck.Result c = ctx.s.check;
        boolean ro = ctx.ro();
        String title = d.title.trim();
        // A non-blank title that CoreI18n knows is treated as a translation key, and the hint
        // shows its resolved text through ShopText.configText.
        boolean key = !title.isEmpty() && CoreI18n.getInstance().has(title);
        AdminUi.msg(ui, "#FTitleMsgRow", "#FTitleMsg", "#FTitleDot",
                key ? AdminText.t("set.title_key", ShopText.configText(title)) : AdminText.t("set.title_hint"),
                "#5f6470", false, COL);

        // Non-null only when editing an existing shop whose trimmed id is non-empty and differs
        // from the saved one; base id "smith" with draft id " forge " gives "smith".
        String renamedFrom = ctx.s.base != null && !d.id.trim().isEmpty()
                && !d.id.trim().equals(ctx.s.base.id) ? ctx.s.base.id : null;
        ShopDraftCheck.Msg idErr = c.shopError("id");
        // Only one warning fits in the id row, so the linked-NPC rename warning takes priority
        // over the seller warning.
        String idWarn = renameWarning(ctx);
        if (idWarn == null) {
            idWarn = renameSellWarning(ctx);
        }
        String idHint = renamedFrom != null
                ? AdminText.t("set.id_rename", renamedFrom, d.id.trim())
                : AdminText.t("set.id_file", d.id.trim().isEmpty() ? "..." : d.id.trim());
        AdminUi.ring(ui, "#FIdBox", idErr != null);
        // message picks error, then warning, then hint, and returns the value AdminUi.msg gives
        // back, which is used here as the row height.
        int hId = message(ui, "#FIdMsgRow", "#FIdMsg", "#FIdDot", idErr, idWarn, idHint, HALF);

        boolean permLocked = !ro && ctx.shopPermissionLocked();
        int hPerm = permLocked
                ? AdminUi.msg(ui, "#FPermMsgRow", "#FPermMsg", "#FPermDot",
                AdminText.t("set.perm_locked", "ks.core.admin.dialog.console"), "#e0a23c", true, HALF)
                : AdminUi.msg(ui, "#FPermMsgRow", "#FPermMsg", "#FPermDot",
                d.perm.isBlank() ? AdminText.t("set.perm_empty") : AdminText.t("set.perm_set"),
                "#5f6470", false, HALF);
        // The id and permission messages share one container, sized to the taller of the two; if
        // both return 0 the container is hidden.
        int h = Math.max(hId, hPerm);
        ui.set("#IdPermMsgs.Visible", h > 0);
        if (h > 0) {
            AdminUi.height(ui, "#IdPermMsgs", h);
            ui.set("#FIdMsgRow.Visible", true);
            ui.set("#FPermMsgRow.Visible", true);
        }

        List<String> refs = renamedFrom != null ? referencing(ctx.s.base) : List.of();
        // The move-NPCs toggle appears only for a rename with no id error that some NPC still
        // references, either by link or as a seller of the old id.
        boolean moveRow = renamedFrom != null && c.shopError("id") == null && !refs.isEmpty();
        ui.set("#MoveNpcBtn.Visible", moveRow);
        ui.set("#MoveNpcGap.Visible", moveRow);
        if (moveRow) {
            AdminUi.toggle(ui, "#MoveNpc", d.moveNpcs);
            ui.set("#MoveNpcLabel.Text", AdminText.t("set.move", String.join(", ", NpcLinks.names(refs, ctx.viewer))));
        }

        String icon = d.icon.trim();
        // The preview and the item-name hint are shown only for an icon id that ShopText.exists
        // accepts; anything else gets the empty-icon hint.
        boolean iconOk = ShopText.exists(icon);
        ui.set("#FIconPrev.Visible", iconOk);
        if (iconOk) {
            ui.set("#FIconPrev.ItemId", icon);
        }
        ShopDraftCheck.Msg iconWarn = c.shopWarning("icon");
        message(ui, "#FIconMsgRow", "#FIconMsg", "#FIconDot", null,
                iconWarn != null ? AdminText.msg(iconWarn) : null,
                iconOk ? AdminText.t("set.icon_ok", ShopText.itemName(icon, ctx.viewer)) : AdminText.t("set.icon_empty"),
                COL);
        ui.set("#PickIconBtn.Visible", !ro);
        ui.set("#PickIconGap.Visible", !ro);

        Integer daily = ShopDraftCheck.whole(d.daily);
        // A null from whole keeps the daily feature on; only a value parsed as exactly 0 turns it
        // off.
        boolean dailyOn = daily == null || daily != 0;
        AdminUi.toggle(ui, "#TgDaily", dailyOn);
        ui.set("#TgDailyHint.Text", dailyOn ? AdminText.t("set.daily_on") : AdminText.t("set.daily_off"));
        // dailyTyping keeps the size rows visible even when the value reads as 0, so typing a 0
        // does not hide the field being edited.
        boolean dailyRows = dailyOn || ctx.s.dailyTyping;
        for (String sel : new String[]{"#FDailyGap", "#FDailyLabel", "#FDailyGapB", "#FDailyRow"}) {
            ui.set(sel + ".Visible", dailyRows);
        }
        if (dailyRows) {
            int pool = c.pool;
            // A pool of exactly 1 uses the singular text key.
            ui.set("#PoolText.Text",
                    pool == 1 ? AdminText.t("set.pool_one") : AdminText.t("set.pool", pool));
            ShopDraftCheck.Msg dErr = c.shopError("daily");
            ShopDraftCheck.Msg dWarn = c.shopWarning("daily");
            AdminUi.ring(ui, "#FDailyBox", dErr != null);
            message(ui, "#FDailyMsgRow", "#FDailyMsg", "#FDailyDot",
                    dErr, dWarn != null ? AdminText.msg(dWarn) : null,
                    AdminText.t("set.daily_hint"), COL);
        } else {
            ui.set("#FDailyMsgRow.Visible", false);
        }

        AdminUi.toggle(ui, "#TgBuy", d.buy);
        ui.set("#TgBuyHint.Text", d.buy ? AdminText.t("set.buy_on") : AdminText.t("set.buy_off"));
        ShopDraftCheck.Msg curErr = c.shopError("cur");
        AdminUi.ring(ui, "#FCurBox", curErr != null);
        // The currency field never shows a warning here: only its error or the hint built by
        // curHint.
        message(ui, "#FCurMsgRow", "#FCurMsg", "#FCurDot", curErr, null, curHint(ctx, d.cur), COL);
        currencyPills(ui, ctx, d);

        AdminUi.toggle(ui, "#TgMulti", d.multi);
        AdminUi.choice(ui, "#ViaAny", AdminText.t("set.via_any"), "any".equals(d.openVia));
        AdminUi.choice(ui, "#ViaNpc", AdminText.t("set.via_npc"), "npc".equals(d.openVia));
        AdminUi.choice(ui, "#ViaCmd", AdminText.t("set.via_command"), "command".equals(d.openVia));
        String s;
        // Any openVia other than "npc" or "command" gets the "any" text, although no choice is
        // marked for such a value.
        switch (d.openVia) {
            case "npc" -> s = AdminText.t("set.via_npc_text");
            case "command" -> s = AdminText.t("set.via_command_text");
            default -> s = AdminText.t("set.via_any_text");
        }
        ui.set("#ViaText.Text", s);
        links(ui, ctx, d);
        // The NPC picker is offered only when editing is allowed and NpcLinks reports itself
        // available.
        ui.set("#PickNpcRow.Visible", !ro && NpcLinks.available());

        String via = viaWarning(ctx);
        AdminUi.msg(ui, "#ViaWarnRow", "#ViaWarn", "#ViaWarnDot", via, "#e0a23c", true, COL);
        ShopDraftCheck.Msg both = c.shopWarning("both");
        AdminUi.msg(ui, "#BothOffRow", "#BothOff", "#BothOffDot",
                both != null ? AdminText.msg(both) : null, "#e0a23c", true, COL);
    }

    /**
     * An empty warning string counts as no warning, so the grey hint is shown instead.
     */
    static int message(UICommandBuilder ui, String row, String label, String dot,
                       ShopDraftCheck.Msg err, String warn, String hint, int width) {
        if (err != null) {
            return AdminUi.msg(ui, row, label, dot,
                    AdminText.msg(err), "#f18da0", true, width);
        }
        if (warn != null && !warn.isEmpty()) {
            return AdminUi.msg(ui, row, label, dot, warn, "#e0a23c", true, width);
        }
        return AdminUi.msg(ui, row, label, dot, hint, "#5f6470", false, width);
    }

    /**
     * Blank input gives example text; ids starting with "item:" get item phrasing; any other id is
     * named through ctx.currencyName.
     */
    private static String curHint(AdminContext ctx, String cur) {
        String c = cur.trim();
        if (c.isEmpty()) {
            return AdminText.t("set.cur_examples");
        }
        if (c.startsWith("item:")) {
            return AdminText.t("set.cur_item", ctx.currencyName(c));
        }
        return AdminText.t("set.cur_ok", ctx.currencyName(c));
    }

    /**
     * Orders choices as "economy", then item currencies sorted, then other ids sorted, and
     * truncates the result to CUR_SLOTS. Item currencies are those from ItemCurrencyProvider or
     * with an "item:" prefix. Blank ids are dropped. For example, economy, item:B, coins and
     * item:A become economy, item:A, item:B, item:Ingredient_Bar_Gold, coins.
     */
    static List<String> currencyChoices(ShopService service) {
        List<String> economy = new ArrayList<>();
        List<String> items = new ArrayList<>();
        List<String> other = new ArrayList<>();
        for (CurrencyProvider p : service.getCurrencies()) {
            String id = p.getCurrencyId();
            if (id == null || id.isBlank()) {
                continue;
            }
            if ("economy".equals(id)) {
                economy.add(id);
            } else if (p instanceof ItemCurrencyProvider || id.startsWith("item:")) {
                items.add(id);
            } else {
                other.add(id);
            }
        }
        if (!items.contains("item:Ingredient_Bar_Gold")) {
            // The gold bar item is always offered; its insert position does not matter because the
            // list is sorted next.
            items.add(0, "item:Ingredient_Bar_Gold");
        }
        items.sort(String::compareTo);
        other.sort(String::compareTo);
        List<String> out = new ArrayList<>(economy);
        out.addAll(items);
        out.addAll(other);
        // The truncated result is a subList view of out.
        return out.size() > CUR_SLOTS ? out.subList(0, CUR_SLOTS) : out;
    }

    /**
     * Wraps pills greedily into at most two rows and returns a slot index per pill, or -1 for a
     * pill that does not fit. A pill that starts a row is always placed, even if wider than the
     * row. With widths 200, 100, 100, the third would make 400 > 350, so the slots are 0, 1 and 6.
     */
    static int[] curSlots(List<Integer> widths) {
        int[] slots = new int[widths.size()];
        int row = 0;
        int used = 0;
        int inRow = 0;
        for (int i = 0; i < widths.size(); i++) {
            int w = widths.get(i);
            if (inRow > 0 && used + w > CUR_ROW_WIDTH) {
                row++;
                used = 0;
                inRow = 0;
            }
            if (row > 1 || inRow >= CUR_ROW_SLOTS) {
                slots[i] = -1;
            } else {
                slots[i] = row * CUR_ROW_SLOTS + inRow;
                used += w;
                inRow++;
            }
        }
        return slots;
    }

    /**
     * Names longer than 44 characters are cut to 43 characters plus an ellipsis, so the label
     * stays 44 characters long.
     */
    private static List<String> curLabels(AdminContext ctx, List<String> ids) {
        int maxChars = 44;
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            String name = ctx.currencyName(id);
            out.add(name.length() > maxChars
                    ? name.substring(0, maxChars - 1) + "\u2026" : name);
        }
        return out;
    }

    private static int[] slotsFor(List<String> labels) {
        List<Integer> widths = new ArrayList<>();
        for (String l : labels) {
            widths.add(AdminText.pillWidth(l));
        }
        return curSlots(widths);
    }

    /**
     * In read-only mode slots is empty, so all pill elements are hidden and the pill area
     * collapses to one row's height.
     */
    private static void currencyPills(UICommandBuilder ui, AdminContext ctx, ShopDraft d) {
        List<String> ids = currencyChoices(ctx.service);
        List<String> labels = curLabels(ctx, ids);
        int[] slots = ctx.ro() ? new int[0] : slotsFor(labels);
        boolean[] used = new boolean[CUR_SLOTS * 2];
        boolean second = false;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] >= 0) {
                used[slots[i]] = true;
                second |= slots[i] >= CUR_SLOTS;
                // A pill shows as selected when its id equals the trimmed draft currency.
                AdminUi.pill(ui, "#CurPill" + slots[i], labels.get(i), ids.get(i).equals(d.cur.trim()));
            }
        }
        for (int s = 0; s < used.length; s++) {
            if (!used[s]) {
                AdminUi.hide(ui, "#CurPill" + s);
            }
        }
        ui.set("#CurRowGap.Visible", second);
        ui.set("#CurRow1.Visible", second);
        // 52 fits two pill rows with their gap; 24 fits one.
        AdminUi.height(ui, "#CurPills", second ? 52 : 24);
    }

    /**
     * Rows are cleared and re-appended only when the linked-NPC list differs from what was last
     * drawn. Row texts are rewritten on every render, and shownLinks records the drawn order for
     * bind.
     */
    private static void links(UICommandBuilder ui, AdminContext ctx, ShopDraft d) {
        AdminState s = ctx.s;
        List<String> keys = new ArrayList<>(d.npcs);
        if (!keys.equals(s.shownLinks)) {
            ui.clear("#LinkList");
            for (int i = 0; i < keys.size(); i++) {
                ui.append("#LinkList", LINK_ROW);
            }
            s.shownLinks = keys;
        }
        AdminUi.height(ui, "#LinkList", keys.size() * 40);
        ui.set("#LinkEmpty.Visible", keys.isEmpty());
        for (int i = 0; i < keys.size(); i++) {
            String r = "#LinkList[" + i + "]";
            NpcLinks.Npc n = NpcLinks.find(keys.get(i), ctx.viewer);
            String name = n != null ? n.name() : keys.get(i);
            // Links whose NPC NpcLinks.find cannot resolve fall back to the raw key as the name
            // and "?" as the initial.
            ui.set(r + " #LInit.Text", n != null ? n.initial() : "?");
            ui.set(r + " #LName.Text", name);
            // Estimates about 7.2 px per character plus 8, capped at 170: 10 characters gives 80,
            // 25 characters would give 188 and is capped to 170.
            AdminUi.width(ui, r + " #LName", Math.min(170, 8 + (int) Math.ceil(name.length() * 7.2)));
            ui.set(r + " #LPlace.Text", n != null && !n.world().isEmpty() ? "· " + n.world() : "");
            // Marks as new any link absent from the saved shop; for a shop never saved, every link
            // is new.
            boolean isNew = s.base == null || !s.base.npcs.contains(keys.get(i));
            AdminUi.chipAt(ui, r + " #LChip", isNew ? AdminText.t("chip.new") : "", "#e9d3a0", "#8a7444ff", 8);
            ui.set(r + " #LUnlink.Visible", !ctx.ro());
        }
    }

    /**
     * Returns the first warning that applies, or null: npc mode with no links, command mode with
     * links, or linked NPCs that have a dialog.
     */
    static String viaWarning(AdminContext ctx) {
        ShopDraft d = ctx.d();
        String names = String.join(", ", NpcLinks.names(d.npcs, ctx.viewer));
        if ("npc".equals(d.openVia) && d.npcs.isEmpty()) {
            return AdminText.t("warn.via_npc_none");
        }
        if ("command".equals(d.openVia) && !d.npcs.isEmpty()) {
            return AdminText.t("warn.via_command_npcs", names);
        }
        List<String> dialog = new ArrayList<>();
        for (String id : d.npcs) {
            NpcLinks.Npc n = NpcLinks.find(id, ctx.viewer);
            if (n != null && n.dialog()) {
                dialog.add(n.name());
            }
        }
        if (!dialog.isEmpty()) {
            return AdminText.t("warn.via_dialog", String.join(", ", dialog));
        }
        return null;
    }

    /**
     * Combines the saved shop's linked NPCs with NPCs that sell from its id, keeping first-seen
     * order and dropping duplicates.
     */
    private static List<String> referencing(ShopDraft base) {
        List<String> out = new ArrayList<>(base.npcs);
        for (String id : NpcLinks.sellersOf(base.id)) {
            if (!out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * True only for an existing shop whose trimmed id is non-empty, has changed, and whose draft
     * has not chosen to move NPCs.
     */
    private static boolean renamedWithoutMove(AdminContext ctx) {
        ShopDraft d = ctx.d();
        ShopDraft base = ctx.s.base;
        if (base == null || d.moveNpcs) {
            return false;
        }
        String id = d.id.trim();
        return !id.isEmpty() && !id.equals(base.id);
    }

    static String renameWarning(AdminContext ctx) {
        if (renamedWithoutMove(ctx) && !ctx.s.base.npcs.isEmpty()) {
            ShopDraft base = ctx.s.base;
            return AdminText.t("warn.rename_refs",
                    String.join(", ", NpcLinks.names(base.npcs, ctx.viewer)), base.id);
        }
        return null;
    }

    static String renameSellWarning(AdminContext ctx) {
        if (!renamedWithoutMove(ctx)) {
            return null;
        }
        List<String> sellers = NpcLinks.sellersOf(ctx.s.base.id);
        if (sellers.isEmpty()) {
            return null;
        }
        return AdminText.t("warn.rename_sell_refs",
                String.join(", ", NpcLinks.names(sellers, ctx.viewer)), ctx.s.base.id);
    }

    /**
     * Unlike render, which shows a single id warning, this collects every applicable via and
     * rename warning. A null draft yields an empty list.
     */
    static List<String> extraWarnings(AdminContext ctx) {
        List<String> out = new ArrayList<>();
        if (ctx.d() == null) {
            return out;
        }
        String via = viaWarning(ctx);
        if (via != null) {
            out.add(via);
        }
        String rename = renameWarning(ctx);
        if (rename != null) {
            out.add(rename);
        }
        String sell = renameSellWarning(ctx);
        if (sell != null) {
            out.add(sell);
        }
        return out;
    }

    /**
     * Event keys use a "kind:value" form such as "f:id", "tg:buy", "cur:2" or "unlink:<id>". The
     * conditions here mirror what render shows, so only visible controls get events.
     */
    static void bind(UIEventBuilder events, AdminContext ctx) {
        if (ctx.ro()) {
            return;
        }
        AdminUi.text(events, "#FTitle", "f:title");
        AdminUi.text(events, "#FId", "f:id");
        if (!ctx.shopPermissionLocked()) {
            AdminUi.text(events, "#FPerm", "f:perm");
        }
        AdminUi.text(events, "#FIcon", "f:icon");
        AdminUi.text(events, "#FCur", "f:cur");
        Integer daily = ShopDraftCheck.whole(ctx.d().daily);
        // Same test render uses for showing the daily size rows.
        if (daily == null || daily != 0 || ctx.s.dailyTyping) {
            AdminUi.text(events, "#FDaily", "f:daily");
        }
        AdminUi.click(events, "#PickIconBtn", "pick:icon");
        AdminUi.click(events, "#TgDaily", "tg:daily");
        AdminUi.click(events, "#TgBuy", "tg:buy");
        AdminUi.click(events, "#TgMulti", "tg:multi");
        ShopDraft base = ctx.s.base;
        if (base != null && !ctx.d().id.trim().equals(base.id) && !referencing(base).isEmpty()) {
            AdminUi.click(events, "#MoveNpcBtn", "tg:movenpc");
        }
        if (!ctx.ro()) {
            int[] slots = slotsFor(curLabels(ctx, currencyChoices(ctx.service)));
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] >= 0) {
                    // The event carries i, the index into currencyChoices, not the slot number, so
                    // the handler must rebuild the same choice list to resolve it.
                    AdminUi.click(events, "#CurPill" + slots[i] + " #PBtn", "cur:" + i);
                }
            }
        }
        AdminUi.click(events, "#ViaAny", "via:any");
        AdminUi.click(events, "#ViaNpc", "via:npc");
        AdminUi.click(events, "#ViaCmd", "via:command");
        for (String id : ctx.s.shownLinks) {
            // The index follows the order in which links appended the rows, so it addresses the
            // matching #LinkList row.
            int i = ctx.s.shownLinks.indexOf(id);
            AdminUi.click(events, "#LinkList[" + i + "] #LUnlink", "unlink:" + id);
        }
        if (NpcLinks.available()) {
            AdminUi.click(events, "#PickNpcBtn", "pick:npc");
        }
    }
}
