package com.draterel.core.citizen.admin;

import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenHints;
import com.draterel.core.citizen.CitizenOpResult;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Everything the right half needs about one NPC.
 *
 * <p>{@code saved} is the stored entry; {@code view} is that with the operator's unsaved edits laid over it,
 * and {@code changes} holds the fields where the two differ.
 */
record NpcDetail(String id, CitizenData live, NpcForm saved, NpcForm view, Set<NpcField> changes,
                 NpcListModel.State state, CitizenOpResult refusal, boolean worldLoaded,
                 Double distance, List<CitizenHints.Hint> hints, String file, boolean base,
                 int[] fileOnly) {

    /**
     * An NPC is locked exactly when an operation refusal is present.
     */
    boolean locked() {
        return refusal != null;
    }

    /** Whether anything differs from the saved entry. */
    boolean dirty() {
        return !changes.isEmpty();
    }

    boolean changed(NpcField f) {
        return changes.contains(f);
    }

    boolean anyChanged(NpcField... fields) {
        for (NpcField f : fields) {
            if (changes.contains(f)) return true;
        }
        return false;
    }

    String name() {
        return NpcAdminActions.display(view, id);
    }

    /** The changed fields, each as a short label, in field order; a label shared by several fields
     *  appears once. */
    java.util.List<String> changeLabels() {
        // The LinkedHashSet keeps the first position of each label in field order and drops
        // repeats. The copy returned is unmodifiable.
        var out = new LinkedHashSet<String>();
        for (NpcField f : NpcField.values()) {
            if (changes.contains(f)) out.add(NpcText.t("change." + f.label()));
        }
        return java.util.List.copyOf(out);
    }

    /** Whether any field of the given tab differs from the saved entry. */
    boolean tabDirty(NpcTab tab) {
        // This returns false when nothing changed, and for tabs that own no changed field.
        for (NpcField f : changes) {
            if (f.tab() == tab) return true;
        }
        return false;
    }
}
