package com.draterel.core.tracking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hält pro Player die zuletzt gemeldete Zone und entscheidet,
 * ob ein neu erkannter Wechsel einen Discovery-Event wert ist.
 *
 * Reine Zeit/Gleichheit-Logik ohne Engine-Bezug, damit testbar.
 */
public class ZoneDiscoveryDeduper {

    // Dieselbe Zone innerhalb dieses Fensters wird verschluckt.
    static final long WINDOW_MS = 10_000L;

    /** Ab dieser Groesse der Map werden abgelaufene Eintraege entfernt. */
    private static final int PRUNE_THRESHOLD = 1024;

    /** Last reported zone + timestamp per player. */
    private record LastZone(String zone, long atMs) {}

    private final Map<UUID, LastZone> lastByPlayer;

    public ZoneDiscoveryDeduper() {
        this.lastByPlayer = new ConcurrentHashMap<>();
    }

    /**
     * Ob dieser Zonenwechsel einen Discovery-Event wert ist — false nur, wenn der
     * Player innerhalb `WINDOW_MS` schon dieselbe Zone gemeldet hat. Ohne Player oder
     * Zone: immer true. Sonst wird die Zone sofort als zuletzt gemeldet gemerkt.
     * Wächst die Map über `PRUNE_THRESHOLD`, fliegen abgelaufene Einträge raus.
     */
    public boolean shouldDispatch(UUID playerId, String zone, long nowMs) {
        if (playerId == null || zone == null) return true;

        // The result is held in a one-element array because the lambda cannot assign a local.
        // compute runs atomically per key, so the check and the update for one player happen
        // together.
        boolean[] dispatch = { true };
        lastByPlayer.compute(playerId, (id, last) -> {
            if (last != null && last.zone().equals(zone)
                    && nowMs - last.atMs() < WINDOW_MS) {
                // Keeping the old entry means the window runs from the first report, not the last.
                // The same zone at 0, 6000 and 12000 ms dispatches at 0 and at 12000.
                dispatch[0] = false;
                return last; // same zone in the window → swallow & keep
            }
            return new LastZone(zone, nowMs);
        });

        // Pruning happens only above the threshold. An entry exactly WINDOW_MS old counts as
        // expired here, as it does in the window check. The entry just written has age 0 and
        // stays.
        if (lastByPlayer.size() > PRUNE_THRESHOLD)
            lastByPlayer.values().removeIf(last -> nowMs - last.atMs() >= WINDOW_MS);

        return dispatch[0];
    }
}
