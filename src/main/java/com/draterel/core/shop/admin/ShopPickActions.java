/*
 * Lets an admin edit a shop draft through a shared item picker: openPicker builds a request for
 * one target and records that target in AdminState, and picked later reads it back to decide how
 * to apply the picker's result. The class also opens and applies the NPC link pane and the bulk
 * price pane, each keeping its working values in AdminState until applied. List edits copy the
 * draft list, change the copy, assign it back, then call actions.changed(). A null or read-only
 * draft stops every entry point except toggleNpc and bulkScope.
 */
package com.draterel.core.shop.admin;

import com.draterel.core.shop.view.ShopText;
import com.draterel.core.ui.itempicker.ItemPicker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens the item picker for each pick target and applies its result via
 * {@link #picked}; also drives the NPC link pane and bulk pricing.
 */
public final class ShopPickActions {

    /**
     * Shared context supplying the state, the viewer and the console permission used below.
     */
    private final AdminContext c;
    private final ItemPicker picker;
    private final ShopActions actions;

    public ShopPickActions(AdminContext ctx, ItemPicker picker, ShopActions actions) {
        this.c = ctx;
        this.picker = picker;
        this.actions = actions;
    }

    private AdminState s() {
        return c.s;
    }

    // ---- picker entry points ------------------------------------------------------

    public void openPicker(AdminState.Pick target) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        s().closeOverlays();
        ItemPicker.Request req;
        switch (target) {
            case ADD -> {
                // Marks each non-command item already in the offer, keyed by trimmed id, so the
                // picker can note it; duplicate ids collapse into one entry. The preselection is
                // empty, so ids already offered can still be picked again.
                Map<String, String> notes = new LinkedHashMap<>();
                for (ShopDraft.Item it : d.items) {
                    if (!it.command && !it.id.isBlank()) {
                        notes.put(it.id.trim(), AdminText.t("pick.in_offer"));
                    }
                }
                // The confirm label follows the count: 0 gives the plain label, 1 the singular
                // one, and 3 gives add_n with 3. The extra button returns an EXTRA result, which
                // picked routes to addCommand.
                req = ItemPicker.Request.multi(AdminText.t("pick.add_title"), AdminText.t("pick.add_sub"), Set.of())
                        .withNotes(notes)
                        .withConfirm(n -> n == 0 ? AdminText.t("pick.add_ok")
                                : n == 1 ? AdminText.t("pick.add_n_one")
                                : AdminText.t("pick.add_n", n))
                        .withExtra(AdminText.t("pick.add_command"));
            }
            case ITEM_ID -> {
                // With no selected item the picker is not opened and the recorded pick stays as it
                // was.
                ShopDraft.Item it = d.item(s().selItem);
                if (it == null) {
                    return;
                }
                req = ItemPicker.Request.single(AdminText.t("pick.item_title"),
                        AdminText.t("pick.item_sub", AdminText.itemName(it, c.viewer)), it.id.trim());
            }
            // A clear option is passed only when an icon is set; a blank icon passes null.
            case ICON -> req = ItemPicker.Request.single(AdminText.t("pick.icon_title"),
                            AdminText.t("pick.icon_sub"), d.icon.trim())
                    .withClear(d.icon.isBlank() ? null : AdminText.t("pick.no_icon"));
            case WHITE -> req = ItemPicker.Request.multi(AdminText.t("pick.white_title"),
                    AdminText.t("pick.multi_sub"), new HashSet<>(d.white));
            case BLACK -> req = ItemPicker.Request.multi(AdminText.t("pick.black_title"),
                    AdminText.t("pick.black_sub"), new HashSet<>(d.black));
            case FIX -> {
                Set<String> have = new HashSet<>();
                for (ShopDraft.FixRow r : d.fixed) {
                    have.add(r.id.trim());
                }
                req = ItemPicker.Request.multi(AdminText.t("pick.fix_title"), AdminText.t("pick.fix_sub"), have);
            }
            // Targets without a case, such as NONE, open nothing and leave the recorded pick
            // untouched.
            default -> {
                return;
            }
        }
        // Recorded only once a request exists, so picked can route the result back to this target.
        s().pick = target;
        picker.open(req);
    }

    public void picked(ItemPicker.Result r) {
        AdminState.Pick target = s().pick;
        // CHANGED and NONE are intermediate results that keep the target recorded. Any other kind
        // ends the pick, and the reset below runs before the draft checks, so a CLOSED result or a
        // lost draft still clears it.
        if (r.kind() == ItemPicker.Kind.CHANGED || r.kind() == ItemPicker.Kind.NONE) {
            return;
        }
        s().pick = AdminState.Pick.NONE;
        ShopDraft d = s().draft;
        if (d == null || d.readOnly() || r.kind() == ItemPicker.Kind.CLOSED) {
            return;
        }
        switch (target) {
            case ADD -> {
                if (r.kind() == ItemPicker.Kind.EXTRA) {
                    addCommand(d);
                } else if (r.kind() == ItemPicker.Kind.CONFIRMED) {
                    addItems(d, r.ids());
                }
            }
            case ITEM_ID -> {
                if (r.kind() != ItemPicker.Kind.PICKED) {
                    return;
                }
                ShopDraft.Item it = d.item(s().selItem);
                if (it == null) {
                    return;
                }
                // The item is copied and only its id replaced, keeping its key it.k, so
                // replaceItem receives a new object rather than an edited one.
                actions.replaceItem(it.k, x -> {
                    ShopDraft.Item y = x.copy();
                    y.id = r.id();
                    return y;
                });
            }
            case ICON -> {
                if (r.kind() == ItemPicker.Kind.PICKED) {
                    d.icon = r.id();
                } else if (r.kind() == ItemPicker.Kind.CLEARED) {
                    d.icon = "";
                } else {
                    return;
                }
                actions.changed();
            }
            case WHITE, BLACK -> {
                if (r.kind() != ItemPicker.Kind.CONFIRMED) {
                    return;
                }
                // Merges by appending: existing order is kept, new ids follow in pick order and
                // duplicates are skipped. Ids left unticked in the picker are not removed, e.g.
                // white [a,b] with picks [b,c] becomes [a,b,c].
                List<String> list = new ArrayList<>(target == AdminState.Pick.WHITE ? d.white : d.black);
                for (String id : r.ids()) {
                    if (!list.contains(id)) {
                        list.add(id);
                    }
                }
                if (target == AdminState.Pick.WHITE) {
                    d.white = list;
                } else {
                    d.black = list;
                }
                actions.changed();
            }
            case FIX -> {
                if (r.kind() != ItemPicker.Kind.CONFIRMED) {
                    return;
                }
                addFixRows(d, r.ids());
            }
            default -> { }
        }
    }

    /** {@code FIX} apply: each pick becomes a fixed row; a non-empty whitelist
     *  also receives the picked item. */
    private void addFixRows(ShopDraft d, List<String> ids) {
        // Each picked id becomes a new row with a fresh "f" key; existing rows are not checked for
        // the same id.
        List<ShopDraft.FixRow> rows = new ArrayList<>(d.fixed);
        List<String> white = new ArrayList<>(d.white);
        for (String id : ids) {
            ShopDraft.FixRow r = new ShopDraft.FixRow();
            r.k = d.nextKey("f");
            r.id = id;
            rows.add(r);
            // An empty whitelist stays empty; a non-empty one gains each picked id once, e.g. [a]
            // with picks [b,b] becomes [a,b].
            if (!white.isEmpty() && !white.contains(id)) {
                white.add(id);
            }
        }
        d.fixed = rows;
        d.white = white;
        actions.changed();
    }

    /** Adds the picked items, selects the first, resets the item search and
     *  returns to OFFER. */
    private void addItems(ShopDraft d, List<String> ids) {
        // An empty confirmation changes nothing, including the tab and the search.
        if (ids.isEmpty()) {
            return;
        }
        List<ShopDraft.Item> items = new ArrayList<>(d.items);
        String first = null;
        for (String id : ids) {
            ShopDraft.Item it = new ShopDraft.Item();
            it.k = d.nextKey("i");
            it.id = id;
            items.add(it);
            // Keeps the key of the first new item so the selection lands on it.
            if (first == null) {
                first = it.k;
            }
        }
        d.items = items;
        s().selItem = first;
        // The item search text and category filter are reset, with itemPushQuery set, once new
        // items are added.
        s().itemQuery = "";
        s().itemPushQuery = true;
        s().itemCat = null;
        s().tab = AdminState.Tab.OFFER;
        actions.changed();
        s().status(ids.size() == 1 ? AdminText.t("status.added_one")
                : AdminText.t("status.added", ids.size()), "#d4af6a");
    }

    private void addCommand(ShopDraft d) {
        ShopDraft.Item it = new ShopDraft.Item();
        it.k = d.nextKey("i");
        it.command = true;
        // A new command item runs as server only when the viewer may use the console.
        it.runAsServer = c.mayConsole();
        // The default icon id is used only when it exists; otherwise the id starts blank.
        it.id = ShopText.exists("Deco_Scroll") ? "Deco_Scroll" : "";
        List<ShopDraft.Item> items = new ArrayList<>(d.items);
        items.add(it);
        d.items = items;
        s().selItem = it.k;
        s().tab = AdminState.Tab.OFFER;
        actions.changed();
    }

    // ---- NPC link ----------------------------------------------------------------

    public void openNpcPane() {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly() || !NpcLinks.available()) {
            return;
        }
        s().closeOverlays();
        // The picker is closed as well, since it is not among the overlays closed above.
        picker.close();
        s().npcPane = true;
        // Works on an ordered copy, so toggles leave the draft untouched until applyNpcs.
        s().npcSel = new LinkedHashSet<>(d.npcs);
        s().npcQuery = "";
        s().npcPage = 0;
        s().npcPushQuery = true;
    }

    public void toggleNpc(String citizenId) {
        NpcLinks.Npc npc = NpcLinks.find(citizenId, c.viewer);
        // Unknown or locked NPCs cannot be toggled in or out.
        if (npc == null || npc.locked()) {
            return;
        }
        // remove returns false when the id was absent, so the same call both removes and decides
        // whether to add.
        if (!s().npcSel.remove(citizenId)) {
            s().npcSel.add(citizenId);
        }
    }

    public void applyNpcs() {
        ShopDraft d = s().draft;
        // The pane closes even when the draft is null or read-only.
        s().npcPane = false;
        if (d == null || d.readOnly()) {
            return;
        }
        List<String> next = new ArrayList<>(s().npcSel);
        // Comparison is order-sensitive; an identical list does not mark the draft changed.
        if (next.equals(d.npcs)) {
            return;
        }
        d.npcs = next;
        actions.changed();
    }

    // ---- bulk pricing --------------------------------------------------------------

    public void openBulk() {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly() || d.items.isEmpty()) {
            return;
        }
        s().closeOverlays();
        picker.close();
        s().bulk = true;
        // Every opening resets scope, percent, rounding and the sell flag to these defaults.
        s().bulkScope = null;
        s().bulkPct = "10";
        s().bulkRound = ShopAdminModel.Rounding.ROUND;
        s().bulkSell = false;
    }

    public void bulkScope(int index) {
        List<String> cats = BulkView.scopes(c);
        // index is 1-based into the scope list; 0 or out of range clears the scope. With scopes
        // [Tools, Food], 2 selects Food and 3 gives null.
        s().bulkScope = (index <= 0 || index > cats.size()) ? null : cats.get(index - 1);
    }

    /** Rescales the scoped offers and closes. An invalid percent or a change
     *  that would alter no price is blocked. */
    public void applyBulk() {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        // A percent that does not parse yields null and the pane stays open.
        Integer pct = ShopAdminModel.percent(s().bulkPct);
        if (pct == null) {
            return;
        }
        // The preview uses the same scope, percent and rounding as the apply below, but not the
        // sell flag.
        int changedPrices = ShopAdminModel.changedCount(
                ShopAdminModel.preview(d.items, s().bulkScope, pct, s().bulkRound));
        if (changedPrices == 0) {
            return;  // nothing would change
        }
        d.items = ShopAdminModel.applyPrices(d.items, s().bulkScope, pct, s().bulkRound, s().bulkSell);
        s().bulk = false;
        actions.changed();
        // Adds a plus sign to positive values only: 10 shows "+10", -5 shows "-5".
        String signed = (pct > 0 ? "+" : "") + pct;
        s().status(changedPrices == 1
                ? AdminText.t("status.bulk_one", signed)
                : AdminText.t("status.bulk", changedPrices, signed), "#d4af6a");
    }
}
