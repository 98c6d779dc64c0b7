package com.draterel.core.dialog.view;

import com.draterel.core.dialog.DialogNodeType;

import java.util.List;
import java.util.Locale;

/**
 * Pure decisions behind the dialog UI, kept free of any Hytale type so they can be unit-tested
 * without a server running.
 *
 * <p>Nothing here holds state. Which part of a line is revealed, which tag a choice wears and which
 * control is offered are all functions of their arguments.
 */
public final class DialogModel {

  /** Characters revealed per tick. A tick is 200 ms, i.e. 40 characters a second. */
  public static final int CHARS_PER_TICK = 8;
  /** Milliseconds between two ticks. The effective speed is {@code CHARS_PER_TICK / TICK_MS}. */
  public static final int TICK_MS = 200;
  /** Choice rows that get interactive widgets. */
  public static final int MAX_CHOICES = 4;

  /** Size a previewed model is scaled towards. */
  static final double PREVIEW_TARGET_SIZE = 2.6;
  /** Floor for {@link #previewScale}. */
  static final double PREVIEW_MIN_SCALE = 0.2;
  /** Ceiling for {@link #previewScale}. */
  static final double PREVIEW_MAX_SCALE = 6.0;

  /** Smallest size the normalisation divides by; anything smaller is treated as unscaled. */
  private static final double MIN_MODEL_SIZE = 0.05;

  private DialogModel() {
  }

  // --- Slow text reveal --------------------------------------------------------

  /**
   * Where the reveal advances to: {@link #CHARS_PER_TICK} characters further, clamped to the text
   * length and never splitting a surrogate pair.
   *
   * @return the next reveal position
   */
  public static int nextReveal(String text, int shown) {
    // A negative shown counts as 0, and a null text as length 0. Example: with 20 characters,
    // shown 16 gives min(20, 24) = 20. Shown 3 gives 11, or 12 if 11 falls inside a surrogate
    // pair.
    int total = text == null ? 0 : text.length();
    return safeCut(text, Math.min(total, Math.max(0, shown) + CHARS_PER_TICK));
  }

  /** Whether there is still text hidden. */
  public static boolean isTyping(String text, int shown) {
    return text != null && shown < text.length();
  }

  /** {@code text[0..shown]}, clamped. This is what the player is allowed to have seen. */
  public static String shownPart(String text, int shown) {
    if (text == null) {
      return "";
    }
    // shownPart and hiddenPart clamp and cut the same way, so for non-null text they always join
    // back into the whole text.
    return text.substring(0, safeCut(text, Math.min(Math.max(0, shown), text.length())));
  }

  /** {@code text[shown..]}, clamped — the part not yet revealed. */
  public static String hiddenPart(String text, int shown) {
    if (text == null) {
      return "";
    }
    return text.substring(safeCut(text, Math.min(Math.max(0, shown), text.length())));
  }

  /**
   * Never leave a lone surrogate half at the boundary — a cut inside a surrogate pair moves past
   * the low half.
   */
  private static int safeCut(String s, int i) {
    // At either end no pair can be split. Negative positions become 0.
    if (s == null || i <= 0 || i >= s.length()) {
      return Math.max(0, i);
    }
    // Example: in "a" followed by one emoji, length 3, a cut at 2 falls between the two halves and
    // moves to 3.
    return Character.isLowSurrogate(s.charAt(i)) && Character.isHighSurrogate(s.charAt(i - 1))
        ? i + 1
        : i;
  }

  // --- Action area -------------------------------------------------------------

  /** What the bottom of the panel should offer. */
  public enum ActionArea {
    /** Numbered option chips (CHOICE nodes). */
    CHOICES,
    /** A single continue/close button. */
    NEXT,
    /** A text input for the player's answer. */
    INPUT
  }

  /**
   * Which action area to show.
   *
   * <p>CHOICE without visible options falls back to the continue button, so the player is never
   * trapped inside the dialog. Every other non-INPUT type gets {@code NEXT}.
   */
  public static ActionArea actionArea(DialogNodeType type, int visibleChoices) {
    if (type == DialogNodeType.INPUT) {
      return ActionArea.INPUT;
    }
    // CHOICE with no visible options falls through to NEXT.
    if (type == DialogNodeType.CHOICE && visibleChoices > 0) {
      return ActionArea.CHOICES;
    }
    return ActionArea.NEXT;
  }

  // --- Choice tags -------------------------------------------------------------

  /**
   * What a choice row is tagged with.
   *
   * <p>{@link #CUSTOM} wins over everything: an author who wrote a tag is never overridden. The
   * values are not strings: what the badge says is a translation concern.
   */
  public enum ChoiceTag {
    NONE,
    SHOP,
    END,
    CUSTOM
  }

  /** Whether this choice ends the conversation: a null or blank next id. */
  public static boolean endsDialog(String nextId) {
    // A whitespace-only id also ends the dialog.
    return nextId == null || nextId.isBlank();
  }

