/*
 * Wires the core into the server's plugin lifecycle. `setup` loads the config and languages, picks
 * player storage (MySQL when configured and opened, otherwise JSON files), builds the NPC, shop
 * and dialog services, and registers menus, packet filters, commands and event handlers. `start`
 * then starts the currency kit and the NPC service. `shutdown` takes everything down, closing
 * storage only after the shop and dialog services it was handed. Between connect and disconnect it
 * keeps a UUID-to-entity cache and clears each module's per-player state when a player leaves.
 */
package com.draterel.core;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.BootEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.admin.AdminDrafts;
import com.draterel.core.admin.CoreAdminCommand;
import com.draterel.core.admin.HubMods;
import com.draterel.core.api.ToastLane;
import com.draterel.core.citizen.CitizenCommand;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.text.CitizenNametagFilter;
import com.draterel.core.config.CoreConfig;
import com.draterel.core.currency.CoreKronen;
import com.draterel.core.dialog.DialogClickPacketFilter;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.dialog.action.BuiltinActions;
import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.itemupdate.ItemUpdateCommand;
import com.draterel.core.itemupdate.ItemUpdateService;
import com.draterel.core.kslang.KsLangCommand;
import com.draterel.core.registry.HudVisibilityService;
import com.draterel.core.registry.ModMenuRegistry;
import com.draterel.core.settings.KsSettings;
import com.draterel.core.shop.ShopCommand;
import com.draterel.core.shop.ShopService;
import com.draterel.core.storage.JsonFilePlayerDataStorage;
import com.draterel.core.storage.MySqlPlayerDataStorage;
import com.draterel.core.storage.PlayerDataStorage;
import com.draterel.core.uikit.KsUiKit;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * DrateRel Core's plugin class: loads the config and the languages, creates
 * the services (NPCs, dialogs, shops, the currency kit, player data) and joins
 * them to the server's lifecycle, events and commands.
 */
public class CorePlugin extends JavaPlugin {

    /** Plugin version; the manifest carries the same value. */
    public static final String VERSION = "1.0.0";

    /**
     * Other classes that ask `Logger.getLogger` for the same name, such as `CoreAPI`, get this
     * same logger; it is also handed to the storage and UI kit.
     */
    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    /**
     * `null` before `setup` and after `shutdown`; `volatile` so a reference written on the setup
     * thread is seen by readers on other threads.
     */
    private static volatile CorePlugin instance;

    /**
     * Filled in `setup`, or lazily by `getCoreConfig` if that is asked first.
     */
    private CoreConfig coreConfig;
    private PlayerDataStorage playerDataStorage;
    /**
     * Set to true only after `MySqlPlayerDataStorage.open` returned; it stays false on the file
     * fallback.
     */
    private boolean mysqlStorageActive;
    private CitizenService citizenService;
    private DialogService dialogService;
    private ShopService shopService;

    /** Online players' entities, keyed by UUID; filled on connect, emptied on disconnect. */
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();

    /**
     * The handle returned by `registerInbound`, kept only so `shutdown` can deregister that exact
     * filter; nulled afterwards so a second `shutdown` skips it.
     */
    private PacketFilter dialogClickFilter;

    public CorePlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    public static CorePlugin getInstance() {
        return instance;
    }

