/*
 * Draws the frame of the admin screen: the header, the five navigation tabs with their pages, the
 * state indicator, the status line and which overlay layer is shown. render works through the tabs
 * by index, so PAGES, NAV_COLORS and NAV_KEYS must stay parallel and in the same order as the
 * ordinals of state.tab. look turns the kit's state-machine status into a text key, colours and a
 * click action. The home view's state card reuses look and lookArgs, so the card and the
 * navigation indicator share one mapping. carrierName supplies a display name whether or not a
 * translation exists.
 */
package com.draterel.core.kronen;

import java.util.Locale;

/**
 * Der Rahmen des Administratorbildschirms: Kopf, Navigation samt Zustandsanzeige und die
 * Sichtbarkeit der Überlagerungen.
 */
final class KronenAdminFrameView {

    /** Die zeigbaren Seiten, in Navigationsreihenfolge. Der Index ist die Ordnungszahl des Reiters. */
    static final String[] PAGES = {"#PgHome", "#PgSrc", "#PgAcc", "#PgSet", "#PgLog"};

    /**
     * Gem colour of each tab, indexed in parallel with NAV_KEYS and PAGES.
     */
    private static final String[] NAV_COLORS = {"#d4af6a", "#43c98b", "#3a9bf0", "#ff9f6b", "#a87bf0"};
    /**
     * Each key builds both the translated label key nav.<key> and the click action tab:<key>, so
     * renaming one changes both the text lookup and the action sent on click.
     */
    private static final String[] NAV_KEYS = {"home", "sources", "accounts", "settings", "log"};

    private KronenAdminFrameView() {}

    static void render(KronenAdminUi ui, KronenAdminState state) {
        ui.text("#KaTitle", ui.title());
        // raw appears to return the key itself when no translation exists, which carrierName also
        // relies on. A result that still starts with the key prefix therefore counts as
        // untranslated, and the generic "sub" text is used instead.
        String sub = ui.raw("kronen.admin.sub." + ui.kit.host().carrierId());
        ui.text("#KaSub", sub.startsWith("kronen.admin.") ? ui.t("sub") : sub);
        ui.bind.click("#KaClose", "close");

        // The loop runs to NAV_KEYS.length but also indexes NAV_COLORS and PAGES, so all three
        // arrays need the same length. on is true only for the tab whose ordinal equals i, so at
        // most one page is visible.
        for (int i = 0; i < NAV_KEYS.length; i++) {
            String nav = "#Nav" + i;
            boolean on = state.tab.ordinal() == i;
            ui.text(nav + " #NavLabel", ui.t("nav." + NAV_KEYS[i]));
            ui.color(nav + " #NavLabel", on ? "#e9d3a0" : "#938f86");
            ui.visible(nav + " #NavSel", on);
            ui.gem(nav + " #NavGem", 7, NAV_COLORS[i]);
            ui.bind.click(nav, "tab:" + NAV_KEYS[i]);
            // Pages follow the same selection as the tab highlight, so switching tabs only needs
            // state.tab changed and a new render.
            ui.visible(PAGES[i], on);
        }

        // Zustandsanzeige in der Navigation, in den Farben des aktuellen Zustands.
        Look look = look(ui.kit);
        ui.gem("#NavStateGem", 5, look.gem());
        // The navigation text comes from the state key with a ".nav" suffix, for example
        // state.ready.nav, with the currency title as its argument.
        ui.text("#NavState", ui.t("state." + look.key() + ".nav", ui.title()));
        ui.text("#NavNote", ui.t("nav.note", "ks.kronen.admin", "ks.kronen.user.balance", "ks.kronen.user.pay"));
        ui.status("#KaStatus", state.status, state.statusError);

        // The four layers are checked one by one, so any other layer value hides all four
        // overlays.
        ui.visible("#DgLayer", state.layer == KronenAdminState.Layer.ADJUST);
        ui.visible("#MgLayer", state.layer == KronenAdminState.Layer.MIGRATE);
        ui.visible("#NmLayer", state.layer == KronenAdminState.Layer.NAMES);
        ui.visible("#SpLayer", state.layer == KronenAdminState.Layer.SOURCE_PICK);
    }

