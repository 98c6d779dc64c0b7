package com.draterel.core.dialog;

import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenOpResult;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.dialog.editor.EditorDoc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Keeps the editor's per-NPC assignment and the citizen files in sync.
 *
 * <p>The dialog JSON does not know which NPCs talk through it; only the citizen
 * data does. This class reads those links for the editor and writes the
 * editor's changes back.
 *
 * <p>Writes go through {@link CitizenService#restore}.
 */
public final class DialogNpcLinks {

    /** One NPC as the editor shows it: name and where it lives, not the UUID. */
    public record Npc(String id, String name, String place) {}

    /** What an apply did per NPC: which files were written and which were not. */
    public record Applied(List<String> written, List<String> refused) {
        /**
         * True when no NPC was refused. An empty diff counts as complete.
         */
        public boolean complete() { return refused.isEmpty(); }
    }

    private DialogNpcLinks() {}

    private static CitizenService citizens() {
        return CitizenService.getInstance();
    }

    /** True when the citizen service is available. */
    public static boolean available() {
        return citizens() != null;
    }

    /** Every NPC on the server, sorted by name. */
    public static List<Npc> allNpcs() {
        CitizenService service = citizens();
        List<Npc> out = new ArrayList<>();
        if (service == null) return out;
        for (CitizenData c : service.getAllCitizens()) out.add(npc(c));
        // Names are sorted case-insensitively. The id breaks ties between NPCs with equal names.
        out.sort(Comparator.comparing((Npc n) -> n.name().toLowerCase(Locale.ROOT))
                .thenComparing(Npc::id));
        return out;
    }

    /** A single NPC, falling back to its id when the file is gone. */
    public static Npc npc(String citizenId) {
        CitizenService service = citizens();
        CitizenData c = service != null && citizenId != null
                ? service.getCitizen(citizenId) : null;
        // An unknown id is used as its own name, with an empty place.
        return c != null ? npc(c) : new Npc(citizenId, citizenId, "");
    }

    private static Npc npc(CitizenData c) {
        // A non-blank group wins, then the world name, else "".
        String place = c.group != null && !c.group.isBlank() ? c.group
                : c.worldName != null ? c.worldName : "";
        String name = c.getDisplayName();
        return new Npc(c.id, name == null || name.isBlank() ? c.id : name, place);
    }

    /**
     * The assignment as stored for this dialog, one entry per linked NPC entry.
     */
    public static List<EditorDoc.Assign> assignsOf(String dialogId) {
        CitizenService service = citizens();
        List<EditorDoc.Assign> out = new ArrayList<>();
        if (service == null || dialogId == null) return out;
        // Each matching entry gives one Assign, so an NPC linked twice appears twice.
        for (CitizenData c : service.citizensWithDialog(dialogId)) {
            if (c.dialogs == null) continue;
            for (CitizenData.ConditionalDialog d : c.dialogs) {
                if (d == null || !dialogId.equals(d.dialogId)) continue;
                CitizenData.DialogCondition cond = d.condition;
                // An entry without a condition maps to a null type and value with negate false.
                out.add(new EditorDoc.Assign(c.id,
                        cond != null ? cond.type : null,
                        cond != null ? cond.value : null,
                        cond != null && cond.negate));
            }
        }
        return out;
    }

    /**
     * Bring every NPC whose assignment changed in line with the document.
     *
     * @param reason why an NPC was refused, flattened for the status bar
     */
    public static Applied apply(String dialogId, EditorDoc doc,
                                Function<CitizenOpResult, String> reason) {
        CitizenService service = citizens();
        List<String> written = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        if (service == null) return new Applied(written, refused);
        // Only NPCs whose assignment changed are visited. Element 1 of each diff pair is the
        // wanted list.
        for (Map.Entry<String, List<EditorDoc.Assign>[]> e : doc.assignDiff().entrySet()) {
            String citizenId = e.getKey();
            // The whole citizen record is taken, edited and written back through restore.
            CitizenData edited = service.snapshot(citizenId);
            if (edited == null) {
                // The NPC is gone.
                refused.add(citizenId);
                continue;
            }
            // An empty wanted list removes this dialog from the NPC. The list becomes null if
            // nothing is left.
            edited.dialogs = merged(edited.dialogs, dialogId, e.getValue()[1]);
            CitizenOpResult result = service.restore(edited, null);
            if (result.ok()) written.add(citizenId);
            else refused.add(citizenId + (reason != null ? " (" + reason.apply(result) + ")" : ""));
        }
        return new Applied(written, refused);
    }

    /**
     * Replaces this dialog's entries in a citizen's dialog list.
     *
     * <p>The new entries, conditional ones first, take the place of the first old
     * entry. Without an old entry, conditional ones go before the first entry
     * without a condition and plain ones at the end. An empty result is null.
     */
    static List<CitizenData.ConditionalDialog> merged(List<CitizenData.ConditionalDialog> current,
                                                      String dialogId, List<EditorDoc.Assign> wanted) {
        List<CitizenData.ConditionalDialog> rest = new ArrayList<>();
        // The position is counted among the other dialogs' entries, where the new ones are
        // inserted.
        int oldAt = -1;
        if (current != null) {
            for (CitizenData.ConditionalDialog d : current) {
                // Null entries are dropped from the result.
                if (d == null) continue;
                if (dialogId.equals(d.dialogId)) {
                    // Only the first old entry keeps its place. Later duplicates of this dialog
                    // are removed.
                    if (oldAt < 0) oldAt = rest.size();
                } else {
                    rest.add(d);
                }
            }
        }
        // Index of the first entry without a condition.
        int firstDefault = rest.size();
        for (int i = 0; i < rest.size(); i++) {
            if (rest.get(i).condition == null) {
                firstDefault = i;
                break;
            }
        }
        List<CitizenData.ConditionalDialog> conditional = new ArrayList<>();
        List<CitizenData.ConditionalDialog> plain = new ArrayList<>();
        for (EditorDoc.Assign a : wanted) {
            CitizenData.ConditionalDialog d = new CitizenData.ConditionalDialog();
            d.dialogId = dialogId;
            if (a.conditional()) {
                CitizenData.DialogCondition c = new CitizenData.DialogCondition();
                c.type = a.condType();
                c.value = a.condValue();
                c.negate = a.negate();
                d.condition = c;
                conditional.add(d);
            } else {
                plain.add(d);
            }
        }
        List<CitizenData.ConditionalDialog> out;
        // Example: [A?, X, B] with X this dialog and wanted [X?, X] gives rest [A?, B] and oldAt
        // 1, so the result is [A?, X?, X, B]. With no old X, firstDefault is 1 and the result is
        // [A?, X?, B, X].
        if (oldAt >= 0) {
            out = new ArrayList<>(rest.subList(0, oldAt));
            out.addAll(conditional);
            out.addAll(plain);
            out.addAll(rest.subList(oldAt, rest.size()));
        } else {
            out = new ArrayList<>(rest.subList(0, firstDefault));
            out.addAll(conditional);
            out.addAll(rest.subList(firstDefault, rest.size()));
            out.addAll(plain);
        }
        // An empty list is returned as null.
        return out.isEmpty() ? null : out;
    }

    /**
     * Removes the dialog from every NPC that uses it.
     *
     * @return the ids of the NPCs that could not be unlinked
     */
    public static List<String> unlinkAll(String dialogId) {
        CitizenService service = citizens();
        List<String> refused = new ArrayList<>();
        if (service == null) return refused;
        for (CitizenData c : service.citizensWithDialog(dialogId)) {
            // A refusal does not stop the loop. The remaining NPCs are still unlinked.
            if (!service.removeDialog(c.id, dialogId).ok()) refused.add(c.id);
        }
        return refused;
    }
}
