package com.draterel.core.ui.itempicker;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.shop.view.ShopUi;
import com.draterel.core.ui.RowFit;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared builder functions for the item picker page.
 *
 * <ul>
 *   <li>{@link #head} — title bar (title + subtitle + search)</li>
 *   <li>{@link #groups} — group-chip rows</li>
 *   <li>{@link #tiles} — the 15-slot icon grid; the caller builds the tile states</li>
 *   <li>{@link #footer} — pagination, optional clear-all, optional extra and the confirm button</li>
 * </ul>
 *
 * <p>The group-chip labels are fed from {@link ItemGroup} translation keys and wrap into a second
 * row ({@code #IpGRow1}) when they do not fit into one. The control IDs live here, so the pages
 * using the picker do not duplicate element names.
 */
final class ItemPickerView {

    /** Tiles per row in the .ui grid (columns). */
    private static final int TILE_COLS = 3;
    /** Tile rows in the .ui grid (15/3 = 5). */
    private static final int TILE_ROWS = 5;

    /** Group chips per row. */
    static final int GROUP_ROW_SLOTS = 11;
    /** Available width of a group-chip row in px. */
    static final int GROUP_ROW_WIDTH = 736;
    /**
     * Row height and gap of the chip rows; two rows give 24 + 4 + 24 = 52 px, the container height
     * that groups sets.
     */
    private static final int GROUP_ROW_HEIGHT = 24;
    private static final int GROUP_ROW_GAP = 4;

    private ItemPickerView() {}

    /**
     * Every caption goes through CoreI18n, so the chip labels and their widths follow the active
     * language.
     */
    static String t(String key, Object... args) { return CoreI18n.getInstance().get(key, args); }

    /** Hides the whole page. */
    static void hidden(UICommandBuilder ui) {
        ui.set("#IpRoot.Visible", false);
    }

    /** Shows the page and sets the static captions. */
    static void head(UICommandBuilder ui, String title, String subtitle) {
        ui.set("#IpRoot.Visible", true);
        ui.set("#IpTitle.Text", title != null ? title : "");
        ui.set("#IpSub.Text", subtitle != null ? subtitle : "");
        ui.set("#IpSearch.PlaceholderText", t("itempicker.search"));
    }

    static void query(UICommandBuilder ui, String query) {
        ui.set("#IpSearch.Value", query != null ? query : "");
    }

    static void count(UICommandBuilder ui, int hits) {
        // Exactly one hit uses the singular key, which takes no argument; every other count,
        // including 0, goes through the plural key.
        ui.set("#IpCount.Text", hits == 1 ? t("itempicker.hits_one") : t("itempicker.hits", hits));
    }

    /** Slot assignment for the vanilla group order — computed the same way {@link #groups} shows
     *  it, so the page builder and the event binding derive it from one place
     *  (index = {@link ItemGroup} ordinal, value = chip slot or -1). */
    static int[] groupSlots() {
        List<String> labels = new ArrayList<>();
        for (ItemGroup g : ItemGroup.values()) labels.add(t(g.key()));
        return groupSlots(labels);
    }

    /**
     * Slot assignment for the given chip labels —
     * {@code result[i] = on-screen chip position or -1}. Each row is limited to
     * {@link #GROUP_ROW_SLOTS} chips and {@link #GROUP_ROW_WIDTH} px.
     */
    static int[] groupSlots(List<String> labels) {
        List<Integer> widths = new ArrayList<>();
        for (String l : labels) {
            widths.add(pillWidth(l));
        }
        // The result is indexed like labels, so its order must follow ItemGroup.values() when
        // groups and bind look it up by ordinal.
        return RowFit.slots(widths, GROUP_ROW_WIDTH, 0, GROUP_ROW_SLOTS, GROUP_ROW_SLOTS);
    }

    /**
     * Fills the group-chip rows; unused slots are hidden. The active chip gets its gold label
     * and marker, all others stay gray. Each chip is resized to its label width. The second row
     * is only shown when the slots spill over into it.
     */
    static void groups(UICommandBuilder ui, ItemGroup active, int[] slots) {
        ItemGroup[] all = ItemGroup.values();
        // Covers two rows of 11, so 22 slots. A slot value of 22 or more throws here, and slots
        // must hold at least one entry per ItemGroup.
        boolean[] used = new boolean[GROUP_ROW_SLOTS * 2];
        for (int i = 0; i < all.length; i++) {
            // A group mapped to -1 gets no chip here and no binding in bind.
            if (slots[i] < 0) continue;
            used[slots[i]] = true;
            String s = "#IpG" + slots[i];
            String label = t(all[i].key());
            boolean on = all[i] == active;
            ui.set(s + ".Visible", true);
            ui.set(s + " #IpPLabel.Text", label);
            ui.set(s + " #IpPLabel.Style.TextColor", on ? "#e9d3a0" : "#938f86");
            ui.set(s + " #IpPOn.Visible", on);
            // Height 24 matches GROUP_ROW_HEIGHT; only the width follows the label.
            ShopUi.size(ui, s, pillWidth(label), 24);
        }
        // Every slot not claimed in this call is hidden, so a chip shown by an earlier render does
        // not stay visible.
        for (int s = 0; s < used.length; s++) {
            if (!used[s]) ui.set("#IpG" + s + ".Visible", false);
        }
        // Show the second row (and its gap) only when it is used, and size the container to
        // one or two rows accordingly.
        boolean second = RowFit.rowsUsed(slots, GROUP_ROW_SLOTS, GROUP_ROW_SLOTS) > 1;
        ui.set("#IpGRowGap.Visible", second);
        ui.set("#IpGRow1.Visible", second);
        Anchor a = new Anchor();
        // One row is 24 px. Two rows are 24 + 4 px gap + 24 = 52 px.
        a.setHeight(Value.of(second ? 52 : 24));
        ui.setObject("#IpGroups.Anchor", a);
    }

    /**
     * Chip width for a note caption: 7 px per char + 14 px framing, at least 30 px.
     */
    static int chipWidth(String text) {
        int len = text == null ? 0 : text.length();
        // Example: "Rare" has 4 chars, so 14 + 28 = 42 px. Null or empty text gives the 30 px
        // minimum.
        return Math.max(30, 14 + (int) Math.ceil(len * 7.0));
    }

    /**
     * Group-pill width from the translated label: ~7.4 px per char + 22 px padding, at least
     * 40 px so short labels keep a tap target.
     */
    static int pillWidth(String text) {
        int len = text == null ? 0 : text.length();
        // Example: "Tools" gives 22 + ceil(37.0) = 59 px. A 2-char label gives 22 + 15 = 37 px,
        // raised to 40. The length counts UTF-16 chars.
        return Math.max(40, 22 + (int) Math.ceil(len * 7.4));
    }

    // ------------------------------------------------------------------------------------------
    // Icon grid — one tile per shown item
    // ------------------------------------------------------------------------------------------

    /**
     * One tile's display content. The caller resolves {@code name}, {@code note}
     * ({@code null} or empty shows no note) and the {@code state}; this class only writes
     * captions and visibilities.
     */
    record Tile(String id, String name, String note, boolean noteGold, ItemPickerModel.TileState state, boolean multi) {}

    static void tiles(UICommandBuilder ui, List<Tile> tiles, boolean noHits) {
        // All 15 slots are written on every call; tiles past index 14 are neither shown nor bound.
        for (int i = 0; i < TILE_COLS * TILE_ROWS; i++) {
            String s = "#IpT" + i;
            boolean used = i < tiles.size();
            ui.set(s + " #IpTBtn.Visible", used);
            if (used) tile(ui, s, tiles.get(i));
        }
        // A row is shown when its first index r * 3 is below the tile count. For example, 7 tiles
        // show rows 0, 1 and 2 (first indexes 0, 3, 6).
        for (int r = 0; r < TILE_ROWS; r++) ui.set("#IpTRow" + r + ".Visible", r * TILE_COLS < tiles.size());
        ui.set("#IpEmpty.Visible", noHits);
        if (noHits) ui.set("#IpEmpty.Text", t("itempicker.no_hits"));
    }

    private static void tile(UICommandBuilder ui, String s, Tile tile) {
        ShopUi.icon(ui, s + " #IpTIcon", tile.id());
        ui.set(s + " #IpTName.Text", tile.name());
        ui.set(s + " #IpTId.Text", tile.id());

        boolean note = tile.note() != null && !tile.note().isEmpty();
        ui.set(s + " #IpTNoteGap.Visible", note);
        // The chip is written even without a note, with empty text; only its gap and resize depend
        // on the note.
        ShopUi.chip(ui, s + " #IpTNote", note ? tile.note() : "",
                tile.noteGold() ? "#e9d3a0" : "#938f86", tile.noteGold() ? "#8a7444ff" : "#2a3240ff");
        // Note chip sized to its label width like the group pills.
        if (note) ShopUi.size(ui, s + " #IpTNote", chipWidth(tile.note()), 15);

        // Tile state: only visibility flags are set here.
        ItemPickerModel.TileState st = tile.state();
        // Any state other than NORMAL shows the selection frame; ALREADY also dims the tile.
        boolean on = st != ItemPickerModel.TileState.NORMAL;
        ui.set(s + " #IpTSel.Visible", on);
        ui.set(s + " #IpTDim.Visible", st == ItemPickerModel.TileState.ALREADY);
        // The checkbox pair appears only in multi mode, and then exactly one of on or off is
        // visible.
        ui.set(s + " #IpTChkOn.Visible", tile.multi() && on);
        ui.set(s + " #IpTChkOff.Visible", tile.multi() && !on);
    }

    // ------------------------------------------------------------------------------------------
    // Footer — pager, clear-all, extra, confirm
    // ------------------------------------------------------------------------------------------

    static void footer(UICommandBuilder ui, String hint, int page, int pages,
                        String clearLabel, String extraLabel, String okLabel, boolean okEnabled) {
        ui.set("#IpFoot.Text", hint != null ? hint : "");

        // page is zero-based and shown as page + 1 of pages. With one page or fewer, the pager
        // stays hidden and its buttons are left untouched.
        boolean paged = pages > 1;
        ui.set("#IpPager.Visible", paged);
        if (paged) {
            // Each arrow has an inactive twin; exactly one of each pair is visible at the first
            // and last page.
            ui.set("#IpPrev.Visible", page > 0);
            ui.set("#IpPrevOff.Visible", page <= 0);
            ui.set("#IpNext.Visible", page < pages - 1);
            ui.set("#IpNextOff.Visible", page >= pages - 1);
            ui.set("#IpPage.Text", t("itempicker.page", page + 1, pages));
        }

        // Only null hides the button and its gap; an empty label still shows an empty button.
        boolean clear = clearLabel != null;
        ui.set("#IpClear.Visible", clear);
        ui.set("#IpClearGap.Visible", clear);
        if (clear) ui.set("#IpClear.Text", clearLabel);

        boolean extra = extraLabel != null;
        ui.set("#IpExtra.Visible", extra);
        ui.set("#IpExtraGap.Visible", extra);
        if (extra) ui.set("#IpExtra.Text", extraLabel);

        // The enabled and disabled confirm are separate elements, and the label goes to whichever
        // one is visible.
        boolean ok = okLabel != null;
        ui.set("#IpOk.Visible", ok && okEnabled);
        ui.set("#IpOkOff.Visible", ok && !okEnabled);
        if (ok) if (okEnabled) ui.set("#IpOk.Text", okLabel); else ui.set("#IpOkOffLabel.Text", okLabel);
    }

    // ------------------------------------------------------------------------------------------
    // Event bindings
    // ------------------------------------------------------------------------------------------

    static void bind(UIEventBuilder events, String actionKey, String valueKey,
                      List<Tile> tiles, int page, int pages, boolean clear, boolean extra, boolean ok,
                      int[] groupSlots) {
        // Search sends "ip:q" together with the current field value under valueKey.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#IpSearch",
                EventData.of(actionKey, "ip:q").append(valueKey, "#IpSearch.Value"), false);

        click(events, actionKey, "#IpClose", "close");

        ItemGroup[] all = ItemGroup.values();
        for (int i = 0; i < all.length; i++) {
            // The payload carries the enum constant name, so renaming a constant changes the
            // action string. The slots must be the same ones passed to groups, or clicks land on
            // the wrong chip.
            if (groupSlots[i] >= 0) click(events, actionKey, "#IpG" + groupSlots[i] + " #IpPBtn", "g:" + all[i].name());
        }

        // The same 15-tile limit as tiles applies, and each tile sends its item id.
        for (int i = 0; i < tiles.size() && i < TILE_COLS * TILE_ROWS; i++) {
            click(events, actionKey, "#IpT" + i + " #IpTBtn", "t:" + tiles.get(i).id());
        }

        // These conditions mirror footer, so only visible arrows are bound; the Off twins never
        // send anything.
        if (pages > 1) {
            if (page > 0) click(events, actionKey, "#IpPrev", "prev");
            if (page < pages - 1) click(events, actionKey, "#IpNext", "next");
        }
        if (clear) click(events, actionKey, "#IpClear", "clear");
        if (extra) click(events, actionKey, "#IpExtra", "extra");
        // Only #IpOk is bound; #IpOkOff sends nothing.
        if (ok) click(events, actionKey, "#IpOk", "ok");
    }

    private static void click(UIEventBuilder events, String actionKey, String selector, String action) {
        // Every action goes under actionKey with an "ip:" prefix.
        events.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of(actionKey, "ip:" + action), false);
    }
}
