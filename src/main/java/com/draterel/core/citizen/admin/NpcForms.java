package com.draterel.core.citizen.admin;

import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.text.CitizenNames;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * The edit path for the admin screens: the saved row, the session's open drafts
 * and the deltas between them, as one per-viewer object.
 *
 * Edits are kept as drafts over the decoded saved row, stored after each edit
 * and rebased whenever they are read again.
 */
final class NpcForms {

    /** The decode is done once per (id, generation). */
    private record Cached(long generation, NpcForm form) { }

    private final CitizenService svc;
    private final UUID admin;
    private final NpcAdminState st;
    private final boolean comma;

    private final Map<String, Cached> cache = new HashMap<>();

    NpcForms(CitizenService svc, UUID admin, NpcAdminState st, boolean comma) {
        this.svc = svc;
        this.admin = admin;
        this.st = st;
        this.comma = comma;
    }

    /** The separator flag handed to the codec when decoding. */
    boolean comma() {
        return comma;
    }

    // ---- saved -----------------------------------------------------------

    /** The saved row as a form, or null when the citizen is gone. */
    NpcForm saved(String id) {
        if (id == null) return null;
        // Each cached decode is tagged with the service-wide generation, so any bump of that
        // counter makes every entry stale at once.
        long gen = svc.getCitizenGeneration();
        Cached c = cache.get(id);
        if (c != null && c.generation() == gen) return c.form();

        CitizenData snap = svc.snapshot(id);
        // Drops the stale entry so a vanished citizen leaves nothing behind in the cache.
        if (snap == null) {
            cache.remove(id);
            return null;
        }
        NpcForm form = NpcFormCodec.read(snap, CitizenNames.translations(id), comma);
        cache.put(id, new Cached(gen, form));
        return form;
    }

    /** Drop the cached decode for one id so the next read decodes afresh. */
    void invalidate(String id) {
        cache.remove(id);
    }

    // ---- drafts ----------------------------------------------------------

    /** The open delta for {@code id}, rebased onto the saved row; null = unedited. */
    NpcDraft draft(String id) {
        NpcDraft d = st.drafts.get(id);
        if (d == null) return null;
        NpcForm saved = saved(id);
        // The draft is dropped both in this session and in storage, so it does not come back on
        // reopen.
        if (saved == null) { // the citizen was removed under us
            st.drafts.remove(id);
            NpcDraft.drop(admin, id);
            return null;
        }
        // The delta is moved onto the current saved row; if the saved row already matches the
        // edit, it cancels to empty and is dropped.
        NpcDraft r = d.rebase(saved);
        if (r.empty()) {
            st.drafts.remove(id);
            NpcDraft.drop(admin, id);
            return null;
        }
        // Written back only when the rebase produced a new object.
        if (r != d) st.drafts.put(id, r);
        return r;
    }

    /** The form to draw: draft over saved. */
    NpcForm view(String id) {
        NpcDraft d = draft(id);
        return d != null ? d.edited() : saved(id);
    }

    /** The changed fields. Empty set = nothing edited. */
    Set<NpcField> changes(String id) {
        NpcDraft d = draft(id);
        // After the rebase, base() is the current saved row, so this compares the edit against
        // what is saved now.
        return d != null ? d.changes(d.base()) : Set.of();
    }

    boolean dirty(String id) {
        return draft(id) != null;
    }

    // ---- edits ----------------------------------------------------------

    /** Apply one edit, store it, and drop the draft when it cancels out to nothing. */
    void edit(String id, UnaryOperator<NpcForm> change) {
        NpcForm saved = saved(id);
        if (saved == null) return;
        NpcDraft d = draft(id);
        // Edits build on the current draft, so a sequence of edits adds up instead of each
        // starting over from the saved row.
        NpcForm edited = change.apply(d != null ? d.edited() : saved);
        // The new draft is always based on the fresh saved row, not on the old draft's base.
        NpcDraft next = new NpcDraft(saved, edited);
        if (next.empty()) {
            st.drafts.remove(id);
            NpcDraft.drop(admin, id);
        } else {
            st.drafts.put(id, next);
            NpcDraft.store(admin, id, next, saved);
        }
    }

    /** Set one field to a new value. */
    void set(String id, NpcField field, Object value) {
        edit(id, f -> f.with(field, value));
    }

    // ---- discard ---------------------------------------------------------

    /** Take single fields back to their saved values. */
    void resetFields(String id, Set<NpcField> fields) {
        NpcForm saved = saved(id);
        // Does nothing when no draft is open, so resetting never creates a draft.
        if (saved == null || !st.drafts.containsKey(id)) return;
        edit(id, f -> f.withFrom(saved, fields));
    }

    /** Drop the whole delta, in memory and in storage. */
    void discard(String id) {
        st.drafts.remove(id);
        NpcDraft.drop(admin, id);
    }

    // ---- reopen ----------------------------------------------------------

    /**
     * Loads the stored draft of every citizen that has none in this session yet
     * and rebases it. Returns how many still hold an edit.
     */
    int restoreStored() {
        int n = 0;
        for (CitizenData c : svc.getAllCitizens()) {
            // Citizens that already have a draft in this session are skipped, so a stored draft
            // never overwrites session edits.
            if (c == null || c.id == null || st.drafts.containsKey(c.id)) continue;
            NpcDraft stored = NpcDraft.load(admin, c.id).orElse(null);
            if (stored == null) continue;
            // It is put first so draft() can rebase it and drop it if it is empty or its citizen
            // is gone; only survivors are counted.
            st.drafts.put(c.id, stored);
            if (draft(c.id) != null) n++;
        }
        return n;
    }
}
