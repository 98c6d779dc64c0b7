/*
 * Lists each NPC editor input as a constant with three fixed attributes, read through the
 * accessors: its tab, a label key and the kind of value it holds. Label keys are shared, so one
 * key groups several inputs, such as the five constants under "place" (WORLD, POS_X, POS_Y, POS_Z,
 * RELATIVE).
 */
package com.draterel.core.citizen.admin;

/*
 * Field keys of the NPC editor, each with its tab, label key and value kind.
 */
public enum NpcField {
    /**
     * Constants are grouped by tab, and values() and ordinal() follow this declaration order, so
     * moving or inserting a constant changes both.
     */
    NAME(NpcTab.GENERAL, "name", Kind.TEXT),
    GROUP(NpcTab.GENERAL, "group", Kind.TEXT),
    WORLD(NpcTab.GENERAL, "place", Kind.TEXT),
    POS_X(NpcTab.GENERAL, "place", Kind.NUMBER),
    POS_Y(NpcTab.GENERAL, "place", Kind.NUMBER),
    POS_Z(NpcTab.GENERAL, "place", Kind.NUMBER),
    RELATIVE(NpcTab.GENERAL, "place", Kind.BOOL),
    NAMES(NpcTab.GENERAL, "names", Kind.MAP),

    PLAYER_MODEL(NpcTab.LOOK, "model", Kind.BOOL),
    SKIN(NpcTab.LOOK, "skin", Kind.TEXT),
    /**
     * SKIN and CUSTOM_SKIN share the "skin" key, just as FX_IN, FX_OUT and their two durations
     * share "fx".
     */
    CUSTOM_SKIN(NpcTab.LOOK, "skin", Kind.TEXT),
    CREATURE(NpcTab.LOOK, "creature", Kind.TEXT),
    SCALE(NpcTab.LOOK, "scale", Kind.NUMBER),
    FX_IN(NpcTab.LOOK, "fx", Kind.TEXT),
    FX_IN_DUR(NpcTab.LOOK, "fx", Kind.NUMBER),
    FX_OUT(NpcTab.LOOK, "fx", Kind.TEXT),
    FX_OUT_DUR(NpcTab.LOOK, "fx", Kind.NUMBER),
    ATTACH(NpcTab.LOOK, "attach", Kind.TEXT),
    EQ_HEAD(NpcTab.LOOK, "equip", Kind.TEXT),
    EQ_CHEST(NpcTab.LOOK, "equip", Kind.TEXT),
    EQ_HANDS(NpcTab.LOOK, "equip", Kind.TEXT),
    EQ_LEGS(NpcTab.LOOK, "equip", Kind.TEXT),
    EQ_MAIN(NpcTab.LOOK, "equip", Kind.TEXT),
    EQ_OFF(NpcTab.LOOK, "equip", Kind.TEXT),
    TAG_FORMAT(NpcTab.LOOK, "tag", Kind.TEXT),
    TAG_OFFSET(NpcTab.LOOK, "tag", Kind.NUMBER),
    TAG_HIDE(NpcTab.LOOK, "tag", Kind.BOOL),

    MOVE(NpcTab.BEHAVIOR, "move", Kind.TEXT),
    /**
     * RADIUS is the only INT constant; every other numeric input uses NUMBER.
     */
    RADIUS(NpcTab.BEHAVIOR, "radius", Kind.INT),
    SPEED(NpcTab.BEHAVIOR, "speed", Kind.NUMBER),
    WP_PAUSE(NpcTab.BEHAVIOR, "wppause", Kind.NUMBER),
    ROTATE(NpcTab.BEHAVIOR, "rotate", Kind.BOOL),
    ROLE_FIXED(NpcTab.BEHAVIOR, "role", Kind.BOOL),
    ROLE(NpcTab.BEHAVIOR, "role", Kind.TEXT),
    SHAPE(NpcTab.BEHAVIOR, "shape", Kind.TEXT),
    WAYPOINTS(NpcTab.BEHAVIOR, "waypoints", Kind.LIST),

    FKEY(NpcTab.TALK, "fkey", Kind.BOOL),
    PERM(NpcTab.TALK, "perm", Kind.TEXT),
    NOPERM(NpcTab.TALK, "perm", Kind.TEXT),
    DIALOGS(NpcTab.TALK, "dialogs", Kind.LIST),

    SHOP(NpcTab.TALK, "shop", Kind.TEXT),
    BANK(NpcTab.TALK, "bank", Kind.BOOL),
    ITEM_UPDATE(NpcTab.TALK, "itemupd", Kind.BOOL),
    CMDS(NpcTab.TALK, "cmds", Kind.LIST),
    MSGS(NpcTab.TALK, "msgs", Kind.LIST),
    MSG_MODE(NpcTab.TALK, "msgs", Kind.TEXT),
    MSG_DELAY(NpcTab.TALK, "msgs", Kind.NUMBER),

    ANIMS(NpcTab.REACT, "anims", Kind.LIST),
    PROX(NpcTab.REACT, "prox", Kind.LIST),
    DAMAGE(NpcTab.REACT, "damage", Kind.BOOL),

    RESPAWN(NpcTab.REACT, "respawn", Kind.BOOL),
    RESPAWN_DELAY(NpcTab.REACT, "respawn", Kind.NUMBER),
    DEATH_CMDS(NpcTab.REACT, "deathcmds", Kind.LIST);

    /**
     * LIST marks the seven list-valued inputs (WAYPOINTS, DIALOGS, CMDS, MSGS, ANIMS, PROX,
     * DEATH_CMDS), and MAP is used only by NAMES.
     */
    public enum Kind { TEXT, NUMBER, BOOL, INT, LIST, MAP }

    private final NpcTab tab;
    private final String label;
    private final Kind kind;

    /**
     * Enum constructors are implicitly private, so the constants above are the complete, fixed set
     * of editor fields.
     */
    NpcField(NpcTab tab, String label, Kind kind) {
        this.tab = tab;
        this.label = label;
        this.kind = kind;
    }

    public NpcTab tab() {
        return tab;
    }

    public String label() {
        return label;
    }

    public Kind kind() {
        return kind;
    }
}
