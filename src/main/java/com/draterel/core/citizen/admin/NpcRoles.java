/*
 * Holds the role rules for the NPC admin without any UI code: the fixed role names, the role a
 * form resolves to, and a text key plus argument that describes a role name. effective() turns
 * form fields into a temporary CitizenData and lets its resolveRoleName() decide. describe()
 * checks exact names first, then the two wander prefixes, then path roles.
 */
package com.draterel.core.citizen.admin;

import com.draterel.core.citizen.CitizenData;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Regeln rund um die NPC-Rollen, ohne Oberfläche. */
public final class NpcRoles {

    /** Die fest hinterlegten Rollen. */
    public static final List<String> FIXED = List.of(
        "KS_NPC_Interactable_Role", "KS_NPC_Idle_Role",
        "KS_NPC_WanderI_R2_Interactable_Role", "KS_NPC_Wander_R2_Role",
        "KS_NPC_WanderI_R5_Interactable_Role", "KS_NPC_Wander_R5_Role",
        "KS_NPC_WanderI_R10_Interactable_Role", "KS_NPC_Wander_R10_Role",
        "KS_NPC_WanderI_R15_Interactable_Role", "KS_NPC_Wander_R15_Role");

    private static final Pattern WANDER_F = Pattern.compile("^KS_NPC_WanderI_R(\\d+)");
    private static final Pattern WANDER = Pattern.compile("^KS_NPC_Wander_R(\\d+)");

    /** Die Rolle als Textschlüssel plus Argument. */
    public record Description(String key, String arg) {}

    private NpcRoles() {}

    /**
     * Die Rolle, die sich aus dem Formular ergibt. Aufgelöst wird über ein temporäres
     * {@link CitizenData} mit {@link CitizenData#resolveRoleName()}.
     */
    public static String effective(NpcForm f, String citizenId) {
        // A null citizen id becomes "npc". Unparseable speed and pause fall back to 1 and 0.
        CitizenData t = new CitizenData();
        t.id = citizenId != null ? citizenId : "npc";
        t.movementType = f.text(NpcField.MOVE);
        t.movementRadius = f.integer(NpcField.RADIUS);
        Double speed = NpcFormat.parse(f.text(NpcField.SPEED));
        t.walkSpeed = speed != null ? speed.floatValue() : 1f;
        Double pause = NpcFormat.parse(f.text(NpcField.WP_PAUSE));
        t.waypointPause = pause != null ? pause.floatValue() : 0f;
        t.fKeyInteractionEnabled = f.bool(NpcField.FKEY);
        // Eine feste Rolle zählt nur, wenn sie eingeschaltet ist und einen Namen hat.
        t.npcRoleId = f.bool(NpcField.ROLE_FIXED) ? NpcFormat.emptyToNull(f.text(NpcField.ROLE)) : null;
        return t.resolveRoleName();
    }

    public static Description describe(String role) {
        // Null or empty becomes custom with an empty argument. Any name no rule matches becomes
        // custom with the name itself as argument.
        if (role == null || role.isEmpty()) return new Description("custom", "");
        switch (role) {
            case "Empty_Role":  return new Description("empty", "");
            case "KS_NPC_Interactable_Role": return new Description("idle_f", "");
            case "KS_NPC_Idle_Role": return new Description("idle", "");
            default: break;
        }
        Matcher m = WANDER_F.matcher(role);
        if (m.find()) return new Description("wander_f", m.group(1));
        m = WANDER.matcher(role);
        if (m.find()) return new Description("wander", m.group(1));
        // Example: KS_Path_Mill_Interactable_Role gives path_f, and KS_Path_Mill_Role gives path.
        if (role.startsWith("KS_Path_")) {
            return new Description(role.endsWith("_Interactable_Role") ? "path_f" : "path", "");
        }
        return new Description("custom", role);
    }
}
