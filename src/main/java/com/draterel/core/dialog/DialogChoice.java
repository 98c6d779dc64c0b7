package com.draterel.core.dialog;

import java.util.Map;

/**
 * A single choice option presented to the player at a choice node.
 */
public class DialogChoice {

    /** Display text of the choice button (fallback). */
    public String text;

    /** Per-locale overrides for the choice button text. */
    public Map<String, String> textI18n;

    /** Node ID to jump to when this choice is picked. */
    public String next;

    /** Optional condition gating this choice. */
    public DialogCondition condition;

    /** Optional macro attached to this choice. */
    public DialogMacro macro;

    /** Tag rendered with the choice text. */
    public String tag;

    /** Per-locale overrides for the tag. */
    public Map<String, String> tagI18n;
}
