package com.draterel.core.util.page;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Lambda-friendly {@link ChoiceInteraction} that delegates {@code run} to an {@link Action}.
 */
public class LambdaChoiceInteraction extends ChoiceInteraction {

    /**
     * The action is stored as given. A null action only fails when run is called, with a
     * NullPointerException.
     */
    private final Action action;

    public LambdaChoiceInteraction(@Nonnull Action action) {
        this.action = action;
    }

    public void run(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        // The action's exceptions are not caught here, so they propagate to whoever calls run.
        action.run(store, ref, playerRef);
    }

    /** Functional interface with the same parameters as {@code run}. */
    @FunctionalInterface
    public interface Action {
        void run(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef);
    }
}
