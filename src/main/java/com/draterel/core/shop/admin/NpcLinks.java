package com.draterel.core.shop.admin;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenOpResult;
import com.draterel.core.citizen.CitizenRelinkResult;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.text.CitizenNames;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

/**
 * NPC bindings for the shop editor: the read side (which NPC opens or sells
 * which shop) and the write side that binds and unbinds NPCs and makes a
 * renamed shop follow its NPCs to the new id.
 *
 * <p>A citizen carries two shop references: {@code shopId}, the shop the NPC
 * opens, and {@code sellShopId}, a dedicated sell menu. {@link #linkedTo} and
 * {@link #sellersOf} list the two roles separately.
 */
public final class NpcLinks {
    private static final Logger LOGGER = Logger.getLogger("DrateRel Shop Admin");

    /** One NPC as the editor shows it. */
    public record Npc(String id, String name, String world, String shopId,
                      boolean dialog, boolean locked) {
        /** The first letter of the name, or "?" when there is none. */
        public String initial() {
            // This takes the first UTF-16 char of the name.
            return name == null || name.isBlank() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        }
    }

    /** What {@link #save} did. */
    public record Outcome(List<String> linked, List<String> unlinked, List<String> moved,
                          List<String> sellMoved, List<String> refused) {
        static Outcome none() {
            return new Outcome(List.of(), List.of(), List.of(), List.of(), List.of());
        }
    }

    private NpcLinks() {}

    /** True when the NPC system is loaded at all. */
    public static boolean available() {
        return CitizenService.getInstance() != null;
    }

    /** Every citizen, sorted by name, then by id. */
    public static List<Npc> all(PlayerRef viewer) {
        CitizenService service = CitizenService.getInstance();
        List<Npc> out = new ArrayList<>();
        if (service == null) {
            return out;
        }
        for (CitizenData c : service.getAllCitizens()) {
            // Null citizens and citizens without an id are left out.
            if (c != null && c.id != null) {
                out.add(of(service, c, viewer));
            }
        }
        // Ties on name fall back to id, so the order is the same on every call.
        Collator collator = Collator.getInstance(Locale.ROOT);
        out.sort((a, b) -> {
            int r = collator.compare(a.name(), b.name());
            return r != 0 ? r : a.id().compareTo(b.id());
        });
        return out;
    }

    /** One NPC by id, or {@code null} when it is gone or the NPC system is absent. */
    public static Npc find(String citizenId, PlayerRef viewer) {
        CitizenService service = CitizenService.getInstance();
        if (service == null || citizenId == null) {
            return null;
        }
        CitizenData c = service.getCitizen(citizenId);
        return c != null ? of(service, c, viewer) : null;
    }

    private static Npc of(CitizenService service, CitizenData c, PlayerRef viewer) {
        boolean dialog = c.dialogs != null && !c.dialogs.isEmpty();
        boolean locked;
        try {
            // An NPC counts as locked when the service gives any save block reason.
            locked = service.getSaveBlockReason(c) != null;
        } catch (RuntimeException e) {
            // A lock lookup that cannot answer must not hide the NPC from the admin.
            locked = false;
        }
        String name;
        try {
            name = CitizenNames.forViewer(c, viewer);
        } catch (RuntimeException | LinkageError e) {
            // The name is cosmetic; fall back to the stored name or the id.
            name = c.name != null && !c.name.isBlank() ? c.name : c.id;
        }
        // A missing world becomes an empty string.
        return new Npc(c.id, name, c.worldName != null ? c.worldName : "", c.shopId, dialog, locked);
    }

    /** The citizens that open {@code shopId}. */
    public static List<String> linkedTo(String shopId) {
        CitizenService service = CitizenService.getInstance();
        List<String> out = new ArrayList<>();
        if (service == null || shopId == null || shopId.isBlank()) {
            return out;
        }
        // The service result is filtered again by role. linkedTo keeps only shopId matches and
        // sellersOf only sellShopId matches, so an NPC holding both roles shows up in both lists.
        for (CitizenData c : service.citizensWithShop(shopId)) {
            if (shopId.equals(c.shopId)) {
                out.add(c.id);
            }
        }
        return out;
    }

