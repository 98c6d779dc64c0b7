package com.draterel.core.dialog.editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable state of one editor session: the pending documents, current
 * selection, view and dialog chrome.
 */
public final class EditorState {

    public enum View {EDIT, CHECK, PREVIEW}

    public enum Modal {NONE, CHOICE, MACRO, TEMPLATES, CLOSE}

    /**
     * NONE means no prompt is open. The settings view shows and binds the dialog-delete box only
     * for DEL_DIALOG.
     */
    public enum Confirm {NONE, DEL_DIALOG, DEL_NODE, DISCARD, SAVE_WARN, SAVE_ERR}

    /** Selection key for the dialog-level settings panel. */
    public static final String SETTINGS = "__dlg";

    /** Loaded documents, keyed by dialog id. */
    public final Map<String, EditorDoc> docs = new LinkedHashMap<>();

    /** Open document id, or null when none is open. */
    public String dialogId;

    /** Selected node id, or null (empty) / {@code __dlg} (settings). */
    public int nodeOrdinalPlaceholderGuard;

    /**
     * A new session starts on the dialog settings panel.
     */
    public String nodeId = SETTINGS;

    /** Ordinal of the selected node. */
    public int nodeOrdinal;

    public View view = View.EDIT;

    /** Language shown by the per-language fields. */
    public String lang = "de-DE";

    public Modal modal = Modal.NONE;

    /** Choice modal state: {@code -1} = new answer, {@code >=0} = edit index. */
    public int modalChoice = -1;

    /** Pending confirmation prompt. */
    public Confirm confirm = Confirm.NONE;

    /** Result line shown in the toolbar; null hides it. */
    public String status;
    /** Whether the status line reports success. */
    public boolean statusOk;

    /** Live dialog-browser filter. */
    public String search = "";

    /** Browser "new dialog" strip: open flag + id buffer. */
    public boolean creating;
    public String newId = "";

    /** Template id for the next creation. */
    public String newTemplate = "empty";
    /** Rename input buffer. */
    public String renameValue;
    /** Assignment strip: selected NPC id. */
    public String asgNpc;
    /** Assignment strip: selected condition type id ("" = no condition). */
    public String asgCond = "";
    /** Assignment strip: value line of the selected condition. */
    public String asgValue = "";

    /** Target of a pending rename. */
    public String renameFor;

    /** Action-inspector new-action strip: template id + value buffer. */
    public String actType = "give_item";
    public String actValue = "";

    public boolean wire = true;

    public boolean scopeAll;

    /** Records backing the Check rows, parallel to the list order. */
    public List<DialogCheck.Issue> shownIssues = new ArrayList<>();

    /** Runtime engine for the open Preview (null outside the Preview view). */
    public EditorPreview preview;

    /** Open document, or null when none is open. */
    public EditorDoc doc() {
        // This also returns null when the id names a document that is not in docs.
        return dialogId == null ? null : docs.get(dialogId);
    }

    /**
     * Sets text and flag together so the success styling always matches the current line.
     */
    public void status(String text, boolean ok) {
        status = text;
        statusOk = ok;
    }

    /**
     * Drops only the pending prompt and the status line; selection, modal, view and input buffers
     * are kept.
     */
    public void clearTransient() {
        confirm = Confirm.NONE;
        status = null;
    }
}