  /** The tag for one choice, with SHOP recognised from the choice's macro commands. */
  public static ChoiceTag choiceTag(String advisory, String nextId, List<String> macroCommands) {
    return choiceTag(advisory, nextId, opensShop(macroCommands));
  }

  /**
   * {@link #choiceTag(String, String, List)} with the macro scan already done. Precedence: CUSTOM,
   * SHOP, END, NONE.
   */
  public static ChoiceTag choiceTag(String advisory, String nextId, boolean opensShop) {
    if (advisory != null && !advisory.isBlank()) {
      return ChoiceTag.CUSTOM;
    }
    if (opensShop) {
      return ChoiceTag.SHOP;
    }
    if (endsDialog(nextId)) {
      return ChoiceTag.END;
    }
    return ChoiceTag.NONE;
  }

  /**
   * Whether any of these macro commands opens a shop: {@code ksnpcshop} or {@code ksshop} (leading
   * slashes ignored, case-insensitive) followed by {@code open} or {@code sell}.
   */
  public static boolean opensShop(List<String> macroCommands) {
    if (macroCommands == null) {
      return false;
    }
    for (String command : macroCommands) {
      if (command == null) {
        continue;
      }
      // Example: "//KsShop OPEN 3" gives the tokens ksshop, OPEN and 3, and matches. A lone
      // "ksshop" has one token and never matches.
      String[] tokens = command.strip().replaceFirst("^/+", "").split("\\s+");
      if (tokens.length >= 2
          && (tokens[0].equalsIgnoreCase("ksnpcshop") || tokens[0].equalsIgnoreCase("ksshop"))) {
        // Locale.ROOT keeps lower-casing independent of the server locale.
        String verb = tokens[1].toLowerCase(Locale.ROOT);
        if (!verb.equals("open") && !verb.equals("sell")) {
          continue;
        }
        return true;
      }
    }
    return false;
  }

  /** Width of a choice chip for {@code shortText}, clamped between the chip minimum and maximum. */
  public static int chipWidth(String shortText) {
    // Codepoints, not chars, so an emoji counts as one character.
    int chars = shortText == null ? 0 : shortText.codePointCount(0, shortText.length());
    // Example: 10 code points give 14 + 80 = 94. An empty text gives 14, raised to 40. 20 code
    // points give 174, capped at 150.
    return Math.max(CHIP_MIN, Math.min(CHIP_MAX, CHIP_PADDING + chars * CHIP_PER_CHAR));
  }

  /** Width of the reason pill for {@code shortText}; like {@link #chipWidth} with a wider maximum. */
  public static int reasonWidth(String shortText) {
    int chars = shortText == null ? 0 : shortText.codePointCount(0, shortText.length());
    // Example: 40 code points give 334, capped at 330.
    return Math.max(CHIP_MIN, Math.min(REASON_MAX, CHIP_PADDING + chars * CHIP_PER_CHAR));
  }

  private static final int CHIP_PADDING = 14;
  private static final int CHIP_PER_CHAR = 8;
  private static final int CHIP_MIN = 40;
  private static final int CHIP_MAX = 150;
  private static final int REASON_MAX = 330;

  /** Text of a choice number: the one-based index. */
  public static String choiceNumber(int index) {
    // Index 0 is shown as "1".
    return Integer.toString(index + 1);
  }

  /** First letter or digit of the speaker's name, upper-cased, or {@code "?"} if there is none. */
  public static String initial(String speakerName) {
    if (speakerName == null) {
      return "?";
    }
    for (int i = 0; i < speakerName.length(); i += Character.charCount(i < speakerName.length() ? speakerName.codePointAt(i) : 0)) {
      int cp = speakerName.codePointAt(i);
      if (Character.isLetterOrDigit(cp)) {
        // toChars keeps a supplementary letter as its full surrogate pair.
        return new String(Character.toChars(Character.toUpperCase(cp)));
      }
    }
    return "?";
  }

  /** Size of a model: its height, or its larger horizontal extent weighted at 0.8 if that is bigger. */
  public static double modelSize(double width, double height, double depth) {
    // Example: width 2, depth 1 and height 1 give max(1, 1.6) = 1.6.
    return Math.max(height, Math.max(width, depth) * 0.8);
  }

  /**
   * Scale that brings a model of this size to {@link #PREVIEW_TARGET_SIZE}, clamped between {@link
   * #PREVIEW_MIN_SCALE} and {@link #PREVIEW_MAX_SCALE}. NaN or sizes below the minimum count as 1.0.
   */
  public static float previewScale(double modelSize) {
    // Example: size 1.3 gives 2.0. Size 20 gives 0.13, raised to 0.2. Size 0.2 gives 13, capped at
    // 6.0. NaN and sizes under 0.05, negatives included, give 2.6.
    double size = Double.isNaN(modelSize) || modelSize < MIN_MODEL_SIZE ? 1.0 : modelSize;
    return (float) Math.max(PREVIEW_MIN_SCALE, Math.min(PREVIEW_MAX_SCALE, PREVIEW_TARGET_SIZE / size));
  }
}
