package com.draterel.core.citizen.text;

import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.protocol.EntityUpdate;
import com.hypixel.hytale.protocol.NameplateUpdate;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.entities.EntityUpdates;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.registry.ModMenuRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Per-player name tags: rewrite the nameplate of a citizen for each viewer,
 * on the way out.
 *
 * <p>Every {@link EntityUpdates} sent to a viewer passes through an outbound
 * {@link PacketAdapters} filter. For each citizen the world id, network id and
 * the exact nameplate text the server set are remembered; a nameplate update
 * matching both network id and text is replaced with the nametag in the
 * viewer's language.</p>
 *
 * <p>If the rewrite ever fails, the filter turns itself off and everyone sees
 * the server language.</p>
 */
public final class CitizenNametagFilter {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizens");

    /**
     * Network ids are looked up per world, so the same id in two worlds gives two keys.
     */
    record TagKey(UUID world, int networkId) {}

    /** The citizen and the nameplate text the server set for it. */
    private record Tag(String citizenId, String text) {}

    /**
     * Kept in step with KEY_OF by rememberServerText and forget, which give each citizen at most
     * one tag.
     */
    private static final Map<TagKey, Tag> TAGS = new ConcurrentHashMap<>();

    /** Citizen id to {@link #TAGS} key, the inverse of the map above. */
    private static final Map<String, TagKey> KEY_OF = new ConcurrentHashMap<>();

    /** How long a viewer's language is cached, in milliseconds. */
    private static final long LANGUAGE_CACHE_MS = 5_000;

    /**
     * until is an absolute wall-clock time in milliseconds.
     */
    private record CachedLanguage(String language, long until) {}

    private static final Map<UUID, CachedLanguage> VIEWER_LANGUAGES = new ConcurrentHashMap<>();

    private static volatile PacketFilter registered;
    /**
     * Once set, it stays set. Nothing here clears it, not even unregister.
     */
    private static volatile boolean broken;

    private CitizenNametagFilter() {
    }

    /**
     * A player's language change drops the cached language and resends the
     * name tags of the player's world, so tags already on screen follow it.
     */
    private static final CoreAPI.LanguageChangeListener PLAYER_LANGUAGE = (playerRef, playerId) -> {
        // The cached language is dropped before the resend, so the resend reads the new language
        // instead of one cached for up to 5 s.
        if (playerId != null) VIEWER_LANGUAGES.remove(playerId);
        CitizenService service = CitizenService.getInstance();
        if (service == null || playerRef == null) return;
        try {
            Universe universe = Universe.get();
            UUID worldId = playerRef.getWorldUuid();
            if (universe == null || worldId == null) return;
            service.resendNametags(universe.getWorld(worldId));
        } catch (Exception | LinkageError e) {
            LOGGER.fine("Could not resend NPC name tags after a language change: " + e.getMessage());
        }
    };

    /** Key of the server language listener in the mod menu registry. */
    private static final String LANGUAGE_LISTENER_KEY = "core-citizen-nametags";

    public static synchronized void register() {
        // Calling it again is a no-op. Synchronized with unregister so the two cannot interleave.
        if (registered != null) return;
        try {
            registered = PacketAdapters.registerOutbound(CitizenNametagFilter::onOutbound);
            CoreAPI.addLanguageChangeListener(PLAYER_LANGUAGE);
            // A server language change refreshes every citizen's name tag.
            ModMenuRegistry.addLanguageChangeListener(
                    LANGUAGE_LISTENER_KEY, language -> {
                        CitizenService service = CitizenService.getInstance();
                        if (service != null) service.refreshAllNametags();
                    });
        } catch (Exception | LinkageError e) {
            // Without it everyone reads the server language.
            LOGGER.warning("Per-player NPC name tags unavailable, everyone reads the server language: " + e);
        }
    }

    public static synchronized void unregister() {
        PacketFilter filter = registered;
        registered = null;
        // With TAGS empty, onOutbound returns at its first check even if deregistration below
        // fails.
        TAGS.clear();
        KEY_OF.clear();
        VIEWER_LANGUAGES.clear();
        try {
            CoreAPI.removeLanguageChangeListener(PLAYER_LANGUAGE);
            ModMenuRegistry.unregisterAll(LANGUAGE_LISTENER_KEY);
        } catch (Exception | LinkageError e) {
            LOGGER.fine("Could not remove the NPC name tag language listeners: " + e.getMessage());
        }
        // The listeners above are removed even when no filter was ever registered.
        if (filter == null) return;
        try {
            PacketAdapters.deregisterOutbound(filter);
        } catch (Exception | LinkageError e) {
            LOGGER.fine("Could not remove the NPC name tag filter: " + e.getMessage());
        }
    }

