/*
 * Turns one `Frame` snapshot into `set`/`setObject` commands on a `UICommandBuilder` for the
 * viewer page, and collects `Binding` entries that pair element selectors with action strings.
 * `render` calls the header, tabs, list, detail, footer and world-dropdown sections in turn. Each
 * section writes its own selectors and adds to one shared binding list, which is the frame's click
 * map. Repeated elements use fixed slot counts: unused slots are hidden and items past the last
 * slot are not drawn. Actions are plain strings such as `"sel:"` plus a UUID or `"page:2"`, and
 * widths are estimated from code-point counts.
 */
package com.draterel.core.citizen.viewer;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.citizen.NpcViewerEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders a {@link Frame} into the {@code NpcViewerWindow} page. The static {@code .ui} document
 * is rewritten field by field each frame, rows are toggled visible/hidden, and the click map is
 * returned as data.
 */
public final class ViewerView {

    public static final String DOC = "Pages/NpcViewer/NpcViewerWindow.ui";

    /* Fixed slot counts from the document. */
    static final int ROW_SLOTS = 9;
    /**
     * `WORLD_SLOTS` and the other slot counts are loop bounds for the matching numbered selectors
     * (`#Row0`, `#W0`, …); raising one needs that many elements in the document.
     */
    static final int WORLD_SLOTS = 8;
    /**
     * Once there are more orphans than this, the cleanup list stops here and `#CleanMore` reports
     * the remainder.
     */
    static final int CLEAN_SLOTS = 8;
    /**
     * Slot 0 always holds the state chip, so only slots 1 and 2 are free for the extra chips built
     * in `detail`.
     */
    static final int CHIP_SLOTS = 3;
    /**
     * `facts()` returns at most six pairs (three per-state facts plus world, position and
     * distance), so every fact fits.
     */
    static final int FACT_SLOTS = 6;

    /* Theme tokens. */
    private static final String CHAMPAGNE = "#e9d3a0ff";
    private static final String TEXT      = "#eef0f4ff";
    private static final String MUTED     = "#938f86ff";
    private static final String OFF       = "#3a4456ff";
    private static final String OFF_ARROW = "#2a3240ff";
    private static final String GOLD      = "#c9a45cff";
    private static final String SLATE     = "#2a3240ff";
    private static final String FILL      = "#0f141dff";
    private static final String OK        = "#43c98bff";
    private static final String WARN      = "#e0a23cff";
    private static final String BAD       = "#f18da0ff";

    /**
     * The same dot textures serve both the state chips and the footer status line.
     */
    private static final String DOT_OK    = "Pages/CoreAdmin/hub-dot-ok.png";
    private static final String DOT_WARN  = "Pages/CoreAdmin/hub-dot-warn.png";
    private static final String DOT_BAD   = "Pages/CoreAdmin/hub-dot-bad.png";
    private static final String DOT_OFF   = "Pages/CoreAdmin/hub-dot-off.png";
    private static final String DOT_MOUNT = "Pages/NpcViewer/NpcViewerDotMount.png";
    private static final String DOT_MOD   = "Pages/NpcViewer/NpcViewerDotMod.png";
    /**
     * The full diamond marks the current world in the dropdown; the dim one marks every other
     * world.
     */
    private static final String DIAMOND   = "KSPremium/diamond.png";
    private static final String DIAMOND_DIM = "KSPremium/diamond-dim.png";

    /**
     * Only static methods; the class is never instantiated.
     */
    private ViewerView() {}

    /** Which transient inline panel, if any, is open. */
    public enum Mode { NONE, REMOVE, ADOPT, CLEANUP }

    /** Footer status tone. */
    public enum StatusKind { OK, WARN, BAD }

    /** A footer status line. */
    public record Status(String text, StatusKind kind) {}

    /** One row of the world dropdown; {@code npcs}/{@code orphans} are null while still scanning. */
    public record WorldItem(String name, boolean current, boolean here, Integer npcs, Integer orphans) {}

    /** Everything one frame can show. */
    public record Frame(
            String world, String myWorld, boolean otherWorld, int total, String ago,
            boolean worldsOpen, List<WorldItem> worlds,
            ViewerModel.Tab tab, Map<ViewerModel.Tab, Integer> counts,
            ViewerModel.Sort sort, String query, double[] me, List<NpcViewerEntry> entries,
            ViewerModel.Page page, NpcViewerEntry selected, Double selectedDistance,
            Mode mode, String adoptError, boolean adoptOk, String lockedFiles,
            Status status, boolean canSavePos, boolean stageShown, boolean mayWrite,
            String justAdoptedId, String access, boolean resetSearch, String adoptIdValue) {}

    /** One entry of the click map. {@code selector} matches the {@code .ui} id. */
    public record Binding(String selector, String action) {}

    /**
     * Each call starts a fresh binding list, so a control only acts if this frame bound it. For
     * example, on page 0 there is no `#PrevPage` entry at all.
     */
    public static List<Binding> render(UICommandBuilder ui, Frame f) {
        List<Binding> b = new ArrayList<>();
        header(ui, f, b);
        tabs(ui, f, b);
        list(ui, f, b);
        detail(ui, f, b);
        footer(ui, f, b);
        worlds(ui, f, b);
        return b;
    }

