package com.draterel.core.dialog.action;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Action-type registry - the open counterpart to {@link com.draterel.core.dialog.DialogConditions}.
 * Built-ins are registered internally; other modules register theirs with {@link #register}.
 *
 * <p>A registered type beats a built-in with the same id.
 */
public final class DialogActions {

    /**
     * A screen a player can be opened, registered under an id. {@code label} resolves the name in a language;
     * {@code opener} opens it for a player.
     */
    public record Window(String id, String owner, Function<String, String> label, WindowOpener opener) {}

    @FunctionalInterface
    public interface WindowOpener {
        void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store);
    }

    /**
     * Type ids are 1 to 40 lowercase letters, digits or underscores. "Quest" or "my-type" is
     * rejected.
     */
    private static final Pattern TYPE_ID = Pattern.compile("[a-z0-9_]{1,40}");
    /**
     * Window ids also allow '.' and '-'. Because they exclude spaces and capitals, the lowercased,
     * trimmed lookup in window() finds them.
     */
    private static final Pattern WINDOW_ID = Pattern.compile("[a-z0-9_.\\-]{1,40}");
    /**
     * Built-ins and registered types are kept apart, so a registered type can shadow a built-in.
     * Unregistering it brings the built-in back.
     */
    private static final Map<String, DialogActionType> BUILTIN = new ConcurrentHashMap<>();
    private static final Map<String, DialogActionType> REGISTERED = new ConcurrentHashMap<>();
    private static final Map<String, Window> WINDOWS = new ConcurrentHashMap<>();

    private DialogActions() {}

    /** Registers a type under its owner. A later registration with the same id replaces it. */
    public static void register(DialogActionType type) {
        check(type);
        // The id may already belong to another owner; the new entry replaces it regardless.
        REGISTERED.put(type.id(), type);
    }

    /** Removes a single registered type. */
    public static boolean unregister(String typeId) {
        return typeId != null && REGISTERED.remove(typeId) != null;
    }

    /** Drops every action type and window a module registered. */
    public static void unregisterOwner(String owner) {
        if (owner == null) return;
        // Only REGISTERED and WINDOWS are filtered here. Built-ins are never removed by owner.
        REGISTERED.values().removeIf(t -> owner.equals(t.owner()));
        WINDOWS.values().removeIf(w -> owner.equals(w.owner()));
    }

    /** Resolves an id to its type - registered types win over built-ins. Null when unknown. */
    public static DialogActionType get(String typeId) {
        if (typeId == null) return null;
        DialogActionType registered = REGISTERED.get(typeId);
        return registered != null ? registered : BUILTIN.get(typeId);
    }

    /** The known actions, built-ins in their editor order, everything else alphabetical behind them. */
    public static List<DialogActionType> all() {
        List<DialogActionType> out = new ArrayList<>();
        for (String id : BuiltinActions.ORDER) {
            // Going through get() puts a registered override into its built-in's slot. An ORDER id
            // with no type at all is skipped.
            DialogActionType t = get(id);
            if (t != null) out.add(t);
        }
        List<DialogActionType> extra = new ArrayList<>();
        for (DialogActionType t : REGISTERED.values()) {
            // Ids in ORDER were already added above, so skipping them here stops a type that
            // overrides a built-in from being listed twice.
            if (!BuiltinActions.ORDER.contains(t.id())) extra.add(t);
        }
        extra.sort(Comparator.comparing(DialogActionType::id));
        out.addAll(extra);
        return out;
    }

    static void registerBuiltin(DialogActionType type) {
        check(type);
        BUILTIN.put(type.id(), type);
    }

    private static void check(DialogActionType type) {
        if (type == null || type.id() == null || !TYPE_ID.matcher(type.id()).matches())
            throw new IllegalArgumentException("Invalid dialog action type id: " + (type == null ? null : type.id()));
        // A blank owner is refused because unregisterOwner could never match and remove it.
        if (type.owner() == null || type.owner().isBlank())
            throw new IllegalArgumentException("Dialog action type " + type.id() + " needs an owner");
    }

    /** Registers a window under an id. A later registration with the same id replaces it. */
    public static void registerWindow(String id, String owner, Function<String, String> label, WindowOpener opener) {
        if (id == null || !WINDOW_ID.matcher(id).matches() || owner == null || opener == null)
            throw new IllegalArgumentException("Invalid dialog window: " + id);
        // With no label function, the id itself serves as the name in every language.
        WINDOWS.put(id, new Window(id, owner, label != null ? label : lang -> id, opener));
    }

    public static boolean unregisterWindow(String id) {
        return id != null && WINDOWS.remove(id) != null;
    }

    /** Resolves a window, trimmed and lowercased. Null for a window no module offers. */
    public static Window window(String id) {
        // Example: " Tavern.Map " resolves to "tavern.map".
        return id == null ? null : WINDOWS.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** Registered windows, alphabetical. */
    public static List<Window> windows() {
        List<Window> out = new ArrayList<>(WINDOWS.values());
        out.sort(Comparator.comparing(Window::id));
        return out;
    }

    /** Test hook - the static registry is process-global, so a test that registers must clean up. */
    static void clearForTests() {
        // Built-ins are cleared too, so a test that needs them must register them again.
        BUILTIN.clear();
        REGISTERED.clear();
        WINDOWS.clear();
    }
}
