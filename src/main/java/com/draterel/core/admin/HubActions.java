package com.draterel.core.admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.citizen.CitizenAdminPage;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.NpcViewerPage;
import com.draterel.core.config.CoreConfig;
import com.draterel.core.currency.CoreKronen;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.i18n.LanguageOption;
import com.draterel.core.registry.ModMenuRegistry;
import com.draterel.core.ui.ShopAdminPage;

import java.util.logging.Logger;

/**
 * The admin hub's menu actions: opening the menu's own windows, answering file tiles with a chat
 * instruction, reloading NPC files, toggling the web editor and the language choice. Write actions
 * are logged and gated behind showcase mode and the admin permission.
 */
public final class HubActions {

    /**
     * This node gates every write action through checkWrite and also appears in the denial
     * message.
     */
    public static final String ADMIN_PERMISSION = "ks.admin";

    /** Filter the log for "Admin hub:". */
    private static final Logger LOGGER = Logger.getLogger("DrateRel Core Admin");

    /** Outcome of an action: a chat line plus success vs blocked styling. */
    public record Outcome(String text, boolean ok) {}

    private final CorePlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;

    public HubActions(CorePlugin plugin, Player player, PlayerRef playerRef) {
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
    }

    /** Null when write actions may proceed; otherwise the blocked outcome (showcase / permission). */
    public Outcome checkWrite() {
        // The showcase guard runs first, so a read-only showcase reports "readonly" even to
        // admins.
        if (CoreAPI.showcaseWriteGuard(player, playerRef)) {
            return new Outcome(HubText.t("status.readonly"), false);
        }
        if (!playerRef.hasPermission(ADMIN_PERMISSION)) {
            return new Outcome(HubText.t("status.no_permission", ADMIN_PERMISSION), false);
        }
        // Callers test for null to continue. Any non-null result is returned unchanged as the
        // denial.
        return null;
    }

    /** Opens a configuration tile: our own windows live, file tiles answer with an instruction. */
    public Outcome open(HubModel.Tile tile, String key, Ref<EntityStore> ref, Store<EntityStore> store) {
        if (tile == null) {
            return new Outcome(HubText.t("status.gone"), false);
        }
        String name = HubText.name(tile);
        try {
            // Opening a tile is not a write, so there is no checkWrite here. The core pages and
            // registered openers are reached without the admin permission check.
            return switch (tile.kind()) {
                case CORE_TOOL -> openCoreTool(tile.key(), name, ref, store);
                case WINDOW -> {
                    ModMenuRegistry.ModMenuEntry entry = ModMenuRegistry.getEntry(tile.entryId());
                    if (entry == null || entry.opener() == null) {
                        yield new Outcome(HubText.t("status.gone_named", name), false);
                    }
                    LOGGER.info("Admin hub: " + playerRef.getUsername() + " opens " + entry.id());
                    entry.opener().open(player, playerRef, ref, store);
                    // A null Outcome means no chat line is sent.
                    yield null; // opening pages is its own feedback
                }
                default -> {
                    // "?" stands in when the tile has no folder, so the instruction never says
                    // "null/".
                    String folder = tile.folder() != null ? tile.folder() + "/" : "?";
                    yield new Outcome(HubText.t("status.config", name, folder), true);
                }
            };
        } catch (Exception | LinkageError e) {
            LOGGER.warning("Admin hub could not open " + key + ": " + e.getMessage());
            // String.valueOf turns a null exception message into the text "null".
            return new Outcome(HubText.t("status.open_failed", name, String.valueOf(e.getMessage())), false);
        }
    }

    /** The admin pages Core itself registers (citizens / viewer / shops / the server currency), opened live. */
    private Outcome openCoreTool(String key, String name, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Each break, and any unlisted key, falls through to the "gone" outcome below. A disabled
        // service therefore looks the same as an unknown tool.
        switch (key) {
            case "core:npcs" -> {
                if (plugin.getCitizenService() == null) break;
                player.getPageManager().openCustomPage(ref, store,
                        new CitizenAdminPage(plugin, player, playerRef));
                return null;
            }
            case "core:viewer" -> {
                if (plugin.getCitizenService() == null) break;
                player.getPageManager().openCustomPage(ref, store,
                        new NpcViewerPage(plugin, player, playerRef));
                return null;
            }
            case "core:shops" -> {
                if (plugin.getShopService() == null) break;
                player.getPageManager().openCustomPage(ref, store,
                        new ShopAdminPage(plugin, player, playerRef));
                return null;
            }
            case "core:kronen" -> {
                // The server currency's admin page; openAdmin() returning false is reported as a
                // missing ks.kronen.admin permission.
                CoreKronen kronen = CoreKronen.get();
                if (kronen == null) break;
                LOGGER.info("Admin hub: " + playerRef.getUsername() + " opens the server currency");
                if (kronen.openAdmin(player, playerRef, ref, store)) {
                    return null; // opening the page is its own feedback
                }
                return new Outcome(HubText.t("status.no_permission", "ks.kronen.admin"), false);
            }
        }
        return new Outcome(HubText.t("status.gone_named", name), false);
    }

