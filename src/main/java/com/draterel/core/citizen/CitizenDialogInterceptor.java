package com.draterel.core.citizen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Hook for replacing a citizen's dialog with one driven by a custom backend.
 *
 * <p>Implementations are responsible for opening whatever UI page is appropriate.
 */
public interface CitizenDialogInterceptor {

    /**
     * Handles the dialog for the given citizen and returns {@code true} if the interaction was handled.
     */
    boolean interceptDialog(
            Player player,
            PlayerRef playerRef,
            Ref<EntityStore> ref,
            Store<EntityStore> store,
            String citizenId
    );
}
