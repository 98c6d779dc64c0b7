/*
 * Exercises the static mod menu registry directly and through the admin hub. Entries are
 * registered under an owner key with a display name and an optional reload hook. A detailed reload
 * returns one result per hook. Language listeners hang off the same keys, and unregisterAll drops
 * both entries and listeners for a key. Because the registry is static, every key a test uses is
 * removed afterwards.
 */
package com.draterel.core.registry;

import com.hypixel.hytale.server.core.HytaleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod menu registry's rules: reload results, removal by key, language listeners, the way back to the hub. */
class ModMenuRegistryTest {

    @TempDir
    Path folder;

    private HytaleServer host;

    @AfterEach
    void cleanUp() {
        // The registry outlives each test, so these keys are removed even when an assertion fails
        // midway.
        for (String key : List.of("t-ok", "t-fail", "t-plain", "t-lang")) {
            ModMenuRegistry.unregisterAll(key);
        }
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Runs a full reload on each call, so every hook fires again, and returns null when no result
     * carries that display name.
     */
    private static ModMenuRegistry.ReloadResult result(String name) {
        return ModMenuRegistry.reloadAllDetailed().stream()
                .filter(r -> r.modName().equals(name)).findFirst().orElse(null);
    }

    @Test
    void reloadReportsEachHookAndAFailureDoesNotStopTheOthers() {
        List<String> ran = new ArrayList<>();
        // Registered first and throws, so the ok hook after it proves that one failure does not
        // stop the rest.
        ModMenuRegistry.register("t-fail", "Failing", "", null, () -> {
            ran.add("fail");
            throw new IllegalStateException("bad config line 3");
        });
        ModMenuRegistry.register("t-ok", "Fine", "", null, () -> ran.add("ok"));
        // With a null hook the entry produces no reload result.
        ModMenuRegistry.register("t-plain", "No hook", "", null, null);

        List<ModMenuRegistry.ReloadResult> results = ModMenuRegistry.reloadAllDetailed();
        // Here the hooks ran in the order they were registered.
        assertEquals(List.of("fail", "ok"), ran);
        assertTrue(results.stream().noneMatch(r -> r.modName().equals("No hook")));
        ModMenuRegistry.ReloadResult failed = result("Failing");
        assertFalse(failed.ok());
        // The exception's message becomes the failed result's message.
        assertEquals("bad config line 3", failed.message());
        assertTrue(result("Fine").ok());

        // Re-registering an id replaces the entry; removal by key drops it.
        ModMenuRegistry.register("t-ok", "Fine again", "", null, () -> ran.add("again"));
        // Results are matched by display name, and the entry now shows "Fine again", so the old
        // name finds nothing.
        assertNull(result("Fine"));
        ModMenuRegistry.unregisterAll("t-ok");
        assertNull(ModMenuRegistry.getEntry("t-ok"));
        // ownerLoaders remembers the class loader that registered under a key; unregisterAll
        // empties it while other keys keep theirs.
        assertTrue(ModMenuRegistry.ownerLoaders("t-ok").isEmpty());
        assertTrue(ModMenuRegistry.ownerLoaders("t-fail").contains(getClass().getClassLoader()));
    }

    @Test
    void languageListenersAreCalledAndRemovedByKey() {
        List<String> heard = new ArrayList<>();
        // Throws on every call; the t-lang listeners must still be reached.
        ModMenuRegistry.addLanguageChangeListener("t-fail", lang -> {
            throw new IllegalStateException("listener broke");
        });
        ModMenuRegistry.addLanguageChangeListener("t-lang", lang -> heard.add("a:" + lang));
        ModMenuRegistry.addLanguageChangeListener("t-lang", lang -> heard.add("b:" + lang));
        ModMenuRegistry.notifyLanguageChange("de-DE");
        // Both listeners under one key hear the change, in the order they were added.
        assertEquals(List.of("a:de-DE", "b:de-DE"), heard);
        ModMenuRegistry.unregisterAll("t-lang");
        ModMenuRegistry.notifyLanguageChange("fr-FR");
        // After removing t-lang, the fr-FR change adds nothing, so the two earlier entries stay
        // the only ones.
        assertEquals(2, heard.size());
    }

    @Test
    void theBackButtonOfAnotherWindowReturnsToTheHub() {
        host = HytaleServer.start(folder);
        // An op opens the hub, opens the second mod's window through its T1 button, then presses
        // that window's BackBtn.
        host.run("join Alex op", "/ksadmin", "click #ModList[1] #T1Btn", "click #BackBtn");
        List<String> pages = host.shown("Alex").stream().filter(l -> l.startsWith("[page Alex] open")).toList();
        assertEquals(3, pages.size(), String.join("\n", pages));
        assertEquals("[page Alex] open Pages/CoreAdmin/AdminHub.ui", pages.get(0));
        assertTrue(pages.get(1).startsWith("[page Alex] open Pages/ShopAdmin/"), pages.get(1));
        // The third page opened is the same as the first, so Back led to the hub.
        assertEquals(pages.get(0), pages.get(2));
    }
}
