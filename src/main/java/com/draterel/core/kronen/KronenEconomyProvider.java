package com.draterel.core.kronen;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * One registration with the shared Economy interface ({@code VaultUnlockedServicesManager}).
 *
 * <p>The one place that touches types of another plugin, and only by reflection, so the kit still runs when
 * the registry plugin is absent.
 */
public final class KronenEconomyProvider {

    /** The shared economy interface and its services manager, looked up by name. */
    static final String ECONOMY_INTERFACE = "net.milkbowl.vault2.economy.Economy";
    /**
     * Both types are named as strings and reached only through Class.forName, so this class loads
     * even when the registry plugin is missing.
     */
    static final String SERVICES_MANAGER  = "net.cfh.vault.VaultUnlockedServicesManager";

    /** The registration name the provider is published under. */
    public static final String PROVIDER_NAME = "DrateRel Kronen";

    private final EconomyCallHandler.Backend backend;
    private final ClassLoader loader;
    private final Logger log;

    /**
     * Non-null exactly while our registration stands. It is volatile because registered, isOwn and
     * otherEnabledProvider read it without the lock.
     */
    private volatile Object proxy;

    KronenEconomyProvider(EconomyCallHandler.Backend backend, ClassLoader loader, Logger log) {
        this.backend = backend;
        this.loader = loader;
        this.log = log;
    }

    /**
     * Both types must resolve. Loading with initialize=false runs no static code of the other
     * plugin just to probe for it.
     */
    public boolean interfacePresent() {
        try {
            Class.forName(ECONOMY_INTERFACE, false, loader);
            Class.forName(SERVICES_MANAGER, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    public boolean registered() {
        return proxy != null;
    }

    /** The booking core the proxy answers over. */
    EconomyCallHandler.Backend backend() {
        return backend;
    }

    /** Is {@code economy} OUR provider object. */
    public boolean isOwn(Object economy) {
        Object own = proxy;
        return own != null && economy == own;
    }

    /**
     * Registers with {@link #PROVIDER_NAME} - unless another provider is ENABLED at the moment of registration.
     *
     * @return true when the registration stands
     */
    public synchronized boolean register() {
        // Registering twice is harmless: a standing registration answers true again.
        if (proxy != null) {
            return true;
        }
        if (!interfacePresent()) {
            return false;
        }
        try {
            // No proxy exists yet, so null is passed and our own entry is skipped by name alone.
            String other = Holder.otherEnabled(loader, null);
            if (other != null) {
                log.info("[Kronen] Not registered with the shared economy interface: " + other
                    + " is enabled");
                return false;
            }
            proxy = Holder.register(loader, new EconomyCallHandler(backend, log));
            log.info("[Kronen] Registered with the shared economy interface as '" + PROVIDER_NAME + "'");
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError refused) {
            log.warning("[Kronen] Could not register with the shared economy interface: " + refused);
            return false;
        }
    }

    /** Removes our registration; a no-op when OUR provider never stood. */
    public synchronized void unregister() {
        Object own = proxy;
        if (own == null) {
            return;
        }
        // The field is cleared before the reflective call. Even a failed unregister leaves
        // registered() false, and a later register() tries afresh.
        proxy = null;
        try {
            Holder.unregister(loader, own);
            log.info("[Kronen] Unregistered from the shared economy interface");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            log.warning("[Kronen] Could not unregister from the shared economy interface: " + failure);
        }
    }

    /**
     * The name of the first ENABLED provider that is not Kronen - or null.
     *
     * A thread-local reentry block covers the whole read: a call that comes back in while the read is running
     * answers null.
     */
    public String otherEnabledProvider() {
        // Asking another provider isEnabled() may call back into this plugin on the same thread.
        // The flag makes that nested call answer null instead of recursing.
        if (CHECKING.get() || !interfacePresent()) {
            return null;
        }
        CHECKING.set(true);
        try {
            return Holder.otherEnabled(loader, proxy);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ouch) {
            return null;
        } finally {
            CHECKING.set(false);
        }
    }

    /**
     * The flag is per thread, so a check on one thread never blocks another thread's check.
     */
    private static final ThreadLocal<Boolean> CHECKING = ThreadLocal.withInitial(() -> false);

    /** The reflective calls into the shared interface, reached only behind {@link #interfacePresent}. */
    private static final class Holder {

        static Object register(ClassLoader cl, EconomyCallHandler handler) throws ReflectiveOperationException {
            Class<?> economy = Class.forName(ECONOMY_INTERFACE, true, cl);
            // The proxy is defined in the interface's own loader, so the manager sees an instance
            // of the Economy type it knows.
            Object instance = Proxy.newProxyInstance(economy.getClassLoader(), new Class<?>[]{economy}, handler);
            Object manager = manager(cl);
            manager.getClass().getMethod("economy", economy).invoke(manager, instance);
            return instance;
        }

        static void unregister(ClassLoader cl, Object instance) throws ReflectiveOperationException {
            Class<?> economy = Class.forName(ECONOMY_INTERFACE, true, cl);
            Object manager = manager(cl);
            manager.getClass().getMethod("unregister", economy).invoke(manager, instance);
        }

        static String otherEnabled(ClassLoader cl, Object own) throws ReflectiveOperationException {
            Class<?> economy = Class.forName(ECONOMY_INTERFACE, true, cl);
            Method isEnabled = economy.getMethod("isEnabled");
            Object manager = manager(cl);

            Object names = manager.getClass().getMethod("economyProviderNames").invoke(manager);
            if (!(names instanceof Collection<?> collection)) {
                return null;
            }
            // The loop calls out to other providers. It walks a copy so that changes to the
            // manager's collection cannot break the iteration.
            List<Object> snapshot = new ArrayList<>(collection);

            Method byName = manager.getClass().getMethod("economyObj", String.class);
            for (Object name : snapshot) {
                if (!(name instanceof String providerName) || providerName.equals(KronenEconomyProvider.PROVIDER_NAME)) {
                    continue; // our own lives in this list, just like any other
                }
                Object provider = byName.invoke(manager, providerName);
                // Our proxy is also excluded by identity, in case it stands under another name.
                // Only Boolean.TRUE counts as enabled; null or any other answer does not.
                if (provider != null && provider != own && Boolean.TRUE.equals(isEnabled.invoke(provider))) {
                    return providerName;
                }
            }
            return null;
        }

        private static Object manager(ClassLoader cl) throws ReflectiveOperationException {
            return Class.forName(SERVICES_MANAGER, true, cl).getMethod("get").invoke(null);
        }
    }
}
