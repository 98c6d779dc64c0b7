package com.draterel.core.citizen.admin;

import com.hypixel.hytale.protocol.PlayerSkin;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenSnapshots;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/** Regeln für die eigene Haut und das Spielermodell eines NPCs. */
final class NpcSkinRule {

    /** Die Felder, die zur Haut gehören. */
    static final Set<NpcField> OWNED = EnumSet.of(NpcField.CUSTOM_SKIN, NpcField.PLAYER_MODEL);

    private NpcSkinRule() {}

    /** Ein kurzer Fingerabdruck der Haut (Hash als Hex), leer ohne Haut. */
    static String stamp(PlayerSkin skin) {
        // The stamp depends on PlayerSkin.hashCode, so equal stamps do not prove equal skins.
        return skin == null ? "" : Integer.toHexString(skin.hashCode());
    }

    /** Ob sich die Haut zwischen Ausgangsstand und gespeichertem Stand geändert hat. */
    static boolean changedSince(NpcForm base, NpcForm saved) {
        // Only the CUSTOM_SKIN text is compared. A change to the player model alone does not
        // count.
        return !base.text(NpcField.CUSTOM_SKIN).equals(saved.text(NpcField.CUSTOM_SKIN));
    }

    /**
     * Der Zustand für das Rückgängigmachen. Unterscheidet sich die Haut, behält die Kopie die
     * aktuelle Haut und das aktuelle Spielermodell.
     */
    static CitizenData forUndo(CitizenData undo, CitizenData now) {
        // Returns the given undo object itself, not a copy, when the skins are equal or either
        // side is null.
        if (undo == null || now == null || Objects.equals(undo.customSkin, now.customSkin)) return undo;
        CitizenData out = CitizenSnapshots.copy(undo);
        // A new PlayerSkin is built, so the undo state and now never hold the same skin instance.
        out.customSkin = now.customSkin != null ? new PlayerSkin(now.customSkin) : null;
        out.isPlayerModel = now.isPlayerModel;
        return out;
    }
}
