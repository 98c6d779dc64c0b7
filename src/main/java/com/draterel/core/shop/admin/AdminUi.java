package com.draterel.core.shop.admin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.draterel.core.shop.view.ShopModel;
import com.draterel.core.shop.view.ShopUi;

/**
 * The low-level .ui bindings and patch micro-helpers the panes share, so none of them go
 * poking the builders directly.
 */
public final class AdminUi {

    public static final String ACTION = "Action";
    public static final String VALUE  = "@Val";

    private AdminUi() {}

    /** Registers a click on the element at {@code selector}, carrying {@code action} back. */
    public static void click( UIEventBuilder events, String selector, String action ) {
        events.addEventBinding( CustomUIEventBindingType.Activating, selector, EventData.of( ACTION, action ), false );
    }

    /** Wires a text field's value changes to {@code action}, carrying its live value as {@code @Val}. */
    public static void text( UIEventBuilder events, String fieldSelector, String action ) {
        events.addEventBinding( CustomUIEventBindingType.ValueChanged, fieldSelector,
            EventData.of( ACTION, action ).append( VALUE, fieldSelector + ".Value" ), false );
    }

    /** Writes a text field's value (null as empty), then its read-only flag. */
    public static void field( UICommandBuilder ui, String field, String value, boolean readOnly ) {
        // A null value is written as "", so the field shows nothing rather than a stale value.
        ui.set( field + ".Value", value != null ? value : "" );
        ui.set( field + ".IsReadOnly", readOnly );
    }

    /** Draws or clears an error ring on a box. */
    public static void ring( UICommandBuilder ui, String box, boolean error ) {
        // Clearing paints a fully transparent background instead of removing the background
        // property.
        ShopUi.background( ui, box, error ? "#9a3346ff" : "#00000000" );
    }

    // The one-line and two-line message row heights.
    static final int MSG_ONE = 21;
    /**
     * msg() picks one of these two heights, and two is the most lines it sizes for.
     */
    static final int MSG_TWO = 34;

    /**
     * Paints a message-line row: the row shows only when there is a message, and takes the
     * two-line height when the text wraps inside {@code width}. Returns the height set.
     */
    public static int msg( UICommandBuilder ui, String row, String label, String dot,
                           String text, String color, boolean marked, int width ) {

        String body = text != null ? text : "";
        // The text box is 12 narrower than the row. For example, width 200 gives 188 / 5.6, so 33
        // chars per line. A 40-char message is then 2 lines and takes MSG_TWO.
        int h = body.isEmpty() ? 0 : lines( body, width - 12 ) > 1 ? MSG_TWO : MSG_ONE;

        // Visibility is written before the early return, so an empty message hides a row an
        // earlier pass showed.
        ui.set( row + ".Visible", h > 0 );
        if ( h == 0 ) return 0;

        ui.set( label + ".Text", body );
        ui.set( label + ".Style.TextColor", color );

        if ( dot != null ) {
            // An unmarked row hides its dot, and its background is left as it was.
            ui.set( dot + ".Visible", marked );
            if ( marked ) ui.setObject( dot + ".Background", new PatchStyle().setTexturePath( Value.of( AdminText.dot( color ) ) ) );
        }

        AdminUi.height( ui, row, h );
        return h;

    }

    /**
     * Estimated line count of {@code text} in a box of {@code width}, at a conservative 5.6 px/char
     * and at least 10 chars per line; 1 for empty text or no width.
     */
    static int lines( String text, int width ) {

        // Empty text and a zero or negative width count as one line.
        if ( text == null || text.isEmpty() || width <= 0 ) return 1;

        // The 10-char floor keeps narrow boxes from inflating the line count.
        int perLine = Math.max( 10, (int)( width / 5.6 ) );
        // Ceiling division: 25 chars at 10 per line gives 3 lines.
        return ( text.length() + perLine - 1 ) / perLine;

    }

    /** Sets an element's height anchor. */
    public static void height( UICommandBuilder ui, String selector, int h ) {
        Anchor a = new Anchor();
        a.setHeight( Value.of( h ) );
        ui.setObject( selector + ".Anchor", a );
    }

    /** Sets an element's width anchor. */
    public static void width( UICommandBuilder ui, String selector, int w ) { ShopUi.width( ui, selector, w ); }

    /** Sets an element's width and height anchors together. */
    public static void size( UICommandBuilder ui, String selector, int w, int h ) { ShopUi.size( ui, selector, w, h ); }

    /** Shows exactly one of a prefix's On/Off pair, the other hidden (the toggle switch idiom). */
    public static void toggle( UICommandBuilder ui, String prefix, boolean on ) {
        ui.set( prefix + "On.Visible", on );
        ui.set( prefix + "Off.Visible", !on );
    }

