/*
 * Builds the UI commands for the header of the NPC admin detail column and for its status line,
 * and binds button clicks to string actions through the Binder. render shows #Detail and hides
 * #NoSel, fills in the initial, name and id, and then fills in the chips, the "does" band, the
 * quick actions, the tab bar, the lock banner and the footer from the same NpcDetail. renderEmpty
 * swaps the visibility back and shows the empty-state label. status is called separately and fills
 * the access label, the status text and dot, and the undo button.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.ui.RowFit;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** NPC-Maske: der Kopf der Detail-Spalte — Kopf, Chips, "macht...",
 *  Quick-Aktionen, Tab-Leiste, ggf. Verriegelungsbanner, Fuss.
 *  {@code #Detail} und {@code #NoSel} teilen dieselbe Spalte. */
final class NpcHeadView {

    /**
     * tabs() walks TABS by index and reads TAB_KEYS and its own five-entry count list at the same
     * index, so the NpcTab order and count must match both; a sixth tab would make counts.get(i)
     * throw.
     */
    private static final NpcTab[] TABS = NpcTab.values();
    /** Paralleles Array zu {@link #TABS} — die Reiter-Uebersetzungsschluessel. */
    private static final String[] TAB_KEYS =
        { "tab.general", "tab.look", "tab.behavior", "tab.talk", "tab.react" };

    /** Breite des "macht..."-Bands. Passen nicht alle Chips hinein, zeigt die
     *  Zeile einen "+n"-Chip fuer den Rest. */
    private static final int DOES_ROW = 728;
    /** Abstand zwischen "macht..." und der ersten Capsule. */
    private static final int DOES_LABEL_GAP = 8;

    /**
     * Compared with the refusal's message key in lock(). Only this refusal makes lock() look up
     * the time the file changed on disk.
     */
    private static final String CHANGED_ON_DISK = "citizen.op.file_changed";

    private NpcHeadView() {}

    /** NPC selected: header + actions + tabs, replaces the empty state. */
    static void render(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, NpcDetail d,
                       NpcEnv env, boolean canCreate) {
        // Both flags are set on every render because the two panels share one column; setting only
        // one could leave both or neither visible.
        ui.set("#Detail.Visible", true);
        ui.set("#NoSel.Visible", false);

        ui.set("#DInitial.Text", NpcUi.initial(d.name()));
        ui.set("#DName.Text", d.name());
        ui.set("#DId.Text", d.id());

        chips(ui, d);
        does(ui, b, d);
        quick(ui, b, d, canCreate);
        tabs(ui, b, st, d);
        lock(ui, b, d, env);
        footer(ui, b, d);
    }

    static void renderEmpty(UICommandBuilder ui) {
        ui.set("#Detail.Visible", false);
        ui.set("#NoSel.Visible", true);
        ui.set("#NoSelLabel.Text", NpcText.t("detail.none"));
    }

    // ===== Chips =====

    private static void chips(UICommandBuilder ui, NpcDetail d) {
        // state chip
        String[] state = switch (d.state()) {
            // Each entry holds a text key, a text colour and a line colour. OFF falls through to
            // the default and shows "not spawned".
            case ON -> new String[]{"state.on", "#43c98bff", "#24513cff"};
            case HIDDEN -> new String[]{"state.hidden", "#6fa8f5ff", "#2a3240ff"};
            default -> new String[]{"state.not_spawned", "#938f86ff", "#2a3240ff"};
        };
        chip(ui, "#HChip0", NpcText.t(state[0]), state[1], state[2]);
        // world chip
        chip(ui, "#HChip1", NpcText.t("chip.world", d.saved().text(NpcField.WORLD)),
            "#938f86ff", "#2a3240ff");

        // A third chip appears only for locked or dirty entries. Locked wins, so a locked draft
        // shows only the file-locked chip.
        boolean third = d.locked() || d.dirty();
        ui.set("#HChip2.Visible", third);
        ui.set("#HChip2Gap.Visible", third);
        if (d.locked()) {
            chip(ui, "#HChip2", NpcText.t("chip.file_locked"), "#f18da0ff", "#5a2a35ff");
        } else if (d.dirty()) {
            chip(ui, "#HChip2", NpcText.t("chip.draft"), "#d4af6aff", "#8a7444ff");
        }
    }

