package com.draterel.core.dialog;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.viewer.CitizenAdminAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * The entry into the in-game dialog editor. It receives prebuilt
 * {@link Player}/{@link PlayerRef} references and opens the editor page.
 *
 * <p>The editor opens only for players that
 * {@link CitizenAdminAccess#mayView} allows.
 */
public final class DialogEditorEntry {

    private static final Logger LOGGER = Logger.getLogger("DrateRel DialogEditor");

    private DialogEditorEntry() {}

    /** {@code true} when the dialog editor is usable at all (service wired up). */
    public static boolean available() {
        CorePlugin plugin = CorePlugin.getInstance();
        // Usable only when both the plugin and its dialog service exist.
        return plugin != null && plugin.getDialogService() != null;
    }

    /**
     * Opens the dialog editor into {@code ref}'s page manager.
     *
     * @param citizenId the NPC whose dialogs are the fallback choice, or
     *     {@code null}
     * @param dialogId  the dialog to land on, or {@code null} for the
     *     NPC's dialogs or the editor's default
     * @param back      optional "back" action for the editor, or {@code null}
     * @return {@code true} when the page was handed to the manager
     */
    public static boolean open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
            String citizenId, String dialogId, Runnable back) {
        CorePlugin plugin = CorePlugin.getInstance();
        DialogService service = plugin != null ? plugin.getDialogService() : null;
        // Missing references return false without logging, unlike the permission denial below.
        if (service == null || player == null || playerRef == null || ref == null || store == null) {
            return false;
        }
        // Permission is checked before any dialog is looked up or chosen.
        if (!CitizenAdminAccess.mayView(playerRef)) {
            LOGGER.info("Dialog editor not opened for " + playerRef.getUsername()
                    + ": missing ks.citizen.admin / ks.admin");
            return false;
        }
        // Land on the requested dialog, else on one tied to this NPC, else on
        // the editor's default. Quest dialogs are skipped.
        String target = pick(dialogId, npcDialogs(plugin.getCitizenService(), citizenId),
                id -> service.getDialog(id) != null && !DialogService.isQuestDialog(id));
        // Adapts the plain Runnable, ignoring the page arguments the editor passes back.
        DialogEditorPage.Back way = back == null ? null : (page, pr, r, s) -> back.run();
        // A RuntimeException from building or opening the page is logged and reported as false
        // instead of propagating.
        try {
            player.getPageManager().openCustomPage(ref, store,
                    new DialogEditorPage(plugin, player, playerRef, target, way));
            return true;
        } catch (RuntimeException e) {
            LOGGER.warning("Dialog editor could not open: " + e.getMessage());
            return false;
        }
    }

    /**
     * Chooses the dialog the editor should land on: {@code dialogId}
     * (trimmed) when {@code editable}, else the first of
     * {@code npcDialogIds} that is, else {@code null}.
     */
    static String pick(String dialogId, List<String> npcDialogIds, Predicate<String> editable) {
        // Only the explicit id is trimmed: " intro " is tested and returned as "intro". NPC ids
        // are used as stored.
        if (dialogId != null && !dialogId.isBlank() && editable.test(dialogId.trim())) {
            return dialogId.trim();
        }
        if (npcDialogIds != null) {
            for (String id : npcDialogIds) {
                if (id != null && !id.isBlank() && editable.test(id)) return id;
            }
        }
        // Null lets the page fall back to its own default dialog.
        return null;
    }

    /**
     * Dialog ids the given citizen links, in declaration order. Empty for a
     * missing service or id or an unknown citizen.
     */
    private static List<String> npcDialogs(CitizenService citizens, String citizenId) {
        List<String> out = new ArrayList<>();
        if (citizens == null || citizenId == null) return out;
        CitizenData c = citizens.getCitizen(citizenId);
        if (c == null || c.dialogs == null) return out;
        for (CitizenData.ConditionalDialog d : c.dialogs) {
            // Null entries and entries without a dialogId are skipped. Duplicates are kept in
            // order.
            if (d != null && d.dialogId != null) out.add(d.dialogId);
        }
        return out;
    }
}
