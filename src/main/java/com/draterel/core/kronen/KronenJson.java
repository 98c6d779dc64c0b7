package com.draterel.core.kronen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The field parsing the config files share.
 *
 * Fields are read STRICTLY: a missing field takes its fallback, but a present field of the wrong type is a
 * mistyped value and has to be SEEN.
 */
final class KronenJson {

    /** A present field of the wrong type - refused, never silently defaulted. */
    static final class Unreadable extends RuntimeException {

        Unreadable(String message) {
            // No stack trace is captured and suppression is off. The message naming the path is
            // the whole report.
            super(message, null, false, false);
        }
    }

    private KronenJson() {
    }

    /** The value at the dotted path, or null when ANY part of it is missing. */
    static JsonElement at(JsonObject root, String path) {
        JsonElement current = root;
        // The dot is escaped because split takes a regex. For example, "limits.daily" walks root →
        // "limits" → "daily".
        for (String step : path.split("\\.")) {
            if (current == null || !current.isJsonObject()) {
                return null;
            }
            current = current.getAsJsonObject().get(step);
        }
        // An explicit JSON null counts as missing, so it takes the fallback rather than throwing.
        return current == null || current.isJsonNull() ? null : current;
    }

    static double number(JsonObject root, String path, double fallback) {
        JsonElement e = at(root, path);
        if (e == null) {
            return fallback;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            // A number too large for a double, such as 1e400, reads as Infinity and is refused
            // below along with NaN.
            double v = e.getAsDouble();
            // Non-finite values are refused.
            if (Double.isFinite(v)) {
                return v;
            }
        }
        throw new Unreadable(path + " is not a number");
    }

    static boolean flag(JsonObject root, String path, boolean fallback) {
        JsonElement e = at(root, path);
        if (e == null) {
            return fallback;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        throw new Unreadable(path + " is not true/false");
    }

    static String text(JsonObject root, String path, String fallback) {
        JsonElement e = at(root, path);
        if (e == null) {
            return fallback;
        }
        if (e.isJsonPrimitive()) {
            // Any primitive is accepted as text: 5 reads as "5" and true as "true". Only objects
            // and arrays are refused.
            return e.getAsString();
        }
        throw new Unreadable(path + " is not a text");
    }

    /** The cents of a unit value - zero for a value that is not representable or not positive. */
    static long cents(double units) {
        // Zero, negative and unrepresentable values all become 0 cents, so a caller cannot tell
        // them apart from the result.
        if (!Money.isRepresentable(units) || units <= 0) {
            return 0L;
        }
        return Money.fromUnits(units);
    }

    /** An optional numeric list. */
    static List<Double> numbers(JsonObject root, String path, List<Double> fallback) {
        JsonElement e = at(root, path);
        if (e == null) {
            return fallback;
        }
        if (!e.isJsonArray()) {
            throw new Unreadable(path + " is not a list");
        }
        List<Double> out = new ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isNumber()) {
                out.add(item.getAsDouble());
                continue;
            }
            // Strict all the way into the list: a skipped entry would shift every later index without a warning.
            throw new Unreadable(path + " holds something that is not a number");
        }
        return out;
    }

    /** The objects of a list under a path - elements that are not objects are skipped. */
    static List<JsonObject> objects(JsonObject root, String path) {
        JsonElement e = at(root, path);
        if (e == null) {
            // A missing list reads as empty. Unlike numbers(), elements that are not objects are
            // dropped without an error.
            return List.of();
        }
        if (!e.isJsonArray()) {
            throw new Unreadable(path + " is not a list");
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            if (item != null && item.isJsonObject()) {
                out.add(item.getAsJsonObject());
            }
        }
        return out;
    }

    /** Counts every object in the whole tree that matches, recursively. */
    static int countDeep(JsonElement root, Predicate<JsonObject> match) {
        // The root itself is tested as well as everything under it. Primitives contribute 0.
        if (root == null) {
            return 0;
        }
        int n = 0;
        if (root.isJsonObject()) {
            JsonObject o = root.getAsJsonObject();
            if (match.test(o)) {
                n++;
            }
            for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
                n += countDeep(entry.getValue(), match);
            }
        } else if (root.isJsonArray()) {
            for (JsonElement item : root.getAsJsonArray()) {
                n += countDeep(item, match);
            }
        }
        return n;
    }

    /** The lowercase text of a field, or "" - absent, null and non-primitive read the same way. */
    static String lower(JsonObject o, String field) {
        JsonElement e = o.get(field);
        // Locale.ROOT keeps lowercasing the same on every server locale. A numeric field yields
        // its text, e.g. 5 → "5".
        return e instanceof JsonPrimitive p ? p.getAsString().strip().toLowerCase(Locale.ROOT) : "";
    }

    /** The number of a field, or 0 when it is absent, non-numeric or not finitely positive. */
    static double price(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (!(e instanceof JsonPrimitive p) || !p.isNumber()) {
            return 0;
        }
        double v = p.getAsDouble();
        // NaN, infinities, zero and negatives all read as 0, so 0 means "no price".
        return Double.isFinite(v) && v > 0 ? v : 0;
    }

    /** The boolean of a field - only a real {@code true} counts; the string and the number are not an answer. */
    static boolean isTrue(JsonObject o, String field) {
        JsonElement e = o.get(field);
        // The string "true" and the number 1 both answer false.
        return e instanceof JsonPrimitive p && p.isBoolean() && p.getAsBoolean();
    }

}