    /**
     * Text colour goes on the label, and the line colour goes on the element with the given id.
     */
    private static void chip(UICommandBuilder ui, String id, String label, String color, String line) {
        ui.set(id + "Label.Text", label);
        ui.set(id + "Label.Style.TextColor", color);
        NpcUi.color(ui, id, line);
    }

    // ===== "macht ..." band =====

    private static void does(UICommandBuilder ui, NpcUi.Binder b, NpcDetail d) {
        String doesLabel = NpcText.t("does.label");
        ui.set("#DoesLabel.Text", doesLabel);
        var chips = NpcSummary.of(d.view(), d.fileOnly()[0], d.hints().size());

        // Clearing first keeps the #DoesList[n] indices used below equal to the loop counter;
        // leftover rows from the previous render would shift them.
        ui.clear("#DoesList");

        // materialise the labels once: fit and builder must see the same text
        List<String> labels = new ArrayList<>(chips.size());
        List<Integer> widths = new ArrayList<>(chips.size());
        for (var c : chips) {
            String label = NpcText.t("does." + c.key(), c.count());
            labels.add(label);
            widths.add(doesChipWidth(label));
        }
        // The result is the number of chips shown. For example, if it returns 3 of 5 chips, the
        // loop appends 3 chips and the overflow chip lands at index 3 with the label "+2".
        int fit = RowFit.fit(
            widths, doesRoom(doesLabel), 0, n -> doesChipWidth("+" + n));

        for (int shown = 0; shown < fit; shown++) {
            var c = chips.get(shown);
            String label = labels.get(shown);
            String r = "#DoesList[" + shown + "]";
            ui.append("#DoesList", "Pages/CitizenAdmin/NpcAdminChip.ui");
            ui.set(r + " #ChipLabel.Text", label);
            // The tone maps to a text colour and a line colour; the overflow chip below gets
            // neither, so it keeps the look from the chip template.
            String[] look = switch (c.tone()) {
                case WHITE -> new String[]{"#eef0f4ff", "#2a3240ff"};
                case MUTED -> new String[]{"#5f6470ff", "#1f2632ff"};
                case RED -> new String[]{"#f18da0ff", "#5a2a35ff"};
                case AMBER -> new String[]{"#e0a23cff", "#5a4420ff"};
                default -> new String[]{"#938f86ff", "#2a3240ff"};
            };
            ui.set(r + " #ChipLabel.Style.TextColor", look[0]);
            NpcUi.color(ui, r + " #ChipLine", look[1]);
            b.action(r + " #ChipBtn", "tab:" + c.tab().id());
        }
        if (fit < chips.size()) {
            // the overflow chip opens the tab of the first hidden chip
            String r = "#DoesList[" + fit + "]";
            ui.append("#DoesList", "Pages/CitizenAdmin/NpcAdminChip.ui");
            ui.set(r + " #ChipLabel.Text", "+" + (chips.size() - fit));
            b.action(r + " #ChipBtn", "tab:" + chips.get(fit).tab().id());
        }
    }

    /** Platz, der neben dem "macht..."-Label fuer die Capsules bleibt. */
    static int doesRoom(String doesLabel) {
        // The room is the 728 band width, minus the 8 gap, minus the label's measured width. If
        // capsWidth measures the label at 60, the room is 660.
        return DOES_ROW - DOES_LABEL_GAP - NpcUi.capsWidth(doesLabel, 8, 2f);
    }

    /** Breite einer Capsule, gemessen an ihrem Text. */
    static int doesChipWidth(String label) {
        // The width is the text width plus a fixed 19 for padding. The "+n" chip is measured the
        // same way in does(), so the fit accounts for it.
        return NpcUi.capsWidth(label, 7, 1f) + 19;
    }

    // ===== quick actions =====

