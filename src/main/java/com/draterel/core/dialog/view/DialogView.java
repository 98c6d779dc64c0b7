package com.draterel.core.dialog.view;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.dialog.DialogNodeType;

import java.util.List;

/**
 * The dialog's {@code .ui} adapter: pure functions that write the right fields, on
 * the right objects, in the right order.
 */
public final class DialogView {

    public static final String PAGE_UI = "Pages/Dialog/DialogPage.ui";
    public static final String HISTORY_ENTRY_UI = "Pages/Dialog/DialogHistoryEntry.ui";

    /** Event-data keys. */
    public static final String KEY_BUTTON = "Button";
    public static final String KEY_NODE = "Node";
    public static final String KEY_INPUT = "@InputText";

    // ── Palette ─────────────────────────────────────────────────────────────
    static final String TEXT = "#eef0f4";
    /** The hidden tail of the current line — near the panel fill. */
    static final String HIDDEN = "#0d1118";
    static final String FAINT = "#5f6470";
    static final String MUTED = "#938f86";
    static final String CHAMPAGNE = "#e9d3a0";
    static final String CHEVRON = "#8a7444";
    static final String CHEVRON_OFF = "#2a3240";
    static final String TAG_GOLD_LINE = "#8a7444ff";
    static final String TAG_SLATE_LINE = "#2a3240ff";

    // ── Choice row geometry ─────────────────────────────────────────────────
    // A tag pill grows to its text's width, and the text area to its left
    // shrinks by the same amount so the two don't collide. Width, pill anchor
    // and text right edge are all computed from these constants.
    private static final int CHOICE_TEXT_LEFT = 42;
    private static final int CHOICE_RIGHT = 34;        // steady text-area right edge
    private static final int TAG_RIGHT = 30;           // pill hugs the row's right edge
    private static final int TAG_TOP = 9;
    private static final int TAG_HEIGHT = 18;
    private static final int TAG_GAP = 10;
    static final String BLOCKED = "#f18da0";
    static final String BLOCKED_LINE = "#9a3346ff";

    /**
     * One choice as the view paints it. {@code blocked} carries the reason the
     * player cannot take the branch; when set it replaces the tag.
     */
    public record ChoiceRow(String text, DialogModel.ChoiceTag tag,
                            String customTag, String blocked) {
        /**
         * Builds an unblocked row; the blocked reason defaults to null.
         */
        public ChoiceRow(String text, DialogModel.ChoiceTag tag, String customTag) {
            this(text, tag, customTag, null);
        }
        public boolean isBlocked() {
            // A blank reason counts as not blocked, so a row is never shown as blocked with an
            // empty pill.
            return blocked != null && !blocked.isBlank();
        }
    }

    /**
     * Everything the talk area shows: the node type, the action area, whether the
     * writer is running, whether continuing ends the dialog, and the rows.
     */
    public record Talk(DialogNodeType type,
                       DialogModel.ActionArea area,
                       boolean typing,
                       boolean endsDialog,
                       List<ChoiceRow> choices) {
    }

    private DialogView() {
    }

    // ── Static chrome: texts and speaker ────────────────────────────────────

    public static void renderStatic(UICommandBuilder ui,
                                    DialogTexts t,
                                    String speaker,
                                    String role) {
        // A null speaker is written as an empty string, so a previous speaker's name never stays
        // on screen.
        ui.set("#SpeakerName.Text", speaker == null ? "" : speaker);
        boolean hasRole = role != null && !role.isBlank();
        ui.set("#SpeakerRole.Visible", hasRole);
        ui.set("#RoleGap.Visible", hasRole);
        if (hasRole) {
            ui.set("#SpeakerRole.Text", role);
        }
        ui.set("#StageChipLabel.Text", t.liveChip());
        ui.set("#StageHint.Text", t.dragHint());

        ui.set("#RevealHint.Text", t.revealHint());
        ui.set("#RevealBtn.Text", t.showAll());
        ui.set("#InputLabel.Text", t.inputLabel());
        ui.set("#InputSubmit.Text", t.inputSend());
        ui.set("#InputSubmitOffLabel.Text", t.inputSend());
        ui.set("#InputHint.Text", t.inputHint());

        ui.set("#HistNote.Text", t.historyNote());
        ui.set("#BackBtn.Text", t.back());
        // Same pairing as the submit button: renderHistory toggles between these two by
        // visibility.
        ui.set("#BackOffLabel.Text", t.back());
        ui.set("#ToTalkBtn.Text", t.toTalk());
    }

