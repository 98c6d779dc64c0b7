/*
 * Renders the detail pane of one dialog node into a UICommandBuilder and binds its events through
 * a UIEventBuilder, reading the tree, open node, editor state, edit permission, translations and
 * key-text resolver from an EditorCtx. render fills the head first, then hands off to the line
 * rows, placeholder strip, preview card, choice list and side column in that order. bind and
 * bindAlways register the matching events as short action strings such as "type:TEXT", "f:line:2"
 * or "ch:0". Text is resolved for the active language, either from inline per-language maps via
 * LocalText or from legacy keys through c.keyText(). c.canEdit() decides which edit controls
 * appear and whether fields are read-only.
 */
package com.draterel.core.dialog.editor;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogCondition;
import com.draterel.core.dialog.DialogConditions;
import com.draterel.core.dialog.DialogMacro;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.dialog.LocalText;
import com.draterel.core.dialog.action.DialogAction;
import com.draterel.core.dialog.view.DialogModel;
import com.draterel.core.i18n.KsLanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detail of the open node: the identity strip (id, type, start badge, begin/delete),
 * the text (one language at a time) with its inline / legacy-key mix, a live preview,
 * the choice block and the side column (flow, type, rename, next, input, condition,
 * display, typewriter, reach).
 */
final class EditorNodeView {

  /** Node types in the editor's order. */
  static final String[] TYPES = {"TEXT", "CHOICE", "INPUT"};

  /**
   * Placeholder families highlighted in the preview -
   * {@code {player} / {PlayerName}} (the player), {@code {npc} / {citizen} / {citizenname}}
   * (the speaker) and {@code {input}} / {@code {input:NODE_ID}} (what a player typed
   * into an input node).
   */
  private static final Pattern PLACEHOLDER = Pattern.compile(
      "\\{(player|npc|citizen|PlayerName|citizenname|input(?::[A-Za-z0-9_.\\-]+)?)}");

  /** Row height in the choice list. */
  private static final int ROW_H = 51;

  /**
   * Only static members; the class is never instantiated.
   */
  private EditorNodeView() {}

  /**
   * Every call sets the visibility of each conditional element, so a re-render on the same page
   * also hides whatever the previous node showed.
   */
  static void render(UICommandBuilder ui, EditorCtx c) {
    DialogTree tree = c.tree();
    DialogNode n = c.node();
    EditorState st = c.st();
    // The start flag is null-safe: a node without an id is never the start node.
    boolean start = n.nodeId != null && n.nodeId.equals(tree.startNode);
    String type = EditorListView.typeKey(n);

    // ---- head: id, type, start badge ----------------------------------------
    EditorUi.text(ui, "#DeNodeId", n.nodeId);
    // The label key comes from EditorListView.typeKey, so its spelling must match the keys under
    // dialog.editor.type.
    EditorUi.text(ui, "#DeNodeTypeL", c.t("dialog.editor.type." + type));
    EditorUi.vis(ui, "#DeNodeStartChip", start);
    if (start) EditorUi.text(ui, "#DeNodeStartL", c.t("dialog.editor.node.start_chip"));

    // Making a node the start node is offered only to editors, and only when this node is not
    // already the start node; the gap element follows the button.
    boolean canStart = c.canEdit() && !start;
    EditorUi.vis(ui, "#DeMakeStartBtn", canStart);
    EditorUi.vis(ui, "#DeMakeStartGap", canStart);
    EditorUi.action(ui, "#DeMakeStart", c.t("dialog.editor.node.make_start"), false);

    EditorUi.vis(ui, "#DeDelNodeBtn", c.canEdit());
    EditorUi.text(ui, "#DeDelNodeL", c.t("dialog.editor.node.delete"));
    // A pending DEL_NODE confirmation in the state is ignored for read-only viewers, so they never
    // see the confirm box.
    boolean confirmDel = st.confirm == EditorState.Confirm.DEL_NODE && c.canEdit();
    EditorUi.vis(ui, "#DeDelNodeBox", confirmDel);
    if (confirmDel) {
      // The reference count picks the question variant; for example, 3 references to the node
      // gives q_refs with the id and 3, while 0 gives the plain question.
      int refs = EditorOps.refsTo(tree, n.nodeId);
      EditorUi.text(ui, "#DeDelNodeText", refs > 0
          ? c.t("dialog.editor.node.delete.q_refs", n.nodeId, refs)
          : c.t("dialog.editor.node.delete.q", n.nodeId));
      ui.set("#DeDelNodeCancel.Text", c.t("dialog.editor.cancel"));
      ui.set("#DeDelNodeOk.Text", c.t("dialog.editor.delete"));
    }

    // ---- text: one language at a time --------------------------------------
    EditorUi.text(ui, "#DeTextSec", c.t("dialog.editor.node.text"));
    // The dots come from EditorSettingsView.coverageDots over the whole tree, not from this node
    // alone.
    EditorUi.langBar(ui, "#DeNodeLangs", st.lang, EditorSettingsView.coverageDots(tree));

    // Legacy key lines can't be edited inline; an editor is offered a conversion.
    boolean legacy = EditorOps.nodeUsesKeys(n);
    // A read-only viewer of a key-based node gets no conversion banner; its lines go through the
    // read-only branch of renderLines instead.
    EditorUi.vis(ui, "#DeLegacy", legacy && c.canEdit());
    if (legacy && c.canEdit()) {
      EditorUi.text(ui, "#DeLegacyText", c.t("dialog.editor.legacy.text"));
      ui.set("#DeConvertBtn.Text", c.t("dialog.editor.legacy.convert"));
    }

    // The legacy flag is computed once here and shared by the line rows and the preview, so both
    // agree on how the node is shown.
    renderLines(ui, c, n, legacy);
    renderPlaceholders(ui, c);
    renderPreview(ui, c, n, legacy);

    renderChoices(ui, c, n);
    renderSide(ui, c, n);
  }

