package com.draterel.core.citizen.viewer;

import com.draterel.core.citizen.NpcViewerEntry;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.I18nContext;

import java.util.Locale;

/**
 * The NPC viewer's display text, routed through the Core-I18n pipeline on the
 * {@code citizen.viewer.ui.*} branch.
 */
public final class ViewerText {

    /** One branch for the whole surface. */
    static final String PREFIX = "citizen.viewer.ui.";

    private ViewerText() {}

    /** A localized line. */
    public static String t(String key) {
        return CoreI18n.getInstance().get(PREFIX + key);
    }

    public static String t(String key, Object... args) {
        return CoreI18n.getInstance().get(PREFIX + key, args);
    }

    /**
     * Count phrase: {@code .one} only when the count is 1, {@code .many} otherwise.
     */
    public static String count(String key, int n) {
        // Only exactly 1 is singular. Zero and negative counts take .many.
        return t(key + (n == 1 ? ".one" : ".many"), n);
    }

    /** The state badge's localized word. */
    public static String state(NpcViewerEntry.State s) {
        // The key comes from the enum name, so MOUNT reads state.mount.
        return t("state." + s.name().toLowerCase(Locale.ROOT));
    }

    /**
     * A card's distance, humanized to the viewer's locale: meters below 1000,
     * kilometers with one decimal above, a separate line for another world.
     */
    public static String distance(Double meters) {
        if (meters == null) return t("distance.other_world");
        // Rounding happens before the threshold check: 999.6 m rounds to 1000 and goes to the km
        // branch, shown as 1.0.
        long m = Math.round(meters);
        if (m < 1000) return t("distance.m", m);
        // Kilometers use the unrounded meters and the locale's decimal mark, so 1234.5 m reads 1.2
        // or 1,2.
        return t("distance.km", String.format(locale(), "%.1f", meters / 1000.0));
    }

    /** The locale the viewer is shown in, for humanizing numbers like the above. */
    public static Locale locale() {
        // The per-mod language comes first, then the global language, then ROOT.
        String lang = I18nContext.getForMod("core");
        if (lang == null) lang = CoreI18n.getInstance().getCurrentLanguage();
        try {
            return lang != null ? Locale.forLanguageTag(lang) : Locale.ROOT;
        } catch (Exception ignored) {
            return Locale.ROOT; // a malformed tag has no business throwing on a card
        }
    }

    /**
     * Whole time units as already-translated prose (see {@link #t(String, Object...)}).
     */
    public static String ago(long millis) {
        // A negative age clamps to 0 and reads as now. Units truncate: 59999 ms is 59 seconds, and
        // 3599 s is 59 minutes. Hours have no upper bound.
        long s = Math.max(0, millis / 1000);
        if (s < 3) return t("ago.now");
        if (s < 60) return t("ago.seconds", s);
        if (s < 3600) return t("ago.minutes", s / 60);
        return t("ago.hours", s / 3600);
    }
}
