/*
 * Builds the admin pane where an admin ticks which NPCs should open the shop being edited; the
 * ticks live in AdminState.npcSel, keyed by NPC id. labels sets the fixed captions, render draws
 * the seller summary, the filtered and paged tiles, the pager and the footer, and bind registers
 * search, close, apply, tile and pager events. Both render and bind call filtered and then page,
 * so event tile indexes match the drawn tiles while the query, NPC list and page stay unchanged
 * between the two calls.
 */
package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.shop.ShopConfig;
import com.draterel.core.shop.view.ShopModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The NPC-links pane (ShopAdminNpcs.ui): which NPCs open this shop.
 * The source of truth is the NPCs themselves ({@link NpcLinks}); this
 * pane only lets an admin tick them in or out.
 */
public final class NpcPaneView {
    private NpcPaneView() {}

    static final String PANE = "Pages/ShopAdmin/ShopAdminNpcs.ui";
    /**
     * Matches the fixed tile slots #NpcT0 to #NpcT7 in the pane; render hides the slots a short
     * page leaves empty.
     */
    static final int PER_PAGE = 8;
    /**
     * How many seller names are written out before the rest become a count.
     */
    static final int SELL_NAMES = 4;

    static void labels(UICommandBuilder ui) {
        ui.set("#NpcTitle.Text", AdminText.t("npc.title"));
        ui.set("#NpcSub.Text", AdminText.t("npc.sub"));
        ui.set("#NpcSearch.PlaceholderText", AdminText.t("npc.search"));
        ui.set("#NpcApply.Text", AdminText.t("npc.apply"));
        ui.set("#NpcEmpty.Text", AdminText.t("npc.empty"));
        // Both line widths follow their text, so a longer translation
        // still fits.
        String cap = AdminText.t("npc.sell_cap");
        ui.set("#NpcSellCap.Text", cap);
        // 12 plus 7 per character, rounded up, with no cap: a 10-character caption gives 82.
        AdminUi.width(ui, "#NpcSellCap", 12 + (int) Math.ceil(cap.length() * 7.0));
        String note = AdminText.t("npc.sell_note");
        ui.set("#NpcSellNote.Text", note);
        // 8 plus 5.8 per character, capped at 320: 50 characters give 298, while 60 give 356 and
        // are cut to 320.
        AdminUi.width(ui, "#NpcSellNote", Math.min(320, 8 + (int) Math.ceil(note.length() * 5.8)));
    }

    /** The current sellers of the shop being edited. */
    private static void sellers(UICommandBuilder ui, AdminContext ctx) {
        // With no originalId the seller list is empty and the row is hidden.
        String shopId = ctx.d().originalId;
        List<String> ids = shopId != null ? NpcLinks.sellersOf(shopId) : List.of();

        ui.set("#NpcSellRow.Visible", !ids.isEmpty());
        if (ids.isEmpty()) {
            return;
        }
        // Up to SELL_NAMES named, the rest summarised as a count.
        List<String> names = NpcLinks.names(ids.subList(0, Math.min(SELL_NAMES, ids.size())), ctx.viewer);
        String text = String.join(", ", names);
        if (ids.size() > SELL_NAMES) {
            text = text + " " + AdminText.t("npc.sell_more", ids.size() - SELL_NAMES);
        }
        ui.set("#NpcSellNames.Text", text);
    }

