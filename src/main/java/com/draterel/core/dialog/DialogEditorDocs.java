/*
 * Manages one admin's open dialog documents in the shared EditorState, keyed by dialog id and
 * created lazily by ensureDoc. Unsaved work is mirrored into AdminDrafts under the player's UUID
 * and the "dialog-editor" scope, so a later session can restore it. Catalog entries carry
 * error/warning counts from DialogCheck; dialogs without an open document reuse cached counts.
 * Save, discard and delete first compare the document with the file the service currently holds,
 * so changes made elsewhere are rebased or take over. Every outcome is reported through st.status,
 * and confirmations go through st.confirm.
 */
package com.draterel.core.dialog;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.admin.AdminDrafts;
import com.draterel.core.dialog.action.DialogActions;
import com.draterel.core.dialog.editor.DialogCheck;
import com.draterel.core.dialog.editor.EditorCtx;
import com.draterel.core.dialog.editor.EditorDoc;
import com.draterel.core.dialog.editor.EditorOps;
import com.draterel.core.dialog.editor.EditorState;
import com.draterel.core.dialog.editor.EditorTemplates;
import com.draterel.core.dialog.editor.Tx;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.i18n.KsLanguage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * The document session behind the dialog editor: catalog, documents,
 * checks, saving and the draft recovery, all working on the editor
 * {@link EditorState}.
 */
final class DialogEditorDocs {

    private static final Logger LOGGER =
            Logger.getLogger("DrateRel DialogEditor");

    private final DialogService service;
    private final PlayerRef playerRef;
    /**
     * Shared with the rest of the editor: open documents, the selection (dialogId, nodeId,
     * nodeOrdinal), confirm and modal flags and the status line.
     */
    private final EditorState st;

    /** Sprache des Admins, wird an die Prüfung weitergereicht. */
    private final String adminLang;

    /** Live rights reader. */
    private final Rights rights;

    /** Error/warning counts per dialog id for dialogs without an open
     *  document; the entry keeps the checked tree so a reloaded tree is
     *  checked again. */
    private final Map<String, Object[]> checkCache = new LinkedHashMap<>();

    DialogEditorDocs(DialogService service, PlayerRef playerRef, EditorState st,
            String adminLang, Rights rights) {
        this.service = service;
        this.playerRef = playerRef;
        this.st = st;
        this.adminLang = adminLang;
        this.rights = rights;
    }

    /** Live rights of the editor. */
    interface Rights {
        boolean canWrite(boolean includeReadOnly);
        boolean mayConsole();
    }

    /**
     * Fetches the CoreI18n singleton once and wraps its get in a Tx lambda; a new one is built for
     * each use, for example for every checker().
     */
    static Tx tx() {
        CoreI18n i18n = CoreI18n.getInstance();
        return (key, args) -> i18n.get(key, args);
    }

