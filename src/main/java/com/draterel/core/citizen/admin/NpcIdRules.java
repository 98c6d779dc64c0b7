package com.draterel.core.citizen.admin;

import com.draterel.core.citizen.CitizenIds;

import java.util.Locale;
import java.util.function.Predicate;

/** Reine Regeln fuer Ziel-IDs — Gueltigkeit und Bereinigung liefert
 *  {@link CitizenIds}; belegte IDs werden nur als Praedikat gereicht. */
public final class NpcIdRules {

    /** Was mit einer eingetragenen ID passiert. */
    public enum Check {
        MISSING,
        INVALID,
        TAKEN,
        FREE,
        UNCHANGED,
    }

    private NpcIdRules() {}

    /** Bewertet eine eingetragene Ziel-ID. {@code current} ist die zuletzt
     *  angewandte (darf stehen bleiben); {@code taken} erhaelt die kleingefasste
     *  ID. */
    public static Check check(String id, String current, Predicate<String> taken) {
        // A null entry counts as empty and gives MISSING.
        String t = id != null ? id.trim() : "";
        if (t.isEmpty()) return Check.MISSING;
        // UNCHANGED is decided on the trimmed, case-sensitive text before validity and taken
        // checks. Re-entering the current ID is therefore never reported INVALID or TAKEN.
        if (current != null && t.equals(current)) return Check.UNCHANGED;
        if (!CitizenIds.isValid(t)) return Check.INVALID;
        // The predicate receives the trimmed ID lower-cased with Locale.ROOT.
        if (taken.test(t.toLowerCase(Locale.ROOT))) return Check.TAKEN;
        return Check.FREE;
    }

    /**
     * Only FREE is usable; UNCHANGED, MISSING, INVALID and TAKEN are not.
     */
    public static boolean usable(Check c) { return c == Check.FREE; }

    /** ID-Vorschlag aus dem Namen, "" bei leerem Namen. */
    public static String slug(String name) {
        // A null or blank name returns "" without calling sanitize.
        return name == null || name.isBlank() ? "" : CitizenIds.sanitize(name);
    }

    public static String copyId(String source, Predicate<String> taken) {
        return CitizenIds.copyOf(source, taken);
    }
}
