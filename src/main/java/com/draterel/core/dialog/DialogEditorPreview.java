package com.draterel.core.dialog;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.dialog.action.DialogAction;
import com.draterel.core.dialog.action.DialogActionContext;
import com.draterel.core.dialog.action.DialogActionRunner;
import com.draterel.core.dialog.action.DialogActionType;
import com.draterel.core.dialog.action.DialogActions;
import com.draterel.core.dialog.action.RepeatRule;
import com.draterel.core.dialog.editor.EditorCtx;
import com.draterel.core.dialog.editor.EditorDoc;
import com.draterel.core.dialog.editor.EditorOps;
import com.draterel.core.dialog.editor.EditorPreview;
import com.draterel.core.dialog.editor.EditorPreviewView;
import com.draterel.core.dialog.editor.EditorState;
import com.draterel.core.dialog.editor.Tx;
import com.draterel.core.dialog.view.DialogModel;
import com.draterel.core.dialog.view.DialogStagePackets;
import com.draterel.core.dialog.view.DialogText;
import com.draterel.core.dialog.view.DialogTexts;
import com.draterel.core.dialog.view.DialogView;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.I18nContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The editor's walk-through preview: see the dialog as a player would and click
 * through it on the draft tree.
 *
 * <p>It walks the draft through {@link EditorPreview} and tags every visible choice
 * through {@link DialogModel}, the same rules the dialog view uses.
 *
 * <p>The {@link EditorState} is passed in. The single thing it holds is the citizen
 * whose stage it is currently showing, so the stage can be withdrawn later.
 */
final class DialogEditorPreview {

    private static final String UNKNOWN = "…";

    private final DialogService service;
    private final Player player;
    private final PlayerRef playerRef;

    /**
     * The citizen whose stage was last shown, or {@code null} when nothing is shown;
     * {@link #clearStage} uses it to know whether there is anything to withdraw.
     */
    private String stagedCitizen;

    DialogEditorPreview(DialogService service, Player player, PlayerRef playerRef) {
        this.service = service;
        this.player = player;
        this.playerRef = playerRef;
    }

    /**
     * The condition filter the walk uses: with the flag set, every condition holds;
     * otherwise it runs the real check a player is put through.
     */
    Predicate<DialogCondition> holds(EditorPreview pv) {
        // The allMet flag is read when the predicate is built, so every walk or filter calls
        // holds(pv) again to pick up a changed flag.
        return pv.allMet ? (c -> true) : (c -> service.checkCondition(player, c));
    }

    /**
     * Starts the preview at the draft's start node, reusing the state's preview if
     * there is one, and logs what arriving there does.
     */
    void start(EditorState st, EditorDoc doc, String language) {
        // An existing preview keeps its own language, so the language argument only takes effect
        // when no preview exists yet. logReach still uses the argument, not pv.language.
        EditorPreview pv = st.preview != null ? st.preview : new EditorPreview(language);
        st.preview = pv;
        pv.start(doc.draft(), holds(pv));
        logReach(pv, doc.draft(), language);
    }

    // ------------------------------------------------------------------
    // The screen — DialogModel applied to the draft, under the preview's language.
    // ------------------------------------------------------------------

