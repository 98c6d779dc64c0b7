package com.draterel.core.citizen.viewer;

import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.draterel.core.citizen.skin.SkinEditModel;

/**
 * NPC name resolution. A live {@code NPCEntity}'s
 * {@code Role.getNameTranslationKey()} is used when it matches the role;
 * otherwise the game's own {@code server.npcRoles.<role>.name} key is resolved
 * directly off I18nModule. Unknown keys degrade to the humanized role.
 */
public final class ViewerNames {

    private static final String FALLBACK = "en-US";

    private ViewerNames() {}

    /**
     * The role's game translation (or a live entity's), resolved in the
     * viewer's language. Degrades to a humanized role name.
     */
    public static String roleName(NPCEntity npc, String role, String language) {
        String key = null;
        try {
            // The live key is used only when the entity still has this role, so an entity with
            // another role can't supply a wrong name.
            if (npc != null && npc.getRole() != null
                    && role != null && role.equals(npc.getRoleName())) {
                key = npc.getRole().getNameTranslationKey();
            }
        } catch (Exception ignored) {}
        // With a null role no key is built, so the result is the humanized "NPC".
        if (key == null && role != null) {
            key = "server.npcRoles." + role + ".name";
        }
        String text = gameText(key, language);
        return text != null ? text : SkinEditModel.humanize(role != null ? role : "NPC");
    }

    /**
     * Any game-language key, null when the module is absent or the key is unknown
     * in both the player's language and {@value #FALLBACK}.
     *
     * <p>A key with the {@code server.} prefix is also tried without it.
     */
    public static String gameText(String key, String language) {
        if (key == null || key.isBlank()) return null;
        try {
            var module = I18nModule.get();
            if (module == null) return null;
            String value = language != null ? lookup(module, language, key) : null;
            // The fallback language is also tried when the player's language has no value. When
            // the language is already the fallback, the same lookup runs twice.
            if (value == null) value = lookup(module, FALLBACK, key);
            return value;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String lookup(I18nModule module, String language, String key) {
        String value = module.getMessage(language, key);
        // The retry without the prefix stays in the same language.
        if (value == null && key.startsWith("server.")) {
            value = module.getMessage(language, key.substring("server.".length()));
        }
        // A blank translation counts as missing, so the fallback language still gets its turn.
        return value == null || value.isBlank() ? null : value;
    }
}
