package com.draterel.core.dialog.action;

/**
 * One step of the outcome: type + value + repeat rule.
 */
public class DialogAction {
    public String id;
    public String type;
    public String value;
    public String repeat;

    public DialogAction() {}

    public DialogAction(String id, String type, String value, String repeat) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.repeat = repeat;
    }

    /** Parses the repeat field. */
    public RepeatRule repeatRule() {
        // Parsed on every call; repeat may be null, and RepeatRule.parse decides what that means.
        return RepeatRule.parse(repeat);
    }
}