    /** Builds the preview's screen for the current node. */
    EditorPreviewView.Screen screen(EditorCtx c) {
        EditorPreview pv = c.st().preview;
        DialogTree tree = c.tree();
        final String lang = pv.language;
        String citizen = firstCitizen(c.doc());
        String speaker = speaker(c, tree, lang, citizen);
        String role = role(c, tree, lang);

        DialogNode node = pv.nodeId() != null ? EditorOps.node(tree, pv.nodeId()) : null;
        DialogNodeType type = null;
        String line;
        List<DialogView.ChoiceRow> rows = new ArrayList<>();
        int hidden = 0;
        boolean ends = true;
        String placeholder = null;
        String miss = null;

        if (node != null) {
            type = node.getType();
            line = nodeText(c, pv, node, speaker);
            ends = DialogModel.endsDialog(node.next);
            if (type == DialogNodeType.CHOICE) {
                List<DialogChoice> visible = pv.visibleChoices(tree, holds(pv));
                int all = node.choices != null ? node.choices.size() : 0;
                // Counts choices filtered out by conditions and visible choices past the cap. For
                // example, 6 authored and 4 visible gives 2 hidden, as long as the cap is at least
                // 4.
                hidden = all - Math.min(visible.size(), DialogModel.MAX_CHOICES);
                // Rows stop at the same cap that click checks against, so row i is always button
                // choice_i.
                for (int i = 0; i < visible.size() && i < DialogModel.MAX_CHOICES; i++) {
                    rows.add(row(c, pv, node, visible.get(i), speaker));
                }
            }
            if (type == DialogNodeType.INPUT) {
                // An inline placeholder wins over a key placeholder. A blank key gives no
                // placeholder at all.
                placeholder = !LocalText.isEmpty(node.inputPlaceholderI18n)
                        ? LocalText.resolve(node.inputPlaceholderI18n, lang)
                        : (node.inputPlaceholder != null && !node.inputPlaceholder.isBlank()
                        ? c.keyText().apply(node.inputPlaceholder, lang) : null);
            }
        } else if (pv.missing() != null) {
            // A broken link must read as a broken link, not as an ended tree.
            line = c.t("dialog.editor.pv.broken");
            // A walk that came from "__dlg" failed on the start link itself, so only the missing
            // target is named.
            miss = "__dlg".equals(pv.from())
                    ? c.t("dialog.editor.pv.miss.start", pv.missing())
                    : c.t("dialog.editor.pv.miss.node", pv.from(), pv.missing());
        } else {
            line = ""; // the tree ran to its end
        }

        String sub;
        EditorDoc doc = c.doc();
        // A change count of exactly 1 picks the singular key. Any other count picks the plural
        // key.
        StringBuilder sb = new StringBuilder(doc.dirty()
                ? c.t(doc.changeCount() == 1 ? "dialog.editor.pv.sub.draft.one" : "dialog.editor.pv.sub.draft.many",
                doc.changeCount())
                : c.t("dialog.editor.pv.sub.saved"));
        sb.append(" · ").append(c.t("dialog.editor.pv.sub.player", playerRef.getUsername()));
        if (node != null) sb.append(" · ").append(c.t("dialog.editor.pv.sub.node", node.nodeId));
        if (hidden > 0) sb.append(" · ").append(c.t(
                hidden == 1 ? "dialog.editor.pv.hidden.one" : "dialog.editor.pv.hidden.many", hidden));
        sub = sb.toString();

        // The view texts are resolved under the preview's language.
        DialogTexts[] texts = new DialogTexts[1];
        // The one-slot array lets the lambda hand back its result. The texts are resolved inside
        // runWithLanguage, so they follow the preview's language and not the editor's.
        I18nContext.runWithLanguage(lang, () -> texts[0] = DialogTexts.resolve(CoreI18n.getInstance(), speaker));
        // The stage is live when a stage packet can be built for the first assigned citizen.
        boolean live = citizen != null && DialogStagePackets.forCitizenId(citizen) != null;
        // The screen's token is "pv" plus the preview token. click refuses any press that does not
        // carry the current one. Only the last 4 log lines are shown.
        return new EditorPreviewView.Screen(tree.id, sub, live, DialogModel.initial(speaker), speaker, role,
                line, type, rows, ends, placeholder, miss, pv.ended(), pv.lastLog(4),
                "pv" + pv.token(), texts[0]);
    }

