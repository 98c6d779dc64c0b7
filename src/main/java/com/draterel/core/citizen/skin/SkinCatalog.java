package com.draterel.core.citizen.skin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalogue of customizable body parts — what the colour picker offers.
 *
 * <p>Built from the server's own {@code PlayerSkinPart} registry (read via
 * {@link SkinCatalogLoader}).
 *
 * <p>A {@link Part} holds either one palette (key {@code ""}) or one palette per variant.
 * A part under a {@link SkinCategory#bare() bare} category is selection-only and has no
 * palette.
 *
 * <p>A swatch's {@code id} is the raw texture/gradient key.
 */
public final class SkinCatalog {

    /** One colour as the picker shows it. */
    public record Swatch(String id, String hex) {}

    /**
     * A selectable part (one outfit piece / body form).
     *
     * <p>{@link #palettes} maps a key to its swatches. For a part without variants the
     * single key is {@code ""}. For a variant part ({@link #variants} is non-empty) it maps
     * each variant id to that variant's palette.
     */
    public record Part(String id, String nameKey, List<String> variants,
                       Map<String, List<Swatch>> palettes) {
        /**
         * Null variants become an empty list, a null palette key becomes "" and a null palette
         * becomes an empty list. Both are copied, so later changes to the caller's collections
         * never reach the part. A null key and "" land on the same entry, and the later one's
         * swatches win.
         */
        public Part {
            variants = variants == null ? List.of() : List.copyOf(variants);
            Map<String, List<Swatch>> copy = new LinkedHashMap<>();
            if (palettes != null) {
                palettes.forEach((k, v) -> copy.put(k == null ? "" : k,
                        v == null ? List.of() : List.copyOf(v)));
            }
            palettes = Collections.unmodifiableMap(copy);
        }

        /** True when this part has variants. */
        public boolean hasVariants() { return !variants.isEmpty(); }

        /** The first variant in order, or {@code null} when the part has none. */
        public String firstVariant() {
            return variants.isEmpty() ? null : variants.get(0);
        }

        /** The palette offered for {@code variant}; falls back to the first variant's
         *  palette when {@code variant} is {@code null} or unknown. */
        public List<Swatch> palette(String variant) {
            // A part without variants is looked up only under "", so the variant argument is
            // ignored here.
            if (variants.isEmpty()) return palettes.getOrDefault("", List.of());
            String key = variant != null && palettes.containsKey(variant)
                    ? variant
                    : firstVariant();
            // A variant listed without a palette entry yields an empty list rather than null.
            return palettes.getOrDefault(key, List.of());
        }

        /** The swatch carrying {@code colorId} within {@code variant}'s palette, or
         *  {@code null} when there is no such swatch. */
        public Swatch swatch(String variant, String colorId) {
            if (colorId == null) return null;
            for (Swatch s : palette(variant)) {
                if (s.id().equals(colorId)) return s;
            }
            return null;
        }
    }

    /**
     * The constructor fills every category with an empty list, so this shared instance behaves
     * like any other catalogue.
     */
    private static final SkinCatalog EMPTY = new SkinCatalog(new EnumMap<>(SkinCategory.class));

    private final Map<SkinCategory, List<Part>> parts;
    private final Map<SkinCategory, Map<String, Part>> byId;

    private SkinCatalog(Map<SkinCategory, List<Part>> parts) {
        EnumMap<SkinCategory, List<Part>> lists = new EnumMap<>(SkinCategory.class);
        EnumMap<SkinCategory, Map<String, Part>> index = new EnumMap<>(SkinCategory.class);
        for (SkinCategory c : SkinCategory.values()) {
            List<Part> list = new ArrayList<>(parts.getOrDefault(c, List.of()));
            // Sorting ignores case, but the index below is keyed case-sensitively. When two parts
            // share an exact id, both stay in the list and the index keeps the later one.
            list.sort((a, b) -> a.id().compareToIgnoreCase(b.id()));
            Map<String, Part> map = new LinkedHashMap<>();
            for (Part p : list) map.put(p.id(), p);
            lists.put(c, Collections.unmodifiableList(list));
            index.put(c, Collections.unmodifiableMap(map));
        }
        this.parts = Collections.unmodifiableMap(lists);
        this.byId = Collections.unmodifiableMap(index);
    }

    /** An empty catalogue: every category present, all lists empty. */
    public static SkinCatalog empty() {
        return EMPTY;
    }

    /** Build a catalogue from a per-category part list. */
    public static SkinCatalog of(Map<SkinCategory, List<Part>> parts) {
        return new SkinCatalog(parts != null ? parts : Map.of());
    }

    /** The parts offered for {@code category} (an immutable, id-sorted list — never {@code null}). */
    public List<Part> parts(SkinCategory category) {
        return parts.getOrDefault(category, List.of());
    }

    /** The part with {@code id} under {@code category}, or {@code null}. */
    public Part part(SkinCategory category, String id) {
        if (id == null) return null;
        // The id match is case-sensitive, unlike the list order.
        return byId.getOrDefault(category, Map.of()).get(id);
    }

    /** True when no category carries any part. */
    public boolean isEmpty() {
        for (List<Part> list : parts.values()) {
            if (!list.isEmpty()) return false;
        }
        return true;
    }
}
