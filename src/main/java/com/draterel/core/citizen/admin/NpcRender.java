/*
 * Builds the whole NPC admin view into a UICommandBuilder in a single pass: header, the filtered
 * NPC list, the head and tab pane of the selected NPC, the status line, any open modal and the
 * picker. Each call rebuilds the list items from CitizenService and loads the selected NPC once
 * through detail(), and that one NpcDetail is shared by the head, the pane and the modal.
 * Rendering also writes to NpcAdminState: it clears selected when the NPC is gone, tracks the
 * mounted tab template in shownPaneFor, and resets modal to NONE when a modal needs an NPC that is
 * not open.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.draterel.core.CorePlugin;
import com.draterel.core.admin.HubHealth;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenHints;
import com.draterel.core.citizen.CitizenService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Baut die NPC-Admin-Ansicht in einen {@link UICommandBuilder}. */
final class NpcRender {

    /**
     * Only static helpers, so no instances are made.
     */
    private NpcRender() {}

    /** Alles, was eine Ansicht braucht. */
    record Ctx(
            NpcEnv env,
            NpcForms forms,
            NpcAdminState st,
            /** Speicherzeitpunkt je CitizenId */
            Map<String, String> savedAt,
            boolean itemPicker
    ) {}

    /**
     * The steps run in a fixed order. The list and head come first, then the pane, status, modal
     * and picker, because detail() is resolved before the pane and the modal both use it.
     */
    static void render(UICommandBuilder ui, NpcUi.Binder b, Ctx c) {
        NpcAdminState st = c.st();
        CitizenService svc = c.env().svc;

        ui.set("#Title.Text", NpcText.t("title"));
        ui.set("#BackBtn.Text", NpcText.t("back"));
        b.action("#BackBtn", "leave:back");
        b.action("#CloseBtn", "leave:close");

        // The subtitle count uses the unfiltered item list, so it shows every NPC even while a
        // filter hides some.
        List<NpcListModel.Item> items = items(c);
        NpcListModel.Result result = NpcListModel.apply(items, st.filter);
        ui.set("#Subtitle.Text", NpcText.t("subtitle", items.size(),
                c.env().worldChoices().size(), CorePlugin.VERSION));

        // Creation is allowed only when the service reports no refusal reason; the list and head
        // get the same flag.
        boolean canCreate = svc.newCitizenRefusal() == null;
        // ── Liste ──────────────────────────────────────────────────────────
        NpcListView.render(ui, b, st, result, items, lockedCard(c), canCreate);

        // ── Kopf + Tabs ────────────────────────────────────────────────────
        NpcDetail d = st.selected != null ? detail(c, st.selected) : null;
        // A missing detail means nothing is selected or the selected NPC has no live data or saved
        // form. Clearing shownPaneFor makes the next selection mount its tab template again.
        if (d == null) {
            st.selected = null;
            NpcHeadView.renderEmpty(ui);
            st.shownPaneFor = null;
        } else {
            NpcHeadView.render(ui, b, st, d, c.env(), canCreate);
            pane(ui, b, c, d);
        }
        NpcHeadView.status(ui, b, st.status);

        // ── Modal + Picker ─────────────────────────────────────────────────
        modal(ui, b, c, d, canCreate);
        // The picker is rendered last on every pass, whether or not an NPC is open.
        NpcModalView.picker(ui, b, st.picker, true, st.pushInputs);
    }

    /**
     * Entries that are null or have a null id are skipped. A blank name falls back to the id, and
     * the seen flag is true only for the id stored in st.seen.
     */
    static List<NpcListModel.Item> items(Ctx c) {
        NpcEnv env = c.env();
        List<NpcListModel.Item> out = new ArrayList<>();
        for (CitizenData cd : env.svc.getAllCitizens()) {
            if (cd == null || cd.id == null) continue;
            List<CitizenHints.Hint> hints = env.svc.hints(cd);
            String name = cd.name != null && !cd.name.isBlank() ? cd.name : cd.id;
            out.add(new NpcListModel.Item(
                cd.id, name, cd.group, cd.worldName,
                env.state(cd), env.locked(cd), c.forms().dirty(cd.id),
                cd.id.equals(c.st().seen), hints.size(),
                env.distance(cd),
                functions(cd, hints)));
        }
        return out;
    }

