package com.draterel.core.citizen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Completeness hints for a citizen: things that an NPC may work without but that are worth
 * knowing about. Computed from the model plus injected existence checks, so callers can wire
 * real registries (worlds, dialogs, shops).
 *
 * <p>A hint is a translation key (no raw text) plus its arguments, bound to a {@link Tab} so a
 * UI can jump to the right panel.
 */
public final class CitizenHints {

    public enum Tab { GENERAL, BEHAVIOUR, TALK, REACTIONS }

    public record Hint(String key, List<String> args, Tab tab) {
        public Hint {
            // Null args become an empty list. List.copyOf throws on null elements.
            args = args != null ? List.copyOf(args) : List.of();
        }
    }

    private CitizenHints() { }

    /**
     * @param worldLoaded true when the given world name is loaded on the server
     * @param dialogExists true when the given dialog reference resolves
     * @param shopExists true when the shop id exists in the shop data
     */
    public static List<Hint> compute(CitizenData c,
                                     Predicate<String> worldLoaded,
                                     Predicate<String> dialogExists,
                                     Predicate<String> shopExists) {
        List<Hint> out = new ArrayList<>();
        // A null citizen yields no hints.
        if (c == null) return out;
        // A blank world gives only no_world. The predicate is only ever called with a non-blank
        // name.
        if (c.worldName == null || c.worldName.isBlank()) {
            out.add(new Hint("citizen.hint.no_world", List.of(), Tab.GENERAL));
        } else if (!worldLoaded.test(c.worldName)) {
            out.add(new Hint("citizen.hint.world_not_loaded", List.of(c.worldName), Tab.GENERAL));
        }
        if (c.getMovementType() == CitizenData.MovementType.PATH
                && (c.waypoints == null || c.waypoints.size() < 2)) {
            out.add(new Hint("citizen.hint.path_points", List.of(), Tab.BEHAVIOUR));
        }
        if (c.dialogs != null) {
            for (CitizenData.ConditionalDialog d : c.dialogs) {
                // Blank dialog ids are skipped. Each missing dialog adds its own hint, so a
                // duplicate id repeats it.
                if (d == null || d.dialogId == null || d.dialogId.isBlank()) continue;
                if (!dialogExists.test(d.dialogId)) {
                    out.add(new Hint("citizen.hint.dialog_missing", List.of(d.dialogId), Tab.TALK));
                }
            }
        }
        if (c.shopId != null && !c.shopId.isBlank() && !shopExists.test(c.shopId)) {
            out.add(new Hint("citizen.hint.shop_missing", List.of(c.shopId), Tab.TALK));
        }
        if (!c.fKeyInteractionEnabled && hasInteraction(c)) {
            out.add(new Hint("citizen.hint.no_fkey", List.of(), Tab.TALK));
        }
        return out;
    }

    private static boolean hasInteraction(CitizenData c) {
        // Banking or item update alone counts as interaction, even with no dialog or shop.
        return (c.dialogs != null && !c.dialogs.isEmpty())
                || (c.shopId != null && !c.shopId.isBlank())
                || c.bankingEnabled
                || c.itemUpdateEnabled
                || (c.commandActions != null && !c.commandActions.isEmpty())
                || (c.interactCommands != null && !c.interactCommands.isEmpty())
                || (c.messages != null && !c.messages.isEmpty());
    }
}
