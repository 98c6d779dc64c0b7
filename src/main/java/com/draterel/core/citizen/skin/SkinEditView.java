/*
 * Renders the NPC skin editor page by writing property values into a UICommandBuilder and
 * returning Bindings that pair element selectors with action strings. render reads one Frame and
 * computes the list of changed categories once with SkinEditModel.changed. That list is passed to
 * the tabs, pills, category head and footer, so their counts and dirty markers agree. Depending on
 * state.templates() it fills either the edit pane (pills, category head, option grid, colors) or
 * the templates pane, never both; header, stage, tabs and footer always run. Element ids are built
 * from slot indexes, and every slot beyond the supplied data is hidden.
 */
package com.draterel.core.citizen.skin;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.ui.RowFit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class SkinEditView {

    public static final String DOC = "Pages/CitizenAdmin/NpcSkin.ui";

    /**
     * The 28 option slots at 4 per row give the 7 rows that grid toggles as #GRow0 to #GRow6.
     */
    static final int TILE_SLOTS = 28;
    static final int TILE_COLS = 4;
    /**
     * The 50 swatch slots at 25 per row give the two rows #SRow0 and #SRow1 toggled in colors.
     */
    static final int SWATCH_SLOTS = 50;
    static final int SWATCHES_PER_ROW = 25;
    /**
     * Total pill slots and the number of them on the first row, both handed to RowFit together
     * with the row width below.
     */
    static final int PILL_SLOTS = 8;
    static final int PILL_ROW1_SLOTS = 4;
    static final int PILL_ROW_WIDTH = 742;
    private static final int PILL_GAP = 6;
    static final int TAG_SLOTS = 3;
    /**
     * Width budget of the dirty box in the footer; tagsShown subtracts the dot, the heading and
     * the "+N" label from it.
     */
    static final int DIRTY_BOX = 488;
    private static final int DIRTY_DOT = 15;
    private static final int MORE_LABEL = 40;
    private static final int TAG_GAP = 6;
    /**
     * Player tiles sit 4 per row and NPC tiles 3 per row, as the row toggles in templates show;
     * recent looks fill a single row.
     */
    static final int PLAYER_SLOTS = 8;
    static final int NPC_SLOTS = 6;
    static final int RECENT_SLOTS = 3;

    /**
     * Colours are RGBA hex strings whose alpha is already ff, so opaque passes them through
     * unchanged.
     */
    private static final String CHAMPAGNE = "#e9d3a0ff";
    private static final String TEXT = "#eef0f4ff";
    private static final String BODY_TEXT = "#c9c4baff";
    private static final String MUTED = "#938f86ff";
    private static final String OFF = "#3a4456ff";
    private static final String OFF_ARROW = "#2a3240ff";
    private static final String GOLD = "#c9a45cff";
    private static final String OK = "#43c98bff";
    private static final String WARN = "#e0a23cff";
    private static final String BAD = "#f18da0ff";

    /**
     * Status dot textures, picked in header by StatusKind alongside the matching text colour.
     */
    private static final String DOT_OK = "Pages/CoreAdmin/hub-dot-ok.png";
    private static final String DOT_WARN = "Pages/CoreAdmin/hub-dot-warn.png";
    private static final String DOT_BAD = "Pages/CoreAdmin/hub-dot-bad.png";

    /**
     * A group with at most this many categories also shows a hint naming the other area tabs.
     */
    static final int HINT_MAX_PILLS = 3;

    private SkinEditView() {
    }

    /**
     * Each kind selects both a text colour and a dot texture in header.
     */
    public enum StatusKind {OK, WARN, BAD}

    /**
     * A null status, or one whose text is null or blank, hides the status box entirely.
     */
    public record Status(String text, StatusKind kind) {
    }

    /**
     * ref becomes the argument of the "pl:" action; distance is shown as given.
     */
    public record PlayerTile(String ref, String name, String distance, boolean selected) {
    }

    /**
     * Only the first three bars are painted; missing ones fall back to a dark default colour.
     */
    public record LookTile(String ref, String name, String sub, List<String> bars, boolean selected) {
    }

    /**
     * Apart from the templates pane, the footer also reads npcName for its ask and clean-hint
     * texts, so this record must be non-null even outside templates mode.
     */
    public record Templates(
            List<PlayerTile> players,
            List<LookTile> npcs,
            int npcPage,
            int npcPages,
            List<LookTile> recent,
            boolean loadEnabled,
            String npcName
    ) {
    }

    /**
     * names maps a lookup key to display text; colors treats a null result, or one equal to the
     * key, as an untranslated key. resetSearch clears the search field, which otherwise keeps what
     * was typed.
     */
    public record Frame(
            SkinEditState state,
            SkinCatalog catalog,
            UnaryOperator<String> names,
            String subtitle,
            String access,
            Status status,
            boolean stageShown,
            boolean canApply,
            Templates templates,
            boolean resetSearch
    ) {
    }

    /**
     * Actions are a command word, optionally followed by a colon and an argument, for example
     * "optPage:2" or "cat:" plus a category id.
     */
    public record Binding(String selector, String action) {
    }

    /**
     * Returns only the bindings for elements that are active in this frame, so disabled arrows,
     * the disabled apply button and unavailable undo get no binding.
     */
    public static List<Binding> render(UICommandBuilder ui, Frame frame) {
        List<Binding> bindings = new ArrayList<>();
        SkinEditState state = frame.state();
        // Computed once here and shared, so the tab counts, pill dots, category head and footer
        // all use the same set.
        List<SkinCategory> changed = SkinEditModel.changed(frame.catalog(), state.draft(), state.saved());

        header(ui, frame);
        stage(ui, frame, bindings);
        tabs(ui, state, changed, bindings);

        // Exactly one of the two panes is visible at a time.
        ui.set("#EditPane.Visible", !state.templates());
        ui.set("#TplPane.Visible", state.templates());

        if (state.templates()) {
            templates(ui, frame, bindings);
        } else {
            pills(ui, state, changed, bindings);
            categoryHead(ui, frame, changed, bindings);
            grid(ui, frame, bindings);
            colors(ui, frame, bindings);
        }

        footer(ui, frame, changed, bindings);
        return bindings;
    }

    /**
     * Swaps the live load button for its disabled look-alike. It is public and separate from
     * render, and templates also calls it during a full render.
     */
    public static void renderLoadButton(UICommandBuilder ui, boolean enabled) {
        ui.set("#LoadBtn.Visible", enabled);
        ui.set("#LoadOff.Visible", !enabled);
    }

    private static void header(UICommandBuilder ui, Frame frame) {
        ui.set("#Title.Text", SkinText.t("title"));
        ui.set("#Subtitle.Text", frame.subtitle());
        ui.set("#Access.Text", frame.access());
        Status status = frame.status();
        // Null-safe check: the record, its text and a blank text all lead to hiding the box.
        boolean shown = status != null && status.text() != null && !status.text().isBlank();
        ui.set("#StatusBox.Visible", shown);
        if (shown) {
            ui.set("#StatusText.Text", status.text());
            ui.set("#StatusText.Style.TextColor", switch (status.kind()) {
                case OK -> OK;
                case WARN -> WARN;
                case BAD -> BAD;
            });
            texture(ui, "#StatusDot", switch (status.kind()) {
                case OK -> DOT_OK;
                case WARN -> DOT_WARN;
                case BAD -> DOT_BAD;
            });
        }
    }

    /**
     * Lays out the preview stage: the "live" chip is anchored 12 from the top-left and the "only
     * you" chip 12 from the top-right. Each chip is sized to its label, e.g. a 4-character label
     * gives max(40, ceil(14 + 4 * 7.6)) = 45.
     */
    private static void stage(UICommandBuilder ui, Frame frame, List<Binding> bindings) {
        ui.set("#StageNone.Visible", !frame.stageShown());
        ui.set("#StageNone.Text", SkinText.t("stage.none"));

        String live = SkinText.t("stage.live");
        String only = SkinText.t("stage.only_you");
        ui.set("#ChipLiveLabel.Text", live);
        ui.set("#ChipOnlyLabel.Text", only);
        box(ui, "#ChipLive", 12, 12, null, chipWidth(live), 17);
        box(ui, "#ChipOnly", null, 12, 12, chipWidth(only), 17);

        boolean head = frame.state().head();
        ui.set("#ZoomFullLabel.Text", SkinText.t("zoom.full"));
        ui.set("#ZoomHeadLabel.Text", SkinText.t("zoom.head"));
        // Only the active zoom mode shows its highlight, and its label takes the accent colour
        // while the other label is muted.
        ui.set("#ZoomFullOn.Visible", !head);
        ui.set("#ZoomHeadOn.Visible", head);
        ui.set("#ZoomFullLabel.Style.TextColor", head ? MUTED : CHAMPAGNE);
        ui.set("#ZoomHeadLabel.Style.TextColor", head ? CHAMPAGNE : MUTED);

        ui.set("#StageHint.Text", SkinText.t("stage.hint"));
        ui.set("#MySkinBtn.Text", SkinText.t("btn.my_skin"));
        ui.set("#RandomBtn.Text", SkinText.t("btn.random"));
        ui.set("#BaseBtn.Text", SkinText.t("btn.base"));

        bindings.add(new Binding("#ZoomFull", "zoom:full"));
        bindings.add(new Binding("#ZoomHead", "zoom:head"));
        bindings.add(new Binding("#MySkinBtn", "mine"));
        bindings.add(new Binding("#RandomBtn", "random"));
        bindings.add(new Binding("#BaseBtn", "base"));
    }

    /**
     * Tab ids follow Group.values() order, so #Tab0 is the first enum constant; reordering the
     * enum reorders the tabs and their bindings.
     */
    private static void tabs(UICommandBuilder ui, SkinEditState state, List<SkinCategory> changed, List<Binding> bindings) {
        SkinCategory.Group[] groups = SkinCategory.Group.values();
        for (int i = 0; i < groups.length; i++) {
            SkinCategory.Group g = groups[i];
            String id = "#Tab" + i;
            boolean on = state.group() == g;
            // The templates tab never shows a change count; every other tab counts the changed
            // categories in its group.
            int mods = g == SkinCategory.Group.TEMPLATES ? 0 : SkinEditModel.changedIn(changed, g);
            String label = SkinText.group(g);

            ui.set(id + "Label.Text", label);
            ui.set(id + "Label.Style.TextColor", on ? CHAMPAGNE : BODY_TEXT);
            ui.set(id + "Line.Visible", on);
            ui.set(id + "Mod.Visible", mods > 0);
            if (mods > 0) {
                ui.set(id + "ModCount.Text", String.valueOf(mods));
            }
            // The badge adds 26 to the width, e.g. a 4-character label gives ceil(28 + 42.4) = 71,
            // or 97 with a badge.
            size(ui, id, tabWidth(label, mods > 0), 40);
            bindings.add(new Binding(id, "tab:" + g.id()));
        }
    }

    /**
     * Returns one slot index per width entry; pills skips any entry with a negative slot, which
     * leaves that category without a pill.
     */
    static int[] pillSlots(List<Integer> widths) {
        return RowFit.slots(widths, PILL_ROW_WIDTH, 0, PILL_SLOTS, PILL_ROW1_SLOTS);
    }

    /**
     * Shows one pill per category in the current category's group, placed into fixed slots over
     * one or two rows by the width-based fit.
     */
    private static void pills(UICommandBuilder ui, SkinEditState state, List<SkinCategory> changed, List<Binding> bindings) {
        List<SkinCategory> cats = SkinCategory.of(state.category().group());

        List<Integer> widths = new ArrayList<>();
        for (SkinCategory c : cats) {
            // Each width includes the gap so that the fit accounts for spacing; the gap is
            // subtracted again when the pill itself is sized.
            widths.add(pillWidth(SkinText.category(c), changed.contains(c)) + PILL_GAP);
        }
        int[] slots = pillSlots(widths);
        // Marks filled slots so the loop below can hide every wrap from #PillWrap0 to #PillWrap11
        // that was not used, including pills left over from a previously shown group.
        boolean[] used = new boolean[12];

        for (int i = 0; i < cats.size(); i++) {
            if (slots[i] < 0) {
                continue;
            }
            used[slots[i]] = true;
            String id = "#Pill" + slots[i];
            SkinCategory c = cats.get(i);
            boolean on = c == state.category();
            boolean mod = changed.contains(c);
            String label = SkinText.category(c);
            int w = widths.get(i) - PILL_GAP;

            ui.set("#PillWrap" + slots[i] + ".Visible", true);
            size(ui, "#PillWrap" + slots[i], w + PILL_GAP, 26);
            size(ui, id, w, 26);
            ui.set(id + "Label.Text", label);
            ui.set(id + "Label.Style.TextColor", on ? CHAMPAGNE : MUTED);
            ui.set(id + "On.Visible", on);
            ui.set(id + "Dot.Visible", mod);
            bindings.add(new Binding(id, "cat:" + c.id()));
        }
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                ui.set("#PillWrap" + i + ".Visible", false);
            }
        }

        // The second row and its gap appear only when the fit spilled past the first row; the
        // container is 56 high for two rows and 26 for one.
        boolean second = RowFit.rowsUsed(slots, PILL_SLOTS, PILL_ROW1_SLOTS) > 1;
        ui.set("#PillRowGap.Visible", second);
        ui.set("#PillRow1.Visible", second);
        Anchor rows = new Anchor();
        rows.setHeight(Value.of(second ? 56 : 26));
        ui.setObject("#Pills.Anchor", rows);

        boolean hint = cats.size() <= HINT_MAX_PILLS;
        ui.set("#PillsHintGap.Visible", hint);
        ui.set("#PillsHint.Visible", hint);
        if (hint) {
            List<String> names = new ArrayList<>();
            for (SkinCategory.Group g : otherAreaTabs(state.category().group())) {
                names.add(SkinText.group(g));
            }
            // The other area names are joined with a middle dot, e.g. two groups give "A · B".
            ui.set("#PillsHint.Text", SkinText.t("pills.more", String.join(" \u00b7 ", names)));
        }
    }

    /**
     * Returns every group except TEMPLATES and the current one, in enum order; if current is
     * TEMPLATES, all other groups are returned.
     */
    static List<SkinCategory.Group> otherAreaTabs(SkinCategory.Group current) {
        List<SkinCategory.Group> out = new ArrayList<>();
        for (SkinCategory.Group g : SkinCategory.Group.values()) {
            if (g == SkinCategory.Group.TEMPLATES || g == current) {
                continue;
            }
            out.add(g);
        }
        return out;
    }

    private static void categoryHead(UICommandBuilder ui, Frame frame, List<SkinCategory> changed, List<Binding> bindings) {
        SkinEditState state = frame.state();
        SkinCategory c = state.category();
        String label = SkinText.category(c);

        ui.set("#CatLabel.Text", label);
        // The header label width is clamped by sectionWidth to between 60 and 220.
        size(ui, "#CatLabel", sectionWidth(label), 32);

        String none = SkinText.t("value.none");
        String cur = SkinEditModel.label(frame.catalog(), c, state.draft().get(c), frame.names(), none);
        boolean isChanged = changed.contains(c);
        // A changed category shows both the draft and the saved label, and only then offers the
        // per-category revert button.
        if (isChanged) {
            String sav = SkinEditModel.label(frame.catalog(), c, state.saved().get(c), frame.names(), none);
            ui.set("#CurText.Text", SkinText.t("cur.changed", cur, sav));
        } else {
            ui.set("#CurText.Text", SkinText.t("cur.now", cur));
        }

        ui.set("#RollBtnLabel.Text", SkinText.t("btn.roll"));
        ui.set("#RevertCatWrap.Visible", isChanged);
        ui.set("#RevertCatBtnLabel.Text", SkinText.t("btn.revert_cat"));

        int count = frame.catalog().parts(c).size();
        // Above 12 parts the placeholder states the count; otherwise it names the category.
        ui.set("#Search.PlaceholderText", count > 12
                ? SkinText.t("search.many", count) : SkinText.t("search.few", label));
        if (frame.resetSearch()) {
            ui.set("#Search.Value", "");
        }

        bindings.add(new Binding("#RollBtn", "roll"));
        bindings.add(new Binding("#RevertCatBtn", "revertCat"));
    }

    /**
     * Fills up to 28 option tiles from the page SkinEditModel.options builds for the current
     * category, draft and query. It then sets the empty and no-hit notices and the pager.
     */
    private static void grid(UICommandBuilder ui, Frame frame, List<Binding> bindings) {
        SkinEditState state = frame.state();
        SkinEditModel.OptionPage page = SkinEditModel.options(frame.catalog(), state, frame.names(), SkinText.t("opt.none"));
        List<SkinEditModel.OptionTile> tiles = page.tiles();

        for (int i = 0; i < TILE_SLOTS; i++) {
            String id = "#Opt" + i;
            boolean shown = i < tiles.size();
            ui.set("#OptWrap" + i + ".Visible", shown);
            if (!shown) {
                continue;
            }
            SkinEditModel.OptionTile t = tiles.get(i);
            ui.set(id + "On.Visible", t.selected());
            // A "none" tile shows its own marker instead of a swatch, and its action argument is
            // "-" instead of a part id.
            ui.set(id + "Sw.Visible", !t.none());
            ui.set(id + "None.Visible", t.none());
            if (!t.none()) {
                color(ui, id + "SwFill", opaque(t.hex()));
            }
            ui.set(id + "Name.Text", t.name());
            ui.set(id + "Name.Style.TextColor", t.selected() ? TEXT : BODY_TEXT);
            ui.set(id + "Saved.Visible", t.saved());
            bindings.add(new Binding(id, "opt:" + (t.none() ? "-" : t.partId())));
        }
        // A row is shown when its first tile index exists, e.g. 9 tiles show rows 0, 1 and 2
        // (indexes 0, 4, 8) and hide row 3 (index 12).
        for (int r = 0; r < 7; r++) {
            ui.set("#GRow" + r + ".Visible", r * TILE_COLS < tiles.size());
        }

        ui.set("#EmptyCat.Visible", frame.catalog().parts(state.category()).isEmpty());
        ui.set("#EmptyCat.Text", SkinText.t("empty_cat"));
        // The no-hits notice needs a non-blank query, so an empty page with no search text does
        // not show it.
        boolean noHits = page.noHits() && !state.query().isBlank();
        ui.set("#NoHits.Visible", noHits);
        if (noHits) {
            ui.set("#NoHits.Text", SkinText.t("no_hits", state.query().trim()));
        }

        ui.set("#Pager.Visible", page.pages() > 1);
        // The page index is zero-based, so it is shown plus one, e.g. page 0 of 3 reads as 1 of 3.
        ui.set("#PageLabel.Text", SkinText.t("page", page.page() + 1, page.pages()));
        ui.set("#PrevOptLabel.Style.TextColor", page.page() > 0 ? GOLD : OFF_ARROW);
        ui.set("#NextOptLabel.Style.TextColor", page.page() < page.pages() - 1 ? GOLD : OFF_ARROW);

        ui.set("#CountLabel.Text", SkinText.t("count", page.total()));

        // An arrow is bound only when there is a page in that direction; otherwise it is just
        // drawn in the off colour.
        if (page.page() > 0) {
            bindings.add(new Binding("#PrevOpt", "optPage:" + (page.page() - 1)));
        }
        if (page.page() < page.pages() - 1) {
            bindings.add(new Binding("#NextOpt", "optPage:" + (page.page() + 1)));
        }
    }

    private static void colors(UICommandBuilder ui, Frame frame, List<Binding> bindings) {
        SkinEditState state = frame.state();
        SkinCategory c = state.category();

        String label = SkinText.colorLabel(c);
        ui.set("#ColLabel.Text", label);
        size(ui, "#ColLabel", sectionWidth(label), 20);

        SkinEditModel.ColorRow row = SkinEditModel.colors(frame.catalog(), state);

        // With no current colour the text is empty. With a saved colour both are shown in the
        // saved format; otherwise the current colour is shown alone.
        String cur = row.current() == null
                ? ""
                : row.saved() != null
                ? SkinText.t("colors.saved", row.current(), row.saved())
                : row.current();
        ui.set("#ColCur.Text", cur);
        ui.set("#ColCount.Text", row.total() > 0 ? SkinText.t("colors.count", row.total()) : "");

        String variant = SkinEditModel.variantShown(frame.catalog(), state);
        ui.set("#VariantWrap.Visible", variant != null);
        if (variant != null) {
            // The variant name comes from a key built from the category, the draft part and the
            // variant. If no key is produced, or the lookup returns nothing or the key itself, the
            // variant id is humanized instead.
            String key = SkinCatalogLoader.variantNameKey(c, partOf(state, c), variant);
            String name = key == null ? null : frame.names().apply(key);
            if (name == null || name.equals(key)) {
                name = SkinEditModel.humanize(variant);
            }
            ui.set("#VariantBtnLabel.Text", SkinText.t("variant", name));
            bindings.add(new Binding("#VariantBtn", "variant"));
        }

        // Colour page arrows are bound only when the pager is visible and a neighbouring page
        // exists.
        ui.set("#ColPager.Visible", row.pages() > 1);
        if (row.pages() > 1) {
            if (row.page() > 0) {
                bindings.add(new Binding("#PrevCol", "colPage:" + (row.page() - 1)));
            }
            if (row.page() < row.pages() - 1) {
                bindings.add(new Binding("#NextCol", "colPage:" + (row.page() + 1)));
            }
        }

        List<SkinEditModel.SwatchTile> tiles = row.swatches();
        for (int i = 0; i < SWATCH_SLOTS; i++) {
            boolean shown = i < tiles.size();
            ui.set("#SwWrap" + i + ".Visible", shown);
            if (!shown) {
                continue;
            }
            SkinEditModel.SwatchTile t = tiles.get(i);
            ui.set("#Sw" + i + "On.Visible", t.selected());
            color(ui, "#Sw" + i + "Fill", opaque(t.hex()));
            bindings.add(new Binding("#Sw" + i, "col:" + t.id()));
        }
        // The second swatch row appears only when there are more than 25 swatches.
        for (int r = 0; r < 2; r++) {
            ui.set("#SRow" + r + ".Visible", r * SWATCHES_PER_ROW < tiles.size());
        }

        // COLORS is the only state that has swatches to show, so it produces no note; each other
        // state picks its own explanatory text.
        String note = switch (row.state()) {
            case COLORS -> null;
            case NONE_SELECTED -> SkinText.t("colors.none_selected");
            case FOLLOWS_SKIN -> SkinText.t("colors.follows_skin");
            case NO_COLORS -> SkinText.t("colors.no_colors");
        };
        ui.set("#NoCols.Visible", note != null);
        if (note != null) {
            ui.set("#NoCols.Text", note);
        }
    }

    /**
     * Fills the templates pane with three lists, nearby players, NPC looks (paged) and recent
     * looks, each tile bound to an action carrying its ref.
     */
    private static void templates(UICommandBuilder ui, Frame frame, List<Binding> bindings) {
        Templates t = frame.templates();

        ui.set("#TplPlayerTitle.Text", SkinText.t("tpl.player.title"));
        ui.set("#TplPlayerHint.Text", SkinText.t("tpl.player.hint"));
        ui.set("#PlayerName.PlaceholderText", SkinText.t("tpl.player.placeholder"));
        ui.set("#LoadBtn.Text", SkinText.t("tpl.player.load"));
        ui.set("#LoadOffLabel.Text", SkinText.t("tpl.player.load"));
        renderLoadButton(ui, t.loadEnabled());

        for (int i = 0; i < PLAYER_SLOTS; i++) {
            boolean shown = i < t.players().size();
            ui.set("#PlWrap" + i + ".Visible", shown);
            if (!shown) {
                continue;
            }
            PlayerTile p = t.players().get(i);
            ui.set("#Pl" + i + "On.Visible", p.selected());
            ui.set("#Pl" + i + "Name.Text", p.name());
            ui.set("#Pl" + i + "Dist.Text", p.distance());
            bindings.add(new Binding("#Pl" + i, "pl:" + p.ref()));
        }
        ui.set("#PlRow0.Visible", !t.players().isEmpty());
        // Players sit 4 per row, so the second row appears from the fifth player on.
        ui.set("#PlRow1.Visible", t.players().size() > 4);
        ui.set("#NoPlayers.Visible", t.players().isEmpty());
        ui.set("#NoPlayers.Text", SkinText.t("tpl.player.none"));

        ui.set("#TplNpcTitle.Text", SkinText.t("tpl.npc.title"));
        ui.set("#TplNpcHint.Text", SkinText.t("tpl.npc.hint"));
        looks(ui, "Np", t.npcs(), NPC_SLOTS, "npc:", bindings);
        ui.set("#NpRow0.Visible", !t.npcs().isEmpty());
        // NPC looks sit 3 per row, so the second row appears from the fourth look on.
        ui.set("#NpRow1.Visible", t.npcs().size() > 3);
        ui.set("#NoNpcs.Visible", t.npcs().isEmpty());
        ui.set("#NoNpcs.Text", SkinText.t("tpl.npc.none"));

        ui.set("#NpcPager.Visible", t.npcPages() > 1);
        // The page label and arrows are only updated and bound when there is more than one page.
        if (t.npcPages() > 1) {
            ui.set("#NpcPage.Text", SkinText.t("page", t.npcPage() + 1, t.npcPages()));
            if (t.npcPage() > 0) {
                bindings.add(new Binding("#PrevNpc", "npcPage:" + (t.npcPage() - 1)));
            }
            if (t.npcPage() < t.npcPages() - 1) {
                bindings.add(new Binding("#NextNpc", "npcPage:" + (t.npcPage() + 1)));
            }
        }

        ui.set("#TplRecentTitle.Text", SkinText.t("tpl.recent.title"));
        ui.set("#TplRecentHint.Text", SkinText.t("tpl.recent.hint"));
        looks(ui, "Re", t.recent(), RECENT_SLOTS, "re:", bindings);
        ui.set("#ReRow0.Visible", !t.recent().isEmpty());
        ui.set("#NoRecent.Visible", t.recent().isEmpty());
        ui.set("#NoRecent.Text", SkinText.t("tpl.recent.none"));

        ui.set("#TplNote.Text", SkinText.t("tpl.note", t.npcName()));
    }

    /**
     * Shared renderer for look tiles: the prefix selects the element family and the action prefix
     * is joined with the tile ref, e.g. "npc:" plus ref.
     */
    private static void looks(UICommandBuilder ui, String prefix, List<LookTile> tiles, int slots, String action, List<Binding> bindings) {
        for (int i = 0; i < slots; i++) {
            String id = "#" + prefix + i;
            boolean shown = i < tiles.size();
            ui.set("#" + prefix + "Wrap" + i + ".Visible", shown);
            if (!shown) {
                continue;
            }
            LookTile t = tiles.get(i);
            ui.set(id + "On.Visible", t.selected());
            ui.set(id + "Name.Text", t.name());
            ui.set(id + "Sub.Text", t.sub());
            for (int k = 0; k < 3; k++) {
                // The fallback is a 7-character hex, which opaque completes with an ff alpha.
                String hex = k < t.bars().size() ? t.bars().get(k) : "#3a4456";
                color(ui, id + "B" + k, opaque(hex));
            }
            bindings.add(new Binding(id, action + t.ref()));
        }
    }

    /**
     * In asking mode the footer shows only the keep/discard prompt and returns early, skipping the
     * undo, revert and apply controls. The close button maps to "cancel" in both modes.
     */
    private static void footer(UICommandBuilder ui, Frame frame, List<SkinCategory> changed, List<Binding> bindings) {
        SkinEditState state = frame.state();
        boolean asking = state.asking();

        ui.set("#FootNormal.Visible", !asking);
        ui.set("#FootAsk.Visible", asking);

        int n = changed.size();

        if (asking) {
            // Singular text for exactly one change, otherwise the count-bearing text; both name
            // the NPC from templates.
            ui.set("#AskText.Text", n == 1
                    ? SkinText.t("ask.one", frame.templates().npcName())
                    : SkinText.t("ask.many", n, frame.templates().npcName()));
            ui.set("#KeepBtnLabel.Text", SkinText.t("btn.keep"));
            ui.set("#DiscardBtn.Text", SkinText.t("btn.discard"));
            bindings.add(new Binding("#KeepBtn", "keep"));
            bindings.add(new Binding("#DiscardBtn", "discard"));
            bindings.add(new Binding("#CloseBtn", "cancel"));
            return;
        }

        boolean dirty = n > 0;
        ui.set("#DirtyBox.Visible", dirty);
        ui.set("#CleanHint.Visible", !dirty);

        if (dirty) {
            String head = n == 1
                    ? SkinText.t("changes.one")
                    : SkinText.t("changes.many", n);
            // Estimated heading width, e.g. a 9-character heading gives ceil(6 + 9 * 6.6) = 66.
            int headWidth = textWidth(head, 6.6, 6);
            ui.set("#ChangeHead.Text", head);
            size(ui, "#ChangeHead", headWidth, 38);

            List<Integer> tagWidths = new ArrayList<>();
            for (SkinCategory c : changed) {
                tagWidths.add(tagWidth(SkinText.category(c)) + TAG_GAP);
            }
            // Tags follow the order of the changed list, so the first categories are the ones
            // shown.
            int tags = tagsShown(tagWidths, headWidth);
            for (int i = 0; i < TAG_SLOTS; i++) {
                boolean shown = i < tags;
                ui.set("#TagWrap" + i + ".Visible", shown);
                if (!shown) {
                    continue;
                }
                SkinCategory c = changed.get(i);
                String label = SkinText.category(c);
                int w = tagWidths.get(i) - TAG_GAP;
                size(ui, "#TagWrap" + i, w + TAG_GAP, 38);
                box(ui, "#Tag" + i, null, 8, null, w, 22);
                ui.set("#Tag" + i + "Label.Text", label);
                bindings.add(new Binding("#Tag" + i, "cat:" + c.id()));
            }
            // Counts the changes without a tag, e.g. 5 changes with 2 tags give "+3"; when all fit
            // the label is empty.
            ui.set("#MoreLabel.Text", n > tags ? "+" + (n - tags) : "");
        } else {
            ui.set("#CleanHint.Text", SkinText.t("clean_hint", frame.templates().npcName()));
        }

        ui.set("#UndoBtnLabel.Text", SkinText.t("btn.undo"));
        // Without undo history the label is drawn in the off colour and the button gets no
        // binding.
        ui.set("#UndoBtnLabel.Style.TextColor", state.canUndo() ? MUTED : OFF);
        if (state.canUndo()) {
            bindings.add(new Binding("#UndoBtn", "undo"));
        }

        ui.set("#RevertAllWrap.Visible", dirty);
        ui.set("#RevertAllBtnLabel.Text", SkinText.t("btn.revert_all"));
        if (dirty) {
            bindings.add(new Binding("#RevertAllBtn", "revertAll"));
        }

        ui.set("#CancelBtn.Text", SkinText.t("btn.cancel"));
        ui.set("#ApplyBtn.Text", SkinText.t("btn.apply"));
        ui.set("#ApplyOffLabel.Text", SkinText.t("btn.apply"));
        // Apply swaps with its disabled look-alike and is bound only when canApply holds.
        ui.set("#ApplyBtn.Visible", frame.canApply());
        ui.set("#ApplyOff.Visible", !frame.canApply());

        bindings.add(new Binding("#CancelBtn", "cancel"));
        bindings.add(new Binding("#CloseBtn", "cancel"));
        if (frame.canApply()) {
            bindings.add(new Binding("#ApplyBtn", "apply"));
        }
    }

    // Room left for change tags after the dirty dot, the heading and the "+N" label.
    static int tagsShown(List<Integer> tagWidths, int headWidth) {
        // With the fixed sizes the room is 433 minus the heading width, e.g. 367 for a 66-wide
        // heading. The fitted count is capped at the 3 tag slots.
        int room = DIRTY_BOX - DIRTY_DOT - headWidth - MORE_LABEL;
        return Math.min(TAG_SLOTS, RowFit.fit(tagWidths, room, 0, n -> 0));
    }

    /**
     * Returns the part of the draft value for the category, or null when SkinEditModel.parse
     * yields null.
     */
    private static String partOf(SkinEditState state, SkinCategory c) {
        SkinEditModel.Value v = SkinEditModel.parse(c, state.draft().get(c));
        return v == null ? null : v.part();
    }

    /**
     * Counts code points, so a character outside the basic plane counts once; null text gives just
     * the padding. The sum is rounded up, e.g. ("Hair", 8.2, 20) gives ceil(52.8) = 53.
     */
    static int textWidth(String text, double perChar, int padding) {
        int chars = text == null ? 0 : text.codePointCount(0, text.length());
        return (int) Math.ceil(padding + chars * perChar);
    }

    /**
     * Minimum 56, e.g. "Hair" estimates 53 and becomes 56, or 65 with the change dot.
     */
    static int pillWidth(String label, boolean dot) {
        return Math.max(56, textWidth(label, 8.2, 20) + (dot ? 12 : 0));
    }

    static int tabWidth(String label, boolean mod) {
        return Math.max(70, textWidth(label, 10.6, 28) + (mod ? 26 : 0));
    }

    static int tagWidth(String label) {
        return Math.max(48, textWidth(label, 7.4, 16));
    }

    static int chipWidth(String label) {
        return Math.max(40, textWidth(label, 7.6, 14));
    }

    /**
     * Clamped to 60..220, e.g. a 30-character label estimates ceil(4 + 294) = 298 and is cut to
     * 220.
     */
    static int sectionWidth(String label) {
        return Math.min(220, Math.max(60, textWidth(label, 9.8, 4)));
    }

    /**
     * Null gets a fixed grey; a 7-character "#rrggbb" gains an ff alpha; any other length is
     * returned as given.
     */
    private static String opaque(String hex) {
        if (hex == null) {
            return "#5f6470ff";
        }
        return hex.length() == 7 ? hex + "ff" : hex;
    }

    private static void color(UICommandBuilder ui, String id, String hex) {
        ui.setObject(id + ".Background", new PatchStyle().setColor(Value.of(hex)));
    }

    private static void texture(UICommandBuilder ui, String id, String path) {
        PatchStyle patchStyle = new PatchStyle();
        patchStyle.setTexturePath(Value.of(path));
        ui.setObject(id + ".Background", patchStyle);
    }

    /**
     * Sets only width and height; box below also places the element by any non-null left, top or
     * right edge and leaves null edges unset.
     */
    private static void size(UICommandBuilder ui, String id, int width, int height) {
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(width));
        anchor.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", anchor);
    }

    private static void box(UICommandBuilder ui, String id, Integer left, Integer top,
                            Integer right, int width, int height) {
        Anchor anchor = new Anchor();
        if (left != null) {
            anchor.setLeft(Value.of(left));
        }
        if (top != null) {
            anchor.setTop(Value.of(top));
        }
        if (right != null) {
            anchor.setRight(Value.of(right));
        }
        anchor.setWidth(Value.of(width));
        anchor.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", anchor);
    }
}
