package com.draterel.core.citizen.skin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The slots of a {@code PlayerSkin} the recolour picker works on, grouped the way the
 * picker shows them.
 *
 * <p>Each group is its own sub-tab:
 * <ul>
 *   <li><b>templates</b> — no categories of its own.</li>
 *   <li><b>body</b> — body, face, eyes, eyebrows, ears, mouth, skin features.</li>
 *   <li><b>hair</b> — haircut, facial hair.</li>
 *   <li><b>clothes</b> — underwear, undertop, overtop, pants, overpants, shoes, gloves, cape.</li>
 *   <li><b>jewelry</b> — head, face and ear accessories.</li>
 * </ul>
 */
public enum SkinCategory {

    /**
     * The arguments are id, group, optional, bare and colour label. Declaration order sets the
     * order of of() and first(). The ids also form variantNameKey's lookup keys.
     */
    BODY("body", Group.BODY, false, false, ColorLabel.SKIN),
    /**
     * A bare category gets an empty palette from the loader, whatever colours its parts have.
     */
    FACE("face", Group.BODY, false, true, ColorLabel.DEFAULT),
    EYES("eyes", Group.BODY, false, false, ColorLabel.EYES),
    EYEBROWS("eyebrows", Group.BODY, true, false, ColorLabel.DEFAULT),
    EARS("ears", Group.BODY, false, true, ColorLabel.DEFAULT),
    MOUTH("mouth", Group.BODY, false, true, ColorLabel.DEFAULT),
    SKIN_FEATURE("skinFeature", Group.BODY, true, false, ColorLabel.DEFAULT),

    HAIRCUT("haircut", Group.HAIR, true, false, ColorLabel.HAIR),
    FACIAL_HAIR("facialHair", Group.HAIR, true, false, ColorLabel.BEARD),

    UNDERWEAR("underwear", Group.CLOTHES, false, false, ColorLabel.DEFAULT),
    UNDERTOP("undertop", Group.CLOTHES, true, false, ColorLabel.DEFAULT),
    OVERTOP("overtop", Group.CLOTHES, true, false, ColorLabel.DEFAULT),
    PANTS("pants", Group.CLOTHES, true, false, ColorLabel.DEFAULT),
    OVERPANTS("overpants", Group.CLOTHES, true, false, ColorLabel.DEFAULT),
    SHOES("shoes", Group.CLOTHES, true, false, ColorLabel.DEFAULT),
    GLOVES("gloves", Group.CLOTHES, true, false, ColorLabel.DEFAULT),
    CAPE("cape", Group.CLOTHES, true, false, ColorLabel.DEFAULT),

    HEAD_ACCESSORY("headAccessory", Group.JEWELRY, true, false, ColorLabel.DEFAULT),
    FACE_ACCESSORY("faceAccessory", Group.JEWELRY, true, false, ColorLabel.DEFAULT),
    EAR_ACCESSORY("earAccessory", Group.JEWELRY, true, false, ColorLabel.DEFAULT);

    /** A sub-tab of the editor — the picker's first level. */
    public enum Group {

        /** Has no categories of its own. */
        TEMPLATES("templates"),
        /**
         * TEMPLATES owns no category, so of(TEMPLATES) is empty and first(TEMPLATES) is null.
         */
        BODY("body"),
        HAIR("hair"),
        CLOTHES("clothes"),
        JEWELRY("jewelry");

        private final String id;

        Group(String id) {
            this.id = id;
        }

        /** The key of this group. */
        public String id() {
            return id;
        }

        /** The group named by {@code id}, or {@code null}. */
        public static Group parse(String id) {
            for (Group g : values()) {
                // The match is case-sensitive; a null id matches nothing and yields null.
                if (g.id.equals(id)) return g;
            }
            return null;
        }
    }

    /** Which colour the picker names for this part. */
    public enum ColorLabel {
        /**
         * DEFAULT is the label for every category without a dedicated colour name.
         */
        SKIN, EYES, HAIR, BEARD, DEFAULT
    }

    private final String id;
    private final Group group;
    private final boolean optional;
    private final boolean bare;
    private final ColorLabel colorLabel;

    SkinCategory(String id, Group group, boolean optional, boolean bare, ColorLabel colorLabel) {
        this.id = id;
        this.group = group;
        this.optional = optional;
        this.bare = bare;
        this.colorLabel = colorLabel;
    }

    /** True for the categories worn on the head. */
    public boolean framesHead() {
        return switch (this) {
            case FACE, EYES, EYEBROWS, EARS, MOUTH,
                 HAIRCUT, FACIAL_HAIR,
                 HEAD_ACCESSORY, FACE_ACCESSORY, EAR_ACCESSORY -> true;
            // BODY, SKIN_FEATURE and all clothes categories fall here.
            default -> false;
        };
    }

    /** The key of this category. */
    public String id() {
        return id;
    }

    /** The sub-tab this category is offered in. */
    public Group group() {
        return group;
    }

    /** True when the part need not be present on the skin at all. */
    public boolean optional() {
        return optional;
    }

    /** True when the part is offered for selection only, without a colour palette. */
    public boolean bare() {
        return bare;
    }

    /** The colour label for this part's swatches. */
    public ColorLabel colorLabel() {
        return colorLabel;
    }

    /** The category named by {@code id}, or {@code null}. */
    public static SkinCategory parse(String id) {
        // Ids match case-sensitively against the first constructor argument.
        if (id == null) return null;
        for (SkinCategory c : values()) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    /** The categories offered in the {@code group} sub-tab, in declaration order. */
    public static List<SkinCategory> of(Group group) {
        List<SkinCategory> out = new ArrayList<>();
        for (SkinCategory c : values()) {
            if (c.group == group) out.add(c);
        }
        // A new list is built on every call; callers cannot modify it.
        return Collections.unmodifiableList(out);
    }

    /** The first category of the {@code group} sub-tab, or {@code null}. */
    public static SkinCategory first(Group group) {
        // This returns the earliest declared category of the group, the same as of(group).get(0)
        // when that list is non-empty.
        for (SkinCategory c : values()) {
            if (c.group == group) return c;
        }
        return null;
    }
}