    private DialogView.ChoiceRow row(EditorCtx c, EditorPreview pv, DialogNode node, DialogChoice ch, String speaker) {
        final String lang = pv.language;
        String text = fill(c, pv, EditorOps.isKeyText(ch.text, ch.textI18n)
                ? c.keyText().apply(ch.text, lang) : LocalText.resolve(ch.textI18n, lang), speaker);
        boolean inlineTag = !LocalText.isEmpty(ch.tagI18n);
        // A non-empty inline tag is passed on as the explicit tag "inline". When the result is
        // CUSTOM, its text then comes from tagI18n instead of the tag key.
        String explicit = inlineTag ? "inline" : ch.tag;
        DialogModel.ChoiceTag tag = DialogModel.choiceTag(explicit, ch.next, DialogLines.opensShop(ch.macro));
        String custom = tag == DialogModel.ChoiceTag.CUSTOM
                ? (inlineTag ? LocalText.resolve(ch.tagI18n, lang) : c.keyText().apply(ch.tag, lang)) : null;

        // A blocked choice says why, asked from the action runner. The lookup is by
        // node and the choice's index in it, not the row's position in the list.
        String blocked = null;
        // With allMet set, actions are not checked for blocks, just as conditions are not checked.
        if (!pv.allMet && ch.macro != null && ch.macro.actions != null && !ch.macro.actions.isEmpty()) {
            DialogActionContext ctx = context(c.tree().id, firstCitizen(c.doc()), lang);
            if (ctx != null) {
                // The index is taken in the node's full choice list, so hidden choices before this
                // one still count.
                int index = node.choices.indexOf(ch);
                blocked = service.getActionRunner().blockReason(ch.macro, ctx,
                        DialogActionRunner.where(node.nodeId, index));
            }
        }
        // Blank choice text is shown as "…" so the row is never empty.
        return new DialogView.ChoiceRow(text.isBlank() ? UNKNOWN : text, tag, custom, blocked);
    }