    private static void quick(UICommandBuilder ui, NpcUi.Binder b, NpcDetail d, boolean canCreate) {
        ui.set("#QuickLabel.Text", NpcText.t("quick.label"));
        // Teleport needs a loaded world. Respawn also needs the NPC not to be hidden. Bring, hide
        // and delete are disabled on locked files, and clone depends only on canCreate.
        boolean world = d.worldLoaded();
        boolean hidden = d.state() == NpcListModel.State.HIDDEN;

        quickButton(ui, b, "#QTp", NpcText.t("quick.teleport"), world, "q:tp");
        quickButton(ui, b, "#QBring", NpcText.t("quick.bring"), !d.locked(), "q:bring");
        quickButton(ui, b, "#QRespawn", NpcText.t("quick.respawn"), world && !hidden, "q:respawn");
        // The same button toggles: a hidden NPC gets the "show" label, but the action stays
        // "q:hide".
        quickButton(ui, b, "#QHide", NpcText.t(hidden ? "quick.show" : "quick.hide"), !d.locked(), "q:hide");
        quickButton(ui, b, "#QClone", NpcText.t("quick.clone"), canCreate, "clone");
        quickButton(ui, b, "#QDelete", NpcText.t("quick.delete"), !d.locked(), "del");
    }

    private static void quickButton(UICommandBuilder ui, NpcUi.Binder b, String id, String label,
                                    boolean on, String action) {
        // A disabled button is still drawn, but only enabled buttons get an action bound.
        NpcUi.button(ui, id, label, on);
        if (on) b.action(id, action);
    }

    // ===== tab bar =====

    private static void tabs(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState st, NpcDetail d) {
        NpcForm f = d.view();
        // The counts follow tab order. The first three tabs show no count, the fourth shows
        // commands plus messages, and the fifth shows animations, proximity entries and death
        // commands. Two commands and one message give a badge of "3".
        List<Integer> counts = new ArrayList<>();
        counts.add(0); counts.add(0); counts.add(0);
        counts.add(f.list(NpcField.CMDS).size() + f.list(NpcField.MSGS).size());
        counts.add(f.list(NpcField.ANIMS).size() + f.list(NpcField.PROX).size()
            + f.list(NpcField.DEATH_CMDS).size());

        for (int i = 0; i < TABS.length; i++) {
            String id = "#Tab" + i;
            boolean on = st.tab == TABS[i];
            ui.set(id + "Label.Text", NpcText.t(TAB_KEYS[i]));
            ui.set(id + "Label.Style.TextColor", on ? "#e9d3a0ff" : "#938f86ff");
            ui.set(id + "Line.Visible", on);

            boolean hasCount = counts.get(i) > 0;
            ui.set(id + "Count.Visible", hasCount);
            ui.set(id + "CntGap.Visible", hasCount);
            if (hasCount) ui.set(id + "Count.Text", String.valueOf(counts.get(i)));

            // The dot marks tabs whose fields differ from the saved state, independent of which
            // tab is active.
            ui.set(id + "DotBox.Visible", d.tabDirty(TABS[i]));
            b.action(id, "tab:" + TABS[i].id());
        }
    }

    // ===== lock banner =====

    private static void lock(UICommandBuilder ui, NpcUi.Binder b, NpcDetail d, NpcEnv env) {
        ui.set("#LockAlert.Visible", d.locked());
        ui.set("#LockGap.Visible", d.locked());
        // The banner and its gap hide together, and the text is filled only for locked entries.
        if (!d.locked()) return;

        ui.set("#LockTitle.Text", NpcText.t("lock.title"));
        // A file_changed refusal gets a timestamp; any other refusal, or a missing time, falls
        // back to the refusal's own message.
        LocalDateTime at = CHANGED_ON_DISK.equals(d.refusal().messageKey())
            ? env.fileChangedAt(d.live())
            : null;
        String text;
        if (at == null) {
            text = NpcText.t("lock.text", d.file(), d.refusal().message());
        } else if (at.toLocalDate().equals(LocalDate.now())) {
            text = NpcText.t("lock.text_changed", d.file(), NpcFormat.time(at));
        } else {
            text = NpcText.t("lock.text_changed_day", d.file(),
                NpcFormat.day(at.toLocalDate(), env.language), NpcFormat.time(at));
        }
        ui.set("#LockText.Text", text);
        ui.set("#LockReload.Text", NpcText.t("lock.reload"));
        b.action("#LockReload", "reload");
    }