    /** Schlüssel, Farben und Aktion eines Zustands. */
    record Look(String key, String gem, String chipColor, String chipBorder, String action) {}

    /**
     * The switch over the state has no default, so it must cover every KronenState constant. OFF
     * and ACTIVE also branch on the reason string; OFF switches on that string directly, so a null
     * reason there throws a NullPointerException. For example, OFF with reason "data-unreadable"
     * yields key off_data with red colours, and any unlisted OFF reason falls back to the grey
     * "off" look.
     */
    static Look look(KronenKit kit) {
        KronenStateMachine.Status status = kit.status();
        return switch (status.state()) {
            case OFF -> switch (status.reason()) {
                case "carrier-config" -> new Look("off_blocked", "#5f6470", "#938f86", "#2a3240", "tab:settings");
                case "config-unreadable" -> new Look("off_config", "#e0475f", "#f18da0", "#9a3346", "tab:settings");
                case "data-unreadable" -> new Look("off_data", "#e0475f", "#f18da0", "#9a3346", "tab:settings");
                default -> new Look("off", "#5f6470", "#938f86", "#2a3240", "tab:settings");
            };
            case READY -> new Look("ready", "#d4af6a", "#e9d3a0", "#8a7444", "tab:settings");
            // ACTIVE only compares the reason with equals, so a null or other reason simply gives
            // the plain "active" key.
            case ACTIVE -> new Look("forced".equals(status.reason()) ? "active_forced" : "active",
                    "#43c98b", "#43c98b", "#2a5a44", "tab:settings");
            // STEPPED_BACK is the only state whose button opens the move layer. RESTING points to
            // the home tab, and every other state points to settings.
            case STEPPED_BACK -> new Look("back", "#ff9f6b", "#ff9f6b", "#5a3a26", "layer:move");
            case RESTING -> new Look("resting", "#ff9f6b", "#ff9f6b", "#5a3a26", "tab:home");
        };
    }

    /** Die Argumente, die die Zustandstexte brauchen: {carrier, seit, grund, konten, umlauf}. */
    static Object[] lookArgs(KronenAdminUi ui) {
        KronenStateMachine.Status status = ui.kit.status();
        String carrier = carrierName(ui, ui.kit.host().carrierId());
        // In RESTING the reason is itself a carrier id, so it is shown through carrierName. In
        // every other state the raw reason text is passed on.
        String extra = status.state() == KronenState.RESTING
                ? carrierName(ui, status.reason()) : status.reason();
        // The positions must match the placeholders of every state text: 0 carrier, 1 since, 2
        // reason, 3 account count, 4 supply. Reordering them shifts all these texts.
        return new Object[]{carrier, ui.dateTime(status.since()), extra,
                ui.kit.accounts().size(), ui.money(ui.kit.totalSupply())};
    }

    /** Anzeigename eines Trägers; ohne Übersetzung die Kennung mit großem Anfangsbuchstaben. */
    static String carrierName(KronenAdminUi ui, String id) {
        // A null id gives the key with an empty suffix. Lowercasing with Locale.ROOT keeps the
        // lookup independent of the default locale.
        String key = "kronen.admin.carrier." + (id == null ? "" : id.toLowerCase(Locale.ROOT));
        String looked = ui.raw(key);
        // Without a translation, only the first character is uppercased; an id "main" becomes
        // "Main".
        if (looked.equals(key) && id != null && !id.isEmpty()) {
            return Character.toUpperCase(id.charAt(0)) + id.substring(1);
        }
        // Ohne Übersetzung und ohne Kennung bleibt nur "?".
        return looked.equals(key) ? "?" : looked;
    }
}