    private String nodeText(EditorCtx c, EditorPreview pv, DialogNode node, String speaker) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < node.lineCount(); i++) {
            Map<String, String> inline = node.inlineLine(i);
            String key = node.keyLine(i);
            String t = EditorOps.isKeyText(key, inline)
                    ? c.keyText().apply(key, pv.language) : LocalText.resolve(inline, pv.language);
            if (t != null && !t.isBlank()) parts.add(fill(c, pv, t, speaker));
        }
        String text = String.join(" ", parts);
        // A node whose lines are all blank still shows "…".
        return text.isBlank() ? UNKNOWN : text;
    }

    /** Placeholders, then this session's {input:id} answers ("…" until given). */
    private String fill(EditorCtx c, EditorPreview pv, String text, String speaker) {
        String t = DialogPlaceholders.text(text == null ? "" : text,
                playerRef.getUsername(), speaker);
        // Answers are looked up by input id, and the most recent answer is passed too. Any answer
        // not yet given reads "…".
        return DialogText.applyInputs(t, pv.answers()::get, pv.lastAnswer(), UNKNOWN);
    }

    /** Conversation speaker: the tree's own name, else the first citizen's NPC name. */
    private String speaker(EditorCtx c, DialogTree tree, String lang, String citizen) {
        String s = EditorOps.isKeyText(tree.speakerName, tree.speakerNameI18n)
                ? c.keyText().apply(tree.speakerName, lang) : LocalText.resolve(tree.speakerNameI18n, lang);
        if (s != null && !s.isBlank()) return s;
        // A tree without its own speaker name falls back to the first citizen's NPC name, and then
        // to a generic label.
        if (citizen != null) return DialogNpcLinks.npc(citizen).name();
        return c.t("dialog.editor.node.pv.npc");
    }

    /**
     * The conversation's role as the preview shows it — the tree's own authored role,
     * {@code null} when it has none.
     */
    private static String role(EditorCtx c, DialogTree tree, String lang) {
        String r = EditorOps.isKeyText(tree.speakerRole, tree.speakerRoleI18n)
                ? c.keyText().apply(tree.speakerRole, lang) : LocalText.resolve(tree.speakerRoleI18n, lang);
        return (r == null || r.isBlank()) ? null : r;
    }

    /** The citizen the preview stages — the dialog's first assignment. */
    static String firstCitizen(EditorDoc doc) {
        // Returns null for a null document or one with no assignments. Callers then skip the stage
        // and the action context.
        return (doc == null || doc.assigns().isEmpty()) ? null : doc.assigns().get(0).citizenId();
    }

    /** The action context for blockReason, or {@code null} when the player's entity is not valid. */
    private DialogActionContext context(String dialogId, String citizenId, String lang) {
        Ref<EntityStore> ref = playerRef.getReference();
        // Without a valid entity reference no action context can be built, and block reasons are
        // skipped.
        if (ref == null || !ref.isValid()) return null;
        return DialogActionContext.of(player, playerRef, ref, ref.getStore(), dialogId, citizenId, lang);
    }

    // ------------------------------------------------------------------
    // Clicks
    // ------------------------------------------------------------------

    /**
     * Handles a preview button. A token that does not match {@code "pv" + pv.token()}
     * is a press from a page that is no longer current, and is refused. {@code t}
     * translates the log lines.
     *
     * @return {@code true} when the button belonged to the preview and was handled.
     */
    boolean click(EditorState st, EditorDoc doc, String button, String token, String input, Tx t) {
        EditorPreview pv = st.preview;
        // Returning false leaves the button to other handlers. So does every refused or malformed
        // press below.
        if (pv == null || button == null) return false;
        if (token == null || !token.equals("pv" + pv.token())) return false;
        DialogTree tree = doc.draft();
        DialogNode node = pv.nodeId() != null ? EditorOps.node(tree, pv.nodeId()) : null;
        String lang = pv.language;
        switch (button) {
            case "close" -> pv.end();
            case "continue" -> {
                // Continuing with no current node just ends the preview.
                if (node == null) { pv.end(); return true; }
                if (DialogModel.endsDialog(node.next)) { pv.end(); return true; }
                go(pv, tree, node.next, node.nodeId, lang);
                return true;
            }
            case "input_submit" -> {
                if (node == null || !EditorOps.isInput(node)) return false;
                String answer = DialogText.sanitizeInput(input);
                if (answer.isEmpty()) return false; // empty submissions are ignored
                pv.answer(node.nodeId, answer);     // remembered only now that it is non-empty
                if (DialogModel.endsDialog(node.next)) { pv.end(); return true; }
                go(pv, tree, node.next, node.nodeId, lang);
                return true;
            }
            default -> {
                if (button.startsWith("choice_") && node != null) {
                    int index;
                    // A suffix that is not a number is refused and not treated as choice 0.
                    try { index = Integer.parseInt(button.substring("choice_".length())); }
                    catch (NumberFormatException e) { return false; }
                    List<DialogChoice> visible = pv.visibleChoices(tree, holds(pv));
                    // The index must fall inside both the visible list and the cap, which are the
                    // rows screen drew.
                    if (index < 0 || index >= visible.size() || index >= DialogModel.MAX_CHOICES) return false;
                    DialogChoice ch = visible.get(index);
                    // Choices are labelled from 1 in the log, though buttons count from 0.
                    String who = t.t("dialog.editor.pv.who.answer", index + 1);
                    // A blocked choice is not followed; the reason is logged instead.
                    // Looked up by node and index, never by how many rows are drawn.
                    if (!pv.allMet && ch.macro != null && ch.macro.actions != null && !ch.macro.actions.isEmpty()) {
                        DialogActionContext ctx = context(tree.id, firstCitizen(doc), lang);
                        String reason = ctx == null ? null : service.getActionRunner().blockReason(ch.macro, ctx,
                                DialogActionRunner.where(node.nodeId, node.choices.indexOf(ch)));
                        if (reason != null) {
                            pv.addLog(List.of(who + ": " + reason)); // nothing runs
                            return true;
                        }
                    }
                    // The macro is logged before moving, so its lines come before the landing
                    // node's lines that go() adds.
                    pv.addLog(describe(ch.macro, who, lang, t));
                    if (DialogModel.endsDialog(ch.next)) { pv.end(); return true; }
                    go(pv, tree, ch.next, node.nodeId, lang);
                    return true;
                }
                return false;
            }
        }
        // Only "close" reaches here. It ends the preview and counts as handled.
        return true;
    }

    private void go(EditorPreview pv, DialogTree tree, String target, String from, String lang) {
        pv.walk(tree, target, from, holds(pv));
        logReach(pv, tree, lang);
    }

    /** Describes what it means to arrive at the landing node, before anything is clicked. */
    private void logReach(EditorPreview pv, DialogTree tree, String lang) {
        DialogNode n = pv.nodeId() != null ? EditorOps.node(tree, pv.nodeId()) : null;
        if (n == null || n.macro == null) return;
        CoreI18n i18n = CoreI18n.getInstance();
        // Arrival lines are translated through CoreI18n directly, not through the caller's Tx.
        Tx t = (key, args) -> i18n.get(key, args);
        pv.addLog(describe(n.macro, t.t("dialog.editor.pv.who.node", n.nodeId), lang, t));
    }

    /**
     * The log lines one macro would produce: one per action, with its note and repeat
     * rule, then one per command with the placeholders filled in.
     */
    List<String> describe(DialogMacro m, String who, String lang, Tx t) {
        List<String> out = new ArrayList<>();
        if (m == null) return out;
        // One line per action, each described by its own action type.
        if (m.actions != null) {
            for (DialogAction a : m.actions) {
                if (a == null) continue;
                DialogActionType type = DialogActions.get(a.type);
                // An action type that is not registered is logged by its raw type value, with no
                // note.
                String what = type != null ? type.describe(a.value, lang) : String.valueOf(a.type);
                String note = type != null ? type.note(lang) : null;
                RepeatRule rule = a.repeatRule();
                out.add(who + ": " + what + (note != null ? " · " + note : "")
                        + (rule != RepeatRule.ALWAYS ? " · " + t.t("dialog.editor.repeat." + rule.id()) : ""));
            }
        }
        // Plain commands, shown with the placeholders filled in.
        if (m.commands != null) {
            for (String cmd : m.commands) {
                if (cmd == null || cmd.isBlank()) continue;
                // The NPC name and id are filled with the fixed texts "NPC" and "npc_id". The
                // world name is empty when the player has no world.
                String shown = DialogPlaceholders.command(cmd, playerRef.getUsername(),
                        String.valueOf(playerRef.getUuid()), "NPC", "npc_id",
                        player.getWorld() != null ? player.getWorld().getName() : "");
                out.add(who + ": " + t.t(m.runAsServer
                        ? "dialog.editor.pv.as_console" : "dialog.editor.pv.as_player") + " /" + shown);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------
    // The stage — the first assigned NPC.
    // ------------------------------------------------------------------

    /**
     * Shows the first assigned NPC on the stage, replacing whatever was shown. When
     * {@link DialogStagePackets} has nothing for the citizen, the stage is only cleared.
     */
    void sendStage(EditorDoc doc) {
        String citizen = firstCitizen(doc);
        BuilderToolPrefabPreview stage = citizen != null ? DialogStagePackets.forCitizenId(citizen) : null;
        // The citizen is recorded even when no stage packet exists, so a later clearStage still
        // sends a clear.
        stagedCitizen = citizen;
        // A clear is always sent first, so a stage shown earlier disappears even when there is
        // nothing new to show.
        DialogStagePackets.send(playerRef, DialogStagePackets.clear());
        if (stage != null) DialogStagePackets.send(playerRef, stage);
    }

    /** Withdraws the stage. */
    void clearStage() {
        if (stagedCitizen == null) return; // nothing was shown
        stagedCitizen = null;
        DialogStagePackets.send(playerRef, DialogStagePackets.clear());
    }
}
