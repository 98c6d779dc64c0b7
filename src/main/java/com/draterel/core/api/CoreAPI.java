package com.draterel.core.api;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.CorePlugin;
import com.draterel.core.config.CoreConfig;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.kslang.KsLang;
import com.draterel.core.showcase.ShowcaseTexts;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Static entry points of DrateRel Core for its own parts and for other mods:
 * showcase mode and its write guard, the languages, and the language-change
 * listeners.
 */
public final class CoreAPI {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    /** The permission of a real admin. */
    private static final String ADMIN_PERMISSION = "ks.admin";

    /** Called on the player's world thread after the player's language changed. */
    @FunctionalInterface
    public interface LanguageChangeListener {
        void onLanguageChanged(PlayerRef playerRef, UUID playerId);
    }

    /**
     * Copy-on-write: notifyLanguageChanged iterates a snapshot, so listeners may add or remove
     * listeners while being notified.
     */
    private static final List<LanguageChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    private CoreAPI() {
    }

    // ── Showcase mode ───────────────────────────────────────────────────────

    /** Whether the server runs as a showcase: everyone may look, only real admins write. */
    public static boolean isShowcaseMode() {
        CoreConfig config = config();
        // With no plugin running there is no config and showcase mode reads as off, so nothing is
        // blocked.
        return config != null && config.isShowcaseMode();
    }

    /** Whether the player holds the admin permission itself. */
    public static boolean isRealAdmin(PlayerRef playerRef) {
        // A null player is never an admin, so in showcase mode it is blocked.
        return playerRef != null && playerRef.hasPermission(ADMIN_PERMISSION);
    }

    /** Whether showcase mode keeps this player from writing. */
    public static boolean isShowcaseBlocked(PlayerRef playerRef) {
        return isShowcaseMode() && !isRealAdmin(playerRef);
    }

    /**
     * Write guard: {@code true} (blocked) when showcase mode keeps the player
     * from writing, after telling the player so in their language.
     */
    public static boolean showcaseWriteGuard(Player player, PlayerRef playerRef) {
        if (!isShowcaseBlocked(playerRef)) {
            return false;
        }
        // A null player is still reported blocked but gets no message.
        if (playerRef != null) {
            playerRef.sendMessage(Message.raw(ShowcaseTexts.readOnly(playerRef)).color("#FFAA00"));
        }
        return true;
    }

    /** Whether extra log output is switched on. */
    public static boolean isDebug() {
        CoreConfig config = config();
        return config != null && config.isDebug();
    }

    // ── Languages ───────────────────────────────────────────────────────────

    /** The language the player reads; the server language for {@code null}. */
    public static String getPlayerLanguage(PlayerRef playerRef) {
        return playerRef != null ? KsLang.getPlayerLanguage(playerRef) : getServerLanguage();
    }

    /** The server language. */
    public static String getServerLanguage() {
        return CoreI18n.getInstance().getCurrentLanguage();
    }

    public static void addLanguageChangeListener(LanguageChangeListener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void removeLanguageChangeListener(LanguageChangeListener listener) {
        LISTENERS.remove(listener);
    }

    /** Tells every listener that the player's language changed. */
    public static void notifyLanguageChanged(PlayerRef playerRef, UUID playerId) {
        // One failing listener is logged and the rest still run. Only RuntimeException is caught;
        // Errors propagate.
        for (LanguageChangeListener listener : LISTENERS) {
            try {
                listener.onLanguageChanged(playerRef, playerId);
            } catch (RuntimeException e) {
                LOGGER.warning("[Core] Language change listener failed: " + e);
            }
        }
    }

    private static CoreConfig config() {
        CorePlugin plugin = CorePlugin.getInstance();
        // getCoreConfig may load the config from disk when setup has not run yet.
        return plugin != null ? plugin.getCoreConfig() : null;
    }
}
