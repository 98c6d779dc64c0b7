package com.draterel.core.citizen.skin;

import com.draterel.core.citizen.viewer.ViewerNames;

import java.util.function.UnaryOperator;

/**
 * Cosmetic part names: a part's {@code NameKey} resolved through the game's own translations in
 * the viewer's language (then {@code en-US}). An unknown key comes back unchanged, which
 * {@link SkinEditModel#partName} takes as "humanize the id instead".
 */
public final class SkinPartNames {

    private SkinPartNames() {
    }

    /** The name resolver for one language; a {@code null} language reads {@code en-US} only. */
    public static UnaryOperator<String> forLanguage(String language) {
        return key -> {
            String text = ViewerNames.gameText(key, language);
            // An unknown key comes back unchanged. SkinEditModel detects that equality and
            // humanizes the id instead.
            return text != null ? text : key;
        };
    }
}
