package com.draterel.core.citizen.text;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.i18n.CoreI18n;
import com.draterel.core.i18n.KsLanguage;
import com.draterel.core.i18n.LanguageOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * How a Citizen's name is shown to a reader in their own language.
 *
 * <h3>Resolution</h3>
 * <ol>
 *   <li>the custom translation of {@code citizen.name.<id>} in the reader's
 *       language, read through {@link CoreI18n#getExact};</li>
 *   <li>the same translation in the server language;</li>
 *   <li>the stored name; if it looks like a translation key, its translation
 *       in the reader's language or in {@code en-US};</li>
 *   <li>the citizen id.</li>
 * </ol>
 *
 * <p>Translations are written through {@link CoreI18n#setCustomTranslation}.</p>
 */
public final class CitizenNames {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizens");

    /** Prefix of the translation key of a citizen's name. */
    private static final String KEY_PREFIX = "citizen.name.";

    /**
     * Exact translation lookup; null when there is no translation.
     * Defaults to {@link CoreI18n#getExact} and can be swapped for tests.
     */
    @FunctionalInterface
    interface ExactLookup {
        String get(String language, String key);
    }

    /**
     * Volatile so a swap made by the test hooks is seen by every thread that reads it afterwards.
     */
    private static volatile ExactLookup lookup = CitizenNames::coreExact;

    /** The server language; can be swapped for tests. */
    private static volatile Supplier<String> serverLanguage =
            KsLanguage::getServerLanguage;

    private CitizenNames() {
    }

    /** The translation key for a citizen's name. */
    public static String key(String citizenId) {
        return KEY_PREFIX + citizenId;
    }

    /**
     * The name shown about {@code citizen} to a reader in {@code language}.
     * Without a translation in that language the server language's translation is tried.
     */
    public static String displayName(CitizenData citizen, String language) {
        if (citizen == null) return "";

        if (citizen.id != null) {
            String own = translation(citizen.id, language);
            if (own != null) return own;

            // Fall back to the server language's translation.
            String server = serverLanguage.get();
            // The server language is tried only when it differs from the reader's, which avoids
            // repeating the same lookup.
            if (server != null && !server.equals(language)) {
                own = translation(citizen.id, server);
                if (own != null) return own;
            }
        }

        String plain = citizen.name;
        // A blank stored name falls back to the id, or to "" when the id is null too.
        if (plain == null || plain.isBlank()) return citizen.id != null ? citizen.id : "";

        // A stored name that looks like a key is resolved rather than shown raw.
        if (looksLikeKey(plain) && language != null) {
            String resolved = lookup.get(language, plain);
            if (resolved == null) resolved = lookup.get("en-US", plain);
            if (resolved != null && !resolved.isBlank()) return resolved;
        }
        return plain;
    }

    /** Name as seen by one viewer. */
    public static String forViewer(CitizenData citizen, PlayerRef viewer) {
        // A null viewer reads the server language.
        return displayName(citizen, viewer != null ? languageOf(viewer) : KsLanguage.getServerLanguage());
    }

    /** Name in the server language. */
    public static String forServer(CitizenData citizen) {
        return displayName(citizen, KsLanguage.getServerLanguage());
    }

    /**
     * Nametag text for an NPC in one language. A non-empty
     * {@link CitizenData#nametagFormat} wraps the name ({@code {name}} is the
     * placeholder); otherwise the plain name.
     */
    public static String nametag(CitizenData citizen, String viewerLanguage) {
        String name = displayName(citizen, viewerLanguage);
        // Checked after displayName, which already returns "" for a null citizen.
        if (citizen == null || citizen.nametagFormat == null || citizen.nametagFormat.isEmpty()) return name;
        // Every occurrence is replaced: format "<{name}>" with name "Ann" gives "<Ann>".
        return citizen.nametagFormat.replace("{name}", name);
    }

    // ---- translation access -----------------------------------------------

    /** The citizen's name translation for one language, or null when there is none or it is blank. */
    public static String translation(String citizenId, String language) {
        if (citizenId == null || language == null) return null;
        String value = lookup.get(language, key(citizenId));
        // A blank translation counts as none, so displayName goes on to its next fallback.
        return value != null && !value.isBlank() ? value : null;
    }

    /** Exact lookup in the core catalogue. */
    private static String coreExact(String language, String key) {
        return CoreI18n.getInstance().getExact(language, key);
    }

    /** Every translation this citizen already has, by language. */
    public static Map<String, String> translations(String citizenId) {
        // Insertion order keeps the order of KsLanguage.supported().
        Map<String, String> out = new LinkedHashMap<>();
        for (LanguageOption language : KsLanguage.supported()) {
            String value = translation(citizenId, language.code());
            if (value != null) out.put(language.code(), value);
        }
        return out;
    }

    /** Languages that have their own name. */
    public static List<String> translatedLanguages(String citizenId) {
        return new ArrayList<>(translations(citizenId).keySet());
    }

    /**
     * Write one name translation into the custom translations. A blank or null
     * value is passed on as null.
     */
    public static void setTranslation(String citizenId, String language,
                                      String valueOrNull) {
        if (citizenId == null || language == null) return;
        // The value is trimmed: " Ann " is stored as "Ann".
        String value = valueOrNull == null || valueOrNull.isBlank() ? null : valueOrNull.trim();
        CoreI18n.getInstance().setCustomTranslation(language, key(citizenId), value);
    }

    /**
     * Move every stored name from {@code oldId} to {@code newId}, writing the
     * new entry and then clearing the old one, per language.
     */
    public static void moveTranslations(String oldId, String newId) {
        try {
            // The translations are read into a map before the loop, so clearing old entries does
            // not disturb the iteration.
            for (var tr : translations(oldId).entrySet()) {
                // The new entry is written before the old one is cleared, so a failure between the
                // two leaves the name under both ids rather than under neither.
                setTranslation(newId, tr.getKey(), tr.getValue());
                setTranslation(oldId, tr.getKey(), null);
            }
        } catch (Exception | LinkageError e) {
            LOGGER.warning("Could not move name translations of " + oldId + " to " + newId + ": " + e.getMessage());
        }
    }

    // ---- internals ------------------------------------------------------------

    private static String languageOf(PlayerRef viewer) {
        try {
            String lang = KsLanguage.effective(viewer);
            // With no effective language the viewer reads the server language.
            return lang != null ? lang : KsLanguage.getServerLanguage();
        } catch (Exception | LinkageError e) {
            return KsLanguage.getServerLanguage();
        }
    }

    /** A dotted text without spaces is treated as a translation key. */
    private static boolean looksLikeKey(String text) {
        // The dot must not be the first character: "menu.title" counts as a key, while ".title"
        // and "Dr. Who" do not.
        return text.indexOf('.') > 0 && text.indexOf(' ') < 0;
    }

    /** Test wiring - replaces the exact lookup; null restores the default. */
    static void setLookupForTests(ExactLookup testLookup) {
        lookup = testLookup != null ? testLookup : CitizenNames::coreExact;
    }

    /** Test wiring - fixes the server language; null restores the default. */
    static void setServerLanguageForTests(String language) {
        serverLanguage = language != null ? () -> language : KsLanguage::getServerLanguage;
    }
}
