package com.draterel.core.dialog;

import com.draterel.core.citizen.CitizenIds;

/** Dialog ids: the rules a dialog id shares with other file-backed ids. */
public final class DialogIds {

    private DialogIds() {}

    /**
     * True for OS-reserved names (DOS device names) that must not become a dialog
     * file name. The same rule as {@link CitizenIds#isReserved}.
     */
    public static boolean isWindowsReserved(String id) {
        // Delegates, so dialog and citizen file names are refused by one and the same rule.
        return CitizenIds.isReserved(id);
    }
}
