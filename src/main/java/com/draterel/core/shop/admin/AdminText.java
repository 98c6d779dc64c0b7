package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.shop.CurrencyProvider;
import com.draterel.core.shop.ShopService;
import com.draterel.core.shop.view.ShopModel;
import com.draterel.core.shop.view.ShopText;

import java.util.List;

/**
 * The admin editor's display helpers: translated strings, friendly id-to-name rendering
 * (items, currencies, shops), widths and message dots.
 */
public final class AdminText {

    /**
     * The key prefix that t() adds. raw() and msg() labels use full keys instead.
     */
    public static final String P = "shop.admin.ui.";

    // palette
    public static final String CHAMPAGNE = "#e9d3a0";
    public static final String GOLD      = "#c9a45c";
    public static final String TEXT      = "#eef0f4";
    public static final String SOFT      = "#c9c4ba";
    public static final String MUTED     = "#938f86";

    public static final String FAINT     = "#5f6470";
    /**
     * OK, DANGER, WARN and DIRTY are case labels in dot(). They must stay distinct compile-time
     * constants or dot() will not compile, and changing one changes the colour that dot() maps.
     */
    public static final String OK        = "#43c98b";
    public static final String DANGER    = "#f18da0";
    public static final String WARN      = "#e0a23c";
    public static final String DIRTY     = "#d4af6a";

    public static final String SERVICE   = "#b57bf0";


    private AdminText() {}


    /* ---------- translations ---------- */

    /** A translated string under {@code shop.admin.ui.<key>}. */
    public static String t( String key, Object... args ) {
        return CoreI18n.getInstance().get( P + key, args );
    }

    /** A translated string at a full raw key. */
    public static String raw( String fullKey, Object... args ) {
        return CoreI18n.getInstance().get( fullKey, args );
    }

    /**
     * Renders a validation message with its {@link ShopDraftCheck.Label} args resolved through
     * their own full key, and each {@link ShopDraftCheck.Dec} through {@link ShopAdminModel#tenths} with
     * the UI's decimal separator.
     */
    public static String msg( ShopDraftCheck.Msg m ) {

        // A null message renders as an empty string.
        if ( m == null ) return "";

        List<Object> args = m.args();
        Object[] out = new Object[args.size()];

        for ( int i = 0; i < out.length; i++ ) {

            Object a = args.get( i );

            // Labels resolve at their own full key, not under P.
            if ( a instanceof ShopDraftCheck.Label label ) out[i] = CoreI18n.getInstance().get( label.key() );
            else if ( a instanceof ShopDraftCheck.Dec dec ) out[i] = ShopAdminModel.tenths( dec.tenths(), t( "decimal" ) );
            else out[i] = a;

        }

        return CoreI18n.getInstance().get( m.key(), out );

    }

    /** A count phrase that pluralizes: singular key at 1, otherwise the plural key with the count. */
    public static String plural( int n, String oneKey, String manyKey ) {
        // Only exactly 1 takes the singular key. Zero and negative counts use the plural key.
        return n == 1 ? t( oneKey ) : t( manyKey, n );
    }



    /* ---------- friendly names ---------- */

    public static String amount( long v ) { return ShopText.amount( v ); }


    /**
     * An item row's name: its display name, then a translated legacy name, then the legacy name for
     * a command, then the game item name, then the raw legacy name or id, then a "new" placeholder.
     */
    public static String itemName( ShopDraft.Item i, PlayerRef viewer ) {

        // displayName, legacyName and id must be non-null. A null one throws here.
        if ( !i.displayName.isBlank() ) return ShopText.configText( i.displayName.trim() );

        String legacy = i.legacyName.trim();
        if ( !legacy.isEmpty() && CoreI18n.getInstance().has( legacy ) ) return CoreI18n.getInstance().get( legacy );
        // For a command row, a non-empty legacy name wins before the id is looked up as a game
        // item.
        if ( i.command && !legacy.isEmpty() ) return legacy;

        String id = i.id.trim();
        if ( ShopText.exists( id ) ) return ShopText.itemName( id, viewer );
        if ( !legacy.isEmpty() ) return legacy;
        if ( !id.isEmpty() ) return id;

        return i.command ? t( "new_command" ) : t( "new_item" );

    }


    /** A game item id's name, or the trimmed id when the item is unknown. */
    public static String gameName( String id, PlayerRef viewer ) {

        // A null id is treated as empty, which returns "".
        String trimmed = id == null ? "" : id.trim();
        return ShopText.exists( trimmed ) ? ShopText.itemName( trimmed, viewer ) : trimmed;

    }


    /** A shop title: the configured title, then the id, then the "new shop" label. */
    public static String shopTitle( String title, String id ) {

        String tt = title == null ? "" : title.trim();
        if ( !tt.isEmpty() ) return ShopText.configText( tt );
        // A blank id falls through to the "new shop" placeholder.
        return ( id == null || id.isBlank() ) ? t( "new_shop" ) : id.trim();

    }


    /**
     * A currency id rendered for THIS viewer: the provider name, the game item name for an
     * {@code item:} currency, or the raw id as the fallback ("-" when empty).
     */
    public static String currencyName( String currencyId, ShopService service, PlayerRef viewer ) {

        String code = currencyId == null ? "" : currencyId.trim();
        if ( code.isEmpty() ) return "-";

        // The provider is consulted first, so a provider registered under an "item:" id wins over
        // the item lookup.
        CurrencyProvider p = service != null ? service.getCurrency( code ) : null;
        if ( p != null ) return ShopText.currencyName( p, viewer );
        // The 5 is the length of "item:".
        if ( code.startsWith( "item:" ) ) return gameName( code.substring( 5 ), viewer );

        return code;

    }


    /** The category label for a raw category id. */
    public static String category( String cat ) { return ShopText.category( cat ); }

    /** A pill's outer width from its label, at a conservative 7.4 px/char plus padding. */
    public static int pillWidth( String text ) {

        int len = text == null ? 0 : text.length();
        // "Sell" is 4 chars, so 24 + ceil(29.6) = 54. Empty or null text gets 24, which the 40
        // floor raises to 40.
        return Math.max( 40, 24 + (int) Math.ceil( len * 7.4 ) );

    }

    /** A filter-chip's outer width from its label. */
    public static int chipWidth( String text ) { return ShopModel.chipWidth( text ); }

    /** A label's width from the string shown and a per-char advance. */
    public static int textWidth( String text, double perChar ) {
        int len = text == null ? 0 : text.length();
        return (int) Math.ceil( len * perChar );
    }

    /** The dot image for a message colour (unknown colours fall to faint). */
    public static String dot( String color ) {

        String kind;
        // The colour must be non-null, because a switch on a null String throws.
        switch ( color ) {
            case AdminText.DANGER: kind = "Red"; break;
            case AdminText.WARN:   kind = "Amber"; break;
            case AdminText.OK:     kind = "Green"; break;
            case AdminText.DIRTY:  kind = "Gold"; break;
            default:               kind = "Faint"; break;
        }

        // For example, DANGER gives "Pages/ShopAdmin/ShopAdminDiaRed.png".
        return "Pages/ShopAdmin/ShopAdminDia" + kind + ".png";

    }


}
