package com.draterel.core.citizen.skin;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * A look-state the character editor works on: a map of category to its wire id, independent of
 * any entity and of any loaded catalog.
 *
 * <p>Values are stored verbatim and immutable ({@link #with} returns a new look); an absent or blank
 * value reads as {@code null}.</p>
 */
public final class SkinLook {

    /**
     * One shared empty instance is enough because the map behind it is wrapped unmodifiable.
     */
    private static final SkinLook EMPTY = new SkinLook(new EnumMap<>(SkinCategory.class));

    private final Map<SkinCategory, String> values;

    private SkinLook(EnumMap<SkinCategory, String> values) {
        // Only fresh EnumMaps built in this class reach here, so nothing outside can change a
        // look's values.
        this.values = Collections.unmodifiableMap(values);
    }

    /** The empty look - no wire value anywhere. */
    public static SkinLook empty() {
        return EMPTY;
    }

    /** Builds a look from a category map; blank values and null keys are dropped, never stored. */
    public static SkinLook of(Map<SkinCategory, String> values) {
        EnumMap<SkinCategory, String> copy = new EnumMap<>(SkinCategory.class);
        if (values != null) {
            for (Map.Entry<SkinCategory, String> e : values.entrySet()) {
                // Null keys and null or blank values are dropped, so get never returns a blank
                // string.
                if (e.getKey() != null && e.getValue() != null && !e.getValue().isBlank()) {
                    copy.put(e.getKey(), e.getValue());
                }
            }
        }
        return new SkinLook(copy);
    }

    /** The wire value for a category, or {@code null} when the look does not set it. */
    public String get(SkinCategory category) {
        return values.get(category);
    }

    /** A new look with one category overwritten (a blank {@code value} clears it); the original is untouched. */
    public SkinLook with(SkinCategory category, String value) {
        EnumMap<SkinCategory, String> copy = new EnumMap<>(SkinCategory.class);
        // The copy keeps the original look unchanged.
        copy.putAll(values);
        if (value == null || value.isBlank()) {
            copy.remove(category);
        } else {
            copy.put(category, value);
        }
        return new SkinLook(copy);
    }

    /** The unmodifiable category map (never contains a blank value). */
    public Map<SkinCategory, String> values() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares content. SkinEditState.change relies on this to treat an identical
        // draft as no change.
        return o instanceof SkinLook other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }

    @Override
    public String toString() {
        return "SkinLook" + values;
    }
}