    /**
     * The stage frame: the live chip and hint when 3D is shown, otherwise the
     * static initial.
     */
    public static void renderStage(UICommandBuilder ui, boolean live3d, String initial) {
        ui.set("#StageChip.Visible", live3d);
        ui.set("#StageHint.Visible", live3d);
        ui.set("#StageInitial.Visible", !live3d);
        if (!live3d) {
            // A null initial falls back to "?", so the stage is never left blank.
            ui.set("#StageInitial.Text", initial == null ? "?" : initial);
        }
    }

    /** Talk view vs history view, with the header toggle following. */
    public static void renderView(UICommandBuilder ui, DialogTexts t, boolean history) {
        ui.set("#TalkView.Visible", !history);
        ui.set("#HistoryView.Visible", history);
        ui.set("#HistoryBtn.Text", history ? t.talk() : t.history());
    }

    // ── The writer: one spans write, hidden tail as the glyphs themselves ───

    public static void renderText(UICommandBuilder ui, String text, int shown) {
        // The full string is always written, split only by colour. Glyphs past shown are painted
        // in HIDDEN, close to the panel fill, so they stay in the text but read as empty space
        // while the writer advances.
        String full = text == null ? "" : text;
        String visible = DialogModel.shownPart(full, shown);
        String hidden = DialogModel.hiddenPart(full, shown);
        Message spans = hidden.isEmpty()
                ? Message.raw(visible).color(TEXT)
                : Message.join(
                        Message.raw(visible).color(TEXT),
                        Message.raw(hidden).color(HIDDEN));
        // Everything is sent as one TextSpans write per call, so visible and hidden parts never
        // get out of step.
        ui.set("#DialogText.TextSpans", spans);
    }

    // ── Talk area: exactly one child visible, its content coherent ──────────

    public static void renderTalk(UICommandBuilder ui,
                                  DialogTexts t,
                                  Talk talk,
                                  String placeholder) {
        // All three visibilities are written on every call, so exactly one action area shows
        // whatever the previous state was.
        ui.set("#ChoiceArea.Visible", talk.area() == DialogModel.ActionArea.CHOICES);
        ui.set("#NextArea.Visible", talk.area() == DialogModel.ActionArea.NEXT);
        ui.set("#InputArea.Visible", talk.area() == DialogModel.ActionArea.INPUT);

        if (talk.area() == DialogModel.ActionArea.CHOICES) {
            renderChoices(ui, t, talk.choices());
        }
        if (talk.area() == DialogModel.ActionArea.NEXT) {
            ui.set("#NextBtn.Text", talk.endsDialog() ? t.close() : t.next());
        }
        if (talk.area() == DialogModel.ActionArea.INPUT) {
            // The field and its count are reset on entering an input node, so a draft answer from
            // an earlier node does not carry over.
            ui.set("#InputField.Value", "");
            ui.set("#InputField.PlaceholderText",
                    placeholder == null || placeholder.isBlank()
                            ? t.inputPlaceholder() : placeholder);
            renderInputState(ui, "");
        }
        // This runs last on purpose: it overrides the row colours and the Next/Reveal visibility
        // that the branches above leave in their idle state.
        renderTyping(ui, t, talk);
    }

