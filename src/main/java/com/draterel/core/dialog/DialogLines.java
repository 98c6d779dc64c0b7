/*
 * Turns one player's view of a dialog into display text: node lines, choice rows and the input
 * placeholder. Each line comes either from its inline per-language map or from an i18n key
 * resolved by the service. Either way it then goes through fill, which swaps {input...} tokens for
 * answers stored for this player and dialog. choiceRows pairs each choice's text with a tag, an
 * optional custom tag label and an optional blocked reason.
 */
package com.draterel.core.dialog;

import com.draterel.core.dialog.action.DialogAction;
import com.draterel.core.dialog.view.DialogModel;
import com.draterel.core.dialog.view.DialogText;
import com.draterel.core.dialog.view.DialogView;
import com.draterel.core.i18n.CoreI18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** Per-conversation presentation of a node and its choices, including {@code {input...}} tokens. */
final class DialogLines {

    private final DialogService service;
    private final UUID playerId;
    private final String username;
    private final String speakerName;
    private final String dialogId;
    private final String inputFallback;
    private final String language;

    DialogLines(DialogService service, UUID playerId, String username, String speakerName,
                String dialogId, String inputFallback, String language) {
        this.service = service;
        this.playerId = playerId;
        this.username = username;
        this.speakerName = speakerName;
        this.dialogId = dialogId;
        // A null fallback is stored as an empty string, so fill never passes null on.
        this.inputFallback = inputFallback == null ? "" : inputFallback;
        this.language = language;
    }

    String text(String key) {
        return fill(service.resolveText(key, username, speakerName));
    }

    /**
     * Resolve one authored line, preferring its embedded text over the i18n key.
     */
    String text(String key, Map<String, String> inline) {
        if (inline == null || LocalText.isEmpty(inline)) return text(key);
        // Inline text bypasses service.resolveText, so the player and NPC name placeholders are
        // substituted here before fill.
        String line = DialogPlaceholders.text(LocalText.resolve(inline, language), username, speakerName);
        return fill(line);
    }

    private String fill(String text) {
        // Text without any "{input" prefix is returned as is, and the answer store is not
        // consulted.
        if (text.indexOf("{input") < 0) return text;
        DialogAnswerStore answers = service.getAnswers();
        // The last answer is looked up only when the bare {input} token appears; otherwise null is
        // passed and only node-specific tokens are filled.
        return DialogText.applyInputs(text,
                nodeId -> answers.answer(playerId, dialogId, nodeId),
                text.contains("{input}") ? answers.lastAnswer(playerId, dialogId) : null,
                inputFallback);
    }

    /**
     * A node's lines joined with spaces into one paragraph. Blank lines are dropped.
     */
    String nodeText(DialogNode node) {
        int n = node.lineCount();
        if (n == 0) return "";
        List<String> parts = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String line = text(node.keyLine(i), node.inlineLine(i));
            // The blank check runs after resolution, so a line that resolves to blank text is
            // dropped too. For example, lines "Hello", "  " and "{player}" with player Steve give
            // "Hello Steve".
            if (!line.isBlank()) parts.add(line);
        }
        return String.join(" ", parts);
    }

    String choiceText(DialogChoice choice) {
        return text(choice.text, choice.textI18n);
    }

    /**
     * Build the choice rows the dialog window renders, at most four.
     * {@code effectsOff} suppresses the shop tag and the blocked reason;
     * {@code blocked} gives the reason a choice cannot be picked, or null.
     */
    List<DialogView.ChoiceRow> choiceRows(List<DialogChoice> choices, boolean effectsOff,
                                           Function<DialogChoice, String> blocked) {
        if (choices.isEmpty()) return List.of();

        CoreI18n i18n = CoreI18n.getInstance();
        List<DialogView.ChoiceRow> rows = new java.util.ArrayList<>();
        // Choices past DialogModel.MAX_CHOICES get no row, and each row's position still matches
        // the choice's position on the node.
        for (int i = 0; i < choices.size() && i < DialogModel.MAX_CHOICES; i++) {
            DialogChoice choice = choices.get(i);
            boolean shop = !effectsOff && opensShop(choice.macro);
            // A non-empty inline tag map takes precedence over choice.tag by passing "inline" to
            // choiceTag, which also weighs choice.next and the shop flag.
            String explicit = hasInlineTag(choice) ? "inline" : choice.tag;
            DialogModel.ChoiceTag tag = DialogModel.choiceTag(explicit, choice.next, shop);
            String customTag = null;
            if (tag == DialogModel.ChoiceTag.CUSTOM) {
                // The custom label comes from the inline map in this conversation's language;
                // otherwise choice.tag is used as an i18n key.
                customTag = hasInlineTag(choice)
                        ? LocalText.resolve(choice.tagI18n, language)
                        : i18n.get(choice.tag);
            }
            // The blocked function is called only when effects are on and a function was given.
            String reason = effectsOff || blocked == null ? null : blocked.apply(choice);
            rows.add(new DialogView.ChoiceRow(choiceText(choice), tag, customTag, reason));
        }
        return rows;
    }

    private static boolean hasInlineTag(DialogChoice choice) {
        return choice.tagI18n != null && !LocalText.isEmpty(choice.tagI18n);
    }

    /** Whether the macro opens a shop (an open_shop command or action). */
    static boolean opensShop(DialogMacro macro) {
        if (macro == null) return false;
        // Commands are checked before actions; a null action list means no shop, and null actions
        // are skipped.
        if (DialogModel.opensShop(macro.commands)) return true;
        if (macro.actions == null) return false;
        for (DialogAction a : macro.actions) {
            if (a != null && "open_shop".equals(a.type)) return true;
        }
        return false;
    }

    String inputPlaceholder(DialogNode node) {
        if (node == null) return null;
        // A non-empty inline map wins over the key, and a null or blank key yields null rather
        // than a lookup.
        if (node.inputPlaceholderI18n != null && !LocalText.isEmpty(node.inputPlaceholderI18n)) {
            return LocalText.resolve(node.inputPlaceholderI18n, language);
        }
        String key = node.inputPlaceholder;
        return key == null || key.isBlank() ? null : CoreI18n.getInstance().get(key);
    }
}
