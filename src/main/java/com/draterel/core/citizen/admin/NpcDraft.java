package com.draterel.core.citizen.admin;

import com.draterel.core.admin.AdminDrafts;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The operator's unsaved edit to one NPC, kept in {@link AdminDrafts}.
 *
 * <ul>
 *   <li>{@code base} — the saved entry the draft was started from.</li>
 *   <li>{@code edited} — that with the operator's changes laid over it.</li>
 * </ul>
 */
public record NpcDraft(NpcForm base, NpcForm edited) {

    public static final String WINDOW = "npcadmin";

    /** The fields where the edited form differs from {@code saved}. */
    public Set<NpcField> changes(NpcForm saved) {
        // Changes are measured against the given saved form, not against base. A draft whose edits
        // already match what is stored counts as having no changes.
        return edited.changedAgainst(saved);
    }

    /**
     * Adopt {@code saved} as this draft's base, keeping only the fields the operator changed against the
     * old base. When the skin changed between the old base and {@code saved}, the skin-owned fields are
     * taken from {@code saved}.
     */
    public NpcDraft rebase(NpcForm saved) {
        // If the stored entry did not move since the draft began, the same draft is returned.
        if (base.sameAs(saved)) return this;
        Set<NpcField> mine = EnumSet.noneOf(NpcField.class);
        // Only fields the operator touched are carried over; every other field takes the new saved
        // value. For example, if the operator changed SPEED and someone else saved a new ROLE, the
        // result keeps that SPEED and the new ROLE.
        mine.addAll(edited.changedAgainst(base));
        // After a skin change, the skin-owned fields come from saved even if the operator had
        // edited them.
        if (NpcSkinRule.changedSince(base, saved)) mine.removeAll(NpcSkinRule.OWNED);
        return new NpcDraft(saved, saved.withFrom(edited, mine));
    }

    /** Whether the draft records nothing at all. */
    public boolean empty() {
        return edited.sameAs(base);
    }

    public static Optional<NpcDraft> load(UUID admin, String citizenId) {
        return AdminDrafts.get(admin, WINDOW, citizenId, NpcDraft.class);
    }

    public static void store(UUID admin, String citizenId, NpcDraft draft, NpcForm saved) {
        // A null draft, or one with no changes against saved, removes the stored entry instead of
        // keeping an empty draft.
        if (draft == null || draft.changes(saved).isEmpty()) {
            AdminDrafts.remove(admin, WINDOW, citizenId);
        } else {
            AdminDrafts.put(admin, WINDOW, citizenId, draft);
        }
    }

    public static void drop(UUID admin, String citizenId) {
        AdminDrafts.remove(admin, WINDOW, citizenId);
    }
}
