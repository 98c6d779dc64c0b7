package com.draterel.core.citizen;

import java.util.List;

/**
 * Outcome of re-linking NPC quest profiles to a renamed citizen. A non-empty {@link #refused}
 * list means some profiles still point at the old citizen name.
 *
 * @param changed profile file names that were re-keyed to the new citizen id
 * @param refused profile file names that could not be re-keyed
 */
public record CitizenRelinkResult(List<String> changed, List<String> refused) {

    public CitizenRelinkResult {
        changed = changed != null ? List.copyOf(changed) : List.of();
        // Null lists become empty copies. A null element throws.
        refused = refused != null ? List.copyOf(refused) : List.of();
    }

    /** True when nothing was refused (may be true with an empty {@link #changed} list). */
    public boolean complete() {
        return refused.isEmpty();
    }
}
