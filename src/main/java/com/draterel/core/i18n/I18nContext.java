package com.draterel.core.i18n;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.kslang.KsLang;

/**
 * The language texts are looked up in, per thread: {@link #run} sets the
 * viewer's language for the duration of a task, so {@link CoreI18n#get}
 * answers in it. Outside a context the server language applies. Contexts nest;
 * the outer one is restored afterwards.
 */
public final class I18nContext {

    private record Context(String language, PlayerRef playerRef) {
    }

    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    private I18nContext() {
    }

    /** Runs the task in the player's language (as {@link KsLang} resolves it). */
    public static void run(PlayerRef playerRef, Runnable task) {
        // A null player gives a null language, which get() turns into the server language.
        String language = playerRef != null ? KsLang.getPlayerLanguage(playerRef) : null;
        within(new Context(language, playerRef), task);
    }

    /** Runs the task in the given language; {@code null} means the server language. */
    public static void runWithLanguage(String language, Runnable task) {
        within(new Context(language, null), task);
    }

    /** The current context's language, or the server language outside a context. */
    public static String get() {
        Context c = CURRENT.get();
        // A context with a null language, as from runWithLanguage(null, ...), also falls back to
        // the server language.
        return c != null && c.language() != null ? c.language() : CoreI18n.getInstance().getCurrentLanguage();
    }

    /** The player whose context is running, or {@code null}. */
    public static PlayerRef getPlayerRef() {
        Context c = CURRENT.get();
        return c != null ? c.playerRef() : null;
    }

    /**
     * The language set by the running context for the texts of the given mod,
     * or {@code null} outside a context.
     */
    public static String getForMod(String modId) {
        Context c = CURRENT.get();
        return c != null ? c.language() : null;
    }

    private static void within(Context context, Runnable task) {
        Context previous = CURRENT.get();
        CURRENT.set(context);
        try {
            task.run();
        } finally {
            // The outer context is restored even when the task throws. Removing instead of setting
            // null keeps no stale entry on pooled threads.
            if (previous != null) {
                CURRENT.set(previous);
            } else {
                CURRENT.remove();
            }
        }
    }
}
