package com.draterel.core.citizen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Hook for opening a bank UI when a player interacts with a citizen.
 *
 * <p>Implementations receive the player, its reference and the entity store so they can open the page directly.
 */
public interface CitizenBankHandler {

    /**
     * Opens the bank page for the given citizen and returns {@code true} if it was handled.
     */
    boolean openBank(
            Player player,
            PlayerRef playerRef,
            Ref<EntityStore> ref,
            Store<EntityStore> store,
            String citizenId
    );
}
