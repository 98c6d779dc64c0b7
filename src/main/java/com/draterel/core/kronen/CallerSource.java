package com.draterel.core.kronen;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Attributes a bookkeeping call to the plugin that made it, from the live call stack.
 *
 * <p>Each plugin loads its classes through its own classloader, so the first frame whose
 * classloader is neither the bootstrap loader nor Core's own, and which maps to a plugin name,
 * identifies the caller. Without such a frame the fallback is returned.
 */
final class CallerSource {

    /**
     * RETAIN_CLASS_REFERENCE is needed for getDeclaringClass, which otherwise throws
     * UnsupportedOperationException.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final ClassLoader own;

    private final Function<ClassLoader, String> pluginOf;

    private final String fallback;

    /** Plugin names already resolved, by classloader. */
    private final Map<ClassLoader, String> cache = new ConcurrentHashMap<>();

    CallerSource(final ClassLoader own, final Function<ClassLoader, String> pluginOf, final String fallback) {
        this.own = own;
        this.pluginOf = pluginOf;
        this.fallback = fallback;
    }

    /** The source of the current call: the nearest caller outside Core, or the fallback. */
    String detect() {
        final Optional<String> found = WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .map(Class::getClassLoader)
                .filter(loader -> loader != null && loader != this.own)
                .map(this::nameOf)
                .filter(Objects::nonNull)
                .findFirst());
        return found.orElse(this.fallback);
    }

    private String nameOf(final ClassLoader loader) {
        final String cached = this.cache.get(loader);
        if (cached != null) {
            return cached;
        }
        final String plugin = this.pluginOf.apply(loader);
        if (plugin == null || plugin.isBlank()) {
            // Not (yet) a plugin classloader: keep walking rather than caching a false negative.
            return null;
        }
        // Only positive results are cached. ConcurrentHashMap would reject a null value anyway.
        this.cache.put(loader, plugin);
        return plugin;
    }
}
