package com.draterel.core.dialog.editor;

import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogNpcLinks;
import com.draterel.core.dialog.DialogTree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/** Read-only snapshot the pane views render from. */
public record EditorCtx(
        EditorState st,
        EditorDoc doc,
        DialogTree tree,
        DialogNode node,
        Tx tx,
        List<Entry> entries,
        List<DialogCheck.Issue> issues,
        boolean canWrite,   // gates canCreate()
        boolean canEdit,    // readOnly() is its negation
        boolean mayConsole,
        List<DialogNpcLinks.Npc> npcs,
        String adminName,
        boolean setValues,
        RenderCache cache,
        BiFunction<String, String, String> keyText) {

    /** One dialog as the list shows it. */
    public record Entry(String id, DialogTree tree, boolean quests, boolean dirty,
                        int errors, int warnings, String speaker, String file) {}

    /** Last sent signature per list, so a list is only rebuilt when its
     *  signature changed. */
    public static final class RenderCache {
        final Map<String, String> signatures = new HashMap<>();
        boolean langBars;

        /**
         * The new signature is stored even when it is unchanged. The first call for a list returns
         * true because there is no old value. The signature must not be null.
         */
        boolean changed(String list, String signature) {
            String old = signatures.put(list, signature);
            return !signature.equals(old);
        }

        /**
         * After a reset, the next render rebuilds every list and the language bars.
         */
        public void reset() {
            signatures.clear();
            langBars = false;
        }
    }

    public String t(String key, Object... args) {
        return tx.t(key, args);
    }

    public boolean hasDialog() {
        return tree != null;
    }

    public boolean onSettings() {
        // A dialog is open but no node is selected.
        return tree != null && node == null;
    }

    public boolean readOnly() {
        return !canEdit;
    }

    /** The listed file for a dialog id; falls back to the flat name. */
    public String fileOf(String id) {
        // The first matching entry wins. An unlisted id falls back to id plus ".json", so "intro"
        // gives "intro.json".
        for (Entry e : entries) if (e.id().equals(id)) return e.file();
        return id + ".json";
    }

    public boolean canCreate() {
        return canWrite;
    }
}
