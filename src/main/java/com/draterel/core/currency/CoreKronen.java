/*
 * Connects DrateRel Core to the Kronen kit. It answers the kit's host questions: the data folder,
 * logger, policy, languages, online players, chat, hub pages and toast rows. It also exposes the
 * kit's currency to Core's economy bridge as a backend. The constructor fixes the shared folder
 * and builds the kit around this adapter, and setup then wires the bridge, the kit and the plugin
 * registries in a fixed order. Player lifecycle calls are forwarded to the kit only while its
 * state has data, and every money operation goes through kit.currency().
 */
package com.draterel.core.currency;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.admin.HubActions;
import com.draterel.core.admin.HubModel;
import com.draterel.core.admin.HubMods;
import com.draterel.core.api.ToastLane;
import com.draterel.core.economy.ExternalEconomyBridge;
import com.draterel.core.economy.KronenBackend;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.kronen.KronenChat;
import com.draterel.core.kronen.KronenCurrency;
import com.draterel.core.kronen.KronenHost;
import com.draterel.core.kronen.KronenKit;
import com.draterel.core.kronen.KronenMigration;
import com.draterel.core.kronen.KronenState;
import com.draterel.core.kronen.KronenStateMachine;
import com.draterel.core.kronen.KronenText;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * DrateRel Core's adapter towards {@link KronenKit}: it supplies what is
 * Core's own - where files live, the logger, the configured policy, the
 * languages, the players and the hub - and serves the kit's currency as an
 * economy backend.
 */
public final class CoreKronen implements KronenHost, KronenBackend {

    /** Delay between a player connecting and the kit's join handling. */
    static final long JOIN_DELAY_SECONDS = 3;

    /** Owner of the balance toast in the shared {@link ToastLane}. */
    static final String TOAST_OWNER = "kronen";

    /**
     * Group name inserted into hub keys that start with "mod:", so the kit's short keys resolve
     * under Core's own hub group.
     */
    private static final String HUB_GROUP = "draterel";
    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    /**
     * Stays null until setup runs. Volatile, so a thread other than the one that ran setup sees
     * the published adapter.
     */
    private static volatile CoreKronen instance;

    private final CorePlugin plugin;
    private final Path folder;
    private final KronenKit kit;

    /**
     * The plugin and the folder are assigned before the kit is built, so any host call the
     * KronenKit constructor makes back into this adapter already sees them.
     */
    private CoreKronen(CorePlugin plugin) {
        this.plugin = plugin;
        Path own = plugin.getDataDirectory();
        // getParent is null when the data directory has no parent; the shared folder then lands
        // inside Core's own directory. Example: /srv/mods/Core becomes /srv/mods/draterel_kronen.
        Path parent = own.toAbsolutePath().getParent();
        // One folder beside Core's own for the whole family to share.
        this.folder = (parent != null ? parent : own).resolve("draterel_kronen");
        this.kit = new KronenKit(this);
    }

    /**
     * Creates the adapter, attaches it to the economy bridge, sets up the kit
     * and registers the ready event - and, only when the kit owns them, the
     * commands - with the plugin.
     */
    public static CoreKronen setup(CorePlugin plugin) {
        CoreKronen ck = new CoreKronen(plugin);
        // Published before kit.setup, so get() already returns this adapter while the kit sets
        // itself up.
        instance = ck;

        ExternalEconomyBridge bridge = ExternalEconomyBridge.getInstance();
        bridge.attachKronen(ck);
        // The listener is attached before kit.setup, so state changes raised during setup also
        // reach the bridge.
        ck.kit.onStateChange(status -> {
            // A state change caused by shutdown is not passed to the bridge.
            if (!"shutdown".equals(status.reason())) {
                bridge.kronenStateChanged();
            }
        });

        ck.kit.setup();

        plugin.getEventRegistry().registerGlobal(PlayerReadyEvent.class, ck::playerReady);

        // When the kit does not own the commands, neither the player command nor the admin command
        // is registered here.
        if (ck.kit.ownsCommands()) {
            plugin.getCommandRegistry().registerCommand(ck.kit.createCommand());
            plugin.getCommandRegistry().registerCommand(ck.kit.createAdminCommand());
        }

        return ck;
    }

    /** Opens the kit's admin screen for the player. */
    public boolean openAdmin(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        return kit.openAdmin(player, playerRef, ref, store);
    }

    /**
     * Returns null before setup has run.
     */
    public static CoreKronen get() {
        return instance;
    }

    public KronenKit kit() {
        return kit;
    }

    public KronenCurrency currency() {
        return kit.currency();
    }

    public void start() {
        kit.start();
    }

    public void boot() {
        kit.boot();
    }

    public void shutdown() {
        kit.shutdown();
    }

    /** Reads the kit's config.json from the disk again and applies it. */
    public void reloadConfig() {
        kit.reloadConfig();
    }

