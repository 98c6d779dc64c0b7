package com.draterel.core.citizen.admin;

/** Die Tabs der NPC-Verwaltung mit ihren Kurz-IDs. */
public enum NpcTab {

    /**
     * The short ids are what parse matches, case-sensitively. Renaming one sends old ids to
     * GENERAL.
     */
    GENERAL("allg"),
    LOOK("auss"),
    BEHAVIOR("verh"),
    TALK("ansp"),
    REACT("reak");

    private final String id;

    NpcTab(String id) { this.id = id; }

    public String id() { return id; }

    /** Unbekannte IDs fallen auf {@link #GENERAL} zurück. */
    public static NpcTab parse(String id) {
        // A null or unknown id matches no entry and yields GENERAL.
        for (NpcTab t : values()) if (t.id.equals(id)) return t;
        return GENERAL;
    }
}
