package com.draterel.core.dialog;

/**
 * A condition attached to a dialog element.
 */
public class DialogCondition {

    /** Condition type. */
    public String type;

    /** Condition operand. */
    public String value;

    /** Whether the resolved outcome is inverted. */
    public boolean negate;
}