  /** The four line rows: inline edit field, read-only key chip, or empty slot. */
  private static void renderLines(UICommandBuilder ui, EditorCtx c, DialogNode n, boolean legacy) {
    // Loops over all EditorOps.MAX_LINES rows, not just lineCount, so slots beyond the node's
    // lines are set too.
    String lang = c.st().lang;
    for (int i = 0; i < EditorOps.MAX_LINES; i++) {
      String row = "#DeLine" + i;
      // This branch is taken only by an editor on a key-based node: existing lines show as
      // read-only key chips, and rows past lineCount are hidden.
      if (legacy && c.canEdit()) {
        boolean has = i < n.lineCount();
        EditorUi.vis(ui, row, has);
        if (has) {
          EditorUi.vis(ui, row + "Box", false);
          EditorUi.vis(ui, row + "Key", true);
          Map<String, String> inline = n.inlineLine(i);
          String key = n.keyLine(i);
          EditorUi.text(ui, row + "KeyChip", c.t("dialog.editor.node.key"));
          // The key code is blanked for inline lines, because an inline line has no key to show.
          EditorUi.text(ui, row + "KeyCode", inline != null ? "" : key);
          String value = inline != null ? LocalText.resolve(inline, lang)
              : c.keyText().apply(key, lang);
          // Both a null and a blank resolution show as "-".
          EditorUi.text(ui, row + "KeyVal", value == null || value.isBlank() ? "-" : value);
        }
        continue;
      }
      EditorUi.vis(ui, row, true);
      EditorUi.vis(ui, row + "Box", true);
      EditorUi.vis(ui, row + "Key", false);
      Map<String, String> inline = n.inlineLine(i);
      String key = n.keyLine(i);
      // A key-based node seen without edit rights lands here as well, which is why each line is
      // tested with isKeyText rather than relying on the legacy flag.
      if (!c.canEdit()) {
        // Read-only mirror: the line as the player would see it in the active language
        // - inline text, or the backend's resolution of a legacy key line.
        String v = EditorOps.isKeyText(key, inline) ? c.keyText().apply(key, lang)
            : LocalText.resolve(inline, lang);
        EditorUi.field(ui, "DeLine" + i + "F", v, "", true, c.setValues());
        // At least one row stays visible; for example, lineCount 0 shows only row 0, and lineCount
        // 3 shows rows 0 to 2.
        EditorUi.vis(ui, row, i < Math.max(1, n.lineCount()));
      } else {
        // The field holds only the language's own text; a fallback from another
        // language is shown in the placeholder.
        String own = LocalText.exact(inline, lang);
        String shown = LocalText.resolve(inline, lang);
        // When the active language has no own text but resolve finds a fallback, the placeholder
        // shows that fallback through missing_shows; otherwise row 0 gets the first-line hint and
        // later rows get the more-lines hint.
        String ph = own == null && !shown.isEmpty()
            ? c.t("dialog.editor.missing_shows", shown)
            : i == 0 ? c.t("dialog.editor.node.line.first")
                : c.t("dialog.editor.node.line.more");
        // An editor always sees all MAX_LINES editable rows, and empty ones show only their
        // placeholder.
        EditorUi.field(ui, "DeLine" + i + "F", own == null ? "" : own, ph, false, c.setValues());
      }
    }
  }

