package com.draterel.core.dialog.action;

/**
 * One entry on an action line's {@code type} dropdown. Implementations are registered over
 * {@link DialogActions}.
 *
 * <p>{@link #run} does the work and returns whether it worked. {@link #check} is the same test without doing
 * anything, so it must never change the world. A null answer from {@link #check} means allowed; otherwise it
 * returns the reason the player sees.
 */
public interface DialogActionType {

    /** When an act takes effect: at once, or only after the dialog. */
    enum Timing { NOW, AFTER_DIALOG }

    /** What the act does for the player: hands something over, takes something away, or neither. */
    enum Kind { GIVE, TAKE, OTHER }

    /** Stable id stored in the dialog, e.g. {@code quest}, {@code item}, {@code screen}. */
    String id();

    /** The module that registered this type; {@link DialogActions#unregisterOwner} removes by it. */
    String owner();

    /** Row heading, e.g. "Quest". */
    String label(String language);

    /** Help line shown while the type is selected. */
    String valueHint(String language);

    /** A second help line, or null for none. */
    default String note(String language) {
        // Null means the row shows no second help line.
        return null;
    }

    /** When the act takes effect. Default {@code NOW}. */
    default Timing timing() { return Timing.NOW; }

    /** GIVE when the player receives something, TAKE when they hand something over. Default OTHER. */
    default Kind kind() { return Kind.OTHER; }

    /** Why the type cannot be used right now, or null when it can. */
    default String unavailable(String language) { return null; }

    /** Validates a value; returns the problem, or null when it is valid. */
    String validate(String value, String language);

    /** A valid value that is probably not what was meant, or null. Shown as a warning, not an error. */
    default String warn(String value, String language) { return null; }

    /**
     * Without performing anything: would {@link #run} succeed for this player with this value? Answers with null
     * or with the reason a player should see. It must not touch the world.
     */
    default String check(DialogActionContext ctx, String value) { return null; }

    /** Carries the act out for {@code ctx} and reports whether it succeeded. */
    boolean run(DialogActionContext ctx, String value);

    /** Takes back what {@link #run} did. */
    default void undo(DialogActionContext ctx, String value) {}

    /** One-line summary for a collapsed row: "Quest »vanara-arrival«". */
    default String describe(String value, String language) {
        // A null value renders as an empty pair, e.g. "Quest »«". Any other value is shown exactly
        // as stored, untrimmed.
        return label(language) + " \u00bb" + (value == null ? "" : value) + "\u00ab";
    }
}