    /**
     * The typing cue: while the writer runs, the reveal controls show and the
     * choice rows are dimmed and muted.
     */
    public static void renderTyping(UICommandBuilder ui, DialogTexts t, Talk talk) {
        boolean typing = talk.typing();
        ui.set("#RevealHint.Visible", typing);
        if (talk.area() == DialogModel.ActionArea.NEXT) {
            ui.set("#RevealBtn.Visible", typing);
            ui.set("#NextBtn.Visible", !typing);
            // A choice node without choices says so once the line is read.
            String doneHint = talk.type() == DialogNodeType.CHOICE
                    ? t.noChoices() : t.readHint();
            ui.set("#NextHint.Text", typing ? t.typingHint() : doneHint);
        }
        if (talk.area() == DialogModel.ActionArea.CHOICES) {
            // Rows only exist up to MAX_CHOICES; any extra choices are not painted.
            int count = Math.min(talk.choices().size(), DialogModel.MAX_CHOICES);
            for (int i = 0; i < count; i++) {
                // Blocked rows are dimmed and muted even when idle.
                String c = "#Choice" + i;
                // A blocked row stays dimmed after typing ends; every other row returns to full
                // colour.
                boolean off = typing || talk.choices().get(i).isBlocked();
                ui.set(c + "Dim.Visible", off);
                ui.set(c + "Text.Style.TextColor", off ? FAINT : TEXT);
                ui.set(c + "NumLabel.Style.TextColor", off ? FAINT : CHAMPAGNE);
                ui.set(c + "Chev.Style.TextColor", off ? CHEVRON_OFF : CHEVRON);
            }
        }
    }

    private static void renderChoices(UICommandBuilder ui,
                                      DialogTexts t,
                                      List<ChoiceRow> choices) {
        // Every row slot is visited, not just the filled ones, so rows left over from a longer
        // earlier list are hidden.
        for (int i = 0; i < DialogModel.MAX_CHOICES; i++) {
            String c = "#Choice" + i;
            boolean visible = i < choices.size();
            ui.set(c + "Row.Visible", visible);
            if (!visible) {
                continue;
            }
            ChoiceRow row = choices.get(i);
            ui.set(c + "NumLabel.Text", DialogModel.choiceNumber(i));
            ui.set(c + "Text.Text", row.text() == null ? "" : row.text());

            // A blocked reason takes the pill's place; otherwise the tag kind picks the label, and
            // NONE leaves the pill hidden.
            String tag = row.isBlocked() ? row.blocked() : switch (row.tag()) {
                case SHOP -> t.tagShop();
                case END -> t.tagEnd();
                case CUSTOM -> row.customTag();
                case NONE -> null;
            };
            boolean hasTag = tag != null && !tag.isBlank();
            ui.set(c + "Tag.Visible", hasTag);

            // The pill grows to its text's width; blocked rows get the blocked ink.
            int textRight = CHOICE_RIGHT;
            if (hasTag) {
                int width = row.isBlocked()
                        ? DialogModel.reasonWidth(tag) : DialogModel.chipWidth(tag);
                // Gold ink is only for unblocked shop rows; blocked rows use the blocked colours,
                // and all other tags use slate.
                boolean gold = !row.isBlocked() && row.tag() == DialogModel.ChoiceTag.SHOP;
                String color = row.isBlocked() ? BLOCKED : gold ? CHAMPAGNE : MUTED;
                String line = row.isBlocked() ? BLOCKED_LINE : gold ? TAG_GOLD_LINE : TAG_SLATE_LINE;
                ui.set(c + "TagLabel.Text", tag);
                ui.set(c + "TagLabel.Style.TextColor", color);
                ui.setObject(c + "Tag.Background", new PatchStyle().setColor(Value.of(line)));
                Anchor tagAnchor = new Anchor();
                tagAnchor.setRight(Value.of(TAG_RIGHT));
                tagAnchor.setTop(Value.of(TAG_TOP));
                tagAnchor.setWidth(Value.of(width));
                tagAnchor.setHeight(Value.of(TAG_HEIGHT));
                ui.setObject(c + "Tag.Anchor", tagAnchor);
                // The text area stops where the pill begins, with TAG_GAP between them. For
                // example, a pill 60 wide gives 30 + 60 + 10 = 100 from the right edge.
                textRight = TAG_RIGHT + width + TAG_GAP;
            }
            // The text area yields exactly as much room as its pill claims; the
            // anchor is written on every render path.
            Anchor textAnchor = new Anchor();
            textAnchor.setLeft(Value.of(CHOICE_TEXT_LEFT));
            textAnchor.setTop(Value.of(0));
            textAnchor.setBottom(Value.of(0));
            textAnchor.setRight(Value.of(textRight));
            // This is written even when no tag is shown, so a row that loses its pill gets back
            // the full CHOICE_RIGHT width instead of keeping a narrowed anchor.
            ui.setObject(c + "Text.Anchor", textAnchor);
        }
    }