    /** The citizens that hand {@code shopId} to the player as a dedicated sell menu. */
    public static List<String> sellersOf(String shopId) {
        CitizenService service = CitizenService.getInstance();
        List<String> out = new ArrayList<>();
        if (service == null || shopId == null || shopId.isBlank()) {
            return out;
        }
        for (CitizenData c : service.citizensWithShop(shopId)) {
            if (shopId.equals(c.sellShopId)) {
                out.add(c.id);
            }
        }
        return out;
    }

    /**
     * Apply the NPC half of the form: relink when the shop was renamed and
     * {@code moveRefs} is set, then bind the shop to each {@code wanted} NPC and
     * unbind it from each NPC of {@code before} that is no longer wanted.
     *
     * @param before   who carried the shop before the form was opened, or {@code null}
     * @param moveRefs on a rename, move every reference to the old id to the new one
     */
    public static Outcome save(String oldId, String newId,
                               Collection<String> wanted, Collection<String> before,
                               boolean moveRefs) {
        CitizenService service = CitizenService.getInstance();
        // With no NPC system or no target id, nothing is changed and every list is empty.
        if (service == null || newId == null) {
            return Outcome.none();
        }
        List<String> moved = new ArrayList<>();      // opened the old shop, now the new one
        List<String> sellMoved = new ArrayList<>();  // sold for the old shop, now the new one
        List<String> refused = new ArrayList<>();    // NPCs the service would not change
        // Wanted ids are deduplicated in their given order, and a null collection means none.
        Set<String> want = new LinkedHashSet<>(wanted != null ? wanted : List.of());

        // Saving under the same id is not a rename.
        boolean renamed = oldId != null && !oldId.equals(newId);
        if (renamed && moveRefs) {
            // Let the service move every reference, then sort the changed NPCs by
            // the role they held on the old id.
            Set<String> opened = new LinkedHashSet<>(linkedTo(oldId));
            Set<String> sellers = new LinkedHashSet<>(sellersOf(oldId));
            CitizenRelinkResult r = service.relinkShop(oldId, newId);
            // One NPC can land in both moved and sellMoved.
            for (String id : r.changed()) {
                if (opened.contains(id)) {
                    moved.add(id);
                }
                if (sellers.contains(id)) {
                    sellMoved.add(id);
                }
            }
            refused.addAll(r.refused());
        } else if (renamed && before != null) {
            // Rename without moving: the NPCs that carried the old id are not bound
            // to the new one.
            want.removeAll(before);
        }

        // Bind every wanted NPC that does not open the shop yet.
        List<String> linked = new ArrayList<>();
        List<String> unlinked = new ArrayList<>();
        // This is read after any relink, so NPCs that were just moved already count as linked and
        // are not bound again.
        Set<String> now = new LinkedHashSet<>(linkedTo(newId));
        for (String id : want) {
            // NPCs that were refused during the relink are not tried a second time.
            if (!now.contains(id) && !refused.contains(id)) {
                record(service.setShop(id, newId), id, linked, refused);
            }
        }
        // Unbind only NPCs the form knew about before and that are no longer wanted.
        Set<String> seen = new LinkedHashSet<>(before != null ? before : List.of());
        for (String id : now) {
            if (!want.contains(id) && seen.contains(id)) {
                record(service.setShop(id, null), id, unlinked, refused);
            }
        }
        return new Outcome(linked, unlinked, moved, sellMoved, refused);
    }

    private static void record(CitizenOpResult r, String id, List<String> ok, List<String> refused) {
        // A null result counts as a refusal.
        if (r == null || !r.ok()) {
            // A failed result carries no exception, so log it to leave a trace.
            refused.add(id);
            LOGGER.info("Shop editor: NPC " + id + " not changed ("
                + (r != null ? r.status() : "no result") + ")");
        } else {
            ok.add(id);
        }
    }

    /** Names for IDs; an unknown id stands for itself. */
    public static List<String> names(Collection<String> ids, PlayerRef viewer) {
        List<String> out = new ArrayList<>();
        if (ids == null) {
            return out;
        }
        for (String id : ids) {
            Npc n = find(id, viewer);
            // Order and duplicates of the given ids are kept.
            out.add(n != null ? n.name() : id);
        }
        return out;
    }
}
