package com.draterel.core.kronen;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The toast card HUD: kind and time in the top row, the line below, and a sub line.
 * Team cards and other cards use different edge and gem tints. The text is rebuilt
 * segment by segment from the {@code **bold**} markers, never handed over as markup.
 */
final class KronenToastHud extends CustomUIHud {

    /** The one toast slot. */
    static final String HUD_KEY = "ks.kronen.toast";

    /** The UI template. */
    static final String DOCUMENT = "Hud/CoreKronen/KronenToast.ui";

    /** Z-order of the toast HUD. */
    static final int Z_ORDER = 57;

    /** Card width. */
    static final int WIDTH = 342;

    /** Card height. */
    static final int HEIGHT = 62;

    /** Edge overlay slots. */
    private static final String[] EDGES = {"#KRE0", "#KRE1", "#KRE2", "#KRE3"};

    /** Gem slots. */
    private static final String[] GEM = {"#KRG0", "#KRG1", "#KRG2", "#KRG3", "#KRG4"};

    /** Body text color. */
    private static final String TEXT = "#eef0f4";

    /** Highlight color for the {@code **bold**} key words. */
    private static final String HIGHLIGHT = "#e9d3a0";

    /** What one toast shows. {@code team} selects the team tints. */
    record Card(boolean team, String kind, String when, String text, String sub) {}

    /** The card currently shown; replaced by {@link #push}. */
    private volatile Card card;

    /** The row offset currently used; replaced by {@link #push}. */
    private volatile int top = 68;

    KronenToastHud(PlayerRef player, Card card, int top) {
        super(player, HUD_KEY, Z_ORDER);
        this.card = card;
        this.top = top;
    }

    @Override
    protected void build(@Nonnull UICommandBuilder ui) {
        // The template goes in first; the selectors set by render address its elements.
        ui.append(DOCUMENT);
        render(ui, card, top);
    }

    /** Rewrites the visible card and row through {@code update(false, ui)}. A null card hides. */
    void push(Card next, int rowTop) {
        // Fields are updated before the push so a later full build shows the same card and row.
        card = next;
        top = rowTop;
        var ui = new UICommandBuilder();
        render(ui, next, rowTop);
        update(false, ui);
    }

    /** Paints one card at the given row offset. A null card hides. */
    static void render(UICommandBuilder ui, Card card, int top) {
        // Visibility is set before the null check, so a null card hides without touching the other
        // elements.
        ui.set("#KRCard.Visible", card != null);
        if (card == null) {
            return;
        }
        // Full width at the claimed offset, HEIGHT (62) tall.
        var row = new Anchor();
        row.setLeft(Value.of(0));
        row.setRight(Value.of(0));
        row.setTop(Value.of(top));
        row.setHeight(Value.of(HEIGHT));
        ui.setObject("#KRRow.Anchor", row);
        // Edge and gem tints, with alpha.
        String edge = card.team() ? "#6a5590ff" : "#8a7444ff";
        for (String e : EDGES) {
            ui.setObject(e + ".Background", flat(edge));
        }
        String gem = card.team() ? "#a87bf0ff" : "#d4af6aff";
        for (String g : GEM) {
            ui.setObject(g + ".Background", flat(gem));
        }
        ui.set("#KRKind.Text", card.kind());
        ui.set("#KRWhen.Text", card.when());
        ui.set("#KRText.TextSpans", spans(card.text()));
        ui.set("#KRSub.Text", card.sub());
    }

    /**
     * The {@code **bold**} markers as message spans: even-indexed segments are body text,
     * odd-indexed ones are key words in the highlight color. Empty segments are skipped.
     */
    static Message spans(String text) {
        // The -1 limit keeps trailing empty parts so index parity holds: "**b** c" splits to ["",
        // "b", " c"], and b at index 1 gets the highlight. An unpaired marker highlights
        // everything after it.
        String[] parts = (text == null ? "" : text).split("\\*\\*", -1);
        List<Message> out = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            // Skipping keeps the original index, so the body and highlight alternation is not
            // shifted.
            if (parts[i].isEmpty()) {
                continue;
            }
            out.add(Message.raw(parts[i]).color(i % 2 == 1 ? HIGHLIGHT : TEXT));
        }
        // Null or empty text, or text made only of markers, gives one empty raw message.
        return out.isEmpty() ? Message.raw("") : Message.join(out.toArray(new Message[0]));
    }

    /** Solid tint; a fresh style per slot. */
    private static PatchStyle flat(String color) {
        return new PatchStyle().setColor(Value.of(color));
    }
}
