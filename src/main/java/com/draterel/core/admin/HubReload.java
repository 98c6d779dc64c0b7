package com.draterel.core.admin;

import com.draterel.core.CorePlugin;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.registry.ModMenuRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Aggregates "the reload-all" for the Health tab.
 *
 * <p>It fires every mod's reload through {@link ModMenuRegistry#reloadAllDetailed()}
 * at once, appends NPC files that are still locked as skipped rows, and keeps the
 * last outcome for the health panel.
 */
public final class HubReload {

    /** Outcome of one reload-all: when it ran and the per-mod result rows. */
    public record Snapshot(long atMillis, List<HealthModel.ReloadRow> rows) {}

    /**
     * Guards against two reload-all runs overlapping.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    /**
     * Volatile because last() reads it without taking the flag.
     */
    private static volatile Snapshot last;

    private HubReload() {}

    /** Outcome of the last run in this server lifetime, or {@code null} before any run. */
    public static Snapshot last() {
        return last;
    }

    /** True while a reload-all runs. */
    public static boolean isRunning() {
        return RUNNING.get();
    }

    /**
     * Reloads every mod, appends the locked NPCs, records and returns the outcome.
     * Returns {@code null} (touching nothing) when a run is already in flight.
     */
    public static Snapshot runAll(CorePlugin plugin) {
        // A second caller returns at once with null instead of waiting.
        if (!RUNNING.compareAndSet(false, true)) return null;
        try {
            List<HealthModel.ReloadRow> rows = new ArrayList<>();
            for (ModMenuRegistry.ReloadResult r : ModMenuRegistry.reloadAllDetailed()) {
                rows.add(new HealthModel.ReloadRow(r.modName(),
                        r.ok() ? HealthModel.ReloadState.OK : HealthModel.ReloadState.FAILED,
                        r.message()));
            }
            CitizenService citizens = plugin != null ? plugin.getCitizenService() : null;
            if (citizens != null) {
                // Locked NPC files come after every mod row, marked as skipped.
                for (String file : citizens.getLockedFileNames()) {
                    rows.add(new HealthModel.ReloadRow(file,
                            HealthModel.ReloadState.SKIPPED, "locked"));
                }
            }
            // The copy makes the stored rows unmodifiable for every reader.
            Snapshot snapshot = new Snapshot(System.currentTimeMillis(), List.copyOf(rows));
            last = snapshot;
            return snapshot;
        } finally {
            // The flag clears even when a reload throws; in that case last keeps the previous
            // outcome.
            RUNNING.set(false);
        }
    }
}
