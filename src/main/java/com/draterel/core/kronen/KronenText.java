package com.draterel.core.kronen;

/**
 * A line of Kronen output, styled by tone: {@code INFO} for neutral,
 * {@code ERROR} for issues, {@code TEAM} for team lines.
 *
 * <p>The text may mark <b>bold</b> parts with double asterisks. {@link #plain()} strips
 * that markup.
 */
public record KronenText(Tone tone, String text) {

    /** Tone of a line. */
    public enum Tone { INFO, ERROR, TEAM }

    public static KronenText info(String text) {
        return new KronenText(Tone.INFO, text);
    }

    public static KronenText error(String text) {
        return new KronenText(Tone.ERROR, text);
    }

    public static KronenText team(String text) {
        return new KronenText(Tone.TEAM, text);
    }

    /** Plain text without markup; empty for a null text. */
    public String plain() {
        // Every double asterisk is removed, paired or not, and single asterisks stay: "a **b"
        // gives "a b", and "a*b" is unchanged.
        return text == null ? "" : text.replace("**", "");
    }
}
