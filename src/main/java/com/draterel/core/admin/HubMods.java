/*
 * Builds the Admin Hub catalog snapshot. collect reads the plugin manager and the mod menu
 * registry into plain PluginInfo and EntryInfo records, and HubModel turns those into mod tiles
 * sorted by localized name. Core tool tiles are added only for the services the plugin currently
 * exposes. The constructor then indexes both groups by key for tile lookups. Failures while
 * listing plugins or reading a manifest are caught, so the catalog still builds with whatever was
 * readable.
 */
package com.draterel.core.admin;

import com.hypixel.hytale.common.plugin.AuthorInfo;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginClassLoader;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.currency.CoreKronen;
import com.draterel.core.registry.ModMenuRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Gathers the two catalog groups of the Admin Hub.
 *
 * <ul>
 *   <li>Core tools - the systems Core ships itself (NPCs, NPC Shops, NPC Viewer,
 *       Crowns). They carry the Core version.</li>
 *   <li>Installed mods - built from <em>live</em> plugin and mod menu registry
 *       state.</li>
 * </ul>
 */
public final class HubMods {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core Admin");

    /** Keys of the core tools. */
    public static final String CORE_NPCS = "core:npcs";
    public static final String CORE_SHOPS = "core:shops";
    public static final String CORE_VIEWER = "core:viewer";
    public static final String CORE_KRONEN = "core:kronen";

    private final List<HubModel.Tile> core;
    private final List<HubModel.Tile> mods;
    private final int ksCount;
    /**
     * Shared lookup for tile(key). Mods are put after core tools, so a mod tile whose key equals a
     * core key replaces the core entry here but not in core().
     */
    private final Map<String, HubModel.Tile> byKey = new HashMap<>();

    private HubMods(List<HubModel.Tile> core, List<HubModel.Tile> mods, int ksCount) {
        this.core = core;
        this.mods = mods;
        this.ksCount = ksCount;
        for (HubModel.Tile t : core) byKey.put(t.key(), t);
        for (HubModel.Tile t : mods) byKey.put(t.key(), t);
    }

    /** Snapshot of the current core tools and installed mods. */
    public static HubMods collect(CorePlugin plugin) {
        List<HubModel.PluginInfo> plugins = plugins();
        List<HubModel.Tile> mods = HubModel.sortByName(
                HubModel.modTiles(plugins, entries()), HubText::name);
        // activeKsCount runs over every plugin, before any Hub filter or search applies.
        int ksCount = HubModel.activeKsCount(plugins);
        // Core itself counts when no active KS plugin is reported.
        if (ksCount == 0) ksCount = 1 + mods.size();
        return new HubMods(coreTools(plugin), mods, ksCount);
    }

    public List<HubModel.Tile> core() {
        return core;
    }

    public List<HubModel.Tile> mods() {
        return mods;
    }

    /**
     * Returns a new list on each call, core tools first and then mods, so callers can change it
     * without touching this snapshot.
     */
    public List<HubModel.Tile> all() {
        List<HubModel.Tile> all = new ArrayList<>(core);
        all.addAll(mods);
        return all;
    }

    /** Number of active KS plugins. */
    public int ksCount() {
        return ksCount;
    }

    public HubModel.Tile tile(String key) {
        // A null key returns null without consulting the map.
        return key != null ? byKey.get(key) : null;
    }

    private static List<HubModel.Tile> coreTools(CorePlugin plugin) {
        List<HubModel.Tile> tools = new ArrayList<>();
        String version = CorePlugin.VERSION;
        CitizenService citizens = plugin.getCitizenService();
        // The NPCs and NPC Viewer tiles both depend on the citizen service. The order of the adds
        // fixes the core tile order: NPCs, NPC Shops, NPC Viewer, Crowns.
        if (citizens != null) {
            // Locked NPCs are a Hub warning, not a hidden tool.
            boolean locked = !citizens.getLockedFileNames().isEmpty();
            tools.add(new HubModel.Tile(CORE_NPCS, HubModel.Kind.CORE_TOOL,
                    "core.npcs", "NPCs", "", version, null, null, locked));
        }
        if (plugin.getShopService() != null) {
            tools.add(new HubModel.Tile(CORE_SHOPS, HubModel.Kind.CORE_TOOL,
                    "core.shops", "NPC Shops", "", version, null, null, false));
        }
        if (citizens != null) {
            tools.add(new HubModel.Tile(CORE_VIEWER, HubModel.Kind.CORE_TOOL,
                    "core.viewer", "NPC Viewer", "", version, null, null, false));
        }
        if (CoreKronen.get() != null) {
            tools.add(new HubModel.Tile(CORE_KRONEN, HubModel.Kind.CORE_TOOL,
                    "core.kronen", "Crowns", "", version, null, null, false));
        }
        return tools;
    }

    // ----------------------------------------------------------------------
    // Live sources -> plain data
    // ----------------------------------------------------------------------

    static List<HubModel.PluginInfo> plugins() {
        List<HubModel.PluginInfo> out = new ArrayList<>();
        PluginManager manager = PluginManager.get();
        // Without a plugin manager the result is an empty list, so the mods group still renders
        // its empty state.
        if (manager == null) return out;
        // The catch sits outside the loop, so an exception from getPlugins or the iteration ends
        // the listing but keeps the plugins already gathered. Per-plugin failures are handled
        // inside info instead.
        try {
            for (PluginBase p : manager.getPlugins()) {
                HubModel.PluginInfo info = info(p);
                if (info != null) out.add(info);
            }
        } catch (RuntimeException e) {
            // Defensive: never let a broken plugin break the Hub.
            LOGGER.warning("Could not list plugins for the admin hub: " + e.getMessage());
        }
        return out;
    }

    private static HubModel.PluginInfo info(PluginBase p) {
        try {
            PluginManifest m = p.getManifest();
            if (m == null) return null;
            List<String> authors = new ArrayList<>();
            if (m.getAuthors() != null) {
                for (AuthorInfo a : m.getAuthors()) {
                    // Null author entries and authors without a name are dropped rather than
                    // stored as nulls.
                    if (a != null && a.getName() != null) authors.add(a.getName());
                }
            }
            Path dir = p.getDataDirectory();
            // Only a JavaPlugin supplies a class loader; any other PluginBase gets null.
            PluginClassLoader loader = p instanceof JavaPlugin jp ? jp.getClassLoader() : null;
            // A missing version becomes an empty string. The data directory is normalised to
            // forward slashes, so mods\Foo becomes mods/Foo.
            return new HubModel.PluginInfo(
                    m.getGroup(),
                    m.getName(),
                    m.getVersion() != null ? m.getVersion().toString() : "",
                    m.getDescription(),
                    authors,
                    p.isEnabled(),
                    dir != null ? dir.toString().replace('\\', '/') : null,
                    loader);
        } catch (RuntimeException e) {
            return null; // one broken manifest must not lose the other mods
        }
    }

    static List<HubModel.EntryInfo> entries() {
        List<HubModel.EntryInfo> out = new ArrayList<>();
        for (ModMenuRegistry.ModMenuEntry e : ModMenuRegistry.getEntries()) {
            // Records only whether an opener exists, plus the loaders that own the entry id.
            // Unlike plugins(), this loop has no exception guard.
            out.add(new HubModel.EntryInfo(e.id(), e.name(), e.description(),
                    e.opener() != null, ModMenuRegistry.ownerLoaders(e.id())));
        }
        return out;
    }
}
