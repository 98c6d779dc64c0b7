package com.draterel.core.admin;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.CorePlugin;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.i18n.LanguageOption;

import java.util.List;
import java.util.UUID;

/**
 * Renders one Hub frame from live state and binds its events.
 *
 * <p>Stateless: {@link #render} pulls the catalog, builds the frame and returns a
 * {@link Rendered} token (the tile signature of what is now on screen). Re-rendering
 * with that token skips the tile rebuild while the signature is unchanged.
 */
public final class HubRender {

    /** The composed Hub document. */
    public static final String DOCUMENT = "Pages/CoreAdmin/AdminHub.ui";

    /** What the page knows about its current state; enough to re-render any part. */
    public record State(HubModel.Tab tab, HubModel.Filter filter, String search,
                        String status, boolean statusOk, boolean retried, boolean reloading) {}

    /**
     * Receipt of one {@link #render}: the tile signature that is now on screen, plus
     * the bindings of its tiles. Hand it back on the next render to skip the tile
     * rebuild while the catalog is unchanged.
     */
    public record Rendered(String signature, List<HubModsView.Bound> tiles) {}

    private HubRender() {}

    /** Static page texts. */
    public static void staticTexts(UICommandBuilder ui) {
        HubView.staticTexts(ui);
    }

    /**
     * Builds the frame for {@code s}, the tile list when its signature changed, and the
     * active tab's content; returns the token for the next partial refresh.
     */
    public static Rendered render(UICommandBuilder ui, CorePlugin plugin, PlayerRef viewer,
                                  State s, Rendered previous) {
        // Catalog and health are collected fresh on every render.
        HubMods mods = HubMods.collect(plugin);
        HubHealth health = HubHealth.collect(plugin);
        List<HubModel.Tile> all = mods.all();

        HubView.frame(ui, new HubView.Frame(s.tab(), s.filter(), viewer.getUsername(),
                mods.ksCount(), CorePlugin.VERSION, HubModel.counts(all), health.warnings(),
                s.reloading(), s.status(), s.statusOk()));

        // A null search is treated as an empty one.
        String search = s.search() == null ? "" : s.search();
        List<HubModel.Tile> core = HubModel.filter(mods.core(), s.filter(), search, HubText::name);
        List<HubModel.Tile> list = HubModel.filter(mods.mods(), s.filter(), search, HubText::name);

        // Rebuild the tiles only when what is on screen changed. The language is folded
        // into the signature, or the tiles keep showing the previous language after a
        // switch. The signature is taken over the FILTERED tiles.
        String signature = HubModel.signature(core, list) + "|" + I18nContext.get()
                // An empty result repaints when the search text changes too.
                + (core.isEmpty() && list.isEmpty() ? "|" + search : "");
        List<HubModsView.Bound> tiles;
        // Reusing the bindings is correct only because the tiles they name are still on screen.
        // The empty-state text is left untouched as well.
        if (previous != null && signature.equals(previous.signature())) {
            tiles = previous.tiles();
        } else {
            // anyTile uses the unfiltered list, so the message can tell "no mods at all" apart
            // from "nothing matches".
            tiles = HubModsView.render(ui, core, list, search, !all.isEmpty());
        }

        // Only the active tab's content is built; the other tabs keep what they last showed.
        if (s.tab() == HubModel.Tab.HEALTH) {
            HubHealthView.render(ui, health, s.retried(), s.reloading(),
                    id -> onlineName(plugin, id), System.currentTimeMillis());
        } else if (s.tab() == HubModel.Tab.LANG) {
            HubView.languages(ui, new HubView.Languages(KsLanguage.supported(),
                    KsLanguage.getServerLanguage(), KsLanguage.getDefaultPlayerLanguage(),
                    KsLanguage.playersMayChoose()));
        }
        return new Rendered(signature, tiles);
    }

    /** Static bindings. */
    public static void bindStatic(UIEventBuilder events) {
        HubUi.bind(events, "#CloseBtn", "close");
        for (HubModel.Tab t : HubModel.Tab.values()) {
            HubUi.bind(events, "#Tab" + tabSuffix(t), "tab:" + t.id());
        }
        HubUi.bind(events, "#FltAll", "filter:" + HubModel.Filter.ALL.id());
        HubUi.bind(events, "#FltWindow", "filter:" + HubModel.Filter.WINDOW.id());
        HubUi.bind(events, "#FltConfig", "filter:" + HubModel.Filter.CONFIG.id());
        HubUi.bind(events, "#ReloadBtn", "reload");
        HubUi.bind(events, "#HLockedRetry", "retry");
        HubUi.bind(events, "#HWebBtn", "web");
        HubUi.bind(events, "#ChooseBtn", "choose");
        // Slots follow the language catalog order; languages beyond the slots get no button.
        List<LanguageOption> langs = KsLanguage.supported();
        // Server slot i binds language i of the catalog, up to SERVER_PILLS slots.
        for (int i = 0; i < Math.min(langs.size(), HubView.SERVER_PILLS); i++) {
            HubUi.bind(events, "#SrvL" + i, "srv:" + langs.get(i).code());
        }
        // Player slot 0 is always "auto", so language i goes to slot i + 1. Example: with three
        // languages, #PlL1 to #PlL3 get them if PLAYER_PILLS allows.
        HubUi.bind(events, "#PlL0", "pl:auto");
        for (int i = 1; i < Math.min(langs.size() + 1, HubView.PLAYER_PILLS); i++) {
            HubUi.bind(events, "#PlL" + i, "pl:" + langs.get(i - 1).code());
        }
    }

    /** Dynamic tile bindings from the last {@link #render}. */
    public static void bindTiles(UIEventBuilder events, Rendered rendered) {
        for (HubModsView.Bound b : rendered.tiles()) {
            // The action is "open:" plus the tile key.
            HubUi.bind(events, b.selector(), "open:" + b.key());
        }
    }

    private static String tabSuffix(HubModel.Tab t) {
        // The suffix must match the tab's element id, e.g. "#TabMods". A new Tab value fails to
        // compile here until it gets a suffix.
        return switch (t) {
            case MODS -> "Mods";
            case HEALTH -> "Health";
            case LANG -> "Lang";
        };
    }

    private static String onlineName(CorePlugin plugin, UUID id) {
        // Null for a player who is not online. A failure while reading the name also yields null.
        Player p = plugin.getPlayer(id);
        try {
            return p != null ? p.getPlayerRef().getUsername() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
