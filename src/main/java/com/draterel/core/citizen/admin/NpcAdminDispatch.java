/*
 * Applies the admin card's events to the selected NPC's form, using the card state in
 * NpcAdminState and writing through NpcForms. Field inputs are written straight to the form. Other
 * inputs only update drafts held in the state, such as the command, message and death lines and
 * the animation and reaction editors. A draft line flows through three calls: an edit method loads
 * an existing entry by index, an Ok method commits it into its list with a size cap, and the line
 * is then reset. Almost every write returns early when no NPC is selected. Console-related writes
 * go through consoleAllowed, which posts a BAD status when the viewer lacks rights.
 */
package com.draterel.core.citizen.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Routes the card's events onto the store, one small method per {@link NpcInput}
 * line, writing the form through {@link NpcForms}.
 *
 * <p>Console rights are asked of the current viewer through {@link #mayConsole};
 * a denied write is refused here and the reason is shown.
 */
final class NpcAdminDispatch {

    /**
     * Shared mutable card state; the methods read the selection from it and keep every open editor
     * in it.
     */
    private final NpcAdminState st;
    private final NpcForms forms;
    /**
     * Queried anew at every check rather than cached, so a change in the viewer's rights applies
     * on the next event.
     */
    private final BooleanSupplier mayConsole;

    NpcAdminDispatch(NpcAdminState st, NpcForms forms, BooleanSupplier mayConsole) {
        this.st = st;
        this.forms = forms;
        this.mayConsole = mayConsole;
    }

    // ------------------------------------------------------------------ inputs

    /**
     * True when {@code value} was written into a field of the selected NPC.
     * Inputs that are not form fields only update the card state and report
     * {@code false}.
     */
    boolean merge(NpcInput in, String value, boolean forSelected) {
        // A null value is treated as empty text, so the draft setters and the comparison below
        // never receive null.
        String v = value != null ? value : "";
        // Inputs without a form field only touch card state; EQ_ITEM skips this branch and writes
        // into the slot chosen in st.eqSlot.
        if (in.field() == null && in != NpcInput.EQ_ITEM) {
            switch (in) {
                case SEARCH -> st.filter = st.filter.withQuery(v);
                // Typing into an editor that is not open (picker, animation or reaction) is
                // dropped rather than creating one.
                case PICK -> { if (st.picker != null) st.picker.search(v); }
                case DLG_NEW -> st.dlgInput = v;
                case CMD -> st.cmdLine = st.cmdLine.withText(v);
                case MSG -> st.msgLine = st.msgLine.withText(v);
                case DEATH -> st.deathLine = st.deathLine.withText(v);
                case AE_INTERVAL -> { if (st.anim != null) st.anim = st.anim.withInterval(v); }
                case AE_RANGE -> { if (st.anim != null) st.anim = st.anim.withRange(v); }
                case AE_STOP -> { if (st.anim != null) st.anim = st.anim.withStopTime(v); }
                case PE_VALUE -> { if (st.react != null) st.react = st.react.withValue(v); }
                case PE_RANGE -> { if (st.react != null) st.react = st.react.withRange(v); }
                case PE_CD -> { if (st.react != null) st.react = st.react.withCooldown(v); }
                case ID_NEW -> st.idInput = v;
                // Every other card-local input, including the language inputs, changes nothing and
                // reports false.
                default -> { if (in.langIndex() >= 0) return false; }
            }
            return false;
        }
        // A field input is written only when the event targets the selection and an NPC is
        // selected.
        if (!forSelected || st.selected == null) return false;
        NpcField f = in == NpcInput.EQ_ITEM ? st.eqSlot : in.field();
        NpcForm view = forms.view(st.selected);
        // An unchanged value, as judged by NpcForm.same, or a missing form reports false, so
        // nothing is rewritten and the problem marks stay.
        if (view == null || NpcForm.same(f, view.get(f), v)) return false;
        // A PERM edit is checked against the viewer's console rights; when it is locked, the
        // reason is shown and the form is left unchanged.
        if (f == NpcField.PERM && NpcConsole.permissionLocked(view, mayConsole.getAsBoolean())) {
            st.say(NpcText.t("status.console_permission"), NpcAdminState.Tone.BAD);
            return false;
        }
        forms.set(st.selected, f, v);
        // Writing a field clears its invalid mark, e.g. problems [A, f] becomes [A]; other marks
        // remain.
        if (st.problems.contains(f)) st.problems = st.problems.stream().filter(p -> p != f).toList();
        return true;
    }

    void toggle(NpcField f) {
        // Only BOOL fields can be toggled, and nothing happens without a selection.
        if (st.selected == null || f.kind() != NpcField.Kind.BOOL) return;
        // Re-read at press time and flip the current value.
        NpcForm v = forms.view(st.selected);
        if (v != null) forms.set(st.selected, f, !v.bool(f));
    }

    /** A segmented choice on the selected NPC. */
    void segment(String what, String value) {
        // The id is read once, so every edit lambda below targets the same NPC.
        String id = st.selected;
        if (id == null) return;
        switch (what) {
            case "model" -> forms.edit(id, f -> {
                boolean player = "player".equals(value);
                NpcForm out = f.with(NpcField.PLAYER_MODEL, player);
                // Switching to a creature model with a blank creature fills a default creature id,
                // so the creature model is not left without one.
                if (!player && out.text(NpcField.CREATURE).isBlank()) {
                    out = out.with(NpcField.CREATURE, "Kweebec_Sapling");
                }
                return out;
            });
            case "move" -> forms.set(id, NpcField.MOVE, value);
            // The radius falls back to 5 when the text does not parse: "12" gives 12, while "abc"
            // or null gives 5.
            case "radius" -> forms.set(id, NpcField.RADIUS, parseInt(value, 5));
            case "role" -> forms.edit(id, f -> {
                // Any value other than "fixed" only clears ROLE_FIXED and keeps the stored ROLE
                // text.
                if (!"fixed".equals(value)) return f.with(NpcField.ROLE_FIXED, false);
                String eff = NpcRoles.effective(f, id);
                // Picks the effective role if it is in FIXED, else the typed ROLE, else the first
                // FIXED entry when ROLE is blank.
                return f.with(NpcField.ROLE_FIXED, true).with(NpcField.ROLE,
                    NpcRoles.FIXED.contains(eff) ? eff
                        : (f.text(NpcField.ROLE).isBlank() ? NpcRoles.FIXED.get(0)
                            : f.text(NpcField.ROLE)));
            });
            // Any value other than "LINE", null included, is stored as "LOOP".
            case "shape" -> forms.set(id, NpcField.SHAPE,
                "LINE".equals(value) ? "LINE" : "LOOP");
            case "msgmode" -> forms.set(id, NpcField.MSG_MODE, NpcFormCodec.msgModeOf(value));
            default -> { }
        }
    }

    void preset(String key) {
        NpcPresets.Preset p = NpcPresets.find(key);
        // An unknown key or a missing selection does nothing and shows no status.
        if (p == null || st.selected == null) return;
        forms.edit(st.selected, f -> NpcPresets.apply(p, f));
        // The status names the preset through the text key "preset." followed by the preset key.
        st.say(NpcText.t("status.preset", NpcText.t("preset." + key)), NpcAdminState.Tone.INFO);
    }

    // ------------------------------------------------------------- bespoke

    /** Appends a waypoint at the given position. */
    void waypointAdd(double x, double y, double z, float rotY) {
        if (st.selected == null) return;
        // A copy of the list is extended and handed to with, so the form's current list is not
        // changed in place.
        forms.edit(st.selected, f -> {
            List<NpcForm.Waypoint> wps =
                new ArrayList<>(f.list(NpcField.WAYPOINTS));
            wps.add(new NpcForm.Waypoint(x, y, z, rotY, 0f));
            return f.with(NpcField.WAYPOINTS, wps);
        });
        // The count is read after the edit, so adding a third waypoint reports 3.
        st.say(NpcText.t("status.wp_added",
            forms.view(st.selected).list(NpcField.WAYPOINTS).size()), NpcAdminState.Tone.INFO);
    }

    void waypointDelete(int i) {
        if (st.selected == null) return;
        forms.edit(st.selected, f -> f.with(NpcField.WAYPOINTS,
            NpcEditors.remove(f.list(NpcField.WAYPOINTS), i)));
    }

    void waypointClear() {
        if (st.selected != null) forms.set(st.selected, NpcField.WAYPOINTS, List.of());
        // The confirmation flag is cleared even without a selection, which closes the prompt.
        st.askClearWaypoints = false;
    }

    void dialogAdd(String id) {
        String t = id != null ? id.trim() : "";
        if (t.isEmpty() || st.selected == null) return;
        forms.edit(st.selected, f -> {
            List<NpcForm.DialogLink> list =
                new ArrayList<>(f.list(NpcField.DIALOGS));
            // A dialog id already linked is not added twice, yet the input is still cleared below.
            if (list.stream().noneMatch(d -> d.id().equals(t))) {
                list.add(new NpcForm.DialogLink(t, null));
            }
            return f.with(NpcField.DIALOGS, list);
        });
        st.dlgInput = "";
    }

    void dialogDelete(int i) {
        if (st.selected == null) return;
        forms.edit(st.selected, f -> f.with(NpcField.DIALOGS,
            NpcEditors.remove(f.list(NpcField.DIALOGS), i)));
    }

    void commandOk() {
        NpcEditors.Line line = st.cmdLine;
        // When the cleaned text is empty or nothing is selected, nothing is committed and the
        // draft stays for further editing.
        String text = line.cleaned(true);
        if (text.isEmpty() || st.selected == null) return;
        // Rights are needed only when NpcConsole.touches reports that the line involves console
        // entries of the current list.
        if (NpcConsole.touches(line, view().list(NpcField.CMDS)) && !consoleAllowed("status.console_perm"))
            return;
        // The line's slot decides where the command lands through NpcEditors.commit, capped at
        // MAX_LINES.
        forms.edit(st.selected, f -> f.with(NpcField.CMDS,
            NpcEditors.commit(f.list(NpcField.CMDS), line,
                new NpcForm.Command(text, line.console()), NpcEditors.MAX_LINES)));
        // The draft is reset after a commit, so the next typing starts a new line.
        st.cmdLine = NpcEditors.Line.fresh();
    }

    void commandEdit(int i) {
        List<NpcForm.Command> cmds = view().list(NpcField.CMDS);
        // An out-of-range index is ignored; otherwise the text and console flag are loaded, so Ok
        // writes back into that slot.
        if (i >= 0 && i < cmds.size())
            st.cmdLine = new NpcEditors.Line(i, cmds.get(i).text(), cmds.get(i).console());
    }

    void commandMode(boolean console) {
        // Turning console mode on needs rights; turning it off never does.
        if (console && !consoleAllowed("status.console_perm")) return;
        st.cmdLine = st.cmdLine.withConsole(console);
    }

    void commandDelete(int i) {
        List<NpcForm.Command> cmds = view().list(NpcField.CMDS);
        // Only removing a console command needs rights; an out-of-range index skips the check and
        // is passed to NpcEditors.remove.
        if (i >= 0 && i < cmds.size() && cmds.get(i).console()
            && !consoleAllowed("status.console_remove")) return;
        if (st.selected != null) forms.edit(st.selected, f -> f.with(NpcField.CMDS,
            NpcEditors.remove(f.list(NpcField.CMDS), i)));
        // The draft is reset even without a selection, so no editor keeps an index the removal may
        // have shifted.
        st.cmdLine = NpcEditors.Line.fresh();
    }

    void messageOk() {
        NpcEditors.Line line = st.msgLine;
        String text = line.cleaned(false);
        if (text.isEmpty() || st.selected == null) return;
        forms.edit(st.selected, f -> f.with(NpcField.MSGS,
            NpcEditors.commit(f.list(NpcField.MSGS), line, text, NpcEditors.MAX_LINES)));
        st.msgLine = NpcEditors.Line.fresh();
    }

    void messageEdit(int i) {
        List<String> msgs = view().list(NpcField.MSGS);
        if (i >= 0 && i < msgs.size())
            st.msgLine = new NpcEditors.Line(i, msgs.get(i), false);
    }

    void messageDelete(int i) {
        if (st.selected != null) forms.edit(st.selected,
            f -> f.with(NpcField.MSGS, NpcEditors.remove(f.list(NpcField.MSGS), i)));
        st.msgLine = NpcEditors.Line.fresh();
    }

    void deathOk() {
        NpcEditors.Line line = st.deathLine;
        String text = line.cleaned(true);
        if (text.isEmpty() || st.selected == null) return;
        // Every death command needs console rights, whether or not it touches an existing line.
        if (!consoleAllowed("status.console_perm")) return;
        forms.edit(st.selected, f -> f.with(NpcField.DEATH_CMDS,
            NpcEditors.commit(f.list(NpcField.DEATH_CMDS), line, text, NpcEditors.MAX_DEATH)));
        st.deathLine = NpcEditors.Line.fresh();
    }

    void deathEdit(int i) {
        List<String> cmds = view().list(NpcField.DEATH_CMDS);
        if (i >= 0 && i < cmds.size())
            st.deathLine = new NpcEditors.Line(i, cmds.get(i), true);
    }

    void deathDelete(int i) {
        // Removing any in-range death command needs rights, unlike commands, where only console
        // ones do.
        if (i >= 0 && i < view().list(NpcField.DEATH_CMDS).size()
            && !consoleAllowed("status.console_remove")) return;
        if (st.selected != null) forms.edit(st.selected, f -> f.with(NpcField.DEATH_CMDS,
            NpcEditors.remove(f.list(NpcField.DEATH_CMDS), i)));
        st.deathLine = NpcEditors.Line.fresh();
    }

    // ----------------------------------------------------------- animations

    void animNew(String firstAnim, boolean comma) {
        // The animation and reaction editors are exclusive: opening one closes the other.
        st.anim = NpcEditors.AnimEdit.fresh(firstAnim, comma);
        st.react = null;
        st.animProblem = null;
    }

    void animEdit(int i, boolean comma) {
        List<NpcForm.Animation> list = view().list(NpcField.ANIMS);
        // An out-of-range index leaves both editors as they were.
        if (i < 0 || i >= list.size()) return;
        st.anim = NpcEditors.AnimEdit.of(i, list.get(i), comma);
        st.react = null;
        st.animProblem = null;
    }

    void animDelete(int i) {
        if (st.selected != null) forms.edit(st.selected,
            f -> f.with(NpcField.ANIMS, NpcEditors.remove(f.list(NpcField.ANIMS), i)));
        st.anim = null;
    }

    void animOk() {
        NpcEditors.AnimEdit e = st.anim;
        if (e == null || st.selected == null) return;
        // The problem is stored before returning, so the card can show it; null means the edit is
        // valid.
        st.animProblem = e.problem();
        if (st.animProblem != null) return;
        NpcForm.Animation a = e.toAnimation();
        // Wrapping the edit index in a Line lets the shared commit helper place the animation,
        // with at most 8 entries.
        NpcEditors.Line slot = new NpcEditors.Line(e.index(), "", false);
        forms.edit(st.selected, f -> f.with(NpcField.ANIMS,
            NpcEditors.commit(f.list(NpcField.ANIMS), slot, a, 8)));
        st.anim = null;
    }

    // ----------------------------------------------------------- player reactions

    void reactNew(boolean comma) {
        st.react = NpcEditors.ReactionEdit.fresh(comma);
        st.anim = null;
        st.reactProblem = null;
    }

    void reactEdit(int i, boolean comma) {
        List<NpcForm.Reaction> list = view().list(NpcField.PROX);
        if (i < 0 || i >= list.size()) return;
        st.react = NpcEditors.ReactionEdit.of(i, list.get(i), comma);
        st.anim = null;
        st.reactProblem = null;
    }

    void reactType(String type) {
        if (st.react == null) return;
        // Choosing the command reaction type needs console rights; other types are set freely.
        if ("command".equals(type) && !consoleAllowed("status.console_perm")) return;
        st.react = st.react.withType(type);
    }

    void reactDelete(int i) {
        List<NpcForm.Reaction> list = view().list(NpcField.PROX);
        if (i >= 0 && i < list.size() && list.get(i).console()
            && !consoleAllowed("status.console_remove")) return;
        if (st.selected != null) forms.edit(st.selected,
            f -> f.with(NpcField.PROX, NpcEditors.remove(f.list(NpcField.PROX), i)));
        st.react = null;
    }

    void reactOk(boolean soundKnown) {
        NpcEditors.ReactionEdit e = st.react;
        if (e == null || st.selected == null) return;
        st.reactProblem = e.problem();
        // The sound check runs only when the edit is otherwise valid, so the editor's own problem
        // is reported first.
        if (st.reactProblem == null && "sound".equals(e.type()) && !soundKnown)
            st.reactProblem = "sound";   // an unknown sound id is refused
        if (st.reactProblem != null) return;
        // Without console rights, a reaction that touches a console line is not written.
        if (NpcConsole.touches(e, view().list(NpcField.PROX))
                && !consoleAllowed("status.console_perm")) return;
        NpcForm.Reaction r = e.toReaction();
        // As with animations, the edit index decides the slot, capped at MAX_REACTIONS.
        NpcEditors.Line slot = new NpcEditors.Line(e.index(), "", false);
        forms.edit(st.selected, f -> f.with(NpcField.PROX,
            NpcEditors.commit(f.list(NpcField.PROX), slot, r, NpcEditors.MAX_REACTIONS)));
        st.react = null;
    }

    /**
     * Whether the current viewer may add or remove console lines; if not, the
     * reason under {@code key} is shown.
     */
    private boolean consoleAllowed(String key) {
        // Rights are read on each call; the status is posted only on refusal.
        if (mayConsole.getAsBoolean()) return true;
        st.say(NpcText.t(key), NpcAdminState.Tone.BAD);
        return false;
    }

    private NpcForm view() {
        // Without a selection or form this returns an empty form, so the list reads give empty
        // lists and the index checks simply fail.
        NpcForm v = st.selected != null ? forms.view(st.selected) : null;
        return v != null ? v : NpcForm.empty();
    }

    static int parseInt(String s, int dflt) {
        // Any failure, including NumberFormatException or a null s failing at trim, yields dflt.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
    }
}
