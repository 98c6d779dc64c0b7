/*
 * Bundles the player, the player's ref and entity store, identity, the dialog and citizen ids, and
 * the language into one immutable value that is passed to each action's check, run and undo. Built
 * through the factory, which derives the UUID and username from the PlayerRef.
 */
package com.draterel.core.dialog.action;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/**
 * Everything an action may need to do its job.
 */
public record DialogActionContext(
        Player player, PlayerRef playerRef, Ref<EntityStore> ref,
        Store<EntityStore> store, UUID playerId, String username,
        String dialogId, String citizenId, String language
) {

    /**
     * The PlayerRef must be non-null, since its UUID and username are read here, once, at
     * construction.
     */
    public static DialogActionContext of(Player player, PlayerRef playerRef,
                                          Ref<EntityStore> ref, Store<EntityStore> store,
                                          String dialogId, String citizenId, String language) {
        return new DialogActionContext(player, playerRef, ref, store,
                playerRef.getUuid(), playerRef.getUsername(),
                dialogId, citizenId, language);
    }
}