    // ===== action footer =====

    private static void footer(UICommandBuilder ui, NpcUi.Binder b, NpcDetail d) {
        List<String> labels = d.changeLabels();
        String text;
        String dot;
        String color;
        // Locked wins over dirty. A locked draft lists its pending changes, but saving stays
        // disabled.
        if (d.locked()) {
            text = d.dirty()
                ? NpcText.t("foot.locked_dirty", labels.size(), String.join(", ", labels))
                : NpcText.t("foot.locked");
            dot = "Pages/CoreAdmin/hub-dot-bad.png";
            color = "#f18da0ff";
        } else if (d.dirty()) {
            // The text picks the singular or plural key from the label count, e.g. ["Name",
            // "Skin"] gives dirty_many with 2 and "Name, Skin". A spawned NPC also gets the
            // respawn note.
            text = NpcText.t(labels.size() == 1 ? "foot.dirty_one" : "foot.dirty_many",
                labels.size(), String.join(", ", labels))
                + (d.state() == NpcListModel.State.ON ? " · " + NpcText.t("foot.respawns") : "");
            dot = "Pages/CoreAdmin/hub-dot-warn.png";
            color = "#e0a23cff";
        } else {
            text = NpcText.t("foot.saved");
            dot = "Pages/CoreAdmin/hub-dot-off.png";
            color = "#5f6470ff";
        }
        ui.set("#FootText.Text", text);
        ui.set("#FootText.Style.TextColor", color);
        NpcUi.texture(ui, "#FootDot", dot);

        // Discard stays available on a locked draft, but save does not, and the save button then
        // shows the locked label instead.
        boolean canSave = d.dirty() && !d.locked();
        String saveLabel = NpcText.t(d.locked() ? "foot.locked_btn" : "foot.save");
        NpcUi.button(ui, "#SaveBtn", saveLabel, canSave);
        NpcUi.button(ui, "#DiscardBtn", NpcText.t("foot.discard"), d.dirty());
        if (canSave) b.action("#SaveBtn", "save");
        if (d.dirty()) b.action("#DiscardBtn", "discard");
    }

    static void status(UICommandBuilder ui, NpcUi.Binder b, NpcAdminState.Status s) {
        ui.set("#AccessLabel.Text", NpcText.t("access", "ks.citizen.admin"));
        // A null status means idle: the dot is grey and the undo button is hidden, and the early
        // return skips the tone mapping.
        if (s == null) {
            ui.set("#StatusText.Text", NpcText.t("status.idle"));
            ui.set("#StatusText.Style.TextColor", "#5f6470ff");
            NpcUi.texture(ui, "#StatusDot", "Pages/CoreAdmin/hub-dot-off.png");
            ui.set("#UndoBtn.Visible", false);
            return;
        }
        String[] look = switch (s.tone()) {
            case OK -> new String[]{"#43c98bff", "Pages/CoreAdmin/hub-dot-ok.png"};
            case WARN -> new String[]{"#e0a23cff", "Pages/CoreAdmin/hub-dot-warn.png"};
            case BAD -> new String[]{"#f18da0ff", "Pages/CoreAdmin/hub-dot-bad.png"};
            case GOLD -> new String[]{"#e9d3a0ff", "Pages/CoreAdmin/hub-dot-gold.png"};
            default -> new String[]{"#938f86ff", "Pages/CoreAdmin/hub-dot-off.png"};
        };
        ui.set("#StatusText.Text", s.text());
        ui.set("#StatusText.Style.TextColor", look[0]);
        NpcUi.texture(ui, "#StatusDot", look[1]);
        // The undo button is shown and bound only when the status carries an undo.
        boolean undo = s.undo() != null;
        ui.set("#UndoBtn.Visible", undo);
        if (undo) {
            ui.set("#UndoLabel.Text", NpcText.t("undo.button"));
            b.action("#UndoBtn", "undo");
        }
    }

}