    /** Die Funktionen eines NPCs, wie die Liste sie als Markierungen zeigt. */
    static Set<NpcListModel.Function> functions(CitizenData c, List<CitizenHints.Hint> hints) {
        // Exactly one movement marker is always added. Example: a WANDER NPC with a shop and two
        // hints gets SHOP, WANDER and HINTS.
        Set<NpcListModel.Function> f = EnumSet.noneOf(NpcListModel.Function.class);
        if (c.shopId != null && !c.shopId.isBlank()) f.add(NpcListModel.Function.SHOP);
        if (c.bankingEnabled) f.add(NpcListModel.Function.BANK);
        if (c.itemUpdateEnabled) f.add(NpcListModel.Function.ITEM_UPDATE);
        if (c.dialogs != null && !c.dialogs.isEmpty()) f.add(NpcListModel.Function.DIALOG);

        boolean cmds = c.commandActions != null && !c.commandActions.isEmpty();
        if (cmds) f.add(NpcListModel.Function.COMMANDS);
        // Konsole: Befehle als Server, Todesbefehle oder Befehls-Reaktionen in der Nähe.
        boolean console = (cmds && c.commandActions.stream()
                        .anyMatch(a -> a != null && a.runAsServer))
                || (c.deathCommands != null && !c.deathCommands.isEmpty())
                || (c.proximityReactions != null && c.proximityReactions.stream()
                        .anyMatch(p -> p != null && "command".equalsIgnoreCase(p.type)));
        if (console) f.add(NpcListModel.Function.CONSOLE);

        // Any value moveOf returns other than WANDER or PATH is marked IDLE.
        switch (NpcFormCodec.moveOf(c.movementType)) {
            case "WANDER" -> f.add(NpcListModel.Function.WANDER);
            case "PATH" -> f.add(NpcListModel.Function.PATH);
            default -> f.add(NpcListModel.Function.IDLE);
        }
        if (c.takesDamage) f.add(NpcListModel.Function.DAMAGE);
        if (!hints.isEmpty()) f.add(NpcListModel.Function.HINTS);
        return f;
    }

    /**
     * Returns null when no file is locked, so no card is shown. The path prefers HubHealth's
     * lockedPath and otherwise uses the first locked file name. If collecting health throws, the
     * card keeps that first name and has no corrupt copy.
     */
    private static NpcListView.LockedCard lockedCard(Ctx c) {
        List<String> locked = c.env().svc.getLockedFileNames();
        if (locked.isEmpty()) return null;
        try {
            HubHealth h = HubHealth.collect(c.env().plugin);
            return new NpcListView.LockedCard(
                    h.lockedPath() != null ? h.lockedPath() : locked.get(0),
                    h.corruptCopy(), c.st().cardRetried);
        } catch (Exception e) {
            return new NpcListView.LockedCard(locked.get(0), null, c.st().cardRetried);
        }
    }

    /** Der geöffnete NPC mit gespeichertem Stand, Entwurf und Änderungen; {@code null}, wenn er fehlt. */
    static NpcDetail detail(Ctx c, String id) {
        NpcEnv env = c.env();
        CitizenData live = env.svc.getCitizen(id);
        NpcForm saved = c.forms().saved(id);
        // Both the live citizen and a saved form are required; otherwise render treats the NPC as
        // deselected.
        if (live == null || saved == null) return null;
        NpcDraft draft = c.forms().draft(id);

        // Der Entwurf wird auf eine Kopie angewendet, damit die Hinweise den ungespeicherten Stand prüfen.
        CitizenData probe = env.svc.snapshot(id);
        // Without a draft the snapshot stays unchanged, so hints reflect the saved state. Without
        // a snapshot the hint list is empty.
        if (draft != null && probe != null) NpcFormCodec.apply(saved, draft.edited(), probe);

        // With no draft the edited form is the saved form and the change set is empty. The
        // world-loaded check reads WORLD from the edited form, so an unsaved world change is
        // checked too.
        return new NpcDetail(id, live, saved,
            draft != null ? draft.edited() : saved,
            draft != null ? draft.changes(saved) : Set.of(),
            env.state(live), env.refusal(live),
            env.worldLoaded((draft != null ? draft.edited() : saved).text(NpcField.WORLD)),
            env.distance(live),
            probe != null ? env.svc.hints(probe) : List.of(),
            com.draterel.core.citizen.CitizenService.sourceFileLabel(live),
            live.customSourceFile == null,
            NpcOptions.fileOnly(live));
    }

    private static void pane(UICommandBuilder ui, NpcUi.Binder b, Ctx c, NpcDetail d) {
        NpcAdminState st = c.st();
        // The key combines NPC id and tab, for example guard|LOOK, so switching either one mounts
        // a fresh template.
        String key = d.id() + "|" + st.tab;
        // Die Tab-Vorlage wird nur neu eingehängt, wenn NPC oder Tab gewechselt haben.
        if (!key.equals(st.shownPaneFor)) {
            ui.clear("#TabBody");
            // GENERAL and any other tab use the general template.
            String s = switch (st.tab) {
                case LOOK -> "Pages/CitizenAdmin/NpcAdminTabLook.ui";
                case BEHAVIOR -> "Pages/CitizenAdmin/NpcAdminTabBehavior.ui";
                case TALK -> "Pages/CitizenAdmin/NpcAdminTabTalk.ui";
                case REACT -> "Pages/CitizenAdmin/NpcAdminTabReact.ui";
                default -> "Pages/CitizenAdmin/NpcAdminTabGeneral.ui";
            };
            ui.append("#TabBody", s);
            st.shownPaneFor = key;
        }
        // The tab view fills values on every render, even when the template stayed mounted.
        switch (st.tab) {
            case LOOK -> NpcLookView.render(ui, b, st, d, c.itemPicker());
            case BEHAVIOR -> NpcBehaviorView.render(ui, b, st, d, c.env(), c.env().svc);
            case TALK -> NpcTalkView.render(ui, b, st, d, c.env());
            case REACT -> NpcReactView.render(ui, b, st, d, c.env());
            // savedAt has no entry for NPCs without a recorded save time, so the general view can
            // receive null.
            default -> NpcGeneralView.render(ui, b, st, d, c.env(), c.savedAt().get(d.id()));
        }
    }

