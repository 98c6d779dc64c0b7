package com.draterel.core.admin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

/**
 * The UI primitives of the Admin Hub: the colour palette, documents, anchor helpers
 * and primitive painters. Everything here is stateless.
 */
final class HubUi {

    /**
     * Same path as HubRender.DOCUMENT; both must name the same document.
     */
    static final String DOC = "Pages/CoreAdmin/AdminHub.ui";
    static final String HEAD = "Pages/CoreAdmin/AdminHubHead.ui";
    static final String ROW = "Pages/CoreAdmin/AdminHubRow.ui";
    static final String COVER = "Pages/CoreAdmin/AdminHubCover.ui";
    static final String RELOAD = "Pages/CoreAdmin/AdminHubReload.ui";

    /**
     * Colours are #RRGGBBAA; every entry here has alpha ff, fully opaque.
     */
    static final String CHAMPAGNE = "#e9d3a0ff";  // open chip text
    static final String GOLD_DIM = "#8a7444ff";   // open chip outline
    static final String TEXT = "#eef0f4ff";
    static final String MUTED = "#938f86ff";      // warm grey
    static final String FAINT = "#5f6470ff";
    static final String LINE = "#2a3240ff";
    static final String FILL = "#0f141dff";
    static final String FILL_OFF = "#0d1118ff";
    static final String OK = "#43c98bff";
    static final String OK_LINE = "#24513cff";
    static final String WARN = "#e0a23cff";
    static final String WARN_LINE = "#5a4420ff";
    static final String BAD = "#f18da0ff";
    static final String BAD_LINE = "#5a2a35ff";
    static final String BAD_FILL = "#140f14ff";

    static final int CHIP_HEIGHT = 17;

    private HubUi() {}

    static void bind(UIEventBuilder events, String selector, String action) {
        // Each binding fires on activation and carries its action string under the "Action" key.
        events.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of("Action", action), false);
    }

    /** Recolours a panel / bar (solid {@code #RRGGBB} or {@code #RRGGBBAA}). */
    static void color(UICommandBuilder ui, String id, String hex) {
        // Sets a fresh PatchStyle that holds only the colour.
        ui.setObject(id + ".Background", new PatchStyle().setColor(Value.of(hex)));
    }

    /** Swaps a panel's background to a texture. */
    static void texture(UICommandBuilder ui, String id, String path) {
        PatchStyle ps = new PatchStyle();
        ps.setTexturePath(Value.of(path));
        ui.setObject(id + ".Background", ps);
    }

    /** Sets an element's anchor to the given width and height. */
    static void size(UICommandBuilder ui, String id, int width, int height) {
        // The anchor built here holds only width and height.
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    /** Sets an element's anchor to the given width, height and top offset. */
    static void box(UICommandBuilder ui, String id, int width, int height, int top) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        a.setTop(Value.of(top));
        ui.setObject(id + ".Anchor", a);
    }

    /** Sets an element's anchor to the given height only. */
    static void height(UICommandBuilder ui, String id, int height) {
        Anchor a = new Anchor();
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    /**
     * A 1px inset fill inside a track: a width of 0 or less hides it, so an empty bar
     * leaves no sliver.
     */
    static void fill(UICommandBuilder ui, String id, int width, String hex) {
        // Visibility is set before the early return, so a bar that shrinks to 0 is hidden even if
        // it was shown before.
        ui.set(id + ".Visible", width > 0);
        if (width <= 0) return;
        Anchor a = new Anchor();
        // A 1px inset on left, top and bottom keeps the track's edge visible around the fill.
        a.setLeft(Value.of(1));
        a.setTop(Value.of(1));
        a.setBottom(Value.of(1));
        a.setWidth(Value.of(width));
        ui.setObject(id + ".Anchor", a);
        color(ui, id, hex);
    }

    /**
     * Paints a chip in one call: label text and colour, outline colour, optional fill
     * and a width sized to the text. {@code fillColor} {@code null} leaves the fill as
     * the document painted it.
     */
    static void chip(UICommandBuilder ui, String id, String text, String textColor,
                     String lineColor, String fillColor) {
        ui.set(id + "Label.Text", text);
        ui.set(id + "Label.Style.TextColor", textColor);
        color(ui, id, lineColor);
        // The fill is the separate element id + "Fill"; its colour is left alone when fillColor is
        // null.
        if (fillColor != null) color(ui, id + "Fill", fillColor);
        // The width follows the text; the height is always CHIP_HEIGHT.
        size(ui, id, HealthModel.chipWidth(text), CHIP_HEIGHT);
    }

    /**
     * A chip whose text and outline colours follow the level. {@code fillColour}
     * {@code null} leaves the fill as the document painted it.
     */
    static void levelChip(UICommandBuilder ui, String id, HealthModel.Level level,
                          String text, String fillColour) {
        // This is a switch statement, not an expression, so a new Level compiles but paints no
        // chip here. dotPath and levelColor would fail to compile instead.
        switch (level) {
            case OK -> chip(ui, id, text, OK, OK_LINE, fillColour);
            case WARN -> chip(ui, id, text, WARN, WARN_LINE, fillColour);
            case BAD -> chip(ui, id, text, BAD, BAD_LINE, fillColour);
            // INFO uses the muted text and the plain line colour.
            case INFO -> chip(ui, id, text, MUTED, LINE, fillColour);
        }
    }

    /** Paints a status dot with the level's texture. */
    static void dot(UICommandBuilder ui, String id, HealthModel.Level level) {
        texture(ui, id, dotPath(level));
    }

    /** The level dot's texture path. */
    static String dotPath(HealthModel.Level level) {
        return switch (level) {
            case OK -> "Pages/CoreAdmin/hub-dot-ok.png";
            case WARN -> "Pages/CoreAdmin/hub-dot-warn.png";
            case BAD -> "Pages/CoreAdmin/hub-dot-bad.png";
            case INFO -> "Pages/CoreAdmin/hub-dot-off.png";
        };
    }

    /** The gold dot's texture path. */
    static String goldDot() {
        return "Pages/CoreAdmin/hub-dot-gold.png";
    }

    /** The foreground colour of a level. */
    static String levelColor(HealthModel.Level level) {
        return switch (level) {
            case OK -> OK;
            case WARN -> WARN;
            case BAD -> BAD;
            case INFO -> MUTED;
        };
    }
}