    /** The NPCs matching the filter, in the order the list shows them. */
    static List<NpcLinks.Npc> filtered(AdminContext ctx) {
        // The query is trimmed and lower-cased with the root locale; an empty query keeps every
        // NPC.
        String q = ctx.s.npcQuery == null ? "" : ctx.s.npcQuery.trim().toLowerCase(Locale.ROOT);
        List<NpcLinks.Npc> out = new ArrayList<>();
        for (NpcLinks.Npc n : NpcLinks.all(ctx.viewer)) {
            // Substring match over name, world and id joined by spaces, so a query can also match
            // across those spaces.
            if (!q.isEmpty() && !(n.name() + " " + n.world() + " " + n.id())
                    .toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            out.add(n);
        }
        return out;
    }

    static List<NpcLinks.Npc> page(AdminContext ctx, List<NpcLinks.Npc> all) {
        // The clamped page is written back to state, so the pager, the tiles and the prev/next
        // bindings all use one page.
        ctx.s.npcPage = ShopModel.clampPage(ctx.s.npcPage, all.size(), PER_PAGE);
        return ShopModel.slice(all, ctx.s.npcPage, PER_PAGE);
    }

    static void render(UICommandBuilder ui, AdminContext ctx) {
        AdminState s = ctx.s;

        // The search box is filled only once per request, then the flag is cleared; without it
        // every redraw would reset the field's value.
        if (s.npcPushQuery) {
            ui.set("#NpcSearch.Value", s.npcQuery);
            s.npcPushQuery = false;
        }

        sellers(ui, ctx);

        List<NpcLinks.Npc> all = filtered(ctx);
        List<NpcLinks.Npc> page = page(ctx, all);

        // Only exactly one match uses the singular text; zero uses the plural form.
        ui.set("#NpcCount.Text", all.size() == 1
                ? AdminText.t("npc.count_one")
                : AdminText.t("npc.count", all.size()));

        // Walks every slot, not just the page, so tiles left over from a fuller page are hidden.
        for (int i = 0; i < PER_PAGE; i++) {
            String tile = "#NpcT" + i;
            boolean used = i < page.size();
            ui.set(tile + " #NBtn.Visible", used);
            if (used) {
                tile(ui, ctx, tile, page.get(i));
            }
        }
        ui.set("#NpcEmpty.Visible", all.isEmpty());

        int pages = ShopModel.pages(all.size(), PER_PAGE);
        boolean paged = pages > 1;
        ui.set("#NpcPager.Visible", paged);
        if (paged) {
            ui.set("#NpcPrev.Visible", s.npcPage > 0);
            ui.set("#NpcPrevOff.Visible", s.npcPage <= 0);
            ui.set("#NpcNext.Visible", s.npcPage < pages - 1);
            ui.set("#NpcNextOff.Visible", s.npcPage >= pages - 1);
            ui.set("#NpcPage.Text", AdminText.t("npc.page", s.npcPage + 1, pages));
        }

        // Counts every ticked NPC, including those on other pages or hidden by the filter.
        int picked = s.npcSel.size();
        ui.set("#NpcFoot.Text", picked == 1
                ? AdminText.t("npc.foot_one")
                : AdminText.t("npc.foot", picked));
    }

    private static void tile(UICommandBuilder ui, AdminContext ctx, String tile, NpcLinks.Npc n) {
        ShopDraft d = ctx.d();
        boolean ticked = ctx.s.npcSel.contains(n.id());

        ui.set(tile + " #NInit.Text", n.initial());
        ui.set(tile + " #NName.Text", n.name());
        AdminUi.width(ui, tile + " #NName",
                Math.min(220, 8 + (int) Math.ceil(n.name().length() * 7.6)));
        ui.set(tile + " #NPlace.Text", n.world().isEmpty() ? "" : "· " + n.world());

        // The status says what ticking this NPC will do to it.
        String other = (n.shopId() != null && !n.shopId().isBlank()
                && !n.shopId().equals(d.originalId)) ? n.shopId() : null;

        String status;
        String color;
        // Branch order sets priority: locked beats everything, then a ticked NPC moving from
        // another shop, then an NPC kept on another shop, then a dialog NPC, then this shop or
        // none.
        if (n.locked()) {
            status = AdminText.t("npc.locked");
            color = "#f18da0";
        } else if (ticked && other != null) {
            status = AdminText.t("npc.moves", shopName(ctx, other));
            color = "#e0a23c";
        } else if (other != null) {
            status = AdminText.t("npc.opens_other", shopName(ctx, other));
            color = "#5f6470";
        } else if (n.dialog()) {
            status = AdminText.t("npc.dialog");
            color = ticked ? "#e0a23c" : "#5f6470";
        } else {
            status = ticked ? AdminText.t("npc.opens_this") : AdminText.t("npc.opens_none");
            color = ticked ? "#43c98b" : "#5f6470";
        }
        ui.set(tile + " #NStatus.Text", status);
        ui.set(tile + " #NStatus.Style.TextColor", color);

        ui.set(tile + " #NSel.Visible", ticked);
        ui.set(tile + " #NDim.Visible", n.locked());
        AdminUi.toggle(ui, tile + " #NChk", ticked);
    }

    private static String shopName(AdminContext ctx, String shopId) {
        ShopConfig c = ctx.service.getShop(shopId);
        // An id with no matching shop is shown as the raw id.
        return c != null ? AdminText.shopTitle(c.title, c.id) : shopId;
    }

    static void bind(UIEventBuilder events, AdminContext ctx) {
        AdminUi.text(events, "#NpcSearch", "np:q");
        AdminUi.click(events, "#NpcClose", "np:close");
        AdminUi.click(events, "#NpcApply", "np:apply");

        List<NpcLinks.Npc> all = filtered(ctx);
        List<NpcLinks.Npc> page = page(ctx, all);
        // Locked tiles get no click, so they cannot be ticked; the event carries the NPC id, not
        // the slot index.
        for (int i = 0; i < page.size(); i++) {
            if (!page.get(i).locked()) {
                AdminUi.click(events, "#NpcT" + i + " #NBtn", "np:t:" + page.get(i).id());
            }
        }

        int pages = ShopModel.pages(all.size(), PER_PAGE);
        // Prev and next are bound only when render shows them as enabled.
        if (ctx.s.npcPage > 0) AdminUi.click(events, "#NpcPrev", "np:prev");
        if (ctx.s.npcPage < pages - 1) AdminUi.click(events, "#NpcNext", "np:next");
    }
}