  /**
   * The literal placeholders a text may carry. {@code {input}} and the per-node
   * {@code {input:<NODE_ID>}} variants are added only when the tree has input nodes
   * with an id.
   */
  static List<String> placeholders(DialogTree tree) {
    // The list always starts with {player} and {npc}; for example, input nodes ASK and CITY give
    // {player}, {npc}, {input}, {input:ASK}, {input:CITY}, in the order EditorOps.nodes returns
    // them.
    List<String> out = new ArrayList<>(List.of("{player}", "{npc}"));
    List<String> inputs = new ArrayList<>();
    for (DialogNode n : EditorOps.nodes(tree))
      if (EditorOps.isInput(n) && n.nodeId != null) inputs.add(n.nodeId);
    if (!inputs.isEmpty()) out.add("{input}");
    for (String id : inputs) out.add("{input:" + id + "}");
    return out;
  }

  private static void renderPlaceholders(UICommandBuilder ui, EditorCtx c) {
    EditorUi.text(ui, "#DePhTh", c.t("dialog.editor.node.placeholders"));
    List<String> phs = placeholders(c.tree());
    StringBuilder sb = new StringBuilder();
    int shown = 0;
    // The strip holds about 64 characters; the rest is counted in a "+N" tail.
    for (String p : phs) {
      // The loop stops at the first entry that would push the text past 64 characters, and later
      // shorter entries are not tried; the three-space separator is not part of this check.
      if (sb.length() + p.length() > 64) break;
      if (sb.length() > 0) sb.append("   ");
      sb.append(p);
      shown++;
    }
    // For example, 5 placeholders with 3 fitting yields "   +2" at the end.
    if (shown < phs.size()) sb.append("   +").append(phs.size() - shown);
    EditorUi.text(ui, "#DePhList", sb.toString());
  }

  /** The preview card: heading, meta note, speaker/role and text with placeholders. */
  private static void renderPreview(UICommandBuilder ui, EditorCtx c, DialogNode n,
      boolean legacy) {
    String lang = c.st().lang;
    DialogTree tree = c.tree();
    EditorUi.text(ui, "#DePvTh", c.t("dialog.editor.node.preview", KsLanguage.nativeName(lang)));
    // missing is set only for an inline line that has text in some language but none of its own in
    // the active one; key lines never set it.
    boolean missing = false;
    List<String> parts = new ArrayList<>();
    for (int i = 0; i < n.lineCount(); i++) {
      Map<String, String> inline = n.inlineLine(i);
      String key = n.keyLine(i);
      String t;
      if (EditorOps.isKeyText(key, inline)) {
        t = c.keyText().apply(key, lang);
      } else {
        t = LocalText.resolve(inline, lang);
        if (!LocalText.isEmpty(inline) && LocalText.exact(inline, lang) == null) missing = true;
      }
      // Lines that resolve to null or blank are dropped, and the rest are joined with single
      // spaces into one preview text.
      if (t != null && !t.isBlank()) parts.add(t);
    }
    // The meta note is picked in a fixed order: key-based node, then a missing translation, then
    // the typewriter setting, else instant.
    String meta = legacy ? c.t("dialog.editor.node.pv.keys")
        : missing ? c.t("dialog.editor.node.pv.missing", KsLanguage.nativeName(lang))
            : n.typewriterEffect ? c.t("dialog.editor.node.pv.typewriter")
                : c.t("dialog.editor.node.pv.instant");
    EditorUi.text(ui, "#DePvMeta", meta);
    // Amber marks the missing-translation note, and every other note is grey.
    EditorUi.color(ui, "#DePvMeta", missing ? "#e0a23c" : "#5f6470");

    String speaker = speakerShown(c, tree, lang);
    EditorUi.text(ui, "#DePvSpk", speaker);
    EditorUi.text(ui, "#DePvRole", roleShown(c, tree, lang));

    String text = String.join(" ", parts);
    // The card below is sized at 72 plus 20 per wrapped line as counted by EditorUi.lines at width
    // 62; for example, 3 lines gives 132.
    EditorUi.spans(ui, "#DePvText", segments(c, text, speaker));
    // The card grows with the number of wrapped text lines.
    EditorUi.size(ui, "#DePvBox", null,
        72 + EditorUi.lines(text, 62) * 20, null);
  }

  /** The speaker name of the preview, top-down: tree name > first bound NPC > fallback label. */
  static String speakerShown(EditorCtx c, DialogTree tree, String lang) {
    // isKeyText on the name and its inline map decides between the key resolver and the inline
    // map, the same test the lines use.
    String s = EditorOps.isKeyText(tree.speakerName, tree.speakerNameI18n)
        ? c.keyText().apply(tree.speakerName, lang) : LocalText.resolve(tree.speakerNameI18n, lang);
    if (s != null && !s.isBlank()) return s;
    // The fallback uses the first assignment's citizen, and only when the context has a document
    // with at least one assignment.
    if (c.doc() != null && !c.doc().assigns().isEmpty()) {
      return EditorSettingsView.npcName(c, c.doc().assigns().get(0).citizenId());
    }
    return c.t("dialog.editor.node.pv.npc");
  }