    /**
     * Forwards a connect to the kit: the connecting notice at once, the join
     * itself deferred by {@link #JOIN_DELAY_SECONDS}.
     */
    public void playerConnected(PlayerRef ref) {
        // Null refs are ignored. While the kit's state holds no data, connects are dropped
        // entirely, and the deferred join is never scheduled.
        if (ref != null && kit.status().state().hasData()) {
            UUID id = ref.getUuid();
            String name = ref.getUsername();
            kit.playerConnecting(id);
            // The id and name are read now, so the delayed join uses them even if the ref changes
            // meanwhile. Exceptions are caught and logged because a scheduled task's exception
            // would otherwise only sit in the unread future.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    kit.playerJoined(id, name);
                } catch (RuntimeException e) {
                    LOGGER.warning("[Kronen] Join handling failed for " + name + ": " + e);
                }
            }, JOIN_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    public void playerDisconnected(UUID id) {
        // Uses the same gate as connects: no leave is reported while the kit holds no data, or for
        // a null id.
        if (id != null && kit.status().state().hasData()) {
            kit.playerLeft(id);
        }
    }

    /** Forwards the ready event to the kit on the player's world thread. */
    void playerReady(PlayerReadyEvent event) {
        try {
            Ref<EntityStore> ref = event.getPlayerRef();
            if (ref == null || !ref.isValid()) {
                return;
            }
            Store<EntityStore> store = ref.getStore();
            // The ready call runs on the player's world thread. Validity is checked again inside
            // because the entity can be removed before the task runs.
            store.getExternalData().getWorld().execute(() -> {
                if (!ref.isValid()) {
                    return;
                }
                PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
                if (player != null) {
                    kit.playerReady(player.getUuid());
                }
            });
        } catch (RuntimeException e) {
            // Failures here are logged at fine only and never reach the event bus.
            LOGGER.fine("[Kronen] Ready handling failed: " + e);
        }
    }

