package com.draterel.core.webeditor;

import java.util.UUID;
import java.util.function.BiPredicate;

/**
 * What one web editor import is allowed to touch, decided once from the saving owner.
 *
 * <p>An owner with console rights holds {@code ks.core.admin.dialog.console}. A session with no
 * owner, or one whose permission check fails, gets no console rights.
 */
public record EditorImportRights(String actor, boolean mayConsole) {

    /** The owner of a server-side editor session; always has console rights. */
    public static final UUID CONSOLE_OWNER = new UUID(0L, 0L);

    /** A session with no attributable owner: config yes, console no. */
    public static final EditorImportRights NO_CONSOLE = new EditorImportRights("?", false);

    /**
     * The caller's name wins for the actor; without one the owner UUID is used, and with neither
     * the actor reads "null".
     */
    public static EditorImportRights forOwner(UUID owner, String name,
                                              BiPredicate<UUID, String> hasPermission) {
        String actor = name != null ? name : String.valueOf(owner);
        // Checked before any permission lookup, so hasPermission is never asked about this owner.
        if (CONSOLE_OWNER.equals(owner)) {
            return new EditorImportRights(actor, true);
        }
        boolean console;
        try {
            // A null owner short-circuits, so hasPermission never receives a null UUID.
            console = owner != null && hasPermission.test(owner, "ks.core.admin.dialog.console");
        } catch (RuntimeException offline) {
            // A failing permission check grants nothing.
            console = false;
        }
        return new EditorImportRights(actor, console);
    }
}