  /** The speaker role of the preview, resolved the same way (may be empty). */
  static String roleShown(EditorCtx c, DialogTree tree, String lang) {
    String r = EditorOps.isKeyText(tree.speakerRole, tree.speakerRoleI18n)
        ? c.keyText().apply(tree.speakerRole, lang) : LocalText.resolve(tree.speakerRoleI18n, lang);
    // A null role becomes an empty string so the role label is cleared rather than left stale.
    return r == null ? "" : r;
  }

  /** The preview text as colored spans: placeholders highlighted, plain text quiet. */
  static Message segments(EditorCtx c, String text, String speaker) {
    // Blank or null text yields a single grey "empty" message instead of spans.
    if (text == null || text.isBlank()) return Message.raw(c.t("dialog.editor.node.pv.empty")).color("#5f6470");
    List<Message> parts = new ArrayList<>();
    Matcher m = PLACEHOLDER.matcher(text);
    int last = 0;
    // Plain runs and placeholders alternate; for example, "Hi {player}, ask {input:CITY}" gives
    // "Hi " plain, the player label gold, ", ask " plain and input_of with "CITY" gold.
    while (m.find()) {
      if (m.start() > last)
        parts.add(Message.raw(text.substring(last, m.start())).color("#eef0f4"));
      String k = m.group(1);
      final String shown;
      switch (k) {
        case "player", "PlayerName" -> shown = c.t("dialog.editor.ph.player");
        // All three speaker spellings show the speaker name resolved in renderPreview, not a
        // generic label.
        case "npc", "citizen", "citizenname" -> shown = speaker;
        case "input" -> shown = c.t("dialog.editor.ph.input");
        // Only the "input:ID" form reaches this case, and substring(6) drops the "input:" prefix
        // to leave the node id.
        default -> shown = c.t("dialog.editor.ph.input_of", k.substring(6));
      }
      parts.add(Message.raw(shown).color("#d4af6a"));
      last = m.end();
    }
    // Any text after the last placeholder is added as a final plain span.
    if (last < text.length()) parts.add(Message.raw(text.substring(last)).color("#eef0f4"));
    return Message.join(parts.toArray(new Message[0]));
  }

  private static void renderChoices(UICommandBuilder ui, EditorCtx c, DialogNode n) {
    boolean choice = EditorOps.isChoice(n);
    EditorUi.vis(ui, "#DeChoiceSec", choice);
    List<DialogChoice> list = choice && n.choices != null ? n.choices : List.of();
    // The rows are rebuilt only when c.cache() reports a new key made from the choice flag, the
    // count and the node's identity, such as "true:3:" followed by the hash; editing a choice's
    // text only refills the existing rows.
    if (c.cache().changed("choices", choice + ":" + list.size() + ":" + System.identityHashCode(n))) {
      ui.clear("#DeChList");
      // The list is cleared even for non-choice nodes, so switching a node away from CHOICE
      // removes its rows before the early return.
      for (int i = 0; i < list.size(); i++)
        ui.append("#DeChList", "Pages/Dialog/DialogEditorChoiceRow.ui");
    }
    if (!choice) return;

    int k = list.size();
    // The section is 30 plus 51 per row; for example, 4 choices gives a 234-high section with a
    // 204-high list.
    EditorUi.size(ui, "#DeChoiceSec", null, 30 + k * ROW_H, null);
    EditorUi.size(ui, "#DeChList", null, k * ROW_H, null);
    EditorUi.text(ui, "#DeChSec", c.t("dialog.editor.node.answers"));
    EditorUi.text(ui, "#DeChCount", c.t("dialog.editor.node.answers.count", k, EditorOps.MAX_CHOICES));
    // The count turns red only above MAX_CHOICES, while the hint also turns red at zero answers.
    EditorUi.color(ui, "#DeChCount", k > EditorOps.MAX_CHOICES ? "#f18da0" : "#5f6470");
    String hint = k > EditorOps.MAX_CHOICES ? c.t("dialog.editor.node.answers.too_many")
        : k == 0 ? c.t("dialog.editor.node.answers.none")
            : c.t("dialog.editor.node.answers.hint");
    EditorUi.text(ui, "#DeChHint", hint);
    EditorUi.color(ui, "#DeChHint", k > EditorOps.MAX_CHOICES || k == 0 ? "#f18da0" : "#5f6470");
    EditorUi.vis(ui, "#DeChAddBtn", c.canEdit());
    // The last argument is true once the count reaches MAX_CHOICES.
    EditorUi.action(ui, "#DeChAdd", c.t("dialog.editor.node.answers.add"),
        k >= EditorOps.MAX_CHOICES);

    String lang = c.st().lang;
    for (int i = 0; i < k; i++) {
      DialogChoice ch = list.get(i);
      // The trailing space makes each child id that follows a descendant selector inside row i.
      String r = "#DeChList[" + i + "] ";
      EditorUi.text(ui, r + "#CrNum", String.valueOf(i + 1));
      String own = EditorOps.isKeyText(ch.text, ch.textI18n) ? c.keyText().apply(ch.text, lang)
          : LocalText.resolve(ch.textI18n, lang);
      boolean has = own != null && !own.isBlank();
      EditorUi.text(ui, r + "#CrText", has ? own : c.t("dialog.editor.node.answer.no_text"));
      EditorUi.color(ui, r + "#CrText", has ? "#eef0f4" : "#5f6470");
      EditorUi.spans(ui, r + "#CrMeta", choiceMeta(c, ch));

      String tag = choiceTag(c, ch, lang);
      EditorUi.vis(ui, r + "#CrTag", tag != null);
      if (tag != null) {
        // The chip is gold for an explicit tag, inline or keyed, or for a shop; the derived "end"
        // chip stays grey.
        boolean gold = (ch.tagI18n != null && !LocalText.isEmpty(ch.tagI18n))
            || (ch.tag != null && !ch.tag.isBlank()) || opensShop(ch.macro);
        EditorUi.text(ui, r + "#CrTagL", tag);
        EditorUi.color(ui, r + "#CrTagL", gold ? "#e9d3a0" : "#938f86");
        EditorUi.fill(ui, r + "#CrTag", gold ? "#8a7444ff" : "#2a3240ff");
        EditorUi.size(ui, r + "#CrTag", DialogModel.chipWidth(tag), 17, 14);
      }
      EditorUi.vis(ui, r + "#CrDel", c.canEdit());
    }
  }

