package com.draterel.core.kronen;

/**
 * Pure boot-time decisions of the Kronen kit, testable without the SDK. Everything
 * at runtime is a consequence of the status that leaves here:
 *
 * <ul>
 *   <li>&rarr; {@link KronenState#OFF}: the kit was switched off, the config is unreadable,
 *       the data is not readable, or the carrier policy blocks the kit.</li>
 *   <li>&rarr; {@link KronenState#RESTING}: another carrier is present; the reason names it.</li>
 *   <li>&rarr; boot then promotes through {@link #atBoot} to {@code ACTIVE} or
 *       {@code STEPPED_BACK}.</li>
 * </ul>
 */
public final class KronenStateMachine {

    /** The carrier override, narrowed to the tri-state this kit needs. */
    public enum Policy { AUTO, FORCE, BLOCKED }

    /** The status the runtime is based on. */
    public record Status(KronenState state, String reason, long since) {

        /**
         * Matches what atStart returns for a kit that is switched off, so the runtime starts as if
         * disabled.
         */
        public static Status initial(long now) {
            return new Status(KronenState.OFF, "disabled", now);
        }
    }

    private KronenStateMachine() {}

    /**
     * Startup: decides whether the kit runs at all.
     * <ol>
     *   <li>config unreadable &rarr; OFF;</li>
     *   <li>not enabled &rarr; OFF;</li>
     *   <li>another carrier present &rarr; RESTING;</li>
     *   <li>policy BLOCKED &rarr; OFF;</li>
     *   <li>data not readable &rarr; OFF;</li>
     *   <li>otherwise READY, the economy question is left to {@link #atBoot}.</li>
     * </ol>
     */
    public static Status atStart(boolean enabled, boolean configUnreadable, Policy policy,
            String otherCarrier, boolean dataDirUsable, long now) {
        // An unreadable config is checked first, so it is reported even when enabled is false.
        if (configUnreadable) {
            return new Status(KronenState.OFF, "config-unreadable", now);
        }
        if (!enabled) {
            return new Status(KronenState.OFF, "disabled", now);
        }
        // Another carrier wins over the policy: even under BLOCKED the kit rests, and the reason
        // holds the carrier's name rather than a fixed code.
        if (otherCarrier != null) {
            return new Status(KronenState.RESTING, otherCarrier, now);
        }
        if (policy == Policy.BLOCKED) {
            return new Status(KronenState.OFF, "carrier-config", now);
        }
        if (!dataDirUsable) {
            return new Status(KronenState.OFF, "data-unreadable", now);
        }
        return new Status(KronenState.READY, "starting", now);
    }

    /**
     * After registration: does Kronen carry the economy. Only READY is changed: FORCE
     * promotes to ACTIVE, another economy steps the kit back, otherwise ACTIVE. Any other
     * status is returned unchanged.
     */
    public static Status atBoot(Status current, Policy policy, String otherEconomy, long now) {
        if (current.state() != KronenState.READY) {
            return current;
        }
        // FORCE is checked before the other economy, so a forced kit goes ACTIVE even when another
        // economy is named.
        if (policy == Policy.FORCE) {
            return new Status(KronenState.ACTIVE, "forced", now);
        }
        // A blank name counts as no other economy: null and "  " both end in ACTIVE.
        if (otherEconomy != null && !otherEconomy.isBlank()) {
            return new Status(KronenState.STEPPED_BACK, otherEconomy, now);
        }
        return new Status(KronenState.ACTIVE, "no-other-economy", now);
    }

    /**
     * Derived: whether the kit's provider is enabled. ACTIVE yes; READY under FORCE or when
     * no other provider is enabled; every other state no.
     */
    public static boolean providerEnabled(KronenState state, Policy policy, boolean otherEnabledEcoProvider) {
        return switch (state) {
            case ACTIVE -> true;
            // Without FORCE, a READY kit offers its provider only while no other provider is
            // enabled.
            case READY -> policy == Policy.FORCE || !otherEnabledEcoProvider;
            default -> false;
        };
    }
}