    private static void modal(UICommandBuilder ui, NpcUi.Binder b, Ctx c, NpcDetail d, boolean canCreate) {
        NpcAdminState st = c.st();
        // Ohne geöffneten NPC bleiben nur die Modals, die keinen brauchen.
        if (st.modal != NpcAdminState.Modal.NONE && st.modal != NpcAdminState.Modal.NEW
                && st.modal != NpcAdminState.Modal.CLOSE && d == null) {
            st.modal = NpcAdminState.Modal.NONE;
        }

        boolean fresh = NpcModalView.mount(ui, st);
        // Inputs are written into the fields when the modal was just mounted or when st.pushInputs
        // asks for it; otherwise values already typed stay as they are.
        boolean push = fresh || st.pushInputs;
        NpcEnv env = c.env();
        switch (st.modal) {
            case LANG -> NpcModalView.languages(ui, b, st, d, push);
            case ID -> {
                // The NPC's own id is left out of the taken set, so keeping the current id is not
                // reported as a clash.
                NpcIdRules.Check check = NpcIdRules.check(st.idInput, d.id(), taken(env.svc, d.id()));
                // A lock blocks renaming before unsaved changes are checked, so a locked and dirty
                // NPC shows the lock message.
                String blocked = d.locked() ? "m.id.blocked_locked"
                        : d.dirty() ? "m.id.blocked_dirty" : null;
                NpcModalView.id(ui, b, st, d, check, env.svc.findReferences(d.id()), blocked, push);
            }
            // The warning flag is set only when the viewer lacks console rights and the saved form
            // holds at least one console entry.
            case DELETE -> NpcModalView.delete(ui, b, d, env.svc.findReferences(d.id()),
                    !env.mayConsole && NpcSummary.consoleCount(d.saved()) > 0);
            case CLOSE -> NpcModalView.close(ui, b, draftRows(c));
            case NEW -> {
                // With no NPC open, the new-NPC view gets no source, an empty summary and a
                // console count of 0.
                NewNpcFlow.Source src = d != null ? new NewNpcFlow.Source(
                        d.id(), d.name(), d.saved().text(NpcField.GROUP)) : null;
                String summary = d != null ? NpcNewView.summary(d.saved()) : "";
                int console = d != null ? NpcSummary.consoleCount(d.saved()) : 0;
                // Wer keine Konsolenrechte hat, darf keinen NPC mit Konsolenbefehlen kopieren.
                boolean copiesConsole = st.newState.mode() == NewNpcFlow.Mode.COPY
                        && console > 0 && !env.mayConsole;
                // A creation refusal takes precedence over the console-copy block.
                String blocked = !canCreate ? "m.new.blocked"
                        : copiesConsole ? "status.console_copy" : null;
                // With null as self every existing id counts as taken, because no id equals null.
                NpcNewView.render(ui, b, st.newState, src, summary, console,
                        taken(env.svc, null), env, blocked, push);
            }
            default -> { }
        }
    }

    private static List<NpcModalView.DraftRow> draftRows(Ctx c) {
        List<NpcModalView.DraftRow> rows = new ArrayList<>();
        // A copy of the draft keys is iterated, so changes to st.drafts during the loop do not
        // affect it. Drafts whose form or live citizen is gone are skipped.
        for (String id : List.copyOf(c.st().drafts.keySet())) {
            NpcDraft d = c.forms().draft(id);
            CitizenData live = c.env().svc.getCitizen(id);
            if (d == null || live == null) continue;
            // Geänderte Felder in der Reihenfolge von NpcField, ohne Doppelte.
            LinkedHashSet<String> labels = new LinkedHashSet<>();
            for (NpcField f : NpcField.values()) {
                // Changes are taken against the draft's own base. The LinkedHashSet drops a label
                // that two fields translate to the same text.
                if (d.changes(d.base()).contains(f)) labels.add(NpcText.t("change." + f.label()));
            }
            rows.add(new NpcModalView.DraftRow(
                    NpcAdminActions.display(d.edited(), id),
                    String.join(", ", labels), c.env().locked(live)));
        }
        return rows;
    }

    /** Schon vergebene IDs außer der eigenen, ohne Beachtung der Groß-/Kleinschreibung. */
    static Predicate<String> taken(CitizenService svc, String self) {
        // The id set is built once per call. Example: with an existing "Guard", the predicate
        // returns true for "GUARD" and "guard", but with self "Guard" that entry is left out.
        Set<String> ids = new HashSet<>();
        for (CitizenData cd : svc.getAllCitizens())
            if (cd != null && cd.id != null && !cd.id.equals(self)) ids.add(cd.id.toLowerCase(Locale.ROOT));
        return id -> ids.contains(id.toLowerCase(Locale.ROOT));
    }
}