  /** Whether the macro opens a shop, by command or by an {@code open_shop} action. */
  static boolean opensShop(DialogMacro m) {
    // A null macro opens nothing; otherwise a shop command found by DialogModel.opensShop or any
    // open_shop action is enough.
    if (m == null) return false;
    if (DialogModel.opensShop(m.commands)) return true;
    if (m.actions != null) for (DialogAction a : m.actions)
      if (a != null && "open_shop".equals(a.type)) return true;
    return false;
  }

  /** The chip label: the resolved tag, else derived (shop, end); null when there is none. */
  static String choiceTag(EditorCtx c, DialogChoice ch, String lang) {
    String own = EditorOps.isKeyText(ch.tag, ch.tagI18n) ? c.keyText().apply(ch.tag, lang)
        : LocalText.resolve(ch.tagI18n, lang);
    if (own != null && !own.isBlank()) return own;
    if (opensShop(ch.macro)) return c.t("dialog.ui.choice.tag.shop");
    // The order is the explicit tag, then shop, then end; a choice that continues without a tag or
    // shop gets no chip.
    if (ch.next == null) return c.t("dialog.ui.choice.tag.end");
    return null;
  }

  /** Meta line: target ({@code » nextId}, highlighted when missing, else End), condition, actions, commands. */
  private static Message choiceMeta(EditorCtx c, DialogChoice ch) {
    List<Message> parts = new ArrayList<>();
    // A null next counts as existing because it means the dialog ends, so only a dangling id is
    // shown in red.
    boolean exists = ch.next == null || EditorOps.exists(c.tree(), ch.next);
    String target = ch.next == null ? c.t("dialog.editor.end")
        : exists ? ch.next : c.t("dialog.editor.node_missing_short", ch.next);
    parts.add(Message.raw("» " + target)
        .color(!exists ? "#f18da0" : ch.next == null ? "#5f6470" : "#c9c4ba"));
    if (ch.condition != null) {
      // A condition type that DialogConditions does not know is flagged in red.
      boolean known = DialogConditions.find(ch.condition.type) != null;
      parts.add(Message.raw("  ·  " + c.t("dialog.editor.node.answer.cond"))
          .color(known ? "#938f86" : "#f18da0"));
    }
    DialogMacro m = ch.macro;
    // Actions are counted by list size, while commands count only non-blank entries.
    int na = m != null && m.actions != null ? m.actions.size() : 0;
    int nk = 0;
    if (m != null && m.commands != null) for (String cmd : m.commands)
      if (cmd != null && !cmd.isBlank()) nk++;
    if (na > 0)
      parts.add(Message.raw("  ·  " + c.t(na == 1 ? "dialog.editor.node.answer.action"
          : "dialog.editor.node.answer.actions", na)).color("#938f86"));
    if (nk > 0) {
      // Console commands get the warning color.
      boolean console = m.runAsServer;
      String key = console ? (nk == 1 ? "dialog.editor.node.answer.cmd_console" : "dialog.editor.node.answer.cmds_console")
          : (nk == 1 ? "dialog.editor.node.answer.cmd" : "dialog.editor.node.answer.cmds");
      parts.add(Message.raw("  ·  " + c.t(key, nk)).color(console ? "#e0a23c" : "#938f86"));
    }
    return Message.join(parts.toArray(new Message[0]));
  }