    /**
     * Remember the nametag text the server set for a citizen, so the outbound
     * pass can rewrite it per viewer. Any earlier tag of the citizen is dropped;
     * an empty text, missing world or zero network id leaves none.
     */
    public static void rememberServerText(String citizenId, UUID worldUuid,
                                          int networkId, String text) {
        if (citizenId == null) return;
        // Forgotten first, so a citizen whose world or network id changed does not keep its old
        // key.
        forget(citizenId);
        if (text == null || text.isEmpty() || worldUuid == null || networkId == 0) return;
        TagKey key = new TagKey(worldUuid, networkId);
        TAGS.put(key, new Tag(citizenId, text));
        KEY_OF.put(citizenId, key);
    }

    /** Stop rewriting a citizen's name tag. */
    public static void forget(String citizenId) {
        if (citizenId == null) return;
        TagKey key = KEY_OF.remove(citizenId);
        if (key != null) {
            // Only remove the tag if it still belongs to this citizen.
            TAGS.computeIfPresent(key, (k, tag) -> citizenId.equals(tag.citizenId()) ? null : tag);
        }
    }

    /** Forget a viewer's cached language. */
    public static void clearViewer(UUID playerId) {
        if (playerId != null) VIEWER_LANGUAGES.remove(playerId);
    }

    private static boolean onOutbound(PlayerRef viewer, Packet packet) {
        // The cheapest checks come first, since this runs for every outbound packet.
        if (broken || TAGS.isEmpty() || !(packet instanceof EntityUpdates updates)
                || updates.updates == null) {
            return false;
        }
        try {
            // A viewer without a world gets no rewrite.
            UUID world = viewer != null ? viewer.getWorldUuid() : null;
            if (world != null) {
                rewrite(updates, world, () -> languageOf(viewer));
            }
        } catch (Exception | LinkageError e) {
            // Fail soft: turn the rewrite off for good.
            broken = true;
            LOGGER.warning("Per-player NPC name tags turned off after an error, "
                    + "everyone reads the server language: " + e);
        }
        // The packet is always passed on; the rewrite edits it in place.
        return false;
    }

    /**
     * Rewrite every recognised citizen nameplate in {@code updates} for one
     * viewer by replacing its component slot.
     */
    static void rewrite(EntityUpdates updates, UUID viewerWorld,
                        Supplier<String> viewerLanguage) {
        String language = null;
        for (EntityUpdate entity : updates.updates) {
            if (entity == null || entity.updates == null) continue;
            ComponentUpdate[] components = entity.updates;
            for (int i = 0; i < components.length; i++) {
                ComponentUpdate update = components[i];
                if (!(update instanceof NameplateUpdate nameplate) || nameplate.text == null) continue;

                CitizenData citizen = citizenFor(viewerWorld, entity.networkId, nameplate.text);
                if (citizen == null) continue;

                // Resolve the language only once a citizen's plate is found.
                if (language == null) {
                    language = viewerLanguage.get();
                }
                String text = CitizenNames.nametag(citizen, language);
                // An empty result, or text equal to what the server set, leaves the slot as it is.
                if (text.isEmpty() || text.equals(nameplate.text)) continue;
                // A new component; the existing one is not mutated.
                components[i] = new NameplateUpdate(text);
            }
        }
    }

    private static CitizenData citizenFor(UUID world, int networkId, String text) {
        // Zero network ids are never recorded, so they never match.
        if (networkId == 0) return null;
        Tag tag = TAGS.get(new TagKey(world, networkId));
        // Only the exact text the server set is rewritten. Any other nameplate on the same entity
        // passes through unchanged.
        if (tag == null || !text.equals(tag.text())) return null;
        CitizenService service = CitizenService.getInstance();
        CitizenData c = service != null ? service.getCitizen(tag.citizenId()) : null;
        // A hidden nametag, or a network id that no longer matches the citizen, is left untouched.
        return c != null && !c.hideNametag && c.cachedNetworkId == networkId ? c : null;
    }

    /**
     * The language this viewer reads, cached per viewer for
     * {@link #LANGUAGE_CACHE_MS}; the server language when none is known.
     */
    private static String languageOf(PlayerRef viewer) {
        UUID id = viewer != null ? viewer.getUuid() : null;
        long now = System.currentTimeMillis();
        if (id != null) {
            CachedLanguage cached = VIEWER_LANGUAGES.get(id);
            // Example: a language cached at 1_000 ms is reused until 6_000 ms.
            if (cached != null && cached.until() > now) return cached.language();
        }
        String lang;
        try {
            lang = viewer != null ? KsLanguage.effective(viewer) : null;
        } catch (Exception | LinkageError ignored) {
            // On failure the server language is used, and it is cached for the full 5 s like any
            // other.
            lang = null;
        }
        if (lang == null) lang = KsLanguage.getServerLanguage();
        if (id != null) VIEWER_LANGUAGES.put(id, new CachedLanguage(lang, now + LANGUAGE_CACHE_MS));
        return lang;
    }

}