    /** Paints a choice: its On marker, its label, and the label colour for the on/off state. */
    public static void choice( UICommandBuilder ui, String prefix, String label, boolean on ) {
        ui.set( prefix + "On.Visible", on );
        ui.set( prefix + "Label.Text", label );
        ui.set( prefix + "Label.Style.TextColor", on ? AdminText.CHAMPAGNE : AdminText.MUTED );
    }

    /** Paints a filter pill inside {@code slot} (it contains #PLabel and #POn) and sizes it to its label. */
    public static void pill( UICommandBuilder ui, String slot, String label, boolean on ) {
        // Shown first, since an earlier pass may have hidden the slot.
        ui.set( slot + ".Visible", true );
        ui.set( slot + " #PLabel.Text", label );
        ui.set( slot + " #PLabel.Style.TextColor", on ? AdminText.CHAMPAGNE : AdminText.MUTED );
        ui.set( slot + " #POn.Visible", on );
        // Height is always 24. Only the width follows the label.
        AdminUi.size( ui, slot, AdminText.pillWidth( label ), 24 );
    }

    /** Hides an element. */
    public static void hide( UICommandBuilder ui, String selector ) {
        ui.set( selector + ".Visible", false );
    }

    /** Paints a background chip + text into a chip element. */
    public static void chip( UICommandBuilder ui, String chip, String text, String textColor, String lineColor ) {
        ShopUi.chip( ui, chip, text, textColor, lineColor );
    }

    /**
     * A chip and, when it has text, its fitted size (width from {@link ShopModel#chipWidth},
     * height 17) at the given {@code top}.
     */
    public static void chipAt( UICommandBuilder ui, String chip, String text, String textColor,
                               String lineColor, int top ) {
        chip( ui, chip, text, textColor, lineColor );
        // With null or empty text the anchor is not written, so the chip keeps its previous size
        // and top.
        if ( text != null && !text.isEmpty() ) AdminUi.sizeAt( ui, chip, ShopModel.chipWidth( text ), 17, top );
    }

    /** Sets width, height and an explicit top on one element's anchor. */
    public static void sizeAt( UICommandBuilder ui, String selector, int w, int h, int top ) {
        Anchor a = new Anchor();
        a.setWidth( Value.of( w ) );
        a.setHeight( Value.of( h ) );
        a.setTop( Value.of( top ) );
        ui.setObject( selector + ".Anchor", a );
    }

    /** Paints a section header and sizes its width from the text at 9.6 px/char plus padding. */
    public static void section( UICommandBuilder ui, String label, String text ) {
        ui.set( label + ".Text", text );
        // For example, "Items" (5 chars) gives 16 + ceil(48.0) = 64.
        AdminUi.width( ui, label, 16 + (int)Math.ceil( (text == null ? 0 : text.length()) * 9.6 ) );
    }

    /**
     * One action strip: line and fill colours, an optional dot, the text, and optional primary
     * and secondary buttons (the secondary one in a danger style when {@code bDanger}).
     */
    public static void strip( UICommandBuilder ui, String strip, boolean shown, String text,
                              String line, String fill, String dotColor,
                              String btnA, String btnB, boolean bDanger ) {

        ui.set( strip + ".Visible", shown );
        // A hidden strip keeps its earlier contents, and nothing below is rewritten.
        if ( !shown ) return;

        ShopUi.background( ui, strip + " #SLine", line );
        ShopUi.background( ui, strip + " #SFill", fill );

        // The dot shows exactly when a dot colour is given.
        ui.set( strip + " #SDot.Visible", dotColor != null );
        if ( dotColor != null ) ui.setObject( strip + " #SDotImg.Background",
            new PatchStyle().setTexturePath( Value.of( AdminText.dot( dotColor ) ) ) );

        ui.set( strip + " #SText.Text", text );

        ui.set( strip + " #SBoxA.Visible", btnA != null );
        if ( btnA != null ) ui.set( strip + " #SBtnA.Text", btnA );

        boolean b = btnB != null;
        // The gap hides along with the second button, so no empty spacing is left.
        ui.set( strip + " #SGapB.Visible", b );
        ui.set( strip + " #SBoxB.Visible", b );
        if ( b ) {
            // Both variants are toggled so only one shows, and the text goes only to the visible
            // one.
            ui.set( strip + " #SBtnB.Visible", !bDanger );
            ui.set( strip + " #SBtnBDanger.Visible", bDanger );
            ui.set( strip + ( bDanger ? " #SBtnBDanger.Text" : " #SBtnB.Text" ), btnB );
        }

    }

}