    /* ── header ───────────────────────────────────────────────────────────────── */

    private static void header(UICommandBuilder ui, Frame f, List<Binding> b) {
        ui.set("#Title.Text", ViewerText.t("title"));
        String world = ViewerText.t("world", f.world());
        ui.set("#WorldLabel.Text", world);
        // Button width is the label estimate capped at 260. A 10-code-point label gives ceil(26 +
        // 10 × 7.4) = 100, and 32 code points would give 263, so the result is clamped to 260.
        size(ui, "#WorldBtn", Math.min(260, textWidth(world, 7.4, 26)), 18);
        // The fill colour differs while the dropdown is open.
        color(ui, "#WorldBtnFill", f.worldsOpen() ? "#151b26ff" : "#121823ff");

        String rest = ViewerText.t("sub", ViewerText.count("npcs", f.total()), f.ago());
        // When the viewed world is not the viewer's own, a second clause naming `myWorld` is
        // appended to the subtitle.
        if (f.otherWorld())
            rest += ViewerText.t("sub_other", f.myWorld());
        ui.set("#SubRest.Text", rest);

        ui.set("#Search.PlaceholderText", ViewerText.t("search"));
        // The search value is only cleared when asked to, so on other frames the field keeps
        // whatever the user has typed.
        if (f.resetSearch())
            ui.set("#Search.Value", "");
        ui.set("#RescanBtn.Text", ViewerText.t("btn.rescan"));
        ui.set("#HubBtn.Text", ViewerText.t("btn.hub"));
        // `#WorldBtn` and `#WorldShade` (bound in `worlds`) both emit `"worlds"`, so either
        // toggles the dropdown.
        b.add(new Binding("#WorldBtn", "worlds"));
        b.add(new Binding("#RescanBtn", "rescan"));
        b.add(new Binding("#HubBtn", "hub"));
        b.add(new Binding("#CloseBtn", "close"));
    }

    /* ── tabs + sort ──────────────────────────────────────────────────────────── */

    private static void tabs(UICommandBuilder ui, Frame f, List<Binding> b) {
        // Tab selectors are numbered by enum order: `Tab.values()[i]` writes `#Tab`*i*, so
        // reordering the enum moves labels between slots.
        ViewerModel.Tab[] tabs = ViewerModel.Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            ViewerModel.Tab t = tabs[i];
            String id = "#Tab" + i;
            boolean on = f.tab() == t;
            // A tab missing from `counts` shows 0 instead of failing.
            int n = f.counts().getOrDefault(t, 0);
            // Only the orphan tab with a positive count switches to the warning badge; every other
            // tab shows the plain count.
            boolean warn = t == ViewerModel.Tab.ORPHAN && n > 0;

            String label = ViewerText.t("tab." + t.id());
            ui.set(id + "Label.Text", label);
            ui.set(id + "Label.Style.TextColor", on ? CHAMPAGNE : MUTED);
            ui.set(id + "Line.Visible", on);

            // Count badge — the warning badge for orphans, the plain count otherwise.
            ui.set(id + "Count.Visible", !warn);
            ui.set(id + "Warn.Visible", warn);
            // Only the badge that is visible gets its text updated; the hidden one keeps stale
            // text, which is never seen.
            if (warn)
                ui.set(id + "WarnCount.Text", String.valueOf(n));
            else
                ui.set(id + "Count.Text", String.valueOf(n));

            // Size to content: label + the badge it carries.
            size(ui, id, Math.max(80, textWidth(label, 10.6, 28) + (warn ? 32 : 28)), 40);
            // For a 7-code-point orphan label with the warning badge, the width set above is
            // ceil(28 + 7 × 10.6) + 32 = 103 + 32 = 135; no tab is narrower than 80.
            b.add(new Binding(id, "tab:" + t.id()));
        }