    @Override
    protected void setup() {
        // Set before any service is built, so a `getInstance` call made during `setup` already
        // returns this plugin.
        instance = this;

        // Loaded first because the language, the storage type and the MySQL settings read below
        // all come from it.
        coreConfig = CoreConfig.load(getDataDirectory());
        CoreI18n.getInstance().load(coreConfig.getLanguage(), getDataDirectory());
        KsUiKit.register(LOGGER);

        // ── Player data storage: MySQL when configured and reachable, otherwise JSON files
        if ("mysql".equalsIgnoreCase(coreConfig.getStorageType())) {
            CoreConfig.MysqlConfig db = coreConfig.getStorageConfig().mysql;
            try {
                // An unreachable database throws `SQLException`. The field then stays `null` and
                // the flag stays false, so the null check below switches to files. Other exception
                // types are not caught here.
                playerDataStorage = MySqlPlayerDataStorage.open(db.host, db.port, db.database, db.user, db.password, LOGGER);
                mysqlStorageActive = true;
                LOGGER.info("[Core] Player data: MySQL at " + db.host + ":" + db.port + "/" + db.database);
            } catch (SQLException e) {
                LOGGER.warning("[Core] MySQL at " + db.host + ":" + db.port + " cannot be reached ("
                        + e.getMessage() + "); player data is kept in files for this run");
            }
        }
        // Reached both when the storage type is not "mysql" and when opening MySQL failed.
        if (playerDataStorage == null) {
            playerDataStorage = new JsonFilePlayerDataStorage(getDataDirectory(), LOGGER);
        }

        // Called only so the bridge's singleton exists before the currency kit is set up; the
        // returned object is not kept.
        ExternalEconomyBridge.getInstance();
        CoreKronen.setup(this);

        // ── Services ──────────────────────────────────────────────────────────
        citizenService = new CitizenService(this);
        // The dialog service comes after the built-in actions below, which its load check needs.
        shopService = new ShopService(getDataDirectory(), playerDataStorage);
        // The method references bind to the service objects created just above, so a hub reload
        // acts on these instances.
        ModMenuRegistry.register(HubMods.CORE_NPCS, "NPCs", "Core's NPC files", null, citizenService::reloadAllWorlds);
        ModMenuRegistry.register(HubMods.CORE_SHOPS, "Shops", "Core's shop files", null, shopService::reload);
        // `CoreKronen.get()` is evaluated when this reference is made, binding the reload to the
        // kit that `CoreKronen.setup` created above.
        ModMenuRegistry.register(HubMods.CORE_KRONEN, "Crowns", "The currency's config.json", null, CoreKronen.get()::reloadConfig);
        new ItemUpdateService(); // sets the service's singleton

        BuiltinActions.registerAll();
        BuiltinActions.registerCoreWindows();
        // The supplier reads the field each time it is called instead of holding the storage
        // object itself.
        dialogService = new DialogService(getDataDirectory(), () -> playerDataStorage);

        // Inbound packets reach the dialog service through this filter from here on, until
        // `shutdown` deregisters it.
        dialogClickFilter = PacketAdapters.registerInbound(new DialogClickPacketFilter(dialogService));
        CitizenNametagFilter.register();
        HudVisibilityService.setup();

        KsSettings.setup(this);

        getCommandRegistry().registerCommand(new KsLangCommand());
        getCommandRegistry().registerCommand(new ItemUpdateCommand());
        getCommandRegistry().registerCommand(new CoreAdminCommand(this));
        getCommandRegistry().registerCommand(new CitizenCommand(this));
        getCommandRegistry().registerCommand(new ShopCommand(shopService));

        // Connect and disconnect keep the player cache and the per-player state of the modules in
        // step.
        getEventRegistry().registerGlobal(PlayerConnectEvent.class, this::onPlayerConnect);
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
        // The currency kit boots on the server's boot event, after `setup`; the null check covers
        // a kit that `get()` does not return.
        getEventRegistry().registerGlobal(BootEvent.class, event -> {
            CoreKronen ck = CoreKronen.get();
            if (ck != null) {
                ck.boot();
            }
        });

        LOGGER.info("[Core] DrateRel Core " + VERSION + " set up");
    }

    @Override
    protected void start() {
        // The currency kit starts before the NPC service; each is skipped when absent.
        CoreKronen ck = CoreKronen.get();
        if (ck != null) {
            ck.start();
        }
        if (citizenService != null) {
            citizenService.start();
        }
    }

