package com.draterel.core.dialog.editor;

import com.draterel.core.dialog.DialogJson;
import com.draterel.core.dialog.DialogTree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Everything an admin changes inside ONE dialog file — the tree and the
 * citizen assignments — held as a draft against the last saved baseline.
 */
public final class EditorDoc {

    public record Assign(String citizenId, String condType, String condValue, boolean negate) {
        public boolean conditional() {
            return condType != null && !condType.isBlank();
        }
    }

    private final String dialogId;
    private DialogTree draft;
    private DialogTree saved;       // the saved baseline
    private List<Assign> assigns;
    private List<Assign> savedAssigns;
    /** Summary of what changed since the last save, per spot: key → label;
     *  re-marking a key moves it to the end. Read only through
     *  changeLabels()/changeCount(), which are empty while clean. */
    private final LinkedHashMap<String, String> changes = new LinkedHashMap<>();
    private final boolean readOnly;
    private long editedAt;

    public EditorDoc(DialogTree saved, List<Assign> savedAssigns, boolean readOnly) {
        this.dialogId = saved.id;
        // Two separate copies, so edits to the draft never reach the baseline.
        this.saved = DialogJson.copy(saved);
        this.draft = DialogJson.copy(saved);
        // A null assignment list counts as none.
        this.savedAssigns = List.copyOf(savedAssigns != null ? savedAssigns : List.of());
        this.assigns = new ArrayList<>(this.savedAssigns);
        this.readOnly = readOnly;
    }

    private EditorDoc(EditorDoc other) {
        this.dialogId = other.dialogId;
        this.saved = DialogJson.copy(other.saved);
        this.draft = DialogJson.copy(other.draft);
        this.savedAssigns = List.copyOf(other.savedAssigns);
        this.assigns = new ArrayList<>(other.assigns);
        this.changes.putAll(other.changes);
        this.readOnly = other.readOnly;
        this.editedAt = other.editedAt;
    }

    /** Independent clone — mutating the copy never reaches the original. */
    public EditorDoc copy() {
        return new EditorDoc(this);
    }

    public String dialogId() {
        return dialogId;
    }

    public DialogTree draft() {
        return draft;
    }

    public DialogTree saved() {
        return saved;
    }

    public boolean readOnly() {
        return readOnly;
    }

    public List<Assign> assigns() {
        return assigns;
    }

    public List<Assign> savedAssigns() {
        return savedAssigns;
    }

    public long editedAt() {
        return editedAt;
    }

    /** Records when the draft was last edited. */
    public void stamp(long now) {
        editedAt = now;
    }

    public boolean treeDirty() {
        // Compares serialized JSON rather than identity, so an edit undone by hand makes the tree
        // clean again.
        return !DialogJson.write(draft).equals(DialogJson.write(saved));
    }

    public boolean assignsDirty() {
        return !assigns.equals(savedAssigns);
    }

    public boolean dirty() {
        // A read-only doc is never dirty, so its change marks, labels and count always stay empty.
        return !readOnly && (treeDirty() || assignsDirty());
    }

    /**
     * Record one changed spot; a later edit to the SAME spot (same key)
     * replaces it and moves it to the end. A clean doc drops every mark.
     */
    public void change(String key, String label) {
        // dirty() is checked when this is called, so call it after the edit is applied. An edit
        // that returns the doc to its baseline wipes every mark.
        if (!dirty()) {
            changes.clear();
            return;
        }
        // Removing first is what moves the key to the end. A plain put on an existing key keeps
        // its old position.
        changes.remove(key);
        changes.put(key, label);
    }

    /** Per-spot change summary for the check pane — empty while clean. */
    public List<String> changeLabels() {
        return dirty() ? List.copyOf(changes.values()) : List.of();
    }

    /** Change counter: >=1 while dirty, 0 while clean. */
    public int changeCount() {
        // A dirty doc with no marks, for example one whose assignments changed without calling
        // change(), still counts 1.
        return dirty() ? Math.max(1, changes.size()) : 0;
    }

    /** Restore BOTH drafts from the saved baseline and drop the change
     *  summary. */
    public void discard() {
        draft = DialogJson.copy(saved);
        assigns = new ArrayList<>(savedAssigns);
        changes.clear();
    }

    /** Replace the saved baseline only — draft, assignments and change marks
     *  stay as they are. */
    public void rebase(DialogTree nowSaved) {
        // From now on dirty() compares the unchanged draft against this new baseline.
        saved = DialogJson.copy(nowSaved);
    }

    /** True if [tree] equals the saved baseline. */
    public boolean basedOn(DialogTree tree) {
        return tree != null
                && DialogJson.write(tree).equals(DialogJson.write(saved));
    }

    /** Commit point: draft + assignment list become the new save baseline. */
    public void markSaved(List<Assign> savedNow) {
        saved = DialogJson.copy(draft);
        // A null savedNow makes the current draft assignments the new baseline.
        savedAssigns = List.copyOf(savedNow != null ? savedNow : assigns);
        assigns = new ArrayList<>(savedAssigns);
        changes.clear();
    }

    /**
     * Per citizen: [0] the saved assignments, [1] the draft's assignments.
     * Citizens whose two lists are equal are dropped, so an untouched
     * document returns an empty map.
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<Assign>[]> assignDiff() {
        Map<String, List<Assign>[]> out = new LinkedHashMap<>();
        for (Assign a : savedAssigns) slot(out, a.citizenId())[0].add(a);
        for (Assign a : assigns) slot(out, a.citizenId())[1].add(a);
        // List equality depends on order, so the same assignments in a new order still show as
        // changed. A citizen in only one list is kept, with an empty list on the other side.
        out.values().removeIf(v -> Objects.equals(v[0], v[1]));
        return out;
    }

    private static List<Assign>[] slot(Map<String, List<Assign>[]> map, String id) {
        // Generic arrays cannot be created directly; hence the unchecked raw List array.
        return map.computeIfAbsent(id, k -> new List[]{new ArrayList<>(), new ArrayList<>()});
    }
}
