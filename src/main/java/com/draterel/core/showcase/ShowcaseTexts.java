/*
 * Returns the showcase's read-only notice and hidden-showcase title and text for one viewer, each
 * through the same lookup. It tries the viewer's own language first and falls back to the default
 * translation.
 */
package com.draterel.core.showcase;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.i18n.CoreI18n;

/**
 * Showcase display text, resolved against the viewer's own language and
 * falling back to the default translation.
 */
public final class ShowcaseTexts {

    private static final String READ_ONLY = "showcase.readonly";
    private static final String HIDDEN_TITLE = "showcase.hidden.title";
    private static final String HIDDEN_TEXT = "showcase.hidden.text";

    private ShowcaseTexts() {}

    public static String readOnly(PlayerRef viewer) {
        return text(viewer, READ_ONLY);
    }

    public static String hiddenTitle(PlayerRef viewer) {
        return text(viewer, HIDDEN_TITLE);
    }

    public static String hiddenText(PlayerRef viewer) {
        return text(viewer, HIDDEN_TEXT);
    }

    private static String text(PlayerRef viewer, String key) {
        CoreI18n i18n = CoreI18n.getInstance();
        // An exact lookup gives null when the viewer's language has no entry for the key, and that
        // null is what selects the default.
        String own = i18n.getExact(CoreAPI.getPlayerLanguage(viewer), key);
        return (own != null) ? own : i18n.get(key);
    }
}
