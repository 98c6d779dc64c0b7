package com.draterel.core.citizen.admin;

import java.util.ArrayList;
import java.util.List;

/** Editor models for the structured NPC list fields: message/command lines,
 * reactions and animations. Each editor draft is immutable: fresh() starts a
 * new entry, of() edits an existing row, problem() validates and the
 * commit/remove helpers update the lists. */
public final class NpcEditors {

    private NpcEditors() {}

    /// max message/command lines per NPC
    public static final int MAX_LINES = 8;

    /// max death commands per NPC
    public static final int MAX_DEATH = 4;

    /// max reactions per NPC
    public static final int MAX_REACTIONS = 8;

    /**
     * timed() accepts both TIMED and TIMED_RANDOM and proximity() accepts PROXIMITY, so renaming
     * these values changes which animation fields problem() checks and toAnimation() keeps.
     */
    public static final List<String> TRIGGERS =
            List.of("ON_INTERACT", "TIMED", "TIMED_RANDOM", "PROXIMITY", "ON_ATTACK", "DEFAULT");

    public static final List<String> SLOTS =
            List.of("movement", "status", "action", "face", "emote");

    public static final List<String> REACTION_TYPES =
            List.of("message", "command", "emote", "sound");

    // ---- messages / commands ----

    /// Line editor target; index -1 means a new entry, console marks a
    /// console command row.
    public record Line(int index, String text, boolean console) {

        /**
         * Index -1 makes editing() false, so commit() appends this entry instead of replacing one.
         */
        public static Line fresh() {
            return new Line(-1, "", false);
        }

        public boolean editing() {
            return index >= 0;
        }

        public Line withText(String t) {
            return new Line(index, t, console);
        }

        public Line withConsole(boolean c) {
            return new Line(index, text, c);
        }

        /// the stored value: surrounding whitespace trimmed; for command rows
        /// also any leading slashes removed
        public String cleaned(boolean command) {
            // A null text is stored as an empty string.
            String s = text != null ? text.trim() : "";
            if (command) {
                // Each removed slash is followed by a trim, so " / /say hi " is stored as "say
                // hi".
                while (s.startsWith("/")) {
                    s = s.substring(1).trim();
                }
            }
            return s;
        }
    }

    /// Replace the entry at line.index, or append when adding and [max] isn't
    /// reached; full lists and out-of-range indices stay unchanged.
    public static <T> List<T> commit(List<T> list, Line line, T value, int max) {
        // The result is always a new list, so the caller's list is never changed and may be
        // immutable.
        List<T> out = new ArrayList<>(list);
        if (line.editing()) {
            // An edit index at or past the end is ignored and returns an unchanged copy.
            if (line.index() < out.size()) {
                out.set(line.index(), value);
            }
        } else if (out.size() < max) {
            out.add(value);
        }
        return out;
    }

    /// Remove the entry at [index]; out-of-range unchanged.
    public static <T> List<T> remove(List<T> list, int index) {
        List<T> out = new ArrayList<>(list);
        if (index >= 0 && index < out.size()) {
            out.remove(index);
        }
        return out;
    }

    // ---- reactions ----

    /// Reaction draft: fresh() starts with type message, empty value, range 8,
    /// cooldown 30 and enter checked; of() seeds from an existing row.
    public record ReactionEdit(int index, String type, String value,
                               String range, String cooldown, boolean enter, boolean exit) {

        /**
         * fresh() formats the range with 0 decimals; of() formats a stored range with 1 decimal.
         */
        public static ReactionEdit fresh(boolean comma) {
            return new ReactionEdit(-1, "message", "",
                    NpcFormat.fixed(8.0, 0, comma), "30", true, false);
        }

        public static ReactionEdit of(int index, NpcForm.Reaction r, boolean comma) {
            return new ReactionEdit(index, r.type(), r.value(),
                    NpcFormat.fixed(r.range(), 1, comma), String.valueOf(r.cooldown()),
                    r.enter(), r.exit());
        }

        public ReactionEdit withType(String t) {
            return new ReactionEdit(index, t, value, range, cooldown, enter, exit);
        }

        public ReactionEdit withValue(String v) {
            return new ReactionEdit(index, type, v, range, cooldown, enter, exit);
        }

        public ReactionEdit withRange(String v) {
            return new ReactionEdit(index, type, value, v, cooldown, enter, exit);
        }

        public ReactionEdit withCooldown(String v) {
            return new ReactionEdit(index, type, value, range, v, enter, exit);
        }

        public ReactionEdit withEnter(boolean v) {
            return new ReactionEdit(index, type, value, range, cooldown, v, exit);
        }

        public ReactionEdit withExit(boolean v) {
            return new ReactionEdit(index, type, value, range, cooldown, enter, v);
        }

        /// null = OK; "value"/"range"/"cooldown"/"when" otherwise.
        public String problem() {
            // Checks run in field order, so only the first failing field is reported.
            if (value == null || value.isBlank()) {
                return "value";
            }
            if (NpcEditors.positive(range) == null) {
                return "range";
            }
            // Unlike range, a cooldown of zero passes; only blank, unparseable or negative values
            // fail.
            Double cd = NpcFormat.parse(cooldown);
            if (cd == null || cd < 0) {
                return "cooldown";
            }
            if (!enter && !exit) {
                // a reaction with neither enter nor exit never fires
                return "when";
            }
            return null;
        }

        /// Build the stored row (cooldown rounded to whole units).
        public NpcForm.Reaction toReaction() {
            // Call only after problem() returns null: a null value, blank range or unparseable
            // cooldown throws here.
            String v = value.trim();
            // command reactions are stored without leading slashes
            if ("command".equals(type)) {
                while (v.startsWith("/")) {
                    v = v.substring(1).trim();
                }
            }
            // Math.round rounds half up, so a cooldown of "29.5" is stored as 30 and "0.4" as 0.
            return new NpcForm.Reaction(type, v, NpcEditors.positive(range).floatValue(),
                    (int) Math.round(NpcFormat.parse(cooldown)), enter, exit);
        }
    }

