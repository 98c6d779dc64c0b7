package com.draterel.core.registry;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.ui.CoreAdminPage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * The mod menu: where the KS mods announce themselves to Core's admin hub.
 *
 * <p>A mod registers an entry (id, name, description, optionally a window
 * opener and a reload hook); the hub shows a tile per mod, opens the window
 * and runs every reload hook on "reload all". The registering class's loader
 * (and those of the opener and the hook) identify the owning plugin. Mods can
 * also listen to server-language changes and offer an NPC profile editor.
 * {@link #unregisterAll(String)} removes everything registered under a key.</p>
 */
public final class ModMenuRegistry {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Core");

    /** Opens a mod's window for a player. */
    @FunctionalInterface
    public interface Opener {
        void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store);
    }

    /** Reloads a mod's configuration; a thrown exception marks the reload as failed. */
    @FunctionalInterface
    public interface ReloadHook {
        void reload() throws Exception;
    }

    /** Opens an NPC's profile editor; {@code back} returns to the NPC window. */
    @FunctionalInterface
    public interface NpcProfileEditor {
        void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                  String citizenId, Runnable back);
    }

    /** One registered mod. {@code opener} is {@code null} for a mod without a window. */
    public record ModMenuEntry(String id, String name, String description, Opener opener) {
    }

    /** Outcome of one mod's reload. */
    public record ReloadResult(String modName, boolean ok, String message) {
    }

    private record Registration(ModMenuEntry entry, ReloadHook reload, Set<ClassLoader> loaders) {
    }

    private record Keyed<T>(String key, T value) {
    }

    /**
     * RETAIN_CLASS_REFERENCE is required for getCallerClass; without it the call throws
     * UnsupportedOperationException.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * Guarded by its own monitor: every read and write synchronizes on ENTRIES.
     */
    private static final Map<String, Registration> ENTRIES = new LinkedHashMap<>();
    private static final List<Keyed<Consumer<String>>> LANGUAGE_LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile Keyed<NpcProfileEditor> profileEditor;

    private ModMenuRegistry() {
    }

    // ── Registration ────────────────────────────────────────────────────────

    /**
     * Adds or replaces (by id) a mod's entry. {@code opener} and
     * {@code reload} may be {@code null}.
     */
    public static void register(String id, String name, String description, Opener opener, ReloadHook reload) {
        if (id == null || id.isBlank()) {
            LOGGER.warning("[Core] Ignored a mod menu entry without id");
            return;
        }
        Set<ClassLoader> loaders = new LinkedHashSet<>();
        // The direct caller of register. This call must stay in register itself; moved into a
        // helper, it would report ModMenuRegistry instead of the mod.
        addLoader(loaders, WALKER.getCallerClass());
        // A lambda's class is defined in the loader of the class that wrote it, so the opener and
        // the hook add their plugin's loader even when another class does the registering.
        addLoader(loaders, opener != null ? opener.getClass() : null);
        addLoader(loaders, reload != null ? reload.getClass() : null);
        synchronized (ENTRIES) {
            // Replacing an id keeps its original place in the LinkedHashMap, so getEntries keeps
            // the first registration order. Set.copyOf gives an unmodifiable set that ownerLoaders
            // can hand out directly; it does not keep the insertion order.
            ENTRIES.put(id, new Registration(new ModMenuEntry(id, name != null ? name : id,
                    description != null ? description : "", opener), reload, Set.copyOf(loaders)));
        }
    }

    /** Makes an NPC profile editor available under {@code key}; replaces an earlier one. */
    public static void registerNpcProfileEditor(String key, NpcProfileEditor editor) {
        // Passing a null editor removes the current one, whatever key it was registered under.
        profileEditor = editor != null ? new Keyed<>(key, editor) : null;
    }

    /** Calls {@code listener} with the new code whenever the server language changes. */
    public static void addLanguageChangeListener(String key, Consumer<String> listener) {
        if (listener != null) {
            // Duplicates are not checked: a listener added twice is called twice.
            LANGUAGE_LISTENERS.add(new Keyed<>(key, listener));
        }
    }

    /** Removes the entry, the language listeners and the profile editor registered under {@code key}. */
    public static void unregisterAll(String key) {
        if (key == null) {
            return;
        }
        synchronized (ENTRIES) {
            // The key is used as an entry id here, so only the entry whose id equals the key is
            // removed.
            ENTRIES.remove(key);
        }
        LANGUAGE_LISTENERS.removeIf(k -> key.equals(k.key()));
        Keyed<NpcProfileEditor> editor = profileEditor;
        if (editor != null && key.equals(editor.key())) {
            profileEditor = null;
        }
    }

    // ── Lookups ─────────────────────────────────────────────────────────────

    /** Every registered entry, in registration order. */
    public static List<ModMenuEntry> getEntries() {
        List<ModMenuEntry> out = new ArrayList<>();
        synchronized (ENTRIES) {
            for (Registration r : ENTRIES.values()) {
                out.add(r.entry());
            }
        }
        return out;
    }

    /** The entry with that id, or {@code null}. */
    public static ModMenuEntry getEntry(String id) {
        synchronized (ENTRIES) {
            Registration r = id != null ? ENTRIES.get(id) : null;
            return r != null ? r.entry() : null;
        }
    }

    /** The class loaders of the plugin that registered the entry (empty when unknown). */
    public static Set<ClassLoader> ownerLoaders(String id) {
        synchronized (ENTRIES) {
            Registration r = id != null ? ENTRIES.get(id) : null;
            return r != null ? r.loaders() : Set.of();
        }
    }

    // ── Actions ─────────────────────────────────────────────────────────────

    /** Runs every reload hook, one result per mod that has one. A failing hook does not stop the others. */
    public static List<ReloadResult> reloadAllDetailed() {
        List<Registration> regs;
        synchronized (ENTRIES) {
            // Snapshot taken under the lock, so the hooks run outside it. A hook can then register
            // or unregister without a ConcurrentModificationException or blocking other callers.
            regs = new ArrayList<>(ENTRIES.values());
        }
        List<ReloadResult> out = new ArrayList<>();
        for (Registration r : regs) {
            // A mod without a hook gives no result row.
            if (r.reload() == null) {
                continue;
            }
            String name = r.entry().name();
            try {
                r.reload().reload();
                out.add(new ReloadResult(name, true, "reloaded"));
            } catch (Exception | LinkageError e) {
                LOGGER.warning("[Core] Reload of " + name + " failed: " + e);
                // String.valueOf turns an exception without a message into the text "null".
                out.add(new ReloadResult(name, false, String.valueOf(e.getMessage())));
            }
        }
        return out;
    }

    /** Opens Core's admin hub for the player. */
    public static void openCoreAdmin(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        player.getPageManager().openCustomPage(ref, store,
                new CoreAdminPage(CorePlugin.getInstance(), player, playerRef));
    }

    public static boolean hasNpcProfileEditor() {
        return profileEditor != null;
    }

    /** Opens the NPC profile editor, if one is registered. */
    public static void openNpcProfileEditor(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                                            Store<EntityStore> store, String citizenId, Runnable back) {
        // Read once, so an unregisterAll on another thread cannot clear the field between the
        // check and the call.
        Keyed<NpcProfileEditor> editor = profileEditor;
        if (editor != null) {
            editor.value().open(player, playerRef, ref, store, citizenId, back);
        }
    }

    /** Tells the language listeners that the server language is now {@code language}. */
    public static void notifyLanguageChange(String language) {
        // Iterating the copy-on-write list lets a listener unregister during the notification.
        // Only RuntimeExceptions are caught; any other throwable stops the remaining listeners.
        for (Keyed<Consumer<String>> listener : LANGUAGE_LISTENERS) {
            try {
                listener.value().accept(language);
            } catch (RuntimeException e) {
                LOGGER.warning("[Core] Language listener " + listener.key() + " failed: " + e);
            }
        }
    }

    /**
     * Bootstrap classes report a null loader and add nothing.
     */
    private static void addLoader(Set<ClassLoader> loaders, Class<?> type) {
        if (type != null && type.getClassLoader() != null) {
            loaders.add(type.getClassLoader());
        }
    }
}
