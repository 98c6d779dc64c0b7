package com.draterel.core.dialog;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One step of a dialog: what the NPC says, and how the player moves on - a
 * continue button (TEXT), answers (CHOICE) or a typed answer (INPUT).
 */
public class DialogNode {

    /** Node id, unique within its dialog. */
    public String nodeId;

    /** "TEXT", "CHOICE" or "INPUT" (case-insensitive); null means TEXT. */
    public String type;

    /** Lines: an i18n key or literal per slot, "" where the slot is inline text. */
    public List<String> lines;

    /** Per-locale lines, aligned with {@link #lines}; null where the slot is a key. */
    public List<Map<String, String>> linesI18n;

    /** Node to go to after a TEXT or INPUT node; empty ends the dialog. */
    public String next;

    /** The answers of a CHOICE node. */
    public List<DialogChoice> choices;

    /** Optional condition; a node whose condition fails is skipped. */
    public DialogCondition condition;

    /** Optional macro run when the node is reached. */
    public DialogMacro macro;

    /** Whether the text is revealed character by character. */
    public boolean typewriterEffect;

    /** Placeholder of the input field: an i18n key or a literal (fallback). */
    public String inputPlaceholder;

    /** Per-locale placeholder of the input field. */
    public Map<String, String> inputPlaceholderI18n;

    /** The parsed {@link #type}; TEXT when absent or unknown. */
    public DialogNodeType getType() {
        if (type == null) return DialogNodeType.TEXT;
        try {
            // trim and Locale.ROOT let " input " still parse. Under a Turkish default locale,
            // "input" would upper-case to a dotted İ and match nothing.
            return DialogNodeType.valueOf(type.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return DialogNodeType.TEXT;
        }
    }

    /** Number of line slots: the longer of {@link #lines} and {@link #linesI18n}. */
    public int lineCount() {
        // Both lists count, e.g. 2 lines and 3 linesI18n entries give 3 slots; keyLine(2) is then
        // null and inlineLine(2) is not.
        return Math.max(lines != null ? lines.size() : 0, linesI18n != null ? linesI18n.size() : 0);
    }

    /** The key or literal of slot {@code i}, or {@code null} when there is none. */
    public String keyLine(int i) {
        // Out-of-range indices give null rather than throwing, so callers can walk every slot up
        // to lineCount().
        return lines != null && i >= 0 && i < lines.size() ? lines.get(i) : null;
    }

    /** The inline text of slot {@code i}, or {@code null} when the slot has none. */
    public Map<String, String> inlineLine(int i) {
        return linesI18n != null && i >= 0 && i < linesI18n.size() ? linesI18n.get(i) : null;
    }
}
