package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.shop.ShopConfig;
import com.draterel.core.shop.ShopService;
import com.draterel.core.shop.view.ShopText;
import com.draterel.core.util.CommandUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Everything the panes share: the service, the viewer, the state bag, and the derived views
 * (shop list, currency names, and the draft check).
 */
public final class AdminContext {

    public final ShopService service;

    public final Player player;
    public final PlayerRef viewer;

    public final AdminState s = new AdminState();

    public AdminContext( ShopService service, Player player, PlayerRef viewer ) {

        this.service = service;
        this.player = player;
        this.viewer = viewer;

    }


    public ShopDraft d() { return s.draft; }

    public boolean ro() { return s.readOnly(); }


    /** True when the viewer holds the permission to edit runs-console items or the shop's permission. */
    public boolean mayConsole() { return viewer.hasPermission( "ks.core.admin.dialog.console" ); }

    /** True when this row should lock as console-only, for THIS viewer. */
    public boolean consoleLocked( ShopDraft.Item row ) { return ShopConsole.consoleKind( row ) && !mayConsole(); }

    /** True when the shop permission should display locked, for THIS viewer. */
    public boolean shopPermissionLocked() { return s.draft != null && ShopConsole.shopPermissionLocked( s.draft, mayConsole() ); }


    /** The shop list without null entries or ids, sorted case-insensitively by id. */
    public List<ShopConfig> shops() {

        // Copying into a fresh list means the removeIf and sort below work on this copy, never on
        // the service's collection.
        List<ShopConfig> out = new ArrayList<>( this.service.getAllShops() );
        // Null entries and null ids must go before the sort, because the comparator calls
        // c.id.toLowerCase and would throw on them.
        out.removeIf( c -> c == null || c.id == null );
        // Locale.ROOT keeps the order the same whatever the server's default locale is.
        out.sort( Comparator.comparing( c -> c.id.toLowerCase( Locale.ROOT ) ) );

        return out;

    }


    /** A currency id's name for THIS viewer (see AdminText.currencyName). */
    public String currencyName( String id ) {
        return AdminText.currencyName( id, this.service, this.viewer );
    }


    /**
     * The live lookups behind "is this item real" / "is this currency real" / "is that id taken" /
     * "is this command registered". They close over this shop's original id, so they are rebuilt per use.
     */
    public ShopDraftCheck.Lookups lookups() {

        // Captured once, when the lookups are built. With no draft it is null, so every matching
        // id counts as taken.
        String own = this.s.draft != null ? this.s.draft.originalId : null;

        return new ShopDraftCheck.Lookups() {
            @Override public boolean itemExists( String itemId ) { return ShopText.exists( itemId ); }
            @Override public boolean currencyExists( String currencyId ) {
                // "item:" currencies are checked against game items, not against the service's
                // providers.
                if ( currencyId.startsWith( "item:" ) ) return ShopText.exists( currencyId.substring( "item:".length() ) );
                return AdminContext.this.service.getCurrency( currencyId ) != null;
            }
            @Override public boolean shopIdTaken( String shopId ) {
                for ( ShopConfig c : AdminContext.this.service.getAllShops() )
                    if ( c != null && c.id != null && c.id.equalsIgnoreCase( shopId ) && !c.id.equals( own ) ) return true;
                return false;
            }
            // A lookup failure counts as "not registered".
            @Override public boolean commandRegistered( String command ) {
                try { return CommandUtils.isCommandRegistered( CommandUtils.stripSlash( command ) ); }
                catch ( RuntimeException e ) { return false; }
            }
        };

    }


    /** Re-run the whole-draft check and the dirty count. */
    public void recheck() {

        // Clears the check and the count together so neither outlives a closed draft.
        if ( this.s.draft == null ) { this.s.check = null; this.s.changes = 0; return; }

        this.s.check = ShopDraftCheck.check( this.s.draft, this.lookups() );
        // A read-only draft always reports zero changes, so dirty() is false for it.
        this.s.changes = this.s.draft.readOnly() ? 0 : ShopAdminModel.changes( this.s.draft, this.s.base );

    }


    /** True once there is an open, editable shop with unsaved changes. */
    public boolean dirty() { return this.s.draft != null && !this.s.draft.readOnly() && this.s.changes > 0; }

}
