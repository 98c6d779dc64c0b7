/*
 * Builds the dialog UI's display strings by looking each fixed key up once through CoreI18n and
 * holding the results as plain record fields for the view to read. The speaker name is passed only
 * to the typing-hint and input-hint lookups; every other key is fetched without arguments.
 */
package com.draterel.core.dialog.view;

import com.draterel.core.i18n.CoreI18n;

/**
 * Resolved translations for the dialog UI, filled from the server's {@link CoreI18n}.
 */
public record DialogTexts(
    String liveChip,
    String dragHint,
    String history,
    String talk,
    String revealHint,
    String typingHint,
    String readHint,
    String noChoices,
    String showAll,
    String next,
    String close,
    String tagShop,
    String tagEnd,
    String inputLabel,
    String inputPlaceholder,
    String inputSend,
    String inputHint,
    String inputFallback,
    String you,
    String historyNote,
    String back,
    String toTalk) {

  /** Loads every translation. {@code speaker} fills the typing and input hints. */
  public static DialogTexts resolve(CoreI18n i18n, String speaker) {
    // A null speaker becomes an empty string, so both name-filled lookups always get a non-null
    // argument.
    String name = speaker == null ? "" : speaker;
    // Arguments are positional and every component is a String, so a swapped pair still compiles
    // but puts the wrong text in a field; the order must match the record header exactly.
    return new DialogTexts(
        i18n.get("dialog.ui.stage.live"),
        i18n.get("dialog.ui.stage.drag"),
        i18n.get("dialog.ui.history"),
        i18n.get("dialog.ui.talk"),
        i18n.get("dialog.ui.text.reveal"),
        i18n.get("dialog.ui.text.typing", name),
        i18n.get("dialog.ui.text.read"),
        i18n.get("dialog.ui.choice.none"),
        i18n.get("dialog.ui.btn.reveal"),
        i18n.get("dialog.ui.btn.next"),
        i18n.get("dialog.ui.btn.close"),
        i18n.get("dialog.ui.choice.tag.shop"),
        i18n.get("dialog.ui.choice.tag.end"),
        i18n.get("dialog.ui.input.label"),
        i18n.get("dialog.ui.input.placeholder"),
        i18n.get("dialog.ui.input.send"),
        i18n.get("dialog.ui.input.hint", name),
        i18n.get("dialog.ui.input.fallback"),
        i18n.get("dialog.ui.history.you"),
        i18n.get("dialog.ui.history.note"),
        i18n.get("dialog.ui.history.back"),
        i18n.get("dialog.ui.history.talk"));
  }
}