    /** The Health "locked files" card button: reloads the NPC files and reports whether any stay locked. */
    public Outcome retryLockedFiles() {
        Outcome denied = checkWrite();
        if (denied != null) return denied;
        CitizenService citizens = plugin.getCitizenService();
        // The permission check has already passed. With no citizen service this returns null, so
        // no chat line appears.
        if (citizens == null) return null; // NPC module off — nothing to retry
        LOGGER.info("Admin hub: " + playerRef.getUsername() + " reloads the NPC files");
        citizens.reloadAllWorlds();
        // The locked list is read after the reload, so it shows which files remain locked
        // afterwards.
        return citizens.getLockedFileNames().isEmpty()
                ? new Outcome(HubText.t("status.locked_fixed"), true)
                : new Outcome(HubText.t("h.locked.still"), false);
    }

    /** Flips the web editor flag for the next start and reports if it matches the live state. */
    public Outcome toggleWebEditor() {
        Outcome denied = checkWrite();
        if (denied != null) return denied;
        CoreConfig config = plugin.getCoreConfig();
        boolean next = !config.isWebEditorOnNextStart();
        // If the setter returns false, nothing is logged and the live state is not compared.
        if (!config.setWebEditorOnNextStart(next)) {
            return new Outcome(HubText.t("status.web_failed"), false);
        }
        LOGGER.info("Admin hub: " + playerRef.getUsername() + " set modules.webEditor=" + next
                + " (applies after a restart)");
        boolean running = plugin.getWebEditorService() != null;
        // The flag only takes effect after a restart. When it already matches the running state,
        // the "kept" message is shown instead of on/off.
        if (next == running) {
            return new Outcome(HubText.t(next ? "status.web_kept_on" : "status.web_kept_off"), true);
        }
        return new Outcome(HubText.t(next ? "status.web_on" : "status.web_off"), true);
    }

    /** Switches the language of the whole server. */
    public Outcome setServerLanguage(String code) {
        Outcome denied = checkWrite();
        if (denied != null) return denied;
        LanguageOption lang = find(code);
        if (lang == null) {
            return new Outcome(HubText.t("status.lang_failed"), false);
        }
        KsLanguage.setServerLanguage(lang.code());
        LOGGER.info("Admin hub: " + playerRef.getUsername() + " set the server language to " + lang.code());
        return new Outcome(HubText.t("status.srv_lang", lang.nativeName()), true);
    }

    /** Sets the default player language; {@code auto} clears it. */
    public Outcome setDefaultPlayerLanguage(String code) {
        Outcome denied = checkWrite();
        if (denied != null) return denied;
        // "auto" is tested before find(), so it need not be a supported code. It clears the
        // default by passing null.
        if ("auto".equals(code)) {
            KsLanguage.setDefaultPlayerLanguage(null);
            LOGGER.info("Admin hub: " + playerRef.getUsername() + " set the default player language to automatic");
            return new Outcome(HubText.t("status.pl_lang", HubText.t("l.player.auto")), true);
        }
        LanguageOption lang = find(code);
        if (lang == null) {
            return new Outcome(HubText.t("status.lang_failed"), false);
        }
        KsLanguage.setDefaultPlayerLanguage(lang.code());
        LOGGER.info("Admin hub: " + playerRef.getUsername() + " set the default player language to " + lang.code());
        return new Outcome(HubText.t("status.pl_lang", lang.nativeName()), true);
    }

    /** Toggles whether players may choose their own language. */
    public Outcome togglePlayersMayChoose() {
        Outcome denied = checkWrite();
        if (denied != null) return denied;
        boolean allowed = !KsLanguage.playersMayChoose();
        KsLanguage.setPlayersMayChoose(allowed);
        LOGGER.info("Admin hub: " + playerRef.getUsername() + " set 'players choose their language' to " + allowed);
        return new Outcome(HubText.t(allowed ? "status.choose_on" : "status.choose_off"), true);
    }

    private static LanguageOption find(String code) {
        if (code == null) return null;
        for (LanguageOption o : KsLanguage.supported()) {
            // Matching is exact and case-sensitive against the supported codes.
            if (o.code().equals(code)) return o;
        }
        return null;
    }

    /** One chat line summarising an i18n reload — skips and failures shown separately. */
    public static String reloadSummary(HealthModel.ReloadSummary s) {
        // The ok count is always shown, even when 0. Skipped and failed parts are appended only
        // when nonzero.
        StringBuilder sb = new StringBuilder(HubText.t("status.reloaded", s.ok()));
        if (s.skipped() > 0) sb.append(" · ").append(HubText.t("status.skipped", s.skipped()));
        if (s.failed() > 0) sb.append(" · ").append(HubText.t("status.failed", s.failed()));
        return sb.toString();
    }
}