    // ---- animations ----

    /** Animation draft: fresh() defaults to ON_INTERACT, slot 4, interval 30,
     * range 6, stop on at 3 with no stop animation. of() seeds from a stored row. */
    public record AnimEdit(int index, String trigger, String anim, int slot,
                           String interval, String range, boolean stop, String stopTime, String stopAnim) {

        public static AnimEdit fresh(String firstAnim, boolean comma) {
            // A null firstAnim gives an empty name, which problem() then reports as "anim".
            return new AnimEdit(-1, "ON_INTERACT", firstAnim != null ? firstAnim : "", 4,
                    NpcFormat.fixed(30.0, 0, comma), NpcFormat.fixed(6.0, 0, comma),
                    true, NpcFormat.fixed(3.0, 0, comma), "");
        }

        public static AnimEdit of(int index, NpcForm.Animation a, boolean comma) {
            return new AnimEdit(index, a.trigger(), a.name(), a.slot(),
                    NpcFormat.fixed(a.interval(), 1, comma), NpcFormat.fixed(a.range(), 1, comma),
                    a.stop(), NpcFormat.fixed(a.stopTime(), 1, comma), a.stopAnim());
        }

        public boolean timed() {
            return "TIMED".equals(trigger) || "TIMED_RANDOM".equals(trigger);
        }

        public boolean proximity() {
            return "PROXIMITY".equals(trigger);
        }

        public AnimEdit withTrigger(String t) {
            return new AnimEdit(index, t, anim, slot, interval, range, stop, stopTime, stopAnim);
        }

        public AnimEdit withAnim(String a) {
            return new AnimEdit(index, trigger, a, slot, interval, range, stop, stopTime, stopAnim);
        }

        public AnimEdit withSlot(int s) {
            return new AnimEdit(index, trigger, anim, s, interval, range, stop, stopTime, stopAnim);
        }

        public AnimEdit withInterval(String v) {
            return new AnimEdit(index, trigger, anim, slot, v, range, stop, stopTime, stopAnim);
        }

        public AnimEdit withRange(String v) {
            return new AnimEdit(index, trigger, anim, slot, interval, v, stop, stopTime, stopAnim);
        }

        public AnimEdit withStop(boolean v) {
            return new AnimEdit(index, trigger, anim, slot, interval, range, v, stopTime, stopAnim);
        }

        public AnimEdit withStopTime(String v) {
            return new AnimEdit(index, trigger, anim, slot, interval, range, stop, v, stopAnim);
        }

        public AnimEdit withStopAnim(String v) {
            return new AnimEdit(index, trigger, anim, slot, interval, range, stop, stopTime, v);
        }

        /// null = OK; "anim" (empty name), "interval"/"range"/"stoptime"
        /// (the field needed by the trigger or stop is blank or not positive)
        /// otherwise
        public String problem() {
            if (anim == null || anim.isBlank()) {
                return "anim";
            }
            // Interval, range and stop time are checked only when their trigger or the stop flag
            // uses them; otherwise any text passes.
            if (timed() && NpcEditors.positive(interval) == null) {
                return "interval";
            }
            if (proximity() && NpcEditors.positive(range) == null) {
                return "range";
            }
            if (stop && NpcEditors.positive(stopTime) == null) {
                return "stoptime";
            }
            return null;
        }

        /// Build the stored row. Conditional values are zero unless their
        /// trigger/stop is active.
        public NpcForm.Animation toAnimation() {
            // Call only after problem() returns null. Inactive fields are stored as 0 whatever the
            // draft holds: ON_INTERACT with interval "30" stores interval 0.
            return new NpcForm.Animation(trigger, anim.trim(), slot,
                    timed() ? NpcEditors.positive(interval).floatValue() : 0f,
                    proximity() ? NpcEditors.positive(range).floatValue() : 0f,
                    stop, stop ? NpcEditors.positive(stopTime).floatValue() : 0f,
                    stopAnim != null ? stopAnim.trim() : "");
        }
    }

    /// A strictly positive number parsed from an NpcFormat field, or null when
    /// blank, unparseable, zero or negative. Shared by AnimEdit and ReactionEdit.
    private static Double positive(String text) {
        // Zero counts as invalid here, so a range, interval or stop time of "0" is rejected.
        Double v = NpcFormat.parse(text);
        return v != null && v > 0 ? v : null;
    }

}
