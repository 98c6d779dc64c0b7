package com.draterel.core.citizen.skin;

import com.draterel.core.i18n.CoreI18n;

import java.util.Locale;

/**
 * The skin customizer's display text, routed through the Core-I18n pipeline on the
 * {@code citizen.skin.ui.*} branch. Resolved live at render time, so a language switch reflows
 * the whole window.
 */
public final class SkinText {

    /** One branch for the whole surface. */
    static final String PREFIX = "citizen.skin.ui.";

    private SkinText() {
    }

    /** A localized line. */
    public static String t(String key) {
        // Looked up on every call with nothing cached here, so a language switch shows on the next
        // render.
        return CoreI18n.getInstance().get(PREFIX + key);
    }

    /** As {@link #t(String)} with positional arguments resolved by the Core resolver. */
    public static String t(String key, Object... args) {
        return CoreI18n.getInstance().get(PREFIX + key, args);
    }

    /** The pill label of a category. */
    public static String category(SkinCategory category) {
        // The key is built from the id, so an id x reads citizen.skin.ui.cat.x. Renaming an id
        // means renaming its translation key too.
        return t("cat." + category.id());
    }

    /** The sub-tab label of a group. */
    public static String group(SkinCategory.Group group) {
        return t("group." + group.id());
    }

    /** What the colour swatches of a category are called (skin tone, eye colour, ...). */
    public static String colorLabel(SkinCategory category) {
        return t("color." + category.colorLabel().name().toLowerCase(Locale.ROOT));
    }
}
