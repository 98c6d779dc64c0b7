package com.draterel.core.citizen;

/**
 * One place a citizen is referenced: a command string inside a citizen, a dialog, a data file
 * of another module.
 *
 * @param source        human-readable origin (citizen id, raw file name)
 * @param what          the entity holding the reference (another citizen id, a dialog id, a file name)
 * @param detail        optional free text
 * @param followsRename true for references that follow the citizen automatically when renamed
 */
public record CitizenReference(String source, String what, String detail, boolean followsRename) {

    public CitizenReference {
        // Null fields become "" so consumers can compare and print without null checks.
        source = source != null ? source : "";
        what = what != null ? what : "";
        detail = detail != null ? detail : "";
    }
}