    // ── Input: live count, gate on/off ──────────────────────────────────────

    public static void renderInputState(UICommandBuilder ui, String cleanedAnswer) {
        int length = DialogText.length(cleanedAnswer);
        boolean ready = length > 0;
        ui.set("#InputCount.Text", length + " / " + DialogText.MAX_INPUT);
        ui.set("#InputSubmit.Visible", ready);
        ui.set("#InputSubmitOff.Visible", !ready);
    }

    // ── History: rebuild the log from the entries on every render. ─────────

    public static void renderHistory(UICommandBuilder ui,
                                     DialogTexts t,
                                     String speaker,
                                     List<DialogHistory.Entry> entries,
                                     boolean canStepBack) {
        // Clear must come first: the indexed selectors below count from the first appended entry,
        // so leftover children would shift every index.
        ui.clear("#HistList");
        for (int i = 0; i < entries.size(); i++) {
            ui.append("#HistList", HISTORY_ENTRY_UI);
        }
        // Fields are set in a second pass, after all entries exist; each selector is scoped to its
        // own appended entry.
        for (int i = 0; i < entries.size(); i++) {
            DialogHistory.Entry e = entries.get(i);
            String s = "#HistList[" + i + "] ";
            ui.set(s + "#HyNpc.Visible", e.npc());
            ui.set(s + "#HyYou.Visible", !e.npc());
            if (e.npc()) {
                ui.set(s + "#HyNpcName.Text", speaker == null ? "" : speaker);
                ui.set(s + "#HyNpcText.Text", e.text() == null ? "" : e.text());
            } else {
                ui.set(s + "#HyYouLabel.Text", t.you());
                ui.set(s + "#HyYouText.Text", e.text() == null ? "" : e.text());
            }
        }
        ui.set("#BackBtn.Visible", canStepBack);
        ui.set("#BackOff.Visible", !canStepBack);
    }

    // ── Bindings: every button carries its action and the node token. ──────

    public static void bind(UIEventBuilder events,
                            String token,
                            String actionContinue,
                            String actionReveal,
                            String actionSubmit,
                            String actionInputChange,
                            String actionHistory,
                            String actionBack,
                            String actionTalk,
                            String actionClose,
                            String choicePrefix) {
        // Every row slot is bound, even hidden ones; the action is the prefix plus the row index,
        // for example prefix + 2 for the third row.
        for (int i = 0; i < DialogModel.MAX_CHOICES; i++) {
            activate(events, "#Choice" + i, choicePrefix + i, token);
        }
        // Clicking the text and pressing the reveal button send the same action.
        activate(events, "#TextBtn", actionReveal, token);
        activate(events, "#RevealBtn", actionReveal, token);
        activate(events, "#NextBtn", actionContinue, token);
        activate(events, "#HistoryBtn", actionHistory, token);
        activate(events, "#CloseBtn", actionClose, token);
        activate(events, "#BackBtn", actionBack, token);
        activate(events, "#ToTalkBtn", actionTalk, token);

        // ValueChanged mirrors the draft answer; Validating on the field and
        // Activating on the submit button both submit it.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#InputField",
                EventData.of(KEY_BUTTON, actionInputChange)
                        .append(KEY_INPUT, "#InputField.Value")
                        .append(KEY_NODE, token), false);
        events.addEventBinding(CustomUIEventBindingType.Validating, "#InputField",
                EventData.of(KEY_BUTTON, actionSubmit)
                        .append(KEY_INPUT, "#InputField.Value")
                        .append(KEY_NODE, token), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#InputSubmit",
                EventData.of(KEY_BUTTON, actionSubmit)
                        .append(KEY_INPUT, "#InputField.Value")
                        .append(KEY_NODE, token), false);
    }

    private static void activate(UIEventBuilder events, String selector, String action, String token) {
        // Every binding carries the node token, so the receiver can tell which node an event was
        // raised on.
        events.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of(KEY_BUTTON, action).append(KEY_NODE, token), false);
    }
}