    /**
     * Produces the first 8 hex characters of a random UUID with its dashes removed, passed to
     * templates for new action ids.
     */
    static Supplier<String> actionIds() {
        return () -> UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    // Catalog & selection ------------------------------------------------

    List<EditorCtx.Entry> entries() {
        // The service list is copied before sorting; a null id sorts as "" and is then skipped in
        // the loop.
        List<DialogTree> trees = new ArrayList<>(service.getAllDialogs());
        trees.sort(Comparator.comparing(t -> t.id == null ? "" : t.id));
        List<EditorCtx.Entry> out = new ArrayList<>();
        for (DialogTree saved : trees) {
            if (saved.id == null) continue;
            EditorDoc doc = st.docs.get(saved.id);
            // An open document shows its draft in the catalog; otherwise the stored tree is shown.
            DialogTree tree = doc != null ? doc.draft() : saved;
            boolean quests = DialogService.isQuestDialog(saved.id);
            int errors = 0;
            int warnings = 0;
            if (!quests) {
                // Cached counts are used only when no document is open, and only while the cached
                // tree is the very same instance the service returns, so a reloaded tree (a new
                // object) is checked again.
                Object[] counts = doc != null ? null : checkCache.get(saved.id);
                if (counts == null || counts[0] != saved) {
                    // An open document is checked against its saved baseline with the live console
                    // right; a closed dialog is checked alone with true as the third argument, and
                    // only that result is cached.
                    List<DialogCheck.Issue> issues = doc != null
                            ? check(doc) : checker().check(saved, null, true);
                    counts = new Object[] { saved,
                            (int) DialogCheck.count(issues, DialogCheck.Severity.ERROR),
                            (int) DialogCheck.count(issues, DialogCheck.Severity.WARNING) };
                    if (doc == null) checkCache.put(saved.id, counts);
                }
                errors = (int) counts[1];
                warnings = (int) counts[2];
            }
            // Without an open document, a stored draft for this player marks the entry dirty;
            // quest dialogs never count as dirty this way.
            boolean dirty = doc != null ? doc.dirty()
                    : !quests && AdminDrafts.has(playerRef.getUuid(), "dialog-editor", saved.id);
            out.add(new EditorCtx.Entry(saved.id, tree, quests, dirty, errors, warnings,
                    speakerOf(tree), service.fileNameOf(saved.id)));
        }
        return out;
    }

    private String speakerOf(DialogTree tree) {
        if (EditorOps.isKeyText(tree.speakerName, tree.speakerNameI18n)) {
            return keyText(tree.speakerName, st.lang);
        }
        return LocalText.resolve(tree.speakerNameI18n, st.lang);
    }

    /**
     * Uncached: every non-quest entry is checked again, through its open document if there is one,
     * else through the tree carried in the entry.
     */
    List<DialogCheck.Issue> allIssues(List<EditorCtx.Entry> entries) {
        List<DialogCheck.Issue> out = new ArrayList<>();
        for (EditorCtx.Entry e : entries) {
            if (e.quests()) continue;
            EditorDoc doc = st.docs.get(e.id());
            out.addAll(doc != null ? check(doc) : checker().check(e.tree(), null, true));
        }
        return out;
    }

    private DialogCheck checker() {
        // A fresh Env per check picks up the current duplicate-file list and condition lookup.
        DialogCheck.Env env = new DialogCheck.Env(
                service::isConditionKnown, DialogActions::get,
                service.getDuplicateFiles(), service::fileNameOf, adminLang);
        return new DialogCheck(tx(), env);
    }

    List<DialogCheck.Issue> check(EditorDoc doc) {
        return checker().check(doc.draft(), doc.saved(), rights.mayConsole());
    }

    /** Requested dialog if it exists, otherwise the first non-quest dialog by id. */
    String firstDialog(String requested) {
        // A requested id is returned if it exists at all, even for a quest dialog; only the
        // fallback excludes quest dialogs and null ids.
        if (requested != null && service.getDialog(requested) != null) return requested;
        List<DialogTree> trees = new ArrayList<>(service.getAllDialogs());
        trees.removeIf(t -> t.id == null || DialogService.isQuestDialog(t.id));
        trees.sort(Comparator.comparing(t -> t.id));
        return trees.isEmpty() ? null : trees.get(0).id;
    }

    /**
     * The same nodeId may occur several times in EditorOps.nodes; nodeOrdinal picks the n-th
     * occurrence. With ordinal 1, seen++ compares 0 at the first match and 1 at the second, which
     * is returned. If no match reaches the ordinal, the ordinal resets to 0 and getNode decides.
     */
    DialogNode selectedNode(DialogTree tree) {
        if (st.nodeId == null || "__dlg".equals(st.nodeId)) return null;
        int seen = 0;
        for (DialogNode n : EditorOps.nodes(tree)) {
            if (st.nodeId.equals(n.nodeId) && seen++ == st.nodeOrdinal) return n;
        }
        st.nodeOrdinal = 0;
        return tree.getNode(st.nodeId);
    }

    // Selection & documents ----------------------------------------------

    void select(String id) {
        // Resets to dialog level first, so an unknown id or a missing file leaves no dialog
        // selected.
        st.dialogId = null;
        st.nodeId = "__dlg";
        st.nodeOrdinal = 0;
        if (id == null) return;
        EditorDoc doc = ensureDoc(id);
        if (doc == null) return;
        st.dialogId = id;
        String start = doc.draft().startNode;
        // The start node is selected only if it exists in the draft; otherwise the selection stays
        // at dialog level.
        if (start != null && EditorOps.exists(doc.draft(), start)) st.nodeId = start;
    }

    private EditorDoc ensureDoc(String id) {
        EditorDoc doc = st.docs.get(id);
        if (doc != null) return doc;
        DialogTree saved = service.getDialog(id);
        if (saved == null) return null;
        // A stored draft wins over the file. The restored copy becomes the open document.
        Optional<EditorDoc> draft = AdminDrafts.get(
                playerRef.getUuid(), "dialog-editor", id, EditorDoc.class);
        if (draft.isPresent()) {
            doc = draft.get().copy();
            // Age is shown in whole minutes, at least 1: a draft edited 30 seconds ago gives 0,
            // raised to 1.
            long minutes = Math.max(1L, (System.currentTimeMillis() - doc.editedAt()) / 60_000L);
            // Drift means the baseline the draft was made from no longer matches the current file
            // as JSON; the status is then shown as not positive.
            boolean drift = !DialogJson.write(doc.saved()).equals(DialogJson.write(saved));
            st.status(tx().t(drift ? "dialog.editor.st.restored_drift"
                    : "dialog.editor.st.restored", minutes), !drift);
        } else {
            doc = new EditorDoc(saved, DialogNpcLinks.assignsOf(id), DialogService.isQuestDialog(id));
        }
        st.docs.put(id, doc);
        return doc;
    }

    void persist(EditorDoc doc) {
        // Read-only documents are never stored as drafts.
        if (doc == null || doc.readOnly()) return;
        if (doc.dirty()) {
            // The stamp goes on a copy, so the open document itself is left unchanged by
            // persisting. A clean document removes any stored draft instead.
            EditorDoc copy = doc.copy();
            copy.stamp(System.currentTimeMillis());
            AdminDrafts.put(playerRef.getUuid(), "dialog-editor", doc.dialogId(), copy);
        } else {
            forget(doc.dialogId());
        }
    }

    private void forget(String dialogId) {
        AdminDrafts.remove(playerRef.getUuid(), "dialog-editor", dialogId);
    }

    // Translations -------------------------------------------------------

    /** Translation of a key in the given language; empty for a blank key. */
    String keyText(String key, String lang) {
        if (key == null || key.isBlank()) return "";
        // A one-element array holds the result because the lambda cannot assign a local variable.
        String[] out = new String[1];
        I18nContext.runWithLanguage(lang, () -> out[0] = CoreI18n.getInstance().get(key));
        return out[0];
    }

    /**
     * Maps a key to its translations per language. Languages whose text
     * equals the English one are skipped (English itself is kept). If no
     * language translates the key, the key itself is stored as text under
     * the server language, or under en-US if that language is not offered.
     */
    Map<String, String> resolveKey(String key) {
        Map<String, String> out = new LinkedHashMap<>();
        if (key == null || key.isBlank()) return out;
        // English is the comparison text. If en-US gives "Hi", a second language "Hallo" and a
        // third "Hi", only en-US and the second language are stored.
        String en = keyText(key, "en-US");
        boolean isKey = false;
        for (String lang : LocalText.LANGUAGES) {
            String v = keyText(key, lang);
            // A language whose lookup returns the key unchanged counts as untranslated.
            if (v == null || v.equals(key)) continue;
            isKey = true;
            if (!lang.equals("en-US") && v.equals(en)) continue;
            out.put(lang, v);
        }
        if (!isKey) {
            String server = KsLanguage.getServerLanguage();
            out.put(LocalText.LANGUAGES.contains(server) ? server : "en-US", key);
        }
        return out;
    }

    // Creation, duplication ----------------------------------------------

    void create() {
        // Checks run in order: write right, empty id after sanitizing, id or file already taken,
        // Windows-reserved name. Only then is the template saved to disk.
        if (!rights.canWrite(true)) return;
        String id = DialogService.sanitizeId(st.newId);
        if (id.isEmpty()) {
            st.status(tx().t("dialog.editor.new.hint.file"), false);
            return;
        }
        if (service.getDialog(id) != null || service.isFileTaken(id)) {
            st.status(tx().t("dialog.editor.new.hint.taken"), false);
            return;
        }
        if (DialogIds.isWindowsReserved(id)) {
            st.status(tx().t("dialog.editor.err.reserved_id", id), false);
            return;
        }
        DialogTree tree = EditorTemplates.newDialog(id, st.newTemplate, actionIds());
        if (!service.saveDialog(DialogJson.copy(tree))) {
            st.status(tx().t("dialog.editor.err.save_failed"), false);
            return;
        }
        // The new dialog opens as a clean, writable document with no NPC links; select then lands
        // on its start node.
        st.docs.put(id, new EditorDoc(tree, List.of(), false));
        select(id);
        st.creating = false;
        st.newId = "";
        st.status(tx().t("dialog.editor.st.created", id,
                tx().t("dialog.editor.new.tpl." + st.newTemplate), service.fileNameOf(id)), true);
        LOGGER.info(playerRef.getUsername() + " created dialog " + id);
    }

    void duplicate() {
        EditorDoc doc = st.doc();
        if (doc == null || !rights.canWrite(true)) return;
        DialogTree src = doc.draft();
        // The check uses the draft, so console content added but not yet saved also blocks the
        // copy.
        if (EditorOps.hasConsole(src) && !rights.mayConsole()) {
            st.status(tx().t("dialog.editor.err.console_copy"), false);
            return;
        }
        // A "qnpc_" prefix is dropped and the base is cut to 50 characters. If "smith_kopie" is
        // taken, the loop tries "smith_kopie2", then "smith_kopie3"; k++ hands out 2 first.
        String base = DialogService.sanitizeId(
                src.id.startsWith("qnpc_") ? src.id.substring("qnpc_".length()) : src.id);
        if (base.length() > 50) base = base.substring(0, 50);
        String id = base + "_kopie";
        int k = 2;
        while (service.getDialog(id) != null || service.isFileTaken(id)) id = base + "_kopie" + k++;
        DialogTree copy = EditorOps.duplicate(src, id);
        if (!service.saveDialog(DialogJson.copy(copy))) {
            st.status(tx().t("dialog.editor.err.save_failed"), false);
            return;
        }
        // The edited version comes along as a document, but without any NPC link.
        boolean withDraft = doc.dirty();
        // The copy is already saved, so its document starts clean; withDraft only chooses the
        // status text.
        st.docs.put(id, new EditorDoc(copy, List.of(), false));
        select(id);
        // Overrides the start node that select chose, leaving the dialog level selected.
        st.nodeId = "__dlg";
        st.status(tx().t(withDraft ? "dialog.editor.st.copied_draft"
                : "dialog.editor.st.copied", id), true);
    }

    // Deletion, discard, save --------------------------------------------

    void askDeleteDialog(EditorDoc doc) {
        // Judged against the file on disk rather than the draft, since deleting removes what is
        // stored.
        if (EditorOps.hasConsole(onDisk(doc)) && !rights.mayConsole()) {
            st.status(tx().t("dialog.editor.err.console_remove"), false);
            return;
        }
        st.confirm = EditorState.Confirm.DEL_DIALOG;
    }

    void deleteDialog(EditorDoc doc) {
        // The confirmation closes first so every early return below leaves no prompt open; the
        // console check repeats because rights are read live.
        st.confirm = EditorState.Confirm.NONE;
        if (EditorOps.hasConsole(onDisk(doc)) && !rights.mayConsole()) {
            st.status(tx().t("dialog.editor.err.console_remove"), false);
            return;
        }
        String id = doc.dialogId();
        String file = service.fileNameOf(id);
        if (!service.deleteDialog(id)) {
            st.status(tx().t("dialog.editor.err.delete_failed"), false);
            return;
        }
        // NPC links that could not be removed are reported in the status.
        List<String> refused = DialogNpcLinks.unlinkAll(id);
        st.docs.remove(id);
        forget(id);
        checkCache.remove(id);
        select(null);
        // The status counts as positive only when every NPC link was removed.
        st.status(refused.isEmpty()
                        ? tx().t("dialog.editor.st.deleted", id, file)
                        : tx().t("dialog.editor.st.deleted_refused", id, file, String.join(", ", refused)),
                refused.isEmpty());
        LOGGER.info(playerRef.getUsername() + " deleted dialog " + id);
    }

    void discard(EditorDoc doc) {
        st.confirm = EditorState.Confirm.NONE;
        // Remembers the selected node id so the selection can survive the revert.
        DialogNode keep = selectedNode(doc.draft());
        String keepId = keep != null ? keep.nodeId : null;
        // An externally changed file supersedes the current draft.
        DialogTree live = service.getDialog(doc.dialogId());
        // A file changed elsewhere replaces the document with a fresh one built from disk,
        // including current NPC links; the read-only flag is kept.
        if (live != null && !doc.basedOn(live)) {
            doc = new EditorDoc(live, DialogNpcLinks.assignsOf(doc.dialogId()), doc.readOnly());
            st.docs.put(doc.dialogId(), doc);
        } else {
            doc.discard();
        }
        forget(doc.dialogId());
        st.modal = EditorState.Modal.NONE;
        st.renameFor = null;
        // The node stays selected only if its id still exists in the reverted draft.
        st.nodeId = keepId != null && EditorOps.exists(doc.draft(), keepId) ? keepId : "__dlg";
        st.status(tx().t("dialog.editor.st.discarded"), true);
    }

    void save(EditorDoc doc, boolean force) {
        if (!doc.dirty()) return;
        // Rebasing first makes the check run against the current file. Errors always stop with
        // SAVE_ERR; force only skips the SAVE_WARN stop for warnings.
        rebaseOnDisk(doc);
        List<DialogCheck.Issue> issues = check(doc);
        if (DialogCheck.count(issues, DialogCheck.Severity.ERROR) > 0) {
            st.confirm = EditorState.Confirm.SAVE_ERR;
            return;
        }
        if (!force && DialogCheck.count(issues, DialogCheck.Severity.WARNING) > 0) {
            st.confirm = EditorState.Confirm.SAVE_WARN;
            return;
        }
        st.confirm = EditorState.Confirm.NONE;
        write(doc);
    }

    List<EditorDoc> dirtyDocs() {
        List<EditorDoc> dirty = new ArrayList<>();
        for (EditorDoc d : st.docs.values()) if (d.dirty()) dirty.add(d);
        return dirty;
    }

    /**
     * Reverts in place and drops stored drafts without rebasing or changing the selection.
     */
    void discardAll() {
        for (EditorDoc d : dirtyDocs()) {
            d.discard();
            forget(d.dialogId());
        }
    }

    /** Writes all dirty docs; returns the ids that had errors or failed to save. */
    List<String> saveAll() {
        // Warnings never block here. A dialog is blocked by any error or by a failed write; each
        // write overwrites the status line, so the last one remains.
        List<String> blocked = new ArrayList<>();
        for (EditorDoc d : dirtyDocs()) {
            rebaseOnDisk(d);
            if (DialogCheck.count(check(d), DialogCheck.Severity.ERROR) > 0 || !write(d)) {
                blocked.add(d.dialogId());
            }
        }
        return blocked;
    }

    /** Disk state as reference for the console check; last saved state if the file vanished. */
    private DialogTree onDisk(EditorDoc doc) {
        DialogTree live = service.getDialog(doc.dialogId());
        // Falls back to the document's last saved tree when the service no longer has the dialog.
        return live != null ? live : doc.saved();
    }

    /** Tree saved elsewhere in the meantime rebases the document. */
    private void rebaseOnDisk(EditorDoc doc) {
        DialogTree live = service.getDialog(doc.dialogId());
        if (live != null && !doc.basedOn(live)) doc.rebase(live);
    }

    /** Writes dialog file and NPC links; true when the file was saved. */
    private boolean write(EditorDoc doc) {
        String id = doc.dialogId();
        // The tree is written only when it changed. A failed write returns false before any NPC
        // link is touched.
        if (doc.treeDirty() && !service.saveDialog(DialogJson.copy(doc.draft()))) {
            st.status(tx().t("dialog.editor.err.save_failed"), false);
            return false;
        }
        List<EditorDoc.Assign> nowSaved = doc.assigns();
        String refusedText = null;
        if (doc.assignsDirty()) {
            // Refused links: the document takes over the links as they are
            // now stored; the file stays saved.
            DialogNpcLinks.Applied applied = DialogNpcLinks.apply(id, doc, r -> r.message());
            // When some links are refused, the document adopts the links actually stored, and the
            // method still returns true because the file was saved.
            if (!applied.complete()) {
                nowSaved = DialogNpcLinks.assignsOf(id);
                refusedText = String.join(", ", applied.refused());
            }
        }
        // After a successful save the stored draft and cached counts for this id are dropped, so
        // the catalog checks again.
        doc.markSaved(nowSaved);
        forget(id);
        checkCache.remove(id);
        LOGGER.info(playerRef.getUsername() + " saved dialog " + id);
        st.status(refusedText == null ? tx().t("dialog.editor.st.saved", service.fileNameOf(id))
                : tx().t("dialog.editor.st.saved_refused", service.fileNameOf(id), refusedText),
                refusedText == null);
        return true;
    }
}