    @Override
    protected void shutdown() {
        // Global hooks (languages, nametag filter, dialog packet filter, HUD) come off first, then
        // the services, then the currency kit. Storage is last, after the shop and dialog services
        // that were given it.
        KsLanguage.shutdown();
        CitizenNametagFilter.unregister();
        if (dialogClickFilter != null) {
            PacketAdapters.deregisterInbound(dialogClickFilter);
            dialogClickFilter = null;
        }
        HudVisibilityService.shutdown();
        if (citizenService != null) {
            citizenService.shutdown();
        }
        if (shopService != null) {
            shopService.shutdown();
        }
        if (dialogService != null) {
            dialogService.shutdown();
        }
        CoreKronen ck = CoreKronen.get();
        if (ck != null) {
            ck.shutdown();
        }
        if (playerDataStorage != null) {
            playerDataStorage.shutdown();
        }
        players.clear();
        // Cleared only while it still points to this object, so an instance set by a newer `setup`
        // is not wiped.
        if (instance == this) {
            instance = null;
        }
    }

    // ── Player cache and per-player cleanup ─────────────────────────────────

    private void onPlayerConnect(PlayerConnectEvent event) {
        // A `null` ref ends handling at once. A `null` entity only skips the cache; the currency
        // kit and the dialog prefetch still run.
        PlayerRef ref = event.getPlayerRef();
        Player player = event.getPlayer();
        if (ref == null) {
            return;
        }
        if (player != null) {
            players.put(ref.getUuid(), player);
        }
        CoreKronen ck = CoreKronen.get();
        if (ck != null) {
            ck.playerConnected(ref);
        }
        if (dialogService != null) {
            dialogService.prefetch(ref.getUuid());
        }
    }

    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        PlayerRef ref = event.getPlayerRef();
        if (ref == null) {
            return;
        }
        // Every module drops its per-player state for this UUID; the order among them carries no
        // dependency except for the shop's save-then-clear.
        UUID id = ref.getUuid();
        players.remove(id);
        AdminDrafts.clearPlayer(id);
        ToastLane.shared().forget(id);
        CitizenNametagFilter.clearViewer(id);
        HudVisibilityService.clear(id);
        if (dialogService != null) {
            dialogService.clearPlayer(id);
        }
        if (shopService != null) {
            // Saved before `clearPlayer`, so the player's shop data is written while it is still
            // held in memory.
            shopService.savePlayerData(id);
            shopService.clearPlayer(id);
        }
        CoreKronen ck = CoreKronen.get();
        if (ck != null) {
            ck.playerDisconnected(id);
        }
    }

    /** The cached entity of an online player, or {@code null}. */
    public Player getPlayer(UUID uuid) {
        // A `null` UUID is answered directly, because `ConcurrentHashMap.get` throws on a `null`
        // key.
        return uuid == null ? null : players.get(uuid);
    }

    /** Snapshot of the cached entities of all online players. */
    public Collection<Player> getOnlinePlayers() {
        // `List.copyOf` gives an unmodifiable copy; `ConcurrentHashMap` never holds `null` values,
        // so the copy cannot fail on one.
        return List.copyOf(players.values());
    }

    // ── Services ────────────────────────────────────────────────────────────

    /** The loaded config; never {@code null} once set up. */
    public CoreConfig getCoreConfig() {
        // Loads from the data directory if asked before `setup` has set the field; afterwards the
        // value from `setup` is returned.
        if (coreConfig == null) {
            coreConfig = CoreConfig.load(getDataDirectory());
        }
        return coreConfig;
    }

    /** The NPC service, or {@code null} while the NPC module is off. */
    public CitizenService getCitizenService() {
        return citizenService;
    }

    /** The dialog service, or {@code null} while the dialog module is off. */
    public DialogService getDialogService() {
        return dialogService;
    }

    /** The shop service, or {@code null} while the shop module is off. */
    public ShopService getShopService() {
        return shopService;
    }

    public PlayerDataStorage getPlayerDataStorage() {
        return playerDataStorage;
    }

    /** Whether player data goes to MySQL (configured and reachable) rather than files. */
    public boolean isMySQLStorageActive() {
        return mysqlStorageActive;
    }

    /**
     * The web editor's service. The web editor is not part of this build, so
     * none runs; the flag for the next start is kept in {@link CoreConfig}.
     */
    public Object getWebEditorService() {
        return null;
    }
}
