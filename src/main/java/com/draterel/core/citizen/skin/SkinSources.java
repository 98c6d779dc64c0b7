package com.draterel.core.citizen.skin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.CitizenSkinManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Where the customizer's templates come from: players near the admin, a player by name, other
 * NPCs and the admin's recent looks. Every world touch here can fail and returns {@code null}
 * or an empty list instead of throwing onto the render path.
 */
public final class SkinSources {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Skin Customizer");

    private SkinSources() {
    }

    /** A player in the admin's world, with the distance to the admin; {@code self} marks the admin. */
    public record Nearby(PlayerRef ref, boolean self, double distance) {
    }

    /**
     * The players in the admin's world, the admin first, then by distance, at most {@code max}.
     * Runs on the admin's world thread.
     */
    public static List<Nearby> nearby(Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef me, int max) {
        List<Nearby> out = new ArrayList<>();
        try {
            // Bad input gives an empty list before any world access.
            if (store == null || ref == null || !ref.isValid() || me == null) return out;
            World world = store.getExternalData().getWorld();
            double[] mine = position(store, ref);
            for (PlayerRef p : world.getPlayerRefs()) {
                Ref<EntityStore> other = p.getReference();
                if (other == null || !other.isValid()) continue;
                boolean self = p.getUuid().equals(me.getUuid());
                // All these players are in the admin's world, so their refs are read from the same
                // store.
                double[] pos = self ? mine : position(store, other);
                double d = mine != null && pos != null
                        ? Math.sqrt(square(mine[0] - pos[0]) + square(mine[1] - pos[1]) + square(mine[2] - pos[2]))
                        : Double.MAX_VALUE;
                out.add(new Nearby(p, self, self ? 0 : d));
            }
        } catch (Exception e) {
            LOGGER.fine("[SkinCustomizer] Nearby players unavailable: " + e.getMessage());
        }
        // Sorted outside the try, so a list cut short by a failure is still ordered and capped.
        // false sorts first, which puts the admin at the front.
        out.sort(Comparator.comparing((Nearby n) -> !n.self()).thenComparingDouble(Nearby::distance));
        // Copied so the caller doesn't hold a view backed by the whole list.
        return out.size() > max ? List.copyOf(out.subList(0, max)) : out;
    }

    private static double[] position(Store<EntityStore> store, Ref<EntityStore> ref) {
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        return t != null && t.getPosition() != null
                ? new double[] {t.getPosition().x, t.getPosition().y, t.getPosition().z} : null;
    }

    private static double square(double v) {
        return v * v;
    }

    /** The online player with this name (case-insensitive), or {@code null}. */
    public static PlayerRef onlineByName(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            for (PlayerRef p : Universe.get().getPlayers()) {
                // Only the searched name is trimmed, not the username.
                if (name.trim().equalsIgnoreCase(p.getUsername())) return p;
            }
        } catch (Exception e) {
            LOGGER.fine("[SkinCustomizer] Player list unavailable: " + e.getMessage());
        }
        return null;
    }

    /** Whether the player is in {@code world} right now. */
    public static boolean sameWorld(PlayerRef player, World world) {
        if (player == null || world == null) return false;
        try {
            // Compared by identity: same World instance, not an equal one.
            return Universe.get().getWorld(player.getWorldUuid()) == world;
        } catch (Exception e) {
            return false;
        }
    }

    /** The skin a player wears, read off the entity; call on the player's world thread. */
    public static PlayerSkin liveSkin(PlayerRef player) {
        Ref<EntityStore> ref = player != null ? player.getReference() : null;
        // The store is taken from the ref itself, so this reads the player's own world.
        return ref != null ? liveSkinOfRef(ref, ref.getStore()) : null;
    }

    /** The skin worn by the entity behind {@code ref}, as a copy, or {@code null}. */
    public static PlayerSkin liveSkinOfRef(Ref<EntityStore> ref, Store<EntityStore> store) {
        try {
            if (ref == null || store == null || !ref.isValid()) return null;
            PlayerSkinComponent c = store.getComponent(ref, PlayerSkinComponent.getComponentType());
            // A copy, so edits to it never reach the live entity.
            return c != null && c.getPlayerSkin() != null ? new PlayerSkin(c.getPlayerSkin()) : null;
        } catch (Exception e) {
            LOGGER.fine("[SkinCustomizer] Live skin unreadable: " + e.getMessage());
            return null;
        }
    }

    /**
     * The other NPCs whose look can be taken over: player models with an own look or a cached
     * username skin, sorted by name. {@code excludeId} is the NPC being edited.
     */
    public static List<CitizenData> npcSources(CitizenService svc, String excludeId) {
        List<CitizenData> out = new ArrayList<>();
        if (svc == null) return out;
        for (CitizenData c : svc.getAllCitizens()) {
            // Skips the NPC being edited, entries without an id and non-player models.
            if (c == null || c.id == null || c.id.equals(excludeId) || !c.isPlayerModel) continue;
            if (citizenSkin(c, svc) != null) out.add(c);
        }
        Collator collator = Collator.getInstance(Locale.ROOT);
        // SECONDARY strength ignores case but not accents. "anna" and "Anna" tie, and the id
        // breaks the tie so the order stays stable.
        collator.setStrength(Collator.SECONDARY);
        out.sort(Comparator.comparing(SkinSources::displayName, collator).thenComparing(c -> c.id));
        return out;
    }

    /** An NPC's look: its own skin, else its username's cached skin, else {@code null}. */
    public static PlayerSkin citizenSkin(CitizenData c, CitizenService svc) {
        if (c == null) return null;
        // Its own skin wins over a username skin.
        if (c.customSkin != null) return new PlayerSkin(c.customSkin);
        CitizenSkinManager skins = svc != null ? svc.getSkinManager() : null;
        if (skins == null || c.skinUsername == null || c.skinUsername.isBlank()) return null;
        PlayerSkin cached = skins.getCachedSkin(c.skinUsername);
        return cached != null ? new PlayerSkin(cached) : null;
    }

    /** The NPC's name, or its id when it has none. */
    public static String displayName(CitizenData c) {
        return c.name != null && !c.name.isBlank() ? c.name : c.id;
    }

    /** A recent look's tile label, saying where it came from. */
    public static String recentLabel(SkinRecent.Entry e) {
        return switch (e.origin()) {
            case EDITED -> SkinText.t("recent.edited", e.name());
            case NPC -> SkinText.t("recent.npc", e.name());
            case PLAYER -> SkinText.t("recent.player", e.name());
        };
    }

    /** How long ago, in whole units: just now, minutes, hours, days. */
    public static String age(long millis) {
        // A negative age, such as from clock skew, reads as just now. Integer division truncates:
        // 119 minutes show as 1 hour, and 2879 minutes as 1 day.
        long m = Math.max(0, millis) / 60_000;
        if (m < 1) return SkinText.t("age.now");
        if (m < 60) return SkinText.t("age.minutes", m);
        if (m < 24 * 60) return SkinText.t("age.hours", m / 60);
        return SkinText.t("age.days", m / (24 * 60));
    }
}
