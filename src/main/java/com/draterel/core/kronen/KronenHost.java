package com.draterel.core.kronen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * What the carrier lends to the kit: asked only where kit code cannot know the host, and implemented per
 * carrier.
 */
public interface KronenHost {

    /** The carrier's id, stamped into what it owns. */
    String carrierId();

    /** The carrier's priority among carriers of the kit. */
    int carrierPriority();

    /** The kit's own folder. */
    Path dataFolder();

    Logger logger();

    /** The operating mode of guarded booking - the carrier decides which kind of server it is. */
    KronenStateMachine.Policy policy();

    /** The foreign economy for the startup statement - the carrier knows which plugins are installed. */
    String otherEconomy();

    /** The kit's default language. */
    String serverLanguage();

    /** A player's language, or null when it is not known: fall back to the default. */
    String languageOf(UUID player);

    /** The text under {@code key}, with {@code fallback} for when it is absent. */
    String text(String key, String fallback);

    boolean isOnline(UUID player);

    /** uuid → name for the currently online players. */
    Map<UUID, String> onlinePlayers();

    /** Sends text to the player through the host's messaging system. */
    void tell(UUID player, KronenText text);

    /** The plugin that owns the given class loader. */
    String pluginOf(ClassLoader loader);

    /** Whether an enabled plugin carries {@code name} (case-insensitive). */
    default boolean pluginLoaded(String name) {
        // A missing plugin manager or a null name answers false.
        PluginManager manager = PluginManager.get();
        if (manager == null || name == null) {
            return false;
        }
        for (PluginBase plugin : manager.getPlugins()) {
            // Only enabled plugins count. The identifier name is compared ignoring case.
            if (plugin.isEnabled() && name.equalsIgnoreCase(plugin.getIdentifier().getName())) {
                return true;
            }
        }
        return false;
    }

    /** Millisecond clock for the booking path. Default: the system clock. */
    default long now() {
        return System.currentTimeMillis();
    }

    /** Whether the online player holds {@code node} - false when the player is not found. */
    default boolean hasPermission(UUID player, String node) {
        Universe universe = Universe.get();
        // With no universe, or a null player, no lookup happens and the answer is false.
        PlayerRef ref = universe != null && player != null ? universe.getPlayer(player) : null;
        return ref != null && ref.hasPermission(node, false);
    }

    /** Whether the host has its own page for {@code hubKey}. Default: none. */
    default boolean hasHubPage(String hubKey) {
        // Matches openHubPage's default: no page, and nothing opens.
        return false;
    }

    /** Asks the host's own UI to open the page for {@code hubKey}. Default: nothing opens. */
    default boolean openHubPage(String hubKey,
                                Player player,
                                PlayerRef playerRef,
                                Ref<EntityStore> ref,
                                Store<EntityStore> store) {
        return false;
    }

    /** The row a charge notification claims for this player. Default: a fixed row. */
    default int claimToastRow(UUID player, int height, long durationMs, long nowMs) {
        // The default ignores every argument and always answers the same row. Its counterpart
        // releaseToastRow therefore has nothing to give back.
        return 68;
    }

    /** Gives the player's claimed notification row back - a no-op where nothing is claimed. */
    default void releaseToastRow(UUID player) {
    }

    /** The target for a ledger-to-ledger migration. Null by default: no migration target. */
    default KronenMigration.Target migrationTarget() {
        // Callers must treat null as "migration not offered".
        return null;
    }
}
