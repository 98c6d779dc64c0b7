package com.draterel.core.tracking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Zaehlt Ticks pro Player-UUID und meldet genau dann ein Ereignis, wenn das Intervall
 * voll ist — per-Player, damit mehrere Spieler sich nicht gegenseitig die Takte klauen.
 */
public class PlayerTickGate {

    private final int interval;
    private final Map<UUID, Integer> ticks = new ConcurrentHashMap<>();

    public PlayerTickGate(int interval) {
        // Ungueltige Konfig (<=0) fuehrt nicht zum sofortigen Dispatch jedes Ticks.
        this.interval = Math.max(1, interval);
    }

    /**
     * Ein Tick fuer den Player. Meldet true genau dann, wenn der Zaehler das Intervall
     * erreicht hat — dann startet er wieder bei 0. Unter dem Intervall: false,
     * Zaehlen geht weiter. Ohne Player: false.
     */
    public boolean tick(UUID playerId) {
        if (playerId == null) return false;
        // merge adds atomically per key. A player not seen before starts at 1, so with interval 1
        // every tick returns true.
        int count = ticks.merge(playerId, 1, Integer::sum);
        if (count < interval) return false;
        // The counter is reset to 0, not removed. With interval 3 the ticks go false, false, true,
        // and then counting starts again from 1.
        ticks.put(playerId, 0);
        return true;
    }

    /** Vergisst den Zaehler des Players, damit er beim naechsten Tick wieder bei 0 beginnt. */
    public void clear(UUID playerId) {
        if (playerId != null) ticks.remove(playerId);
    }
}