  private static void renderSide(UICommandBuilder ui, EditorCtx c, DialogNode n) {
    EditorState st = c.st();
    DialogTree tree = c.tree();

    // ---- flow ----------------------------------------------------------------
    EditorUi.text(ui, "#DeFlowSec2", c.t("dialog.editor.flow.title"));

    // ---- type + rename ------------------------------------------------------
    EditorUi.text(ui, "#DeTypeTh", c.t("dialog.editor.node.type"));
    for (int i = 0; i < TYPES.length; i++) {
      // A null node type is treated as TEXT, and the match ignores case.
      boolean on = TYPES[i].equalsIgnoreCase(n.type == null ? "TEXT" : n.type);
      EditorUi.pill(ui, "#DeType" + i,
          c.t("dialog.editor.type." + TYPES[i].toLowerCase()), on, !c.canEdit());
    }
    EditorUi.text(ui, "#DeRenTh", c.t("dialog.editor.node.id"));
    // The pending rename text from the state is shown only when it belongs to this node id;
    // otherwise the field shows the current id.
    String renV = n.nodeId.equals(st.renameFor) ? st.renameValue : n.nodeId;
    int refs = EditorOps.refsTo(tree, n.nodeId);
    boolean valid = EditorOps.validNodeId(renV);
    boolean taken = renV != null && !renV.equals(n.nodeId) && EditorOps.exists(tree, renV);
    // Renaming needs edit rights, a valid id that is not taken, and a value that differs from the
    // current id.
    boolean canRen = c.canEdit() && valid && !taken && renV != null && !renV.equals(n.nodeId);
    EditorUi.field(ui, "DeRen", renV, "", !c.canEdit(), c.setValues());
    EditorUi.vis(ui, "#DeRenBtn", canRen);
    EditorUi.vis(ui, "#DeRenOff", !canRen);
    ui.set("#DeRenBtn.Text", c.t("dialog.editor.node.rename"));
    EditorUi.text(ui, "#DeRenOffL", c.t("dialog.editor.node.rename"));
    // The hint is chosen in this order: unchanged, invalid, taken, will-rename; for example,
    // renaming to CITY with 2 references gives "will" with 2 and CITY.
    String renHint = renV == null || renV.equals(n.nodeId)
        ? (refs > 0 ? c.t("dialog.editor.node.rename.refs", refs)
            : c.t("dialog.editor.node.rename.norefs"))
        : !valid ? c.t("dialog.editor.node.rename.invalid")
            : taken ? c.t("dialog.editor.node.rename.taken")
                : c.t("dialog.editor.node.rename.will", refs, renV);
    EditorUi.text(ui, "#DeRenHint", renHint);
    // Red only when the id is invalid or taken, so the unchanged and ready cases stay grey.
    EditorUi.color(ui, "#DeRenHint", !valid || taken ? "#f18da0" : "#5f6470");

    // ---- next + input + condition + display + reach -------------------------
    boolean choice = EditorOps.isChoice(n);
    // Choice nodes keep the dropdown but label it as skipped, since their answers decide where the
    // dialog goes.
    EditorUi.text(ui, "#DeNextTh", choice ? c.t("dialog.editor.node.next.skipped")
        : c.t("dialog.editor.node.next"));
    EditorUi.dropdown(ui, "#DeNextDd",
        EditorSettingsView.nodeOptions(c, n.next, n, c.t("dialog.editor.end"), true),
        n.next == null ? "" : n.next);
    EditorUi.text(ui, "#DeNextHint", choice ? c.t("dialog.editor.node.next.skipped.hint")
        : c.t("dialog.editor.node.next.hint"));

    boolean input = EditorOps.isInput(n);
    EditorUi.vis(ui, "#DeInputSec", input);
    if (input) {
      EditorUi.text(ui, "#DeInputSecL", c.t("dialog.editor.node.input"));
      EditorUi.text(ui, "#DePhFieldTh",
          c.t("dialog.editor.node.input.ph", KsLanguage.nativeName(st.lang)));
      EditorSettingsView.textField(ui, c, "DePhField", n.inputPlaceholder,
          n.inputPlaceholderI18n, c.t("dialog.editor.node.input.ph.empty"));
      // The hint shows the exact {input:ID} placeholder for this node so the author can copy it.
      EditorUi.text(ui, "#DePhFieldHint", c.t("dialog.editor.node.input.hint",
          "{input:" + n.nodeId + "}"));
    }
    // The node's condition uses the same block as an answer's, with forChoice false choosing the
    // node wording.
    renderCondition(ui, c, n.condition, "#DeCondDd", "#DeCondBox", "#DeCondValL",
        "DeCondVal", "#DeCondNeg", "#DeCondHint", "#DeCondNone", false);
    EditorUi.text(ui, "#DeCondSec", c.t("dialog.editor.cond.title"));

    EditorUi.text(ui, "#DeShowSec", c.t("dialog.editor.node.display"));
    EditorUi.vis(ui, "#DeTwOn", n.typewriterEffect);
    EditorUi.vis(ui, "#DeTwOff", !n.typewriterEffect);
    EditorUi.text(ui, "#DeTwL", c.t("dialog.editor.node.typewriter"));
    EditorUi.color(ui, "#DeTwL", n.typewriterEffect ? "#eef0f4" : "#938f86");
    EditorUi.text(ui, "#DeTwSub", c.t("dialog.editor.node.typewriter.hint"));

    EditorUi.text(ui, "#DeReachSec", c.t("dialog.editor.node.reach"));
    DialogMacro m = n.macro;
    String mt;
    // The reach summary lists the action count and the count of non-blank commands, split by
    // whether the commands run as console or player.
    if (m == null) {
      mt = c.t("dialog.editor.node.reach.none");
    } else {
      List<String> bits = new ArrayList<>();
      int na = m.actions != null ? m.actions.size() : 0;
      int nk = 0;
      if (m.commands != null) for (String cmd : m.commands)
        if (cmd != null && !cmd.isBlank()) nk++;
      if (na > 0) bits.add(c.t(na == 1 ? "dialog.editor.node.answer.action"
          : "dialog.editor.node.answer.actions", na));
      if (nk > 0) bits.add(c.t(m.runAsServer ? "dialog.editor.node.reach.cmds_console"
          : "dialog.editor.node.reach.cmds_player", nk));
      // A macro with neither actions nor non-blank commands shows the empty note rather than
      // nothing.
      mt = bits.isEmpty() ? c.t("dialog.editor.node.reach.empty") : String.join(" · ", bits);
    }
    EditorUi.text(ui, "#DeMacText", mt);
    EditorUi.color(ui, "#DeMacText", m != null ? "#c9c4ba" : "#5f6470");
    // Read-only viewers get "view", editors get "edit" when a macro exists, else "add".
    String btn = !c.canEdit() ? c.t("dialog.editor.node.reach.view")
        : m != null ? c.t("dialog.editor.node.reach.edit")
            : c.t("dialog.editor.node.reach.add");
    ui.set("#DeMacBtn.Text", btn);
  }