        ui.set("#SortLabel.Text", ViewerText.t("sort"));
        // The highlight follows the sort from `effectiveSort`, not the raw requested sort, so the
        // marked sort can differ from `f.sort()`.
        ViewerModel.Sort eff = ViewerModel.effectiveSort(f.sort(), f.otherWorld());
        ViewerModel.Sort[] sorts = ViewerModel.Sort.values();
        for (int i = 0; i < sorts.length; i++) {
            ViewerModel.Sort s = sorts[i];
            String id = "#Sort" + i;
            // NEAR is greyed out and gets no binding while browsing another world. It is never
            // highlighted then, even if `eff` were NEAR.
            boolean off = s == ViewerModel.Sort.NEAR && f.otherWorld();
            boolean on = !off && eff == s;
            String label = ViewerText.t("sort." + s.id());
            ui.set(id + "Label.Text", label);
            ui.set(id + "Label.Style.TextColor", off ? OFF : (on ? CHAMPAGNE : MUTED));
            ui.set(id + "On.Visible", on);
            // Only the top edge (7) is set. A 6-code-point label needs ceil(20 + 6 × 8.2) = 70,
            // above the floor of 60.
            box(ui, id, null, 7, null, Math.max(60, textWidth(label, 8.2, 20)), 26);
            if (!off)
                b.add(new Binding(id, "sort:" + s.id()));
        }
    }

    /* ── list column ──────────────────────────────────────────────────────────── */

    private static void list(UICommandBuilder ui, Frame f, List<Binding> b) {
        // Orphan hint bar.
        int orphans = ViewerModel.count(f.entries(), NpcViewerEntry.State.ORPHAN);
        // The orphan count is taken over all `f.entries()`, not just the current page, so the bar
        // shows even when no orphan is on screen.
        ui.set("#OrphBar.Visible", orphans > 0);
        if (orphans > 0) {
            // Exactly one orphan uses the singular key; any other count uses the plural form.
            ui.set("#OrphText.Text", ViewerText.t(orphans == 1 ? "orph_bar_one" : "orph_bar",
                    ViewerText.count("orphans", orphans), f.world()));
            ui.set("#CleanupBtn.Text", ViewerText.t("btn.cleanup"));
            b.add(new Binding("#CleanupBtn", "cleanup"));
        }

        ViewerModel.Page page = f.page();
        List<ViewerModel.Row> rows = page.rows();

        // Wrappers past the page's row count are hidden. A page with more than `ROW_SLOTS` rows
        // would show only the first nine.
        for (int i = 0; i < ROW_SLOTS; i++) {
            String id = "#Row" + i;
            boolean shown = i < rows.size();
            ui.set("#RowWrap" + i + ".Visible", shown);
            if (!shown)
                continue;

            ViewerModel.Row r = rows.get(i);
            NpcViewerEntry e = r.entry();
            // Selection is matched by entity UUID, not by object identity; with nothing selected
            // no row is highlighted.
            boolean sel = f.selected() != null && e.entityUUID().equals(f.selected().entityUUID());
            ui.set(id + "On.Visible", sel);
            ui.set(id + "Name.Text", e.getDisplayName());
            ui.set(id + "Sub.Text", rowSub(e, r.distance()));

            // The chip width is computed once and given to both the chip and its column, so the
            // two always match.
            int w = chipWidth(ViewerText.state(e.state()), true);
            stateChip(ui, id + "Chip", e.state(), w);
            size(ui, id + "ChipCol", w, 30);
            b.add(new Binding(id, "sel:" + e.entityUUID()));
        }

        // An empty page shows the no-rows message. It names the trimmed query when one is typed,
        // otherwise it blames the filter.
        boolean none = rows.isEmpty();
        ui.set("#NoRows.Visible", none);
        if (none)
            ui.set("#NoRows.Text", !blank(f.query())
                    ? ViewerText.t("no_rows.search", f.query().trim())
                    : ViewerText.t("no_rows.filter"));

        // `page()` is zero-based and shown one-based, so index 0 of 3 reads as page 1 of 3.
        ui.set("#PageText.Text", ViewerText.t("page", page.page() + 1, page.pages()));
        // With zero total entries the range line uses its own key instead of printing from/to
        // values.
        ui.set("#RangeText.Text", page.total() > 0
                ? ViewerText.t("range", page.from(), page.to(), page.total())
                : ViewerText.t("range_none"));
        // An arrow is gold and bound only if there is a page in that direction. On index 0 of 3
        // pages, Prev is off and Next emits `"page:1"`; with one page or none, neither arrow is
        // bound.
        ui.set("#PrevPageLabel.Style.TextColor",
                page.page() > 0 ? GOLD : OFF_ARROW);
        ui.set("#NextPageLabel.Style.TextColor",
                page.page() < page.pages() - 1 ? GOLD : OFF_ARROW);
        if (page.page() > 0)
            b.add(new Binding("#PrevPage", "page:" + (page.page() - 1)));
        if (page.page() < page.pages() - 1)
            b.add(new Binding("#NextPage", "page:" + (page.page() + 1)));
    }

    /** The second line of a list row: id for NPCs, rider and original role for mounts, else the role. */
    static String rowSub(NpcViewerEntry e, Double distance) {
        // NPC rows show the citizen id, mount rows show rider and original role, and every other
        // state shows the role name.
        String s = switch (e.state()) {
            case NPC -> e.citizenId();
            case MOUNT -> ViewerText.t("row.mount", e.rider(), nz(e.originalRole()));
            default -> nz(e.roleName());
        };
        // A known distance is appended after a middle dot; a null distance leaves the text bare.
        return distance == null ? s : s + " · " + ViewerText.distance(distance);
    }

    /* ── detail panel ─────────────────────────────────────────────────────────── */

    private static void detail(UICommandBuilder ui, Frame f, List<Binding> b) {
        // The cleanup panel needs both CLEANUP mode and at least one orphan. If the orphans are
        // gone, the frame falls back to the selection or the empty pane.
        boolean cleanup = f.mode() == Mode.CLEANUP
                && ViewerModel.count(f.entries(), NpcViewerEntry.State.ORPHAN) > 0;
        // In cleanup the selection is ignored, which keeps the detail pane hidden.
        NpcViewerEntry e = cleanup ? null : f.selected();

        // Exactly one of the three panes is visible: cleanup; else detail when something is
        // selected; else the empty placeholder.
        ui.set("#CleanPane.Visible", cleanup);
        ui.set("#DetailPane.Visible", e != null);
        ui.set("#EmptyPane.Visible", !cleanup && e == null);

        if (cleanup) {
            cleanup(ui, f, b);
            return;
        }
        if (e == null) {
            ui.set("#EmptyTitle.Text", ViewerText.t("empty.title"));
            ui.set("#EmptyText.Text", ViewerText.t("empty.text"));
            return;
        }

        // The lower-cased state name builds per-state text keys, such as `"expl.orphan"` and
        // `"note.npc"`.
        String st = e.state().name().toLowerCase(Locale.ROOT);

        /* name block */
        ui.set("#DName.Text", e.getDisplayName());
        // The stage and the fallback icon are mutually exclusive.
        ui.set("#DStage.Visible", f.stageShown());
        ui.set("#DIcon.Visible", !f.stageShown());

        /* state chips (the state chip plus up to two extra) */
        List<String[]> chips = new ArrayList<>();
        // Collects the extra chips as {label, text colour, border colour}. NPC can yield two
        // (model or skin, plus "just adopted" when its id equals `justAdoptedId`); every other
        // state yields one.
        switch (e.state()) {
            case NPC -> {
                if (e.playerSkin())
                    chips.add(new String[]{ViewerText.t("chip.player_skin"), MUTED, SLATE});
                else
                    chips.add(new String[]{ViewerText.t("chip.model", nz(e.modelId())), MUTED, SLATE});
                if (e.citizenId() != null && e.citizenId().equals(f.justAdoptedId()))
                    chips.add(new String[]{ViewerText.t("chip.just_adopted"), CHAMPAGNE, "#3a3324ff"});
            }
            case MOUNT -> chips.add(new String[]{ViewerText.t("chip.ridden"), "#b48cf7ff", "#41335aff"});
            case MOD   -> chips.add(new String[]{ViewerText.t("chip.protected"), "#5aaef2ff", "#23415aff"});
            case ORPHAN-> chips.add(new String[]{ViewerText.t("chip.cleaned"), WARN, "#5a4420ff"});
            case WORLD -> chips.add(new String[]{ViewerText.t("chip.spawned"), MUTED, SLATE});
        }

        // Width 0 lets `stateChip` size the chip itself, with room for the dot.
        stateChip(ui, "#DChip0", e.state(), 0);
        // Slot *i* shows `chips[i - 1]`, and its gap toggles with it. With one extra chip, slot 2
        // and its gap are hidden.
        for (int i = 1; i < CHIP_SLOTS; i++) {
            boolean shown = (i - 1) < chips.size();
            ui.set("#DChip" + i + ".Visible", shown);
            ui.set("#DChipGap" + i + ".Visible", shown);
            if (shown) {
                String[] c = chips.get(i - 1);
                // Extra chips pass a null dot, so `chip()` hides the dot and sizes the chip for
                // text only.
                chip(ui, "#DChip" + i, c[0], c[1], c[2], null);
            }
        }

        /* explanation */
        ui.set("#DExpl.Text", ViewerText.t("expl." + st));
        // The callout box appears only for orphans (warning look, with world name) and mounts
        // (mount look); it is hidden for the other states.
        boolean box = e.state() == NpcViewerEntry.State.ORPHAN || e.state() == NpcViewerEntry.State.MOUNT;
        ui.set("#DBoxWrap.Visible", box);
        if (box) {
            boolean orphan = e.state() == NpcViewerEntry.State.ORPHAN;
            color(ui, "#DBox", orphan ? "#5a4420ff" : "#41335aff");
            color(ui, "#DBoxFill", orphan ? "#17140eff" : "#15121cff");
            texture(ui, "#DBoxDot", orphan ? DOT_WARN : DOT_MOUNT);
            ui.set("#DBoxText.Text", orphan
                    ? ViewerText.t("box.orphan", e.worldName())
                    : ViewerText.t("box.mount"));
            ui.set("#DBoxText.Style.TextColor", orphan ? "#e9c98aff" : "#d9c6faff");
        }

        /* facts (key/value pairs, a second row when there are more than four) */
        List<String[]> facts = facts(e, f.selectedDistance());
        // Facts fill the slots in order and unused slots are hidden.
        for (int i = 0; i < FACT_SLOTS; i++) {
            boolean shown = i < facts.size();
            ui.set("#F" + i + ".Visible", shown);
            if (shown) {
                ui.set("#F" + i + "Key.Text", facts.get(i)[0]);
                ui.set("#F" + i + "Val.Text", facts.get(i)[1]);
            }
        }
        // A WORLD entry has four facts and keeps one row; every other state has six and shows the
        // second row.
        ui.set("#FRow2.Visible", facts.size() > 4);
        ui.set("#DUuid.Text", String.valueOf(e.entityUUID()));

        /* actions — the panel holds exactly one of ask / adopt / verbs */
        ui.set("#ActLabel.Text", ViewerText.t("actions"));
        // Exactly one of the verb pane, remove confirmation and adopt form is visible. ADOPT mode
        // on an entity `canAdopt` rejects falls back to the verbs.
        Mode mode = f.mode();
        boolean ask = mode == Mode.REMOVE;
        boolean adopt = mode == Mode.ADOPT && ViewerModel.canAdopt(e);
        ui.set("#ActPane.Visible", !ask && !adopt);
        ui.set("#AskBox.Visible", ask);
        ui.set("#AdoptBox.Visible", adopt);

        if (ask) {
            // NPC and MOD entries get the "take" title; the other states get the "remove" title.
            ui.set("#AskTitle.Text", ViewerText.t(e.state() == NpcViewerEntry.State.NPC
                    || e.state() == NpcViewerEntry.State.MOD ? "ask.title_take" : "ask.title_remove"));
            ui.set("#AskText.Text", askText(e));
            ui.set("#AskCancelLabel.Text", ViewerText.t("btn.cancel"));
            ui.set("#AskYes.Text", ViewerText.t("btn.remove_yes"));
            b.add(new Binding("#AskCancel", "cancelMode"));
            // The confirm action carries the UUID of the entity shown in this frame.
            b.add(new Binding("#AskYes", "removeYes:" + e.entityUUID()));
            // Returning here means no verb buttons are bound while the confirmation is open; only
            // cancel and confirm act.
            return;
        }
        if (adopt) {
            ui.set("#AdoptTitle.Text", ViewerText.t("adopt.title"));
            ui.set("#AdoptText.Text", e.state() == NpcViewerEntry.State.ORPHAN
                    ? ViewerText.t("adopt.text.orphan", e.getDisplayName(), e.worldName())
                    : ViewerText.t("adopt.text.world", e.getDisplayName(), e.worldName()));
            ui.set("#AdoptIdLabel.Text", ViewerText.t("adopt.id"));
            // Seed the field only when a value is given; otherwise it keeps what the user typed.
            if (f.adoptIdValue() != null)
                ui.set("#AdoptId.Value", f.adoptIdValue());
            // A null error writes an empty string, so an error from an earlier frame does not
            // linger.
            ui.set("#AdoptErr.Text", f.adoptError() != null ? f.adoptError() : "");
            ui.set("#AdoptCancelLabel.Text", ViewerText.t("btn.cancel"));
            ui.set("#AdoptYes.Text", ViewerText.t("btn.adopt_yes"));
            // The disabled look-alike carries the same label as the real button, so only its look
            // changes.
            ui.set("#AdoptOffLabel.Text", ViewerText.t("btn.adopt_yes"));
            // Confirming needs both a valid adoption (`adoptOk`) and write access. Otherwise the
            // disabled look-alike shows and no `adoptYes` action is bound.
            boolean ok = f.adoptOk() && f.mayWrite();
            ui.set("#AdoptYes.Visible", ok);
            ui.set("#AdoptOff.Visible", !ok);
            b.add(new Binding("#AdoptCancel", "cancelMode"));
            if (ok)
                b.add(new Binding("#AdoptYes", "adoptYes:" + e.entityUUID()));
            return;
        }

        boolean sameWorld = !f.otherWorld();
        // Whether summon is offered depends on the entity and on whether the viewer is in the same
        // world.
        boolean summon = ViewerModel.canSummon(e, sameWorld);
        ui.set("#TpBtn.Text", ViewerText.t("btn.teleport"));
        ui.set("#SumBtn.Text", ViewerText.t("btn.summon"));
        ui.set("#SumOffLabel.Text", ViewerText.t("btn.summon"));
        ui.set("#SumBtn.Visible", summon);
        ui.set("#SumOff.Visible", !summon);
        // The admin button exists only for NPC entries; the adopt button follows `canAdopt`.
        ui.set("#AdminWrap.Visible", e.state() == NpcViewerEntry.State.NPC);
        ui.set("#AdminBtn.Text", ViewerText.t("btn.admin"));
        ui.set("#AdoptWrap.Visible", ViewerModel.canAdopt(e));
        ui.set("#AdoptBtn.Text", ViewerText.t("btn.adopt"));
        ui.set("#RemoveBtn.Text", ViewerText.t("btn.remove"));
        // The note picks the first case that applies: another world first, then mounts (with
        // rider), then the per-state key.
        ui.set("#DNote.Text", f.otherWorld()
                ? ViewerText.t("note.other_world", f.myWorld(), e.worldName())
                : e.state() == NpcViewerEntry.State.MOUNT
                        ? ViewerText.t("note.mount", nz(e.rider()))
                        : ViewerText.t("note." + st));

        // Every verb action has the form `"verb:"` plus the UUID. Teleport and remove are always
        // bound; summon, admin and adopt only when their buttons show.
        String u = String.valueOf(e.entityUUID());
        b.add(new Binding("#TpBtn", "tp:" + u));
        if (summon)
            b.add(new Binding("#SumBtn", "summon:" + u));
        if (e.state() == NpcViewerEntry.State.NPC)
            b.add(new Binding("#AdminBtn", "admin:" + u));
        if (ViewerModel.canAdopt(e))
            b.add(new Binding("#AdoptBtn", "adopt:" + u));
        b.add(new Binding("#RemoveBtn", "remove:" + u));
    }

    /** The key/value pairs of an entity, in display order. */
    static List<String[]> facts(NpcViewerEntry e, Double distance) {
        // Per-state facts come first, then world, position and distance always close the list.
        // That gives three per-state facts plus three (six), or one plus three for WORLD (four).
        List<String[]> out = new ArrayList<>();
        String pos = e.getPositionString();
        String dist = ViewerText.distance(distance);
        switch (e.state()) {
            case NPC -> {
                out.add(new String[]{ViewerText.t("fact.role"), nz(e.roleName())});
                out.add(new String[]{ViewerText.t("fact.npc_id"), nz(e.citizenId())});
                // Player-skin NPCs show whose skin they wear, or an own-skin label when no
                // username is known; other NPCs show the model id.
                String model = e.playerSkin()
                        ? (e.skinUsername() != null ? ViewerText.t("fact.skin_of", e.skinUsername())
                                                     : ViewerText.t("fact.skin_own"))
                        : nz(e.modelId());
                out.add(new String[]{ViewerText.t("fact.model"), model});
            }
            case MOUNT -> {
                out.add(new String[]{ViewerText.t("fact.role_now"), nz(e.roleName())});
                out.add(new String[]{ViewerText.t("fact.original"), nz(e.originalRole())});
                out.add(new String[]{ViewerText.t("fact.rider"), nz(e.rider())});
            }
            case MOD -> {
                out.add(new String[]{ViewerText.t("fact.role"), nz(e.roleName())});
                out.add(new String[]{ViewerText.t("fact.registered_by"), ViewerText.t("fact.other_mod")});
                out.add(new String[]{ViewerText.t("fact.nameplate"), nz(e.nameplate())});
            }
            case ORPHAN -> {
                out.add(new String[]{ViewerText.t("fact.role"), nz(e.roleName())});
                out.add(new String[]{ViewerText.t("fact.nameplate"), nz(e.nameplate())});
                // For orphans the "saved" fact is always the fixed "no" text.
                out.add(new String[]{ViewerText.t("fact.saved"), ViewerText.t("fact.saved_no")});
            }
            case WORLD -> out.add(new String[]{ViewerText.t("fact.role"), nz(e.roleName())});
        }
        out.add(new String[]{ViewerText.t("fact.world"), nz(e.worldName())});
        out.add(new String[]{ViewerText.t("fact.position"), pos});
        out.add(new String[]{ViewerText.t("fact.distance"), dist});
        return out;
    }

    /**
     * One confirmation text per state; only the mount version also names the rider.
     */
    private static String askText(NpcViewerEntry e) {
        String name = e.getDisplayName();
        return switch (e.state()) {
            case NPC -> ViewerText.t("ask.npc", name);
            case MOUNT -> ViewerText.t("ask.mount", name, nz(e.rider()));
            case MOD -> ViewerText.t("ask.mod", name);
            case ORPHAN -> ViewerText.t("ask.orphan", name);
            case WORLD -> ViewerText.t("ask.world", name);
        };
    }

    /* ── cleanup panel ────────────────────────────────────────────────────────── */

    private static void cleanup(UICommandBuilder ui, Frame f, List<Binding> b) {
        // `n` is the orphan count that drives the intro, the visible rows, the list height, the
        // overflow line and the confirm label.
        List<NpcViewerEntry> orphans = ViewerModel.orphans(f.entries());
        int n = orphans.size();

        ui.set("#CleanTitle.Text", ViewerText.t("clean.title"));
        // Exactly one orphan uses the singular intro, which takes no count.
        ui.set("#CleanIntro.Text", n == 1
                ? ViewerText.t("clean.intro.one", f.world())
                : ViewerText.t("clean.intro.many", n, f.world()));

        for (int i = 0; i < CLEAN_SLOTS; i++) {
            boolean shown = i < n;
            ui.set("#C" + i + ".Visible", shown);
            if (!shown)
                continue;
            NpcViewerEntry e = orphans.get(i);
            ui.set("#C" + i + "Name.Text", e.getDisplayName());
            ui.set("#C" + i + "Role.Text", nz(e.roleName()));
            String where = e.getPositionString();
            // The distance from the viewer is added only when the viewer's position `me` is known;
            // otherwise only the position shows.
            if (f.me() != null)
                where = where + " · " + ViewerText.distance(ViewerModel.distance(e, f.me()));
            ui.set("#C" + i + "Where.Text", where);
        }

        // The list grows 30 per visible row up to the slot cap. Three orphans give 90; twelve give
        // 8 × 30 = 240, plus a "more" line for the remaining 4.
        height(ui, "#CleanList", Math.min(n, CLEAN_SLOTS) * 30);
        ui.set("#CleanMore.Visible", n > CLEAN_SLOTS);
        if (n > CLEAN_SLOTS)
            ui.set("#CleanMore.Text", ViewerText.t("clean.more", n - CLEAN_SLOTS));

        // The keep line tells what cleanup leaves alone: NPCs, mod NPCs, mounts and world NPCs,
        // counted over all entries.
        ViewerModel.Keep k = ViewerModel.keep(f.entries());
        ui.set("#KeepText.Text", ViewerText.t("clean.keep",
                ViewerText.count("npcs", k.npcs()),
                ViewerText.count("mod_npcs", k.mods()),
                ViewerText.count("mounts", k.mounts()),
                ViewerText.count("world_npcs", k.world())));
        ui.set("#CleanNote.Text", ViewerText.t("clean.note"));

        // Any non-null `lockedFiles` marks the cleanup as blocked. It shows the lock box and,
        // together with a lack of write access, disables the confirm button.
        boolean locked = f.lockedFiles() != null;
        ui.set("#LockBox.Visible", locked);
        if (locked)
            ui.set("#LockText.Text", ViewerText.t("clean.locked", f.lockedFiles()));

        ui.set("#CleanCancelLabel.Text", ViewerText.t("btn.cancel"));
        // The confirm label includes the orphan count and is copied onto the disabled look-alike.
        String yes = ViewerText.t("btn.clean_yes", n);
        ui.set("#CleanYes.Text", yes);
        ui.set("#CleanOffLabel.Text", yes);
        boolean ok = !locked && f.mayWrite();
        ui.set("#CleanYes.Visible", ok);
        ui.set("#CleanOff.Visible", !ok);
        b.add(new Binding("#CleanCancel", "cancelMode"));
        if (ok)
            b.add(new Binding("#CleanYes", "cleanYes"));
    }

    /* ── footer ───────────────────────────────────────────────────────────────── */

    private static void footer(UICommandBuilder ui, Frame f, List<Binding> b) {
        Status st = f.status();
        // A status needs non-null, non-blank text to show; otherwise the footer hint takes its
        // place.
        boolean shown = st != null && st.text() != null && !st.text().isBlank();
        ui.set("#StatusBox.Visible", shown);
        ui.set("#FootHint.Visible", !shown);

        if (shown) {
            ui.set("#StatusText.Text", st.text());
            // Text colour and dot texture follow the status kind; the switches cover all three
            // kinds.
            ui.set("#StatusText.Style.TextColor", switch (st.kind()) {
                case WARN -> WARN;
                case BAD -> BAD;
                case OK -> OK;
            });
            texture(ui, "#StatusDot", switch (st.kind()) {
                case OK -> DOT_OK;
                case WARN -> DOT_WARN;
                case BAD -> DOT_BAD;
            });
        } else {
            ui.set("#FootHint.Text", ViewerText.t("foot_hint"));
        }

        // "Save position" is offered only beside a visible status line and only when `canSavePos`
        // holds.
        ui.set("#SavePosWrap.Visible", shown && f.canSavePos());
        if (shown && f.canSavePos()) {
            ui.set("#SavePosBtnLabel.Text", ViewerText.t("btn.save_here"));
            b.add(new Binding("#SavePosBtn", "savePos"));
        }
        // The access label is written on every frame, whatever the status.
        ui.set("#Access.Text", f.access());
    }

    /* ── world dropdown ───────────────────────────────────────────────────────── */

    private static void worlds(UICommandBuilder ui, Frame f, List<Binding> b) {
        // Shade and menu always toggle together; nothing else in the dropdown is written or bound
        // while it is closed.
        ui.set("#WorldShade.Visible", f.worldsOpen());
        ui.set("#WorldMenu.Visible", f.worldsOpen());
        if (!f.worldsOpen())
            return;

        // Clicking the shade sends the same `"worlds"` toggle as the header button.
        b.add(new Binding("#WorldShade", "worlds"));

        List<WorldItem> worlds = f.worlds();
        for (int i = 0; i < WORLD_SLOTS; i++) {
            boolean shown = i < worlds.size();
            ui.set("#W" + i + ".Visible", shown);
            if (!shown)
                continue;

            WorldItem w = worlds.get(i);
            // The current world gets the full diamond and accent text; the others get the dim
            // diamond and normal text.
            texture(ui, "#W" + i + "Dot", w.current() ? DIAMOND : DIAMOND_DIM);
            ui.set("#W" + i + "Name.Text", w.name());
            ui.set("#W" + i + "Name.Style.TextColor", w.current() ? CHAMPAGNE : TEXT);

            ui.set("#W" + i + "Here.Visible", w.here());
            if (w.here())
                ui.set("#W" + i + "HereLabel.Text", ViewerText.t("world.here"));

            // A null NPC count means that world is still being scanned, and a scanning label is
            // shown instead.
            ui.set("#W" + i + "Count.Text", w.npcs() != null
                    ? ViewerText.count("npcs", w.npcs())
                    : ViewerText.t("world.scanning"));

            // The orphan badge needs a known, positive orphan count; null (scanning) or zero hides
            // it.
            boolean orph = w.orphans() != null && w.orphans() > 0;
            ui.set("#W" + i + "Orph.Visible", orph);
            if (orph)
                ui.set("#W" + i + "OrphCount.Text", String.valueOf(w.orphans()));

            // The world action carries the world's name as shown, for example `"world:"` followed
            // by the name.
            b.add(new Binding("#W" + i, "world:" + w.name()));
        }

        // Menu height is 36 per visible world row plus 52 for the note. Three worlds give 160; the
        // eight-row cap gives 340.
        int rows = Math.min(worlds.size(), WORLD_SLOTS);
        // Height follows the number of visible world rows plus the note.
        box(ui, "#WorldMenu", 18, 96, null, 360, rows * 36 + 52);
        ui.set("#WorldNote.Text", ViewerText.t("world.note"));
    }

    /* ── chips + measurement helpers ──────────────────────────────────────────── */

    /** Render one state chip into {@code id}, sized to its content. */
    private static void stateChip(UICommandBuilder ui, String id, NpcViewerEntry.State s, int width) {
        // A positive `width` is used as given; 0 asks for the content width including the dot
        // slot.
        String[] style = stateStyle(s);
        chip(ui, id, ViewerText.state(s), style[0], style[1], style[2]);
        size(ui, id, width > 0 ? width : chipWidth(ViewerText.state(s), true), 17);
    }

    /** Text/border/dot trio for an entity state. */
    static String[] stateStyle(NpcViewerEntry.State s) {
        // Returns {text colour, border colour, dot texture}; `stateChip` passes them to `chip()`
        // in that order.
        return switch (s) {
            case NPC    -> new String[]{OK,      "#24513cff", DOT_OK};
            case MOUNT  -> new String[]{"#b48cf7ff", "#41335aff", DOT_MOUNT};
            case MOD    -> new String[]{"#5aaef2ff", "#23415aff", DOT_MOD};
            case ORPHAN -> new String[]{WARN,    "#5a4420ff", DOT_WARN};
            case WORLD  -> new String[]{"#9aa3b5ff", "#2a3240ff", DOT_OFF};
        };
    }

    /**
     * `line` paints the chip's outer background and `FILL` its inner fill. Chips with a dot are
     * left for the caller to size; dotless chips size themselves here for text only.
     */
    private static void chip(UICommandBuilder ui, String id, String label, String textColor,
                             String line, String dot) {
        color(ui, id, line);
        color(ui, id + "Fill", FILL);
        ui.set(id + "Label.Text", label);
        ui.set(id + "Label.Style.TextColor", textColor);
        ui.set(id + "Dot.Visible", dot != null);
        ui.set(id + "Gap.Visible", dot != null);
        if (dot != null)
            texture(ui, id + "Dot", dot);
        else
            size(ui, id, chipWidth(label, false), 17);
    }

    /** Width a chip needs for {@code label}: text metric plus padding (and the dot slot). */
    static int chipWidth(String label, boolean dot) {
        // A 6-code-point label with a dot needs ceil(14 + 6 × 7.8) + 10 = 61 + 10 = 71; very short
        // labels are held at 36.
        return Math.max(36, textWidth(label, 7.8, 14) + (dot ? 10 : 0));
    }

    /** Rough pixel width of {@code text} at {@code perChar} px/codepoint plus fixed padding. */
    static int textWidth(String text, double perChar, int padding) {
        // Counting code points makes a surrogate pair count as one character. A null text counts
        // as zero, leaving just the padding.
        int chars = text == null ? 0 : text.codePointCount(0, text.length());
        return (int) Math.ceil(padding + chars * perChar);
    }

    /* ── generic utils ────────────────────────────────────────────────────────── */

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String nz(String s) {
        // Null or blank values display as an em dash, so missing fields never show as empty or as
        // "null".
        return s == null || s.isBlank() ? "—" : s;
    }

    /** Set a flat background colour on any element. */
    private static void color(UICommandBuilder ui, String id, String hex) {
        // The background is replaced by a `PatchStyle` carrying only a colour.
        ui.setObject(id + ".Background", new PatchStyle().setColor(Value.of(hex)));
    }

    /** Set a texture background on an element. */
    private static void texture(UICommandBuilder ui, String id, String path) {
        PatchStyle ps = new PatchStyle();
        ps.setTexturePath(Value.of(path));
        ui.setObject(id + ".Background", ps);
    }

    /** Override an element's anchor width/height (size-to-content). */
    private static void size(UICommandBuilder ui, String id, int width, int height) {
        // The `Anchor` sent here carries only width and height; no edge is set.
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    /** Override an element's anchor height. */
    private static void height(UICommandBuilder ui, String id, int height) {
        Anchor a = new Anchor();
        // Negative heights are clamped to 0.
        a.setHeight(Value.of(Math.max(0, height)));
        ui.setObject(id + ".Anchor", a);
    }

    /** Position and size a floating box; null edges are left unset. */
    private static void box(UICommandBuilder ui, String id, Integer left, Integer top,
                            Integer right, int width, int height) {
        // Only the edges given non-null are set on the `Anchor`; width and height are always set.
        Anchor a = new Anchor();
        if (left != null)
            a.setLeft(Value.of(left));
        if (top != null)
            a.setTop(Value.of(top));
        if (right != null)
            a.setRight(Value.of(right));
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }
}
