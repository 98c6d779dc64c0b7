package com.draterel.core.citizen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pure decision half of importing orphan NPCs. It works on flattened entity facts only, with no entity-store
 * handles, so it can be tested without a running server.
 */
final class CitizenAdoption {

    /** {@code KS_NPC_Wander_R<radius>_Role} and {@code KS_NPC_WanderI_R<radius>_Interactable_Role}. */
    private static final Pattern WANDER_ROLE =
            Pattern.compile("KS_NPC_WanderI?_R(\\d+)(_Interactable)?_Role");

    /**
     * Holds static decision helpers only, so it is never instantiated.
     */
    private CitizenAdoption() {
    }

    /** What an entity looks like, detached from the ECS. Everything adoption decides is a function of this. */
    record EntityFacts(
            String roleName,
            String npcTypeId,
            String modelAssetId,
            float scale,
            Map<String, String> attachmentIds,
            boolean playerSkin,
            String nameplate
    ) {
    }

    /** How a citizen moves and whether it can be interacted with. */
    record Behaviour(String movementType, float movementRadius, boolean interactable) {
    }

    /** Reads an entity's role and decides how it should move and whether it is interactable. */
    static Behaviour behaviourOf(String roleName) {
        // A missing role is treated like an unknown one: idle and interactable.
        if (roleName == null) {
            return new Behaviour("IDLE", 0f, true);
        }

        Matcher matcher = WANDER_ROLE.matcher(roleName);
        if (matcher.matches()) {
            // The radius comes from the digits, and the interactable flag comes only from the
            // "_Interactable" suffix. So KS_NPC_WanderI_R12_Interactable_Role wanders 12 and is
            // interactable, while KS_NPC_WanderI_R5_Role is not.
            return new Behaviour("WANDER", Float.parseFloat(matcher.group(1)), matcher.group(2) != null);
        }
        // Checked after the wander pattern; the plain idle role is never interactable.
        if (roleName.equals("KS_NPC_Idle_Role")) {
            return new Behaviour("IDLE", 0f, false);
        }
        // For other citizen roles, interactability comes from the name containing "Interactable".
        if (NpcViewerScanner.isCitizenRole(roleName)) {
            return new Behaviour("IDLE", 0f, roleName.contains("Interactable"));
        }
        // Any other role: idle and interactable.
        return new Behaviour("IDLE", 0f, true);
    }

    /** Whether the role is one of the citizen roles. */
    static boolean isOrphan(String roleName) {
        return NpcViewerScanner.isCitizenRole(roleName);
    }

    /** The name a new citizen gets: the nameplate if it has one, otherwise what it actually is. */
    static String nameOf(EntityFacts facts) {
        if (facts.nameplate() != null && !facts.nameplate().isBlank()) {
            return facts.nameplate().trim();
        }

        // npcTypeId first, the model asset only as a fallback.
        String type = facts.npcTypeId() != null && !facts.npcTypeId().isBlank() ? facts.npcTypeId() : facts.modelAssetId();
        if (type != null && !type.isBlank()) {
            // Underscores become spaces, so "Forest_Guard" names the citizen "Forest Guard".
            return type.replace('_', ' ').trim();
        }
        return "NPC";
    }

    /** A suggested id: the nameplate or NPC type, lower-cased and sanitized. */
    static String suggestId(EntityFacts facts) {
        String base = facts.nameplate() != null && !facts.nameplate().isBlank() ? facts.nameplate() : facts.npcTypeId();
        // Locale.ROOT keeps lower-casing independent of the server locale. Unlike nameOf, the
        // model asset is never used here; without a nameplate or type the base is "npc".
        return CitizenIds.sanitize(base != null ? base.toLowerCase(Locale.ROOT) : "npc");
    }

    /** Builds the citizen a converted entity becomes: passive, taking no damage, random message selection. */
    static CitizenData toCitizen(EntityFacts facts) {
        CitizenData citizen = new CitizenData();
        Behaviour behaviour = behaviourOf(facts.roleName());

        citizen.name = nameOf(facts);
        citizen.movementType = behaviour.movementType();
        citizen.movementRadius = behaviour.movementRadius();
        citizen.fKeyInteractionEnabled = behaviour.interactable();

        // A zero or negative scale falls back to 1.
        citizen.scale = facts.scale() > 0f ? facts.scale() : 1f;
        citizen.attitude = "PASSIVE";
        citizen.takesDamage = false;
        citizen.messageSelectionMode = "RANDOM";

        if (facts.playerSkin()) {
            citizen.isPlayerModel = true;
        } else {
            citizen.isPlayerModel = false;
            // This order is the reverse of nameOf: the model asset is preferred, with the NPC type
            // as fallback.
            citizen.entityTypeId = facts.modelAssetId() != null ? facts.modelAssetId() : facts.npcTypeId();
            if (facts.attachmentIds() != null && !facts.attachmentIds().isEmpty()) {
                // The attachments are copied so later changes to the facts map do not reach the
                // citizen. A null or empty map leaves the field as CitizenData sets it.
                citizen.attachmentIds = new HashMap<>(facts.attachmentIds());
            }
        }
        return citizen;
    }
}
