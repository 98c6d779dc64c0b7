package com.draterel.core.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the mod catalog surface: the grouped tiles (core tools first, then the
 * installed mods) and their empty state, into {@code #ModList}. Events on the
 * dynamic tiles are handed back as explicit bindings.
 */
final class HubModsView {

    static final String LIST = "#ModList";

    /** Binds the open click of the button element {@code selector} to the entry key. */
    record Bound(String selector, String key) {}

    private HubModsView() {}

    /**
     * Builds the list. Returns the active bindings for the current filter/search.
     * {@code anyTile} is false when there is no tile at all; when it is true the list
     * can still be empty because a filter or search cancels out every tile.
     */
    static List<Bound> render(UICommandBuilder ui, List<HubModel.Tile> core,
                              List<HubModel.Tile> mods, String query, boolean anyTile) {
        // Clearing first restarts the child indexes at 0, which every selector below relies on.
        ui.clear(LIST);
        List<Bound> bound = new ArrayList<>();
        // Empty groups append nothing, so the child index counts only appended elements.
        int child = 0;
        // Core tools are appended before mods, so they take the lower child indexes.
        child = group(ui, child, HubText.t("group.core"), core, bound);
        child = group(ui, child, HubText.t("group.mods"), mods, bound);
        // Nothing appended means both groups were empty after filtering.
        boolean empty = child == 0;
        ui.set("#ModsEmpty.Visible", empty);
        if (empty) {
            // A whitespace-only query counts as no query. A query takes priority over the filter
            // and no-mods messages.
            String q = query == null ? "" : query.trim();
            ui.set("#ModsEmpty.Text", !q.isEmpty()
                    ? HubText.t("no_hits", q)
                    : HubText.t(anyTile ? "no_filter_hits" : "no_mods"));
        }
        return bound;
    }

    private static int group(UICommandBuilder ui, int child, String head,
                             List<HubModel.Tile> tiles, List<Bound> bound) {
        // An empty group adds no header, so its child indexes go to the next group.
        if (tiles.isEmpty()) return child;
        ui.append(LIST, HubUi.HEAD);
        // The header is the element just appended. Example: with no core tiles, the mods header is
        // #ModList[0] and its first row is #ModList[1].
        String h = LIST + "[" + child + "] ";
        ui.set(h + "#HdLabel.Text", head);
        HubUi.size(ui, h + "#HdLabel", HealthModel.labelWidth(head, 10.0, 4), 18);
        ui.set(h + "#HdCount.Text", String.valueOf(tiles.size()));
        child++;
        for (List<HubModel.Tile> row : HubModel.rows(tiles, HubModel.TILES_PER_ROW)) {
            ui.append(LIST, HubUi.ROW);
            String r = LIST + "[" + child + "] ";
            for (int k = 0; k < row.size(); k++) {
                // Slot selector, e.g. "#ModList[1] #T0". Its button is the same id with "Btn"
                // appended.
                String t = r + "#T" + k;
                tile(ui, t, row.get(k));
                bound.add(new Bound(t + "Btn", row.get(k).key()));
            }
            child++;
        }
        return child;
    }

    private static void tile(UICommandBuilder ui, String t, HubModel.Tile tile) {
        ui.set(t + ".Visible", true);
        boolean off = !tile.hasWindow();
        ui.set(t + "Warn.Visible", tile.warn());
        // A locked warning replaces the off marker, so only one of the two shows.
        ui.set(t + "Off.Visible", off && !tile.warn());
        ui.set(t + "FillOff.Visible", off);
        ui.set(t + "Dim.Visible", off);
        String icon = HubIcons.icon(tile.modKey());
        ui.set(t + "Icon.Visible", icon != null);
        if (icon != null) ui.set(t + "Icon.ItemId", icon);
        ui.set(t + "Name.Text", HubText.name(tile));
        // An off tile is dimmed as a whole - including its name, the brightest text.
        ui.set(t + "Name.Style.TextColor", off ? HubUi.MUTED : HubUi.TEXT);
        ui.set(t + "Desc.Text", HubText.desc(tile));
        ui.set(t + "Ver.Text", version(tile));
        String fill = off ? HubUi.FILL_OFF : HubUi.FILL;
        // Chip priority: locked first, then needs-config, then open.
        if (tile.warn()) {
            HubUi.chip(ui, t + "Chip", HubText.t("chip.locked"),
                    HubUi.BAD, HubUi.BAD_LINE, fill);
        } else if (off) {
            HubUi.chip(ui, t + "Chip", HubText.t("chip.config"),
                    HubUi.FAINT, HubUi.LINE, fill);
        } else {
            HubUi.chip(ui, t + "Chip", HubText.t("chip.open"),
                    HubUi.CHAMPAGNE, HubUi.GOLD_DIM, fill);
        }
    }

    private static String version(HubModel.Tile tile) {
        // A missing or blank version shows as "?". Mods get a "v" prefix, e.g. "1.2" becomes
        // "v1.2".
        String v = tile.version() != null && !tile.version().isBlank() ? tile.version() : "?";
        return tile.kind() == HubModel.Kind.CORE_TOOL
                ? HubText.t("core_version", v)
                : "v" + v;
    }
}
