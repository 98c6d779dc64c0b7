package com.draterel.core.settings;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.i18n.KsLanguage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Public entry point of KyuubiCore's shared settings UI.
 *
 * <p>A consuming mod registers its {@link SettingsSection} with
 * {@link #register} and removes it again with {@link #unregister}. The
 * {@code /kssettings [modId]} command is installed by {@link #setup(JavaPlugin)}.</p>
 */
public final class KsSettings {

    /**
     * Same logger name as SettingAccess, so both classes write to one logger.
     */
    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    /** Base command. {@code /kssettings} opens the entry page, a modId opens that mod. */
    public static final String COMMAND = "kssettings";

    /** Gate for the page. Default-open. */
    public static final String PERMISSION = "ks.core.user.settings";

    /** System property announcing the settings command. */
    private static final String COMMAND_PROPERTY = "draterel.settings.command";

    /** Registered sections keyed by {@code modId}; {@link #sections()} sorts on demand. */
    private static final Map<String, SettingsSection> SECTIONS = new ConcurrentHashMap<>();

    private KsSettings() {
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    /**
     * Initializes the languages and registers {@code /kssettings}.
     *
     * @param plugin the KyuubiCore plugin instance
     */
    public static void setup(JavaPlugin plugin) {
        // Runs before the guarded block, so languages are initialized even when command
        // registration fails.
        KsLanguage.init();
        try {
            plugin.getCommandRegistry().registerCommand(new SettingsCommand());
            // Set only after registerCommand returned, so the property is present only when the
            // command exists.
            System.setProperty(COMMAND_PROPERTY, "/" + COMMAND);
        } catch (Exception e) {
            // Logged and swallowed. setup never throws, and the command property stays unset.
            LOGGER.warning("[Core] Failed to register /" + COMMAND + ": " + e.getMessage());
        }
    }

    // ── Registry (consumer API) ─────────────────────────────────────────────

    /**
     * Adds or replaces (by {@code modId}) one mod's settings section.
     * Sections without a {@code modId} and a reserved {@code modId} (one
     * containing {@code |}, or {@code "language"}, the built-in entry page) are
     * rejected with a warning, never thrown.
     */
    public static void register(SettingsSection section) {
        // Null sections and null or blank modIds are dropped with a warning rather than an
        // exception.
        if (section == null || section.modId() == null || section.modId().isBlank()) {
            LOGGER.warning("[Core] Ignored a settings section without modId");
            return;
        }
        // '|' is the separator of page action tokens. "language" is compared trimmed and ignoring
        // case, so " Language " is rejected too.
        if (section.modId().indexOf('|') >= 0
                || SettingsModel.PAGE_LANGUAGE.equalsIgnoreCase(section.modId().trim())) {
            LOGGER.warning("[Core] Ignored settings section with reserved modId '" + section.modId() + "'");
            return;
        }
        // Keyed by the modId exactly as given, so "Foo" and "foo" are separate entries. A repeated
        // modId replaces the earlier section.
        SECTIONS.put(section.modId(), section);
    }

    /** Removes a consumer section. Unknown ids are ignored. */
    public static void unregister(String modId) {
        if (modId != null) {
            // Exact, case-sensitive key match.
            SECTIONS.remove(modId);
        }
    }

    // ── Snapshot ────────────────────────────────────────────────────────────

    /**
     * Immutable snapshot of the current sections, ordered by
     * {@link SettingsSection#order()} then {@code modId}.
     */
    public static List<SettingsSection> sections() {
        // Sorted on every call. A section registered concurrently may or may not appear, because
        // map iteration is weakly consistent.
        return SettingsModel.sorted(SECTIONS.values());
    }

    /** The registered section, or {@code null} when unknown. */
    public static SettingsSection section(String modId) {
        // ConcurrentHashMap.get throws on a null key, hence the guard. The lookup is exact and
        // case-sensitive.
        return modId == null ? null : SECTIONS.get(modId);
    }

    // ── Opening and access ──────────────────────────────────────────────────

    /**
     * Opens the settings page for one player, optionally straight on a mod
     * section. Gated by {@link #PERMISSION}.
     *
     * @param page {@code null} opens the entry menu, otherwise the requested
     *             {@code modId}
     */
    public static void open(
            Player player,
            PlayerRef playerRef,
            Ref<EntityStore> ref,
            Store<EntityStore> store,
            String page
    ) {
        // Missing handles make this a silent no-op, with no message to the player.
        if (player == null || playerRef == null || ref == null || store == null) {
            return;
        }
        // mayOpen has already told a refused player why.
        if (!mayOpen(playerRef)) {
            return;
        }
        // page is handed over as given: null, or the raw requested id.
        player.getPageManager().openCustomPage(ref, store, new SettingsPage(playerRef, page));
    }

    /**
     * Whether the viewer may open the settings page, notifying them otherwise.
     */
    public static boolean mayOpen(PlayerRef playerRef) {
        if (playerRef == null) {
            return false;
        }
        if (playerRef.hasPermission(PERMISSION, true)) {
            return true;
        }
        // The text is looked up inside the consumer, so CoreI18n resolves it under whichever
        // context runs it.
        java.util.function.Consumer<PlayerRef> refuse = ref ->
                ref.sendMessage(Message.raw(
                        CoreI18n.getInstance().get("settings.cmd.no_permission")
                ).color("#FF5555"));
        // Reuse the current i18n context when it already belongs to this player.
        if (I18nContext.getPlayerRef() == playerRef) {
            // Identity comparison: only the very same PlayerRef object counts as already in
            // context.
            refuse.accept(playerRef);
        } else {
            I18nContext.run(playerRef, () -> refuse.accept(playerRef));
        }
        return false;
    }
}