  /**
   * The shared condition block (node + answer): a picker over {@link DialogConditions},
   * the value field, the negate toggle and a plain-language hint.
   */
  static void renderCondition(UICommandBuilder ui, EditorCtx c, DialogCondition cond,
      String dd, String box, String valLabel, String valField, String neg, String hint,
      String none, boolean forChoice) {
    // The first option, with an empty value, means no condition; each known type is labelled
    // "label · provider".
    List<EditorUi.Option> opts = new ArrayList<>();
    opts.add(new EditorUi.Option("", c.t("dialog.editor.cond.none")));
    for (DialogConditions.Type t : DialogConditions.all())
      opts.add(new EditorUi.Option(t.id(), c.t(t.labelKey()) + "  ·  " + c.t(t.provider())));
    // An unknown type gets its own row so the dropdown can show it.
    DialogConditions.Type known = cond != null ? DialogConditions.find(cond.type) : null;
    // Without this extra row the dropdown would have no option matching the stored unknown type to
    // select.
    if (cond != null && known == null)
      opts.add(new EditorUi.Option(cond.type, c.t("dialog.editor.cond.unknown", cond.type)));
    EditorUi.dropdown(ui, dd, opts, cond == null ? "" : cond.type);

    boolean has = cond != null;
    EditorUi.vis(ui, box, has);
    // The none element is optional, and a null id skips it entirely.
    if (none != null) {
      EditorUi.vis(ui, none, !has);
      if (!has) EditorUi.text(ui, none, forChoice ? c.t("dialog.editor.cond.none.choice")
          : c.t("dialog.editor.cond.none.node"));
    }
    // The value field, negate toggle and hint are set only when a condition exists.
    if (!has) return;

    // An unknown type falls back to a generic value label and an empty field hint.
    EditorUi.text(ui, valLabel,
        known != null ? c.t(known.valueKey()) : c.t("dialog.editor.cond.v.value"));
    EditorUi.field(ui, valField, cond.value,
        known != null ? c.t(known.hintKey()) : "", !c.canEdit(), c.setValues());
    EditorUi.vis(ui, neg + "On", cond.negate);
    EditorUi.vis(ui, neg + "Off", !cond.negate);
    EditorUi.text(ui, neg + "L", c.t("dialog.editor.cond.negate"));
    EditorUi.color(ui, neg + "L", cond.negate ? "#e9d3a0" : "#938f86");
    // For an unknown type the hint depends on negate; known types get the node or answer hint.
    String h = known == null
        ? c.t(cond.negate ? "dialog.editor.cond.unknown.hint_met" : "dialog.editor.cond.unknown.hint_unmet")
        : forChoice ? c.t("dialog.editor.cond.hint.choice") : c.t("dialog.editor.cond.hint.node");
    EditorUi.text(ui, hint, h);
    EditorUi.color(ui, hint, known == null ? "#f18da0" : "#5f6470");
  }

