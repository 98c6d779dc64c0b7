package com.draterel.core.kronen;

/**
 * Die Zustaende der Kronen-Buchung; sie steuern, ob gebucht wird.
 */
public enum KronenState {
    /** Aus. */
    OFF,
    /** Bereit; bucht bereits. */
    READY,
    /** Aktiv; bucht. */
    ACTIVE,
    /** Zurueckgetreten: bucht nicht, die Daten bleiben. */
    STEPPED_BACK,
    /** Ruht: bucht nicht, keine Daten. */
    RESTING;

    /** Wird gebucht? */
    public boolean books() {
        return this == READY || this == ACTIVE;
    }

    /** Gibt es einen Datenbestand zu melden? */
    public boolean hasData() {
        // STEPPED_BACK is the only state that has data but does not book.
        return this == READY || this == ACTIVE || this == STEPPED_BACK;
    }
}