    @Override
    public KronenMigration.Target migrationTarget() {
        // Returns no target when no economy is active or when Kronen itself is the active backend,
        // since there is then nothing else to migrate into. Deposits pass the BigDecimal to the
        // bridge as a double.
        ExternalEconomyBridge bridge = ExternalEconomyBridge.getInstance();
        ExternalEconomyBridge.Backend backend = bridge.getActiveBackend();
        if (backend == ExternalEconomyBridge.Backend.NONE || backend == ExternalEconomyBridge.Backend.KRONEN) {
            return null;
        }
        // The provider name is read once, when the target is created, and is not re-read on later
        // calls.
        String name = bridge.getProviderName();
        return new KronenMigration.Target() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public boolean deposit(UUID account, BigDecimal amount) {
                return bridge.depositOrThrow(account, amount.doubleValue());
            }
        };
    }

    @Override
    public String carrierId() {
        return "core";
    }

    @Override
    public int carrierPriority() {
        return 2;
    }

    @Override
    public Path dataFolder() {
        return folder;
    }

    @Override
    public Logger logger() {
        return LOGGER;
    }

    @Override
    public KronenStateMachine.Policy policy() {
        // A missing Core config counts as "auto", which yields AUTO.
        String provider = plugin.getCoreConfig() != null
                ? plugin.getCoreConfig().getEconomyProvider() : "auto";
        return policyFor(provider);
    }

    /**
     * Maps Core's `economyProvider` setting to the kit's Kronen policy:
     *
     * <ul>
     *   <li><code>auto</code> or unset - {@code AUTO}</li>
     *   <li><code>kronen</code> - {@code FORCE}</li>
     *   <li>any other economy - {@code BLOCKED}</li>
     * </ul>
     */
    static KronenStateMachine.Policy policyFor(String economyProvider) {
        // The comparison is case-sensitive. Example: "Kronen" matches neither branch and gives
        // BLOCKED.
        if (economyProvider == null || "auto".equals(economyProvider)) {
            return KronenStateMachine.Policy.AUTO;
        }
        if ("kronen".equals(economyProvider)) {
            return KronenStateMachine.Policy.FORCE;
        }
        return KronenStateMachine.Policy.BLOCKED;
    }

    @Override
    public String otherEconomy() {
        return ExternalEconomyBridge.getInstance().probeOtherEconomy();
    }

    @Override
    public String serverLanguage() {
        String lang = KsLanguage.getServerLanguage();
        // Falls back to "en-US" when no server language is set.
        return lang != null ? lang : "en-US";
    }

    @Override
    public String languageOf(UUID player) {
        // An offline player, or a lookup that throws, gets the server language instead.
        PlayerRef ref = playerRef(player);
        if (ref != null) {
            try {
                return KsLanguage.effective(ref);
            } catch (RuntimeException e) {
                return serverLanguage();
            }
        }
        return serverLanguage();
    }

    @Override
    public String text(String language, String key) {
        return CoreI18n.getInstance().getExact(language, key);
    }

    @Override
    public boolean isOnline(UUID player) {
        return playerRef(player) != null;
    }

    @Override
    public Map<UUID, String> onlinePlayers() {
        // Insertion order follows the universe's player list. Without a universe the map is empty,
        // not null.
        Map<UUID, String> out = new LinkedHashMap<>();
        Universe universe = Universe.get();
        if (universe != null) {
            for (PlayerRef ref : universe.getPlayers()) {
                out.put(ref.getUuid(), ref.getUsername());
            }
        }
        return out;
    }

    @Override
    public void tell(UUID player, KronenText line) {
        PlayerRef ref = playerRef(player);
        if (ref != null) {
            // Prefixed with the kit's title in the player's language.
            ref.sendMessage(KronenChat.render(kit.title(languageOf(player)) + " \u00B7 ", line));
        }
    }

    @Override
    public String pluginOf(ClassLoader loader) {
        PluginManager manager = PluginManager.get();
        // Matching is by class-loader identity. Null is returned for a missing manager, a null
        // loader, or a loader that belongs to no plugin.
        if (manager == null || loader == null) {
            return null;
        }
        for (PluginBase p : manager.getPlugins()) {
            if (p.getClass().getClassLoader() == loader) {
                // Locale.ROOT, so the name reads the same on any server locale.
                return p.getIdentifier().getName().toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    @Override
    public boolean hasHubPage(String hubKey) {
        HubModel.Tile tile = hubTile(hubKey);
        // A tile without a window counts as no page.
        return tile != null && tile.hasWindow();
    }

    @Override
    public boolean openHubPage(String hubKey, Player player, PlayerRef playerRef,
                               Ref<EntityStore> ref, Store<EntityStore> store) {
        HubModel.Tile tile = hubTile(hubKey);
        if (tile == null || !tile.hasWindow()) {
            return false;
        }
        HubActions.Outcome outcome = new HubActions(plugin, player, playerRef).open(tile, tile.key(), ref, store);
        // HubActions signals success with a null outcome, so any returned Outcome is reported as
        // failure.
        return outcome == null;
    }

    /**
     * The hub tile for the key; a `mod:` key is looked up under the
     * `draterel` group.
     */
    private HubModel.Tile hubTile(String hubKey) {
        if (hubKey == null) {
            return null;
        }
        try {
            // Example: "mod:kronen" becomes "mod:draterel:kronen". Keys without the prefix are
            // looked up unchanged.
            String key = hubKey.startsWith("mod:")
                    ? "mod:" + HUB_GROUP + ":" + hubKey.substring(4)
                    : hubKey;
            return HubMods.collect(plugin).tile(key);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.fine("[Kronen] Admin hub not readable: " + e);
            return null;
        }
    }

    @Override
    public int claimToastRow(UUID player, int height, long durationMs, long nowMs) {
        // Claim and release use the same owner string, which pairs this claim with
        // releaseToastRow.
        return ToastLane.shared().claim(player, TOAST_OWNER, height, durationMs, nowMs);
    }

    @Override
    public void releaseToastRow(UUID player) {
        ToastLane.shared().release(player, TOAST_OWNER);
    }

    private static PlayerRef playerRef(UUID id) {
        Universe universe = Universe.get();
        // Null when there is no universe, the id is null, or the player is not online.
        return universe != null && id != null ? universe.getPlayer(id) : null;
    }

    @Override
    public boolean usable() {
        // Usable as a backend exactly when the kit's current state books transactions.
        return kit.status().state().books();
    }

    @Override
    public boolean switchedOn() {
        // Both are required: enabled in config, and a state other than OFF.
        return kit.config().enabled() && kit.status().state() != KronenState.OFF;
    }

    @Override
    public boolean forced() {
        // All three must hold: enabled, force set in config, and the kit's policy resolved to
        // FORCE.
        return kit.config().enabled()
                && kit.config().force()
                && kit.policy() == KronenStateMachine.Policy.FORCE;
    }

    @Override
    public boolean isOwnProvider(Object economy) {
        return kit.provider().isOwn(economy);
    }

    @Override
    public double balance(UUID player) {
        return kit.currency().balance(player);
    }

    @Override
    public boolean has(UUID player, double amount) {
        return kit.currency().has(player, amount);
    }

    @Override
    public boolean deposit(UUID player, double amount, String source, String reason) {
        return kit.currency().deposit(player, amount, source, reason);
    }

    @Override
    public boolean withdraw(UUID player, double amount, String source, String reason) {
        return kit.currency().withdraw(player, amount, source, reason);
    }

    @Override
    public String format(double amount) {
        // Amounts are formatted in the server language, not in a player's language, because no
        // player is known here.
        return kit.currency().format(amount, serverLanguage());
    }

    @Override
    public String currencyName() {
        // An amount of 2 picks the plural form.
        return kit.currency().name(2.0, serverLanguage());
    }

    @Override
    public List<String> currencyNames() {
        // "kronen" plus every configured name form of every language.
        List<String> names = new ArrayList<>();
        // Nothing removes duplicates, so a form shared by several languages appears once per
        // occurrence.
        names.add("kronen");
        for (Map<String, String> forms : kit.config().names().values()) {
            names.addAll(forms.values());
        }
        return names;
    }

    @Override
    public String providerName() {
        return "DrateRel Kronen";
    }
}
