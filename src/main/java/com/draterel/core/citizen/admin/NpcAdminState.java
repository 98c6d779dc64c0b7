package com.draterel.core.citizen.admin;

import com.draterel.core.citizen.CitizenData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The admin card's UI state between events.
 */
final class NpcAdminState {

    /** Id of the selected NPC, or null. */
    String selected;
    boolean cardRetried;

    /** Tone of the status line. */
    enum Tone { OK, INFO, WARN, BAD, GOLD }

    String seen;


    /** How the card is being left. */
    enum Leave { BACK, CLOSE }

    /** Which modal dialog is open over the card, if any. */
    enum Modal { NONE, LANG, NEW, ID, DELETE, CLOSE }

    /**
     * What is needed to undo a change.
     */
    record Undo(Undo.Kind kind, String id, CitizenData snapshot,
            Map<String, String> names, boolean hidden, String otherId, String label) {
        /**
         * The kind decides which of the other components the undo uses.
         */
        enum Kind { RESTORE, HIDE, DELETE, RENAME, CREATE }
    }

    /** A status line, optionally offering an undo. */
    record Status(String text, Tone tone, Undo undo) {

    }


    // --- navigation ------------------------------------------------------

    /** Which tab of the selected NPC is shown. */
    NpcTab tab = NpcTab.GENERAL;

    /** The list filter; the selection is kept apart from it. */
    NpcListModel.Filter filter = NpcListModel.Filter.none();

    /** Pending drafts, keyed by NPC id. */
    final Map<String, NpcDraft> drafts = new LinkedHashMap<>();

    // --- draft-local editors ---------------------------------------------

    /** Fields currently marked as invalid. */
    List<NpcField> problems = List.of();

    /** The equipment slot the item input writes into. */
    NpcField eqSlot = NpcField.EQ_CHEST;

    /** The command line being edited. */
    NpcEditors.Line cmdLine = NpcEditors.Line.fresh();

    /** The message line being edited. */
    NpcEditors.Line msgLine = NpcEditors.Line.fresh();

    /** The death command line being edited. */
    NpcEditors.Line deathLine = NpcEditors.Line.fresh();

    /**
     * Text of the new dialog id; it is cleared after a dialog is added.
     */
    String dlgInput = "";

    /**
     * The open animation editor, or null when closed. It is never open together with react.
     */
    NpcEditors.AnimEdit anim;

    NpcEditors.ReactionEdit react;

    /**
     * The validation problem to show for each editor; null means none.
     */
    String animProblem;
    String reactProblem;
    /**
     * Set while clearing the waypoints waits for confirmation. waypointClear resets it.
     */
    boolean askClearWaypoints;
    long liveReadAt;

    /** The open modal. */
    Modal modal = Modal.NONE;

    /** How the card is being left. */
    Leave leave = Leave.CLOSE;

    /** Translations in progress, keyed by language. */
    Map<String, String> langEdit = new LinkedHashMap<>();

    /** State of the new-NPC flow. */
    NewNpcFlow.State newState = NewNpcFlow.State.fresh(NewNpcFlow.Mode.EMPTY);

    String idInput = "";

    /**
     * Null while no picker is open; picker searches are then ignored.
     */
    NpcPicker picker;

    Status status;

    // --- last pushed UI state ----------------------------------------------

    String shownRowSig;
    String shownSelected;
    NpcTab shownTab;
    String shownPaneFor;
    Modal shownModal = Modal.NONE;
    /** Whether input values are pushed to the page. */
    boolean pushInputs = true;

    /**
     * Clears the editors and marks tied to the current selection.
     */
    void resetSelectionUi() {
        // Tab, filter, drafts, modal and status are not reset here; they outlive a selection
        // change.
        eqSlot = NpcField.EQ_CHEST;
        cmdLine = NpcEditors.Line.fresh();
        msgLine = NpcEditors.Line.fresh();
        deathLine = NpcEditors.Line.fresh();
        dlgInput = "";
        anim = null;
        react = null;
        animProblem = null;
        reactProblem = null;
        askClearWaypoints = false;
        problems = List.of();
        liveReadAt = 0L;
    }

    /**
     * Shows a status without an undo.
     */
    void say(String text, Tone tone) {
        // Replaces any earlier status, so an undo offered by it is no longer shown.
        status = new Status(text, tone, null);
    }

    /**
     * Shows a status that offers an undo.
     */
    void say(String text, Tone tone, Undo undo) {
        status = new Status(text, tone, undo);
    }
}
