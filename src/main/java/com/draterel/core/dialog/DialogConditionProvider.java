package com.draterel.core.dialog;

import com.hypixel.hytale.server.core.entity.entities.Player;

/**
 * Evaluates dialog conditions of the types it handles.
 */
public interface DialogConditionProvider {

    /** Whether {@code type} is this provider's to answer. */
    boolean handles(String type);

    /** Evaluates a condition of the given type and value for the player. */
    boolean evaluate(Player player, String type, String value, boolean negate);
}
