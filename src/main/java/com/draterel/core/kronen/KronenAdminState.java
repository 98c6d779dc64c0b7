package com.draterel.core.kronen;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * What one admin panel holds between frames.
 */
final class KronenAdminState {

    /** The dialogs that can sit over the panel. */
    enum Layer { NONE, ADJUST, MIGRATE, NAMES, SOURCE_PICK }

    enum Tab { HOME, SOURCES, ACCOUNTS, SETTINGS, LOG }

    enum AccountFilter { ALL, ONLINE, FLAGGED }

    /**
     * The ledger-wide reads, loaded in the background. {@code at} is when they were taken.
     */
    record Data(List<JournalEntry> journal, KronenSources.Report sources, Set<String> hubPages, long at) {}

    Tab tab = Tab.HOME;
    Layer layer = Layer.NONE;

    UUID selected;
    /**
     * Empty, not null, when nothing is searched.
     */
    String search = "";

    /** A success note and the account it belongs to. */
    String doneText;
    UUID doneFor;

    AccountFilter accountFilter = AccountFilter.ALL;

    /** The adjust dialog: direction, amount as typed, reason as typed, and its error. */
    KronenAdminForms.Adjust adjust = KronenAdminForms.Adjust.GIVE;
    String amountText = "";
    String reasonText = "";
    String dialogError;

    /** A migration waiting for confirmation. */
    record Move(KronenMigration.Target target, BigDecimal rate) {}

    Move pendingMove;
    /**
     * Both sides start at 1, a one-to-one rate.
     */
    String rateFrom = "1";
    String rateTo = "1";
    String moveResult;
    boolean moveError;

    KronenLogFilter.Type logType = KronenLogFilter.Type.ALL;
    String logSource;
    String logPerson = "";

    /** The settings being edited, before they are saved. */
    KronenSettingsDraft draft;
    /**
     * NONE shows no confirmation; ON and OFF say which way the switch is being asked to go.
     */
    KronenAdminState.Confirm confirm = Confirm.NONE;
    KronenSettingsDraft.Section savedSection;

    /** The error of the all-names dialog. */
    String namesError;

    /** The status line a layer shows. */
    String status;
    boolean statusError;

    /** Work queued by an action, and whether some is running. */
    Supplier<Runnable> work;
    boolean busy;

    /** Whether the next build fills these fields from the current values. */
    boolean refillSettings = true;
    boolean refillStart = true;
    boolean refillDialog;
    boolean refillMove;
    boolean refillNames;
    boolean refillSearch;
    boolean refillPerson;

    /**
     * Written by the background load and read while building; the views copy it to a local once,
     * so the null check and later reads see the same value.
     */
    volatile Data data;

    /** Whether a load of {@link #data} is under way. */
    volatile boolean loading;

    enum Confirm { NONE, ON, OFF }

    /** Sets the status line and whether it is an error. */
    void status(String text, boolean error) {
        status = text;
        statusError = error;
    }

    /** Arms every refill; the dialog ones only for the layer that is open. */
    void refillAll() {
        refillSettings = true;
        refillStart = true;
        // A dialog that is not open has its refill cleared, not left armed.
        refillDialog = layer == Layer.ADJUST;
        refillMove = layer == Layer.MIGRATE;
        refillNames = layer == Layer.NAMES;
        refillSearch = true;
        refillPerson = true;
    }
}
