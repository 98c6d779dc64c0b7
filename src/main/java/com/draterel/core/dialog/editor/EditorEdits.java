package com.draterel.core.dialog.editor;

import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogCondition;
import com.draterel.core.dialog.DialogConditions;
import com.draterel.core.dialog.DialogMacro;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.dialog.LocalText;
import com.draterel.core.dialog.action.DialogAction;
import com.draterel.core.dialog.action.DialogActionType;
import com.draterel.core.dialog.action.RepeatRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Structural edits of the open dialog draft: speaker/role, start node, type, next link,
 * typewriter, delete/rename, node templates, conditions, answers, macros and assignments.
 *
 * <p>Edits target the node passed in, or the choice selected in the open choice modal.
 * Every change is recorded as one undo step via {@code EditorDoc#change(String, String)},
 * and the outcome is reported back as a {@link Result}.
 */
public final class EditorEdits {

    /** Host facilities the edits need but do not own. */
    public interface Env {
        /** The translation context. */
        Tx tx();

        /** Whether the editing player may author console commands. */
        boolean mayConsole();

        /** Name stamped as the console author of a server-run macro. */
        String admin();

        /** Language used for action value hints. */
        String language();

        /** Fresh unique id for a new macro action. */
        Supplier<String> actionIds();

        /** Key resolver used when converting texts to keys. */
        Function<String, Map<String, String>> keyResolver();

        /** Validates an action value; returns null when valid, else the reason. */
        String validateAction(String type, String value);

        /** Capability for an action type id; null for unknown/restricted. */
        DialogActionType actionType(String id);
    }

    /**
     * Outcome of one edit. {@code changed} = the draft carries a new undo step;
     * {@code status} (nullable) = the feedback line to show; {@code ok} = false marks
     * it as an error.
     */
    public record Result(boolean changed, String status, boolean ok) {
        /**
         * No change and no status line.
         */
        static final Result NONE = new Result(false, null, true);

        static Result change() {
            return new Result(true, null, true);
        }

        static Result info(String status) {
            return new Result(false, status, true);
        }

        static Result error(String status) {
            return new Result(false, status, false);
        }
    }

    private final EditorState st;
    private final EditorDoc doc;
    private final DialogNode node;
    private final Env env;

    public EditorEdits(EditorState st, EditorDoc doc, DialogNode node, Env env) {
        this.st = st;
        this.doc = doc;
        this.node = node;
        this.env = env;
    }

    private String t(String key, Object... args) {
        return env.tx().t(key, args);
    }

    private DialogTree tree() {
        return doc.draft();
    }

    /** Records one undoable step under {@code key} with {@code label} and reports a change. */
    private Result done(String key, String label) {
        doc.change(key, label);
        return Result.change();
    }

    private String langName() {
        return DialogCheck.shortCode(st.lang);
    }

    // ------------------------------------------------- speaker / role / start / convert --

    /** Per-language speaker; replaces a single-value plain text with the active language's entry. */
    public Result speaker(String value) {
        DialogTree tr = tree();
        // A keyed speaker is not edited here, because the value is text in one language, not a
        // key.
        if (EditorOps.isKeyText(tr.speakerName, tr.speakerNameI18n)) return Result.NONE; // a key — not in-lang text
        tr.speakerNameI18n = LocalText.with(tr.speakerNameI18n, st.lang, value);
        // Clears the single-value field so the per-language map becomes the only source.
        tr.speakerName = null;
        return done("spk:" + st.lang, t("dialog.editor.chg.speaker", langName()));
    }

    /** Per-language role (title). */
    public Result role(String value) {
        DialogTree tr = tree();
        if (EditorOps.isKeyText(tr.speakerRole, tr.speakerRoleI18n)) return Result.NONE; // a key — not in-lang text
        tr.speakerRoleI18n = LocalText.with(tr.speakerRoleI18n, st.lang, value);
        tr.speakerRole = null;
        return done("role:" + st.lang, t("dialog.editor.chg.role", langName()));
    }

    /** Sets the dialogue's starting node; a blank id clears it. */
    public Result start(String nodeId) {
        // Blank or null ids are stored as null, never as "".
        String v = blank(nodeId) ? null : nodeId;
        tree().startNode = v;
        return done("start", v == null ? t("dialog.editor.chg.start_none") : t("dialog.editor.chg.start", v));
    }

    // ------------------------------------------------------------ keys --

    /** Converts plain texts to keys via the key resolver; no change when nothing was converted. */
    public Result convert() {
        int n = EditorOps.convertKeys(tree(), env.keyResolver());
        if (n == 0) return Result.NONE;
        return done("convert", t("dialog.editor.chg.convert", n));
    }

    // ----------------------------------------------------------------- assignments --

    /**
     * Assigns this dialogue to a citizen, optionally gated by a condition and its value.
     * The form fields are cleared only after a successful assign.
     */
    public Result assign(String citizenId, String citizenName) {
        if (blank(citizenId)) return Result.error(t("dialog.editor.asg.err.npc"));
        // A blank condition means the assignment is not gated.
        String cond = blank(st.asgCond) ? null : st.asgCond;
        String value = st.asgValue == null ? "" : st.asgValue.trim();
        // A condition needs its value.
        if (cond != null && value.isEmpty()) return Result.error(t("dialog.editor.asg.err.value"));
        // The value is stored only together with a condition; without one it is null.
        doc.assigns().add(new EditorDoc.Assign(citizenId, cond, cond == null ? null : value, false));
        // Reached only after both checks pass, so a failed assign keeps what the user typed.
        st.asgNpc = null;
        st.asgCond = "";
        st.asgValue = "";
        // Keyed per citizen.
        return done("asg:" + citizenId, t("dialog.editor.chg.assign", citizenName));
    }

    public Result unassign(int index, String citizenName) {
        // An out-of-range index is a no-op, not an error.
        if (index < 0 || index >= doc.assigns().size()) return Result.NONE;
        doc.assigns().remove(index);
        // Keyed by index and citizen, separate from the assign keys.
        return done("unasg:" + index + ":" + citizenName, t("dialog.editor.chg.unassign", citizenName));
    }

    // -------------------------------------------------------------------- the node --

    /** Marks the open node as the dialogue start. */
    public Result makeStart() {
        tree().startNode = node.nodeId;
        return done("start", t("dialog.editor.chg.start", node.nodeId));
    }

    /** Edits a plain line; keyed nodes are read-only (changed via keys), so it no-ops there. */
    public Result line(int index, String value) {
        if (EditorOps.nodeUsesKeys(node)) return Result.NONE;
        EditorOps.setLine(node, index, st.lang, value);
        return done("text:" + node.nodeId + ":" + st.lang, t("dialog.editor.chg.text", node.nodeId, langName()));
    }

    public Result type(String type) {
        // The match is case-sensitive, so only the upper-case names are accepted.
        if (!List.of("TEXT", "CHOICE", "INPUT").contains(type)) return Result.NONE;
        // A node with a null type counts as TEXT, so choosing TEXT for it changes nothing.
        if (type.equalsIgnoreCase(node.type == null ? "TEXT" : node.type)) return Result.NONE;
        EditorOps.setType(node, type);
        return done("type:" + node.nodeId,
                t("dialog.editor.chg.type", node.nodeId, t("dialog.editor.type." + type.toLowerCase())));
    }

    // -------------------------------------------------------------- rename --

    /**
     * Renames the open node. An unchanged id returns {@link Result#NONE}, an invalid or
     * taken id an error. On success the selection follows the new id and the rename
     * buffer is cleared.
     */
    public Result rename(String newId) {
        String v = newId == null ? "" : newId.trim();
        String old = node.nodeId;
        if (v.equals(old)) return Result.NONE;
        if (!EditorOps.validNodeId(v)) return Result.error(t("dialog.editor.node.rename.invalid"));
        if (EditorOps.exists(tree(), v)) return Result.error(t("dialog.editor.node.rename.taken"));
        // Count references before renaming, while they still point at the old id.
        int refs = EditorOps.refsTo(tree(), old);
        if (!EditorOps.rename(tree(), node, v)) return Result.NONE;
        // Selection follows the rename; the open rename buffer is dropped.
        st.nodeId = v;
        st.nodeOrdinal = 0;
        st.renameFor = null;
        st.renameValue = null;
        return done("ren:" + old, refs > 0
                ? t("dialog.editor.chg.rename_refs", old, v, refs)
                : t("dialog.editor.chg.rename", old, v));
    }

    // --------------------------------------------------- next / typewriter --

    /**
     * Sets the node's link. {@code "__new"} creates a fresh node and links it in;
     * otherwise the target is set as given (blank = end).
     */
    public Result next(String target) {
        if ("__new".equals(target)) {
            String id = EditorOps.nextNodeId(tree());
            DialogNode created = EditorOps.newNode(id, "TEXT");
            // Copy the old link onto the new node before overwriting node.next below, or the rest
            // of the chain is lost. Example: A -> B becomes A -> n1 -> B.
            created.next = node.next; // splice into the chain: node -> new node -> old next
            EditorOps.nodes(tree()).add(created);
            // Keep the previous target only for the status text; null means the node used to end
            // the dialogue.
            String old = node.next;
            node.next = id;
            // Records the step directly instead of via done(), because this edit also returns a
            // status line naming the old successor.
            doc.change("newnext:" + id, t("dialog.editor.chg.new_after", id, node.nodeId));
            return new Result(true, old != null
                    ? t("dialog.editor.st.new_after_then", id, node.nodeId, old)
                    : t("dialog.editor.st.new_after", id, node.nodeId), true);
        }
        String v = blank(target) ? null : target;
        node.next = v;
        return done("next:" + node.nodeId,
                t("dialog.editor.chg.next", node.nodeId, v == null ? t("dialog.editor.end") : v));
    }

    /** Sets the input placeholder; a keyed placeholder is owned by its key (read-only). */
    public Result placeholder(String value) {
        if (EditorOps.isKeyText(node.inputPlaceholder, node.inputPlaceholderI18n)) return Result.NONE;
        node.inputPlaceholderI18n = LocalText.with(node.inputPlaceholderI18n, st.lang, value);
        node.inputPlaceholder = null;
        return done("ph:" + node.nodeId + ":" + st.lang, t("dialog.editor.chg.placeholder", node.nodeId, langName()));
    }

    public Result typewriter() {
        node.typewriterEffect = !node.typewriterEffect;
        return done("tw:" + node.nodeId,
                t(node.typewriterEffect ? "dialog.editor.chg.tw_on" : "dialog.editor.chg.tw_off", node.nodeId));
    }

    // ------------------------------------------------------------ node delete --

    /**
     * Removes the open node. A node that carries a console command may only be
     * removed by someone allowed to author console commands.
     */
    public Result deleteNode() {
        if (EditorOps.hasConsole(node) && !env.mayConsole()) {
            return Result.error(t("dialog.editor.err.console_remove"));
        }
        // Count references and capture the id before deleting, since the node is gone afterwards.
        int refs = EditorOps.refsTo(tree(), node.nodeId);
        String id = node.nodeId;
        if (!EditorOps.deleteNode(tree(), node)) return Result.NONE;
        // The selection moves off the removed node to "__dlg", and any open modal is closed
        // because it belonged to that node.
        st.nodeId = "__dlg";
        st.nodeOrdinal = 0;
        st.modal = EditorState.Modal.NONE;
        return done("del:" + id,
                refs > 0 ? t("dialog.editor.chg.delete_node_refs", id, refs)
                        : t("dialog.editor.chg.delete_node", id));
    }

    // ---------------------------------------------------------------- templates --

    /**
     * Inserts a node template as one undo step ({@code "tpl:" + the first new id}).
     * In wire mode it is appended after the open node unless that node is a choice;
     * otherwise it is inserted unwired. Refused up front when the node limit is reached.
     * The selection moves to the first inserted node.
     */
    public Result insertTemplate(String key, Supplier<String> ids) {
        if (!EditorTemplates.NODE_KEYS.contains(key)) return Result.NONE;
        // Only the count before insertion is checked, not how many nodes the template adds.
        if (EditorOps.nodes(tree()).size() >= EditorOps.MAX_NODES) {
            return Result.error(t("dialog.editor.err.too_many_nodes", EditorOps.MAX_NODES));
        }
        // Without an open node there is nothing to wire after.
        boolean wireable = node != null && !EditorOps.isChoice(node);
        // Wiring happens only in wire mode and only after a non-choice node; otherwise the
        // template is inserted unlinked.
        String after = st.wire && wireable ? node.nodeId : null;
        // Snapshot the existing ids so the nodes the template adds can be found by difference
        // afterwards.
        List<String> before = new ArrayList<>();
        for (DialogNode n : EditorOps.nodes(tree())) before.add(n.nodeId);
        String first = EditorTemplates.insert(tree(), key, after, ids);
        List<String> added = new ArrayList<>();
        // Only the new ids are listed, each wrapped in »« for the feedback line.
        for (DialogNode n : EditorOps.nodes(tree())) if (!before.contains(n.nodeId)) added.add("»" + n.nodeId + "«");

        st.nodeId = first;
        st.nodeOrdinal = 0;
        st.modal = EditorState.Modal.NONE;
        String label = after != null
                ? t("dialog.editor.chg.template_after", t("dialog.editor.t." + key), String.join(", ", added), after)
                : t("dialog.editor.chg.template", t("dialog.editor.t." + key), String.join(", ", added));
        // Keyed by the first inserted node.
        return done("tpl:" + first, label);
    }

    // -------------------------------------------------------------- conditions --

    /** The condition being edited: the selected choice's own, or the node's. */
    private DialogCondition condition(boolean forChoice) {
        // For a choice with no valid selection this returns null, and the condition edits then
        // no-op.
        DialogChoice ch = forChoice ? choice() : null;
        return forChoice ? (ch != null ? ch.condition : null) : node.condition;
    }

    private void setCondition(boolean forChoice, DialogCondition c) {
        if (forChoice) {
            DialogChoice ch = choice();
            if (ch != null) ch.condition = c;
        } else {
            node.condition = c;
        }
    }

    /** Per-choice conditions get their own undo key so editing one option's gate stays per choice. */
    private String condKey(boolean forChoice) {
        // The choice index is part of the key, so gates on different options are separate steps.
        return forChoice ? "ccond:" + node.nodeId + ":" + st.modalChoice : "cond:" + node.nodeId;
    }

    private String where(boolean forChoice) {
        return forChoice
                ? t("dialog.editor.where.choice", node.nodeId, st.modalChoice + 1)
                : t("dialog.editor.where.node", node.nodeId);
    }

    /**
     * Sets the condition type (blank clears the gate). Unknown types are ignored unless
     * already set; the previous value and negation carry over to the new type.
     */
    public Result conditionType(boolean forChoice, String type) {
        // Guarded here because setCondition would otherwise silently do nothing for a missing
        // choice.
        if (forChoice && choice() == null) return Result.NONE;
        DialogCondition old = condition(forChoice);
        if (!blank(type) && DialogConditions.find(type) == null
                && (old == null || !type.equals(old.type))) return Result.NONE;
        if (blank(type)) {
            if (old == null) return Result.NONE;
            setCondition(forChoice, null);
        } else {
            // Choosing the type already set is a no-op.
            if (old != null && type.equals(old.type)) return Result.NONE;
            DialogCondition c = new DialogCondition();
            c.type = type;
            // Value and negation are copied from the old condition. A fresh condition starts with
            // "" and false.
            c.value = old != null ? old.value : "";
            c.negate = old != null && old.negate;
            setCondition(forChoice, c);
        }
        return done(condKey(forChoice), t("dialog.editor.chg.cond", where(forChoice)));
    }

    /** Sets the condition value, trimmed. */
    public Result conditionValue(boolean forChoice, String value) {
        DialogCondition c = condition(forChoice);
        if (c == null) return Result.NONE;
        // Null is stored as "", never as null.
        c.value = value == null ? "" : value.trim();
        return done(condKey(forChoice), t("dialog.editor.chg.cond", where(forChoice)));
    }

    public Result conditionNegate(boolean forChoice) {
        DialogCondition c = condition(forChoice);
        if (c == null) return Result.NONE;
        c.negate = !c.negate;
        return done(condKey(forChoice), t("dialog.editor.chg.cond", where(forChoice)));
    }

    // ----------------------------------------------------------------- choice/macro --

    /** The choice selected in the modal, or {@code null} when there is none at that index. */
    public DialogChoice choice() {
        if (node == null || node.choices == null) return null;
        int i = st.modalChoice;
        // Any index outside the list, including -1, yields null.
        return i >= 0 && i < node.choices.size() ? node.choices.get(i) : null;
    }

    /** Appends a blank answer (max 4) and opens the choice modal on the new row. */
    public Result addChoice() {
        List<DialogChoice> list = EditorOps.choices(node);
        if (list.size() >= EditorOps.MAX_CHOICES) return Result.error(t("dialog.editor.err.max_answers"));
        list.add(new DialogChoice());
        st.modal = EditorState.Modal.CHOICE;
        // The modal opens on the row just appended, the last index.
        st.modalChoice = list.size() - 1;
        st.actValue = "";
        // The key carries the new count, so each add is its own step.
        return done("chadd:" + node.nodeId + ":" + list.size(),
                t("dialog.editor.chg.answer_add", node.nodeId, list.size()));
    }

    /**
     * Removes an answer. An answer whose macro carries a console command may only be
     * removed by someone allowed to author console commands.
     */
    public Result deleteChoice(int index) {
        if (node.choices == null || index < 0 || index >= node.choices.size()) return Result.NONE;
        // The console check looks at the answer's macro, not at the node.
        if (EditorOps.hasConsole(node.choices.get(index).macro) && !env.mayConsole()) {
            return Result.error(t("dialog.editor.err.console_remove"));
        }
        node.choices.remove(index);
        // The modal is closed because modalChoice may now point at a different answer or past the
        // end.
        if (st.modal == EditorState.Modal.CHOICE) st.modal = EditorState.Modal.NONE;
        return done("chdel:" + node.nodeId + ":" + index + ":" + node.choices.size(),
                t("dialog.editor.chg.answer_del", node.nodeId, index + 1));
    }

    /** Sets an answer's text; a keyed text is owned by its key (read-only). */
    public Result choiceText(String value) {
        DialogChoice ch = choice();
        if (ch == null || EditorOps.isKeyText(ch.text, ch.textI18n)) return Result.NONE;
        ch.textI18n = LocalText.with(ch.textI18n, st.lang, value);
        ch.text = null;
        return done("ctext:" + node.nodeId + ":" + st.modalChoice + ":" + st.lang,
                t("dialog.editor.chg.answer_text", where(true), langName()));
    }

    public Result choiceTag(String value) {
        DialogChoice ch = choice();
        if (ch == null || EditorOps.isKeyText(ch.tag, ch.tagI18n)) return Result.NONE;
        ch.tagI18n = LocalText.with(ch.tagI18n, st.lang, value);
        ch.tag = null;
        return done("ctag:" + node.nodeId + ":" + st.modalChoice + ":" + st.lang,
                t("dialog.editor.chg.answer_tag", where(true), langName()));
    }

    /** Routes a choice: {@code "__new"} creates a fresh node for it; otherwise set as given. */
    public Result choiceTarget(String target) {
        DialogChoice ch = choice();
        if (ch == null) return Result.NONE;
        if ("__new".equals(target)) {
            String id = EditorOps.nextNodeId(tree());
            // Unlike next("__new"), the new node is not spliced into any chain; the answer simply
            // points at it.
            EditorOps.nodes(tree()).add(EditorOps.newNode(id, "TEXT"));
            ch.next = id;
            return done("cnew:" + id, t("dialog.editor.chg.answer_new", id, where(true)));
        }
        // Blank targets are stored as null.
        ch.next = blank(target) ? null : target; // null = ends the dialogue
        return done("cnext:" + node.nodeId + ":" + st.modalChoice, t("dialog.editor.chg.answer_target",
                where(true), ch.next == null ? t("dialog.editor.end") : ch.next));
    }

    /** The node/choice macro the open modal targets ({@code null} for a missing choice); optionally created. */
    private DialogMacro macro(boolean create) {
        // In the choice modal a missing choice yields null instead of falling back to the node's
        // macro, so a stale choice index never edits the node's macro.
        DialogChoice ch = st.modal == EditorState.Modal.CHOICE ? choice() : null;
        if (st.modal == EditorState.Modal.CHOICE && ch == null) return null;
        DialogMacro m = ch != null ? ch.macro : node.macro;
        if (m == null && create) {
            m = new DialogMacro();
            if (ch != null) ch.macro = m; else node.macro = m;
        }
        return m;
    }

    /**
     * Normalizes an empty action list to null and drops the macro entirely when it has
     * neither actions nor commands and does not run as server.
     */
    private void tidy() {
        // Resolves the owner the same way as macro(), so the macro that was edited is the one
        // tidied.
        DialogChoice ch = st.modal == EditorState.Modal.CHOICE ? choice() : null;
        if (st.modal == EditorState.Modal.CHOICE && ch == null) return;
        DialogMacro m = ch != null ? ch.macro : node.macro;
        if (m == null) return;
        // Emptiness is decided before the empty action list is nulled below. Both lists must be
        // empty or null.
        boolean empty = (m.actions == null || m.actions.isEmpty())
                && (m.commands == null || m.commands.isEmpty());
        if (m.actions != null && m.actions.isEmpty()) m.actions = null;
        // A server-run macro is kept even when empty, so its run mode and console author survive.
        if (empty && !m.runAsServer) {
            if (ch != null) ch.macro = null; else node.macro = null;
        }
    }

    /** Human macro name for the feedback lines. */
    private String macroWhere() {
        return st.modal == EditorState.Modal.CHOICE ? where(true) : where(false);
    }

    /** Undo key prefix per macro owner (node or choice). */
    private String macroKey() {
        return st.modal == EditorState.Modal.CHOICE
                ? "cmac:" + node.nodeId + ":" + st.modalChoice : "nmac:" + node.nodeId;
    }

    /** A server-run macro while the editor lacks the console right. */
    private boolean consoleLocked() {
        DialogMacro m = macro(false);
        // Locked only when the macro exists and runs as server. A player-run or missing macro is
        // never locked.
        return !env.mayConsole() && m != null && m.runAsServer;
    }

    // ------------------------------------------------------------------- macro edits --

    /** Appends a validated action (max 8). */
    public Result addAction(String type, String rawValue) {
        String value = rawValue == null ? "" : rawValue.trim();
        DialogActionType at = env.actionType(type);
        if (at == null) return Result.error(t("dialog.editor.err.action_type"));
        // The hint is given in the host's language.
        if (value.isEmpty()) return Result.error(t("dialog.editor.err.action_value", at.valueHint(env.language())));
        String problem = env.validateAction(type, value);
        if (problem != null) return Result.error(problem);
        // The macro is created only after the type and value pass validation, so a rejected action
        // leaves no empty macro behind.
        DialogMacro m = macro(true);
        if (m == null) return Result.NONE; // the modal's choice no longer exists
        if (m.actions == null) m.actions = new ArrayList<>();
        if (m.actions.size() >= EditorOps.MAX_ACTIONS) {
            return Result.error(t("dialog.editor.err.max_actions", EditorOps.MAX_ACTIONS));
        }
        // New actions start with the ALWAYS repeat rule and get a fresh id from the host.
        m.actions.add(new DialogAction(env.actionIds().get(), type, value, RepeatRule.ALWAYS.id()));
        st.actValue = "";
        // The key carries the new list size, so each append is its own step.
        return done(macroKey() + ":act:" + m.actions.size(),
                t("dialog.editor.chg.action_add", macroWhere()));
    }

    /** Each removal gets a unique undo key, so removals never coalesce. */
    public Result removeAction(int index) {
        DialogMacro m = macro(false);
        if (m != null && m.actions != null && index >= 0 && index < m.actions.size()) {
            m.actions.remove(index);
            tidy();
            // The nanoTime suffix makes every removal key unique, even for repeated removals at
            // the same index.
            return done(macroKey() + ":actdel:" + index + ":" + System.nanoTime(),
                    t("dialog.editor.chg.action_del", macroWhere()));
        }
        return Result.NONE;
    }

    /** Advances the action's repeat rule to the next one. */
    public Result cycleRepeat(int index) {
        DialogMacro m = macro(false);
        if (m != null && m.actions != null && index >= 0 && index < m.actions.size()) {
            DialogAction a = m.actions.get(index);
            // Each call moves to the following rule. The key below is the same for every cycle of
            // this index.
            a.repeat = a.repeatRule().next().id();
            return done(macroKey() + ":rep:" + index, t("dialog.editor.chg.repeat", macroWhere()));
        }
        return Result.NONE;
    }

    /**
     * Switches whether the macro runs as server (console) or as the player. Switching to
     * console requires the console right and stamps the admin as console author; leaving
     * a server-run macro likewise requires the console right.
     */
    public Result runAs(boolean console) {
        DialogMacro m = macro(false);
        // Both permission checks come before any macro is created, so a refused switch leaves the
        // draft untouched.
        if (console && !env.mayConsole()) {
            return Result.error(t("dialog.editor.err.console_perm"));
        }
        if (!console && consoleLocked()) {
            return Result.error(t("dialog.editor.err.console_perm"));
        }
        if (m == null) {
            // With no macro, switching to player changes nothing, so no macro is created for it.
            if (!console) return Result.NONE;
            m = macro(true);
            if (m == null) return Result.NONE; // the modal's choice no longer exists
        }
        if (m.runAsServer == console) return Result.NONE;
        m.runAsServer = console;
        if (console) {
            // The author is stamped only when switching to console. Switching back to player
            // leaves it as it was.
            m.consoleAuthor = env.admin();
        }
        // After switching to player an empty macro is dropped entirely.
        tidy();
        return done(macroKey() + ":run", t(console
                ? "dialog.editor.chg.run_console" : "dialog.editor.chg.run_player", macroWhere()));
    }

    /** Edits a command line; leading slashes are stripped. */
    public Result command(int index, String raw) {
        // Returns NONE without an error line, unlike addCommand and removeCommand.
        if (consoleLocked()) return Result.NONE;
        DialogMacro m = macro(false);
        if (m == null || m.commands == null || index < 0 || index >= m.commands.size()) return Result.NONE;
        // Strips only leading slashes, so "//say hi" becomes "say hi". Inner whitespace and
        // trailing text are kept.
        String v = raw == null ? "" : raw.replaceFirst("^/+", "");
        // Writes into a fresh copy, so the previous list object is never mutated.
        m.commands = new ArrayList<>(m.commands);
        m.commands.set(index, v);
        // Editing a server-run macro restamps its console author.
        if (m.runAsServer) m.consoleAuthor = env.admin();
        // All line edits of one macro share this key, whatever the index.
        return done(macroKey() + ":cmds", t("dialog.editor.chg.commands", macroWhere()));
    }

    /** Appends an empty command line (max 8). */
    public Result addCommand() {
        if (consoleLocked()) return Result.error(t("dialog.editor.err.console_perm"));
        DialogMacro m = macro(true);
        if (m == null) return Result.NONE; // the modal's choice no longer exists
        // Appends to a copy for the same reason as command(). A missing list starts empty.
        List<String> cmds = m.commands != null ? new ArrayList<>(m.commands) : new ArrayList<>();
        if (cmds.size() >= EditorOps.MAX_COMMANDS) {
            return Result.error(t("dialog.editor.err.max_commands", EditorOps.MAX_COMMANDS));
        }
        cmds.add("");
        m.commands = cmds;
        if (m.runAsServer) m.consoleAuthor = env.admin();
        return done(macroKey() + ":cmdadd:" + cmds.size(),
                t("dialog.editor.chg.command_add", macroWhere()));
    }

    /**
     * Removes a command line. Refused on a server-run macro when the editor lacks the
     * console right.
     */
    public Result removeCommand(int index) {
        if (consoleLocked()) return Result.error(t("dialog.editor.err.console_remove"));
        DialogMacro m = macro(false);
        if (m == null || m.commands == null || index < 0 || index >= m.commands.size()) return Result.NONE;
        List<String> cmds = new ArrayList<>(m.commands);
        cmds.remove(index);
        // A list emptied by the removal is stored as null, so tidy() can drop the macro.
        m.commands = cmds.isEmpty() ? null : cmds;
        if (m.runAsServer) m.consoleAuthor = env.admin();
        tidy();
        // Unique key per removal, as in removeAction.
        return done(macroKey() + ":cmddel:" + index + ":" + System.nanoTime(),
                t("dialog.editor.chg.command_del", macroWhere()));
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
