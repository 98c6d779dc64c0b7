package com.draterel.core.citizen;

import java.util.List;

/**
 * Result of a citizen rename. Every reference to the OLD id is handed back so
 * the caller can repoint the ones that did not follow the rename.
 *
 * @param result     outcome of the rename itself (not of the reference repoint)
 * @param references the OLD id's references
 */
public record CitizenRenameResult(
        CitizenOpResult result,
        List<CitizenReference> references) {

    public CitizenRenameResult {
        // List.copyOf keeps the record immutable and turns a null list into an empty one, so
        // toAdjust never sees null; a null element in the list throws here.
        references = references != null ? List.copyOf(references) : List.of();
    }

    /** True when the rename itself succeeded. */
    public boolean ok() {
        // A missing result counts as a failed rename.
        return result != null && result.ok();
    }

    /**
     * The references the caller actually has to repoint — those that did NOT
     * follow the rename.
     */
    public List<CitizenReference> toAdjust() {
        // This is recomputed on every call, and the order of references is kept.
        return references.stream().filter(r -> !r.followsRename()).toList();
    }
}
