package com.draterel.core.citizen.admin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Quick presets for the "Behavior" tab: one click covers whole blocks of
 * motion/interaction configuration. A preset is a partial {@link NpcForm} — it
 * only configures its fields, everything else stays untouched.
 */
public final class NpcPresets {

    /** A preset = a label key (i18n) plus the fields it sets. */
    public record Preset(String key, Map<NpcField, Object> fields) { }

    /**
     * Keys must be unique, because find returns the first match.
     */
    public static final List<Preset> ALL = List.of(
            preset("stand", "IDLE", true, Boolean.TRUE, null),
            preset("silent", "IDLE", false, null, null),
            preset("w2", "WANDER", true, null, 2),
            preset("w5", "WANDER", true, null, 5),
            preset("w10", "WANDER", true, null, 10),
            preset("w15", "WANDER", true, null, 15),
            preset("patrol", "PATH", true, null, null));

    private NpcPresets() {
    }

    private static Preset preset(String key, String move, boolean fkey, Boolean rotate,
                                 Integer radius) {
        Map<NpcField, Object> m = new LinkedHashMap<>();
        // A single MOVE value makes WANDER and PATH exclusive; RADIUS is only set
        // by the wander presets — the others leave the existing radius untouched.
        m.put(NpcField.MOVE, move);
        if (radius != null) m.put(NpcField.RADIUS, radius);
        // Every preset sets FKEY. ROTATE is set only when non-null, so only "stand" changes it.
        m.put(NpcField.FKEY, fkey);
        if (rotate != null) m.put(NpcField.ROTATE, rotate);
        // Applying any preset clears ROLE_FIXED.
        m.put(NpcField.ROLE_FIXED, Boolean.FALSE);
        // Null arguments are left out of the map because Map.copyOf rejects null values. The copy
        // is immutable and does not keep insertion order.
        return new Preset(key, Map.copyOf(m));
    }

    /** Preset by key, or {@code null}. */
    public static Preset find(String key) {
        // A null or unknown key gives null.
        for (Preset p : ALL) if (p.key().equals(key)) return p;
        return null;
    }

    /** Reverse lookup: does the form already carry every value of the preset? */
    public static boolean matches(Preset p, NpcForm f) {
        for (Map.Entry<NpcField, Object> e : p.fields().entrySet()) {
            // Only the preset's own fields are compared. For example, "silent" matches any form
            // with MOVE IDLE, FKEY false and ROLE_FIXED false, whatever its radius or rotation.
            if (!NpcForm.same(e.getKey(), f.get(e.getKey()), e.getValue())) return false;
        }
        return true;
    }

    /** Copy of the form with the preset applied. */
    public static NpcForm apply(Preset p, NpcForm f) {
        return f.withAll(p.fields());
    }
}