  /**
   * The language bar works for everyone; every other binding is for editors only.
   */
  static void bind(UIEventBuilder ev, EditorCtx c) {
    EditorUi.bindLangBar(ev, "#DeNodeLangs", "lang:");
    if (!c.canEdit()) return;
    DialogNode n = c.node();

    EditorUi.click(ev, "#DeMakeStartBtn", "makestart");
    EditorUi.click(ev, "#DeDelNodeBtn", "delnode");
    // The confirm buttons are bound only while a node deletion is pending.
    if (c.st().confirm == EditorState.Confirm.DEL_NODE) {
      EditorUi.click(ev, "#DeDelNodeCancel", "cancel");
      EditorUi.click(ev, "#DeDelNodeOk", "delnode!");
    }

    EditorUi.click(ev, "#DeConvertBtn", "convert");
    // Line fields are bound only for nodes without keys, matching renderLines, which shows key
    // chips instead of edit boxes for those nodes.
    if (!EditorOps.nodeUsesKeys(n)) {
      for (int i = 0; i < EditorOps.MAX_LINES; i++)
        EditorUi.typed(ev, "DeLine" + i + "F", "f:line:" + i);
    }

    // indexOf maps each type to the pill index used in renderSide, so both follow TYPES order.
    for (String t : TYPES) EditorUi.click(ev, "#DeType" + indexOf(t), "type:" + t);
    EditorUi.typed(ev, "DeRen", "f:ren");
    EditorUi.entered(ev, "DeRen", "ren");
    // The rename button sends the current DeRen value with its "ren" action, as pressing enter in
    // the field does.
    EditorUi.clickWith(ev, "#DeRenBtn", "ren", "DeRen");

    EditorUi.picked(ev, "#DeNextDd", "d:next");
    if (EditorOps.isInput(n)) EditorUi.typed(ev, "DePhField", "f:ph");

    EditorUi.picked(ev, "#DeCondDd", "d:cond");
    // Value and negate events exist only while the node has a condition, matching the visibility
    // of the condition box.
    if (n.condition != null) {
      EditorUi.typed(ev, "DeCondVal", "f:cval");
      EditorUi.click(ev, "#DeCondNeg", "neg");
    }
    EditorUi.click(ev, "#DeTwTog", "tw");

    // Each row sends its index: "ch:i" opens answer i and "chdel:i" deletes it.
    if (EditorOps.isChoice(n) && n.choices != null) {
      EditorUi.click(ev, "#DeChAddBtn", "chadd");
      for (int i = 0; i < n.choices.size(); i++) {
        EditorUi.click(ev, "#DeChList[" + i + "] #CrB", "ch:" + i);
        EditorUi.click(ev, "#DeChList[" + i + "] #CrDel", "chdel:" + i);
      }
    }
  }

  /** Bindings that also apply read-only: the reach button and opening the answers. */
  static void bindAlways(UIEventBuilder ev, EditorCtx c) {
    DialogNode n = c.node();
    EditorUi.click(ev, "#DeMacBtn", "mac");
    // Read-only viewers get the row-open click here because bind returns early for them; editors
    // get it in bind instead, so it is never bound twice.
    if (!c.canEdit() && EditorOps.isChoice(n) && n.choices != null) {
      for (int i = 0; i < n.choices.size(); i++)
        EditorUi.click(ev, "#DeChList[" + i + "] #CrB", "ch:" + i);
    }
  }

  /**
   * An unknown type falls back to index 0, the TEXT pill.
   */
  private static int indexOf(String type) {
    for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(type)) return i;
    return 0;
  }
}
