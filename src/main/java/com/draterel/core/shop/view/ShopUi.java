package com.draterel.core.shop.view;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

/**
 * Kleine Helfer der Shop-Oberfläche: Anker, Hintergründe, Chips, Balken,
 * Rarity-Ringe, Icons und Event-Bindungen.
 */
public final class ShopUi {

    private ShopUi() {}

    // ───────────────────────── Anker ─────────────────────────

    /** Breite und Höhe setzen. */
    public static void size(UICommandBuilder ui, String p, int width, int height) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(p + ".Anchor", a);
    }

    /** Nur die Breite setzen. */
    public static void width(UICommandBuilder ui, String p, int width) {
        // Sends an Anchor with only the width set.
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        ui.setObject(p + ".Anchor", a);
    }

    // ───────────────────────── Hintergrund ─────────────────────────

    /** Einfarbiger Hintergrund. */
    public static void background(UICommandBuilder ui, String p, String color) {
        ui.setObject(p + ".Background", new PatchStyle().setColor(Value.of(color)));
    }

    // ───────────────────────── Bausteine ─────────────────────────

    /**
     * Einen Chip beschriften: Text + Textfarbe + Hintergrundfarbe + Breite aus dem Text.
     *
     * <p>Leerer Text versteckt den Chip.
     */
    public static void chip(UICommandBuilder ui, String p, String text, String textColor, String lineColor) {
        // Null or empty text hides the chip and leaves its earlier text, colours and size as they
        // were.
        boolean shown = text != null && !text.isEmpty();
        ui.set(p + ".Visible", shown);
        if (!shown) {
            return;
        }
        // The label is the element whose ID is the chip's ID plus "Text", so "#RLim" needs
        // "#RLimText".
        ui.set(p + "Text.Text", text);
        ui.set(p + "Text.Style.TextColor", textColor);
        background(ui, p, lineColor);
        // The height is fixed at 17 px, and the width follows chipWidth.
        size(ui, p, ShopModel.chipWidth(text), 17);
    }

    /** Füllbalken: links 1, oben 1, gegebene Breite und Höhe; bei Breite ≤ 0 versteckt. */
    public static void fill(UICommandBuilder ui, String p, int width, int height) {
        ui.set(p + ".Visible", width > 0);
        if (width <= 0) {
            return;
        }
        Anchor a = new Anchor();
        // The fill sits one pixel in from the left and top.
        a.setLeft(Value.of(1));
        a.setTop(Value.of(1));
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(p + ".Anchor", a);
    }

    /**
     * Genau den Rarity-Ring zur Stufe {@link ShopText#tier} zeigen, alle anderen
     * verstecken; bei {@code -1} keinen.
     */
    public static void ring(UICommandBuilder ui, String frame, int tier) {
        for (int t = 0; t < ShopText.RING_NAMES.length; t++) {
            // Every ring is written each time, so a tier of -1 or past the last name hides them
            // all.
            ui.set(frame + "Rar" + ShopText.RING_NAMES[t] + ".Visible", t == tier);
        }
    }

    /** Den Gegenstand zu einer ID zeichnen — oder verstecken, wenn es ihn nicht gibt. */
    public static void icon(UICommandBuilder ui, String p, String itemId) {
        boolean known = ShopText.exists(itemId);
        // Unknown IDs hide the icon and do not update its ItemId.
        ui.set(p + ".Visible", known);
        if (known) {
            ui.set(p + ".ItemId", itemId);
        }
    }

    /** Beim Aktivieren des Elements eine Aktion mit dem Wert {@code data} senden. */
    public static void bind(UIEventBuilder events, String selector, String data) {
        // The payload is sent under the key "Action", such as "sel:<id>" or "qty:inc".
        events.addEventBinding(CustomUIEventBindingType.Activating, selector, EventData.of("Action", data), false);
    }
}
