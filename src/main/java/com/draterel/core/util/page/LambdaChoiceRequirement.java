/*
 * Adapts a ChoiceRequirement so its test can be written as a lambda: the constructor stores a
 * Check, and each canFulfillRequirement call passes its three arguments to that Check in the same
 * order and returns its answer unchanged.
 */
package com.draterel.core.util.page;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceRequirement;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Lambda-friendly {@link ChoiceRequirement} that delegates
 * {@code canFulfillRequirement} to a {@link Check}.
 */
public class LambdaChoiceRequirement extends ChoiceRequirement {

    private final Check check;

    public LambdaChoiceRequirement(@Nonnull Check check) {
        this.check = check;
    }

    public boolean canFulfillRequirement(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull PlayerRef playerRef) {
        // Nothing is cached, so the check runs on every call, and any exception it throws reaches
        // the caller.
        return check.canFulfill(store, ref, playerRef);
    }

    /** Functional interface with the same parameters as {@code canFulfillRequirement}. */
    @FunctionalInterface
    public interface Check {
        boolean canFulfill(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef);
    }
}
