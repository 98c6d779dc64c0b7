package com.draterel.core.citizen.skin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.UnaryOperator;

/**
 * The pure logic of the character editor - everything the page shows or does that needs no UI:
 * composing an option's wire id, switching a part, selecting a colour, shuffling a look, and
 * assembling the page data (option tiles, colour swatches, rail labels, the three colour bars).
 *
 * <p>Parts, variants and palettes come from {@link SkinCatalog}. Mutations return a fresh
 * {@link SkinLook} and never touch player data.</p>
 */
public final class SkinEditModel {

    /** Option tiles per page in the centre column. */
    public static final int OPTIONS_PER_PAGE = 28;
    /** Colour swatches per page. */
    public static final int COLORS_PER_PAGE = 50;
    /** Chance a shuffle leaves an optional layer empty when it already has something. */
    static final double ROLL_NONE_CHANCE = 0.15;
    /** The colour a bar shows when its layer has no resolvable colour. */
    public static final String BAR_EMPTY = "#3a4456";
    /** The swatch a tile shows when a part has no resolvable colour. */
    static final String SWATCH_UNKNOWN = "#5f6470";

    private SkinEditModel() {
    }

    /** A parsed option value: the part, plus its colour/variant for the coloured categories. */
    public record Value(String part, String color, String variant) {
    }

    // ------------------------------------------------------------------ wire id <-> parts

    /** Splits a stored wire value into its parts (a bare category yields just the part). */
    public static Value parse(SkinCategory category, String value) {
        if (value == null || value.isBlank()) return null;
        // The limit of -1 keeps trailing empty fields, so "hair..v" splits into ["hair", "", "v"]:
        // colour null, variant "v". Empty fields read as null.
        String[] s = value.split("\\.", -1);
        // A bare category keeps only the text before the first dot and drops any colour or variant
        // suffix.
        if (category.bare()) return new Value(s[0], null, null);
        String color = s.length > 1 && !s[1].isEmpty() ? s[1] : null;
        String variant = s.length > 2 && !s[2].isEmpty() ? s[2] : null;
        return new Value(s[0], color, variant);
    }

    /** Composes the wire id for a part + colour (+ variant). A bare category ignores the colour. */
    public static String compose(SkinCategory category, String part, String color, String variant) {
        if (part == null || part.isBlank()) return null;
        if (category.bare()) return part;
        // The colour slot is always written, even when empty, so a variant stays in the third
        // field. For example, part "hair" with no colour and variant "v" becomes "hair..v", which
        // parse reads back the same way.
        StringBuilder b = new StringBuilder(part).append('.').append(color == null ? "" : color);
        if (variant != null) b.append('.').append(variant);
        return b.toString();
    }

    /**
     * Rewrites a stored value canonically - values whose part is not catalogued are returned as-is,
     * the variant falls back to the part's first one, and the colour is kept only if the part offers
     * it (otherwise the palette's first colour; an empty palette keeps the colour untouched).
     */
    public static String normalize(SkinCatalog catalog, SkinCategory category, String value) {
        Value v = parse(category, value);
        if (v == null) return null;
        SkinCatalog.Part part = catalog.part(category, v.part());
        // An unknown part is returned exactly as stored, extra fields included, so ids outside the
        // catalog survive a normalise round trip.
        if (part == null) return value; // not from the catalog - leave unknown values untouched
        if (category.bare()) return part.id();
        String variant = variantOrFirst(part, v.variant());
        List<SkinCatalog.Swatch> palette = part.palette(variant);
        // The colour is kept when the palette offers it. Otherwise the palette's first colour is
        // used. With an empty palette the incoming colour is kept, even when it is null.
        String color = hasColor(palette, v.color()) ? v.color()
                : palette.isEmpty() ? v.color() : palette.get(0).id();
        return compose(category, part.id(), color, variant);
    }

    /** Normalises every value of a look. */
    public static SkinLook normalize(SkinCatalog catalog, SkinLook look) {
        SkinLook out = SkinLook.empty();
        for (SkinCategory c : SkinCategory.values()) {
            out = out.with(c, normalize(catalog, c, look.get(c)));
        }
        return out;
    }

    // ------------------------------------------------------------------ diffing (saved vs draft)

    /**
     * The categories whose effective value differs between two looks - both sides normalised
     * first, so a raw id and its canonical twin never count as a change.
     */
    public static List<SkinCategory> changed(SkinCatalog catalog, SkinLook draft, SkinLook saved) {
        List<SkinCategory> out = new ArrayList<>();
        for (SkinCategory c : SkinCategory.values()) {
            String a = normalize(catalog, c, draft.get(c));
            String b = normalize(catalog, c, saved.get(c));
            // This compare is null-safe. Two unset values are equal, and unset against set counts
            // as a change.
            if (a == null ? b != null : !a.equals(b)) out.add(c);
        }
        return out;
    }

    /** The number of changed categories in a group. */
    public static int changedIn(List<SkinCategory> changed, SkinCategory.Group group) {
        int n = 0;
        for (SkinCategory c : changed) if (c.group() == group) n++;
        return n;
    }

    // ------------------------------------------------------------------ mutations (return new looks)

    /**
     * Selects a part from the option list, preserving the current colour/variant when the new part
     * offers them, otherwise falling back to the part's first variant and colour.
     */
    public static SkinLook selectPart(SkinCatalog catalog, SkinLook look, SkinCategory category, String partId) {
        SkinCatalog.Part part = catalog.part(category, partId);
        // A part id the catalog does not know leaves the look unchanged.
        if (part == null) return look;
        if (category.bare()) return look.with(category, part.id());
        Value cur = parse(category, look.get(category));
        String variant = variantOrFirst(part, cur != null ? cur.variant() : null);
        List<SkinCatalog.Swatch> palette = part.palette(variant);
        // Here an empty palette leaves the colour slot empty instead of keeping the old colour.
        // This differs from normalize.
        String color = cur != null && hasColor(palette, cur.color()) ? cur.color()
                : (palette.isEmpty() ? null : palette.get(0).id());
        return look.with(category, compose(category, part.id(), color, variant));
    }

    /** Selects a colour swatch of the current part+variant. */
    public static SkinLook selectColor(SkinCatalog catalog, SkinLook look, SkinCategory category, String colorId) {
        if (category.bare()) return look;
        Value cur = parse(category, look.get(category));
        if (cur == null) return look;
        SkinCatalog.Part part = catalog.part(category, cur.part());
        if (part == null) return look;
        String variant = variantOrFirst(part, cur.variant());
        // Colours outside the current part and variant palette are ignored, so the stored value
        // always holds a colour that is offered.
        if (!hasColor(part.palette(variant), colorId)) return look; // not offered - ignore
        return look.with(category, compose(category, part.id(), colorId, variant));
    }

    /**
     * Steps to the next part variant, keeping the colour when the new variant offers it.
     * A no-op for single-variant parts.
     */
    public static SkinLook nextVariant(SkinCatalog catalog, SkinLook look, SkinCategory category) {
        Value cur = parse(category, look.get(category));
        if (cur == null) return look;
        SkinCatalog.Part part = catalog.part(category, cur.part());
        // Parts with fewer than two variants are left as they are.
        if (part == null || part.variants().size() < 2) return look;
        // An unknown stored variant counts as the part's first variant, so the step goes from
        // there.
        int i = part.variants().indexOf(variantOrFirst(part, cur.variant()));
        // The index wraps around. With three variants, stepping from index 2 lands on index 0.
        String variant = part.variants().get((i + 1) % part.variants().size());
        List<SkinCatalog.Swatch> palette = part.palette(variant);
        String color = hasColor(palette, cur.color()) ? cur.color()
                : (palette.isEmpty() ? null : palette.get(0).id());
        return look.with(category, compose(category, part.id(), color, variant));
    }

    /** Clears an optional layer; mandatory layers are left as they are. */
    public static SkinLook clear(SkinLook look, SkinCategory category) {
        return category.optional() ? look.with(category, null) : look;
    }

    /**
     * Shuffles one category - a random part with a random variant and colour. Optional layers
     * that are set sometimes turn up empty; mandatory ones never do.
     */
    public static SkinLook roll(SkinCatalog catalog, SkinLook look, SkinCategory category, Random random) {
        List<SkinCatalog.Part> parts = catalog.parts(category);
        if (parts.isEmpty()) return look;
        // nextDouble is drawn for every optional category, even when the layer is already empty,
        // so a seeded Random gives a different sequence than if it were drawn only for set layers.
        // An empty optional layer never stays empty through this branch.
        if (category.optional() && random.nextDouble() < ROLL_NONE_CHANCE
                && look.get(category) != null) {
            return look.with(category, null);
        }
        Value cur = parse(category, look.get(category));
        // Prefer a different part than the current one when there is a real choice.
        List<SkinCatalog.Part> pool = new ArrayList<>(parts);
        // The current part is removed only when there is more than one part, so a single-part
        // category still rolls that part.
        if (cur != null && pool.size() > 1) pool.removeIf(p -> p.id().equals(cur.part()));
        SkinCatalog.Part part = pool.get(random.nextInt(pool.size()));
        if (category.bare()) return look.with(category, part.id());
        // A part without variants gets a null variant, and compose then writes no third field.
        String variant = part.hasVariants()
                ? part.variants().get(random.nextInt(part.variants().size())) : null;
        List<SkinCatalog.Swatch> palette = part.palette(variant);
        String color = palette.isEmpty() ? null : palette.get(random.nextInt(palette.size())).id();
        return look.with(category, compose(category, part.id(), color, variant));
    }

    /** The base body for shuffling: every optional layer cleared, the mandatory ones kept. */
    public static SkinLook baseBody(SkinLook look) {
        SkinLook out = look;
        for (SkinCategory c : SkinCategory.values()) {
            if (c.optional()) out = out.with(c, null);
        }
        return out;
    }

    // ------------------------------------------------------------------ display wiring

    /**
     * The display name of a part: its name key resolved through {@code names}, or the humanized
     * part id when the key is missing or does not resolve.
     */
    public static String partName(SkinCatalog catalog, SkinCategory category, String partId,
                                  UnaryOperator<String> names) {
        if (partId == null) return null;
        SkinCatalog.Part part = catalog.part(category, partId);
        String key = part != null ? part.nameKey() : null;
        String name = key != null && names != null ? names.apply(key) : null;
        // A lookup that returns the key itself, or a blank string, counts as unresolved and falls
        // back to the humanized id.
        return name != null && !name.isBlank() && !name.equals(key) ? name : humanize(partId);
    }

    /** A rail value label - the part's name plus the colour id, or {@code none} when unset. */
    public static String label(SkinCatalog catalog, SkinCategory category, String value,
                               UnaryOperator<String> names, String none) {
        // The value is normalised first, so the label shows the canonical colour and not a stale
        // or unknown one.
        Value v = parse(category, normalize(catalog, category, value));
        if (v == null) return none;
        String name = partName(catalog, category, v.part(), names);
        return v.color() != null ? name + " (" + v.color() + ")" : name;
    }

    /**
     * The effective hex a category renders in (a bare category takes the body's), or {@code null}
     * when it is unset or its colour does not resolve.
     */
    public static String hex(SkinCatalog catalog, SkinLook look, SkinCategory category) {
        // A bare category has no colour of its own and always reports the BODY colour.
        if (category.bare()) return hex(catalog, look, SkinCategory.BODY);
        Value v = parse(category, normalize(catalog, category, look.get(category)));
        if (v == null) return null;
        SkinCatalog.Part part = catalog.part(category, v.part());
        SkinCatalog.Swatch s = part != null ? part.swatch(variantOrFirst(part, v.variant()), v.color()) : null;
        return s != null ? s.hex() : null;
    }

    /**
     * The three colour bars in fixed order: hair / top / pants. Top = the outer top's colour,
     * falling back to the undershirt. Missing layers show empty.
     */
    public static List<String> bars(SkinCatalog catalog, SkinLook look) {
        String top = hex(catalog, look, SkinCategory.OVERTOP);
        // An unset or unresolvable overtop falls back to the undertop. If both are missing, the
        // bar shows BAR_EMPTY.
        if (top == null) top = hex(catalog, look, SkinCategory.UNDERTOP);
        return List.of(
                orEmpty(hex(catalog, look, SkinCategory.HAIRCUT)),
                orEmpty(top),
                orEmpty(hex(catalog, look, SkinCategory.PANTS)));
    }

    // ------------------------------------------------------------------ page data

    /** One option tile - a part with its swatch colour, or the "none" tile of a layer. */
    public record OptionTile(String partId, String name, String hex, boolean none,
                             boolean selected, boolean saved) {
    }

    /** A page of the option list plus the pager state. */
    public record OptionPage(List<OptionTile> tiles, int page, int pages, int total, boolean noHits) {
    }

    /**
     * Builds the centre column's options: the layer's catalogued parts filtered by the search
     * (case-insensitive over name and id), with a leading "none" tile on optional layers. Each
     * part tile shows the part's swatch in the currently selected colour when the part offers it,
     * otherwise its first colour; a bare category shows the body colour. {@code noneLabel} is the
     * label of the "none" tile.
     */
    public static OptionPage options(SkinCatalog catalog, SkinEditState state,
                                     UnaryOperator<String> names, String noneLabel) {
        SkinCategory category = state.category();
        Value cur = parse(category, normalize(catalog, category, state.draft().get(category)));
        Value sav = parse(category, normalize(catalog, category, state.saved().get(category)));
        // Lower-casing with Locale.ROOT keeps matching independent of the default locale. The name
        // and id are lowered the same way below.
        String q = state.query().trim().toLowerCase(Locale.ROOT);
        String bodyHex = hex(catalog, state.draft(), SkinCategory.BODY);
        List<OptionTile> all = new ArrayList<>();
        String none = noneLabel != null ? noneLabel : "";
        // The "none" tile is filtered by its own label like any part, so a search can hide it.
        if (category.optional() && (q.isEmpty() || none.toLowerCase(Locale.ROOT).contains(q))) {
            all.add(new OptionTile(null, none, null, true, cur == null, sav == null));
        }
        for (SkinCatalog.Part part : catalog.parts(category)) {
            String name = partName(catalog, category, part.id(), names);
            if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)
                    && !part.id().toLowerCase(Locale.ROOT).contains(q)) continue;
            String swatch;
            if (category.bare()) {
                swatch = bodyHex != null ? bodyHex : SWATCH_UNKNOWN;
            } else {
                // The current colour wins when the part offers it; otherwise the first.
                String variant = variantOrFirst(part, cur != null && cur.part().equals(part.id())
                        ? cur.variant() : null);
                // The current colour carries over to other parts' previews when their palette
                // offers the same id.
                SkinCatalog.Swatch keep = cur != null ? part.swatch(variant, cur.color()) : null;
                List<SkinCatalog.Swatch> palette = part.palette(variant);
                swatch = keep != null ? keep.hex()
                        : palette.isEmpty() ? SWATCH_UNKNOWN : palette.get(0).hex();
            }
            boolean selected = cur != null && cur.part().equals(part.id());
            boolean saved = sav != null && sav.part().equals(part.id());
            all.add(new OptionTile(part.id(), name, swatch, false, selected, saved));
        }
        // Ceiling division with at least one page: 0 tiles give 1 page, 28 give 1, and 29 give 2.
        int pages = Math.max(1, (all.size() + OPTIONS_PER_PAGE - 1) / OPTIONS_PER_PAGE);
        // Clamps a stale page to the last page, for example after a search shrinks the list.
        int page = Math.min(state.optionPage(), pages - 1);
        int from = page * OPTIONS_PER_PAGE;
        // Both bounds are clamped. The copy detaches the page from the mutable working list.
        List<OptionTile> shown = all.subList(Math.min(from, all.size()),
                Math.min(all.size(), from + OPTIONS_PER_PAGE));
        // total counts every catalogued part, ignoring the search and the "none" tile. noHits
        // reflects the filtered list, "none" tile included.
        return new OptionPage(List.copyOf(shown), page, pages, catalog.parts(category).size(), all.isEmpty());
    }

    /** The option page holding the current selection in the unfiltered list. */
    public static int pageOfSelection(SkinCatalog catalog, SkinEditState state) {
        SkinCategory category = state.category();
        Value cur = parse(category, normalize(catalog, category, state.draft().get(category)));
        if (cur == null) return 0;
        // On optional layers the "none" tile takes slot 0, so parts start at index 1. The 28th
        // part (index 28) then lands on page 1.
        int index = category.optional() ? 1 : 0;
        for (SkinCatalog.Part part : catalog.parts(category)) {
            // The page is computed over the unfiltered list, so it may not match while a search is
            // active.
            if (part.id().equals(cur.part())) return index / OPTIONS_PER_PAGE;
            index++;
        }
        return 0;
    }

    /** What the colour zone has to say besides the swatches. */
    public enum ColorState {
        /** Plain palette grid. */
        COLORS,
        /** A colourable layer with nothing picked. */
        NONE_SELECTED,
        /** The bare category follows the skin colour. */
        FOLLOWS_SKIN,
        /** The part offers no colour. */
        NO_COLORS
    }

    /** One swatch cell. */
    public record SwatchTile(String id, String hex, boolean selected) {
    }

    /** The colour zone's content. */
    public record ColorRow(ColorState state, List<SwatchTile> swatches, int page, int pages,
                           int total, String current, String saved) {
    }

    /** Builds the colour zone: the part+variant palette, paged, with the selection marked. */
    public static ColorRow colors(SkinCatalog catalog, SkinEditState state) {
        SkinCategory category = state.category();
        Value cur = parse(category, normalize(catalog, category, state.draft().get(category)));
        Value sav = parse(category, normalize(catalog, category, state.saved().get(category)));
        // This check comes before the bare check, so an unset bare category reports NONE_SELECTED
        // rather than FOLLOWS_SKIN.
        if (cur == null) {
            return new ColorRow(ColorState.NONE_SELECTED, List.of(), 0, 1, 0, null, null);
        }
        if (category.bare()) {
            return new ColorRow(ColorState.FOLLOWS_SKIN, List.of(), 0, 1, 0, null, null);
        }
        SkinCatalog.Part part = catalog.part(category, cur.part());
        List<SkinCatalog.Swatch> palette = part != null
                ? part.palette(variantOrFirst(part, cur.variant())) : List.of();
        if (palette.isEmpty()) {
            return new ColorRow(ColorState.NO_COLORS, List.of(), 0, 1, 0, null, null);
        }
        // Same ceiling division as the option pages: 50 swatches give 1 page, and 51 give 2.
        int pages = Math.max(1, (palette.size() + COLORS_PER_PAGE - 1) / COLORS_PER_PAGE);
        int page = Math.min(state.colorPage(), pages - 1);
        List<SwatchTile> tiles = new ArrayList<>();
        int from = page * COLORS_PER_PAGE;
        for (int i = from; i < Math.min(palette.size(), from + COLORS_PER_PAGE); i++) {
            SkinCatalog.Swatch s = palette.get(i);
            tiles.add(new SwatchTile(s.id(), s.hex(), s.id().equals(cur.color())));
        }
        // The saved colour is reported only when the saved look uses the same part and a
        // different, non-null colour.
        String savedColor = sav != null && sav.part().equals(cur.part())
                && sav.color() != null && !sav.color().equals(cur.color()) ? sav.color() : null;
        return new ColorRow(ColorState.COLORS, tiles, page, pages, palette.size(), cur.color(), savedColor);
    }

    /** The selected part's variant when it has several, else null. */
    public static String variantShown(SkinCatalog catalog, SkinEditState state) {
        SkinCategory category = state.category();
        Value cur = parse(category, normalize(catalog, category, state.draft().get(category)));
        if (cur == null) return null;
        SkinCatalog.Part part = catalog.part(category, cur.part());
        return part != null && part.variants().size() > 1 ? variantOrFirst(part, cur.variant()) : null;
    }

    // ------------------------------------------------------------------ helpers

    /** "ScarHead" / "scar_head" -> "Scar Head" / "scar head" - the fallback when a name key does not resolve. */
    public static String humanize(String id) {
        if (id == null || id.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        char prev = 0;
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(i);
            if (ch == '_' || ch == '-') {
                // Runs of '_' or '-' collapse into one space: "scar__head" becomes "scar head".
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
                prev = ch;
                continue;
            }
            // A word break goes before an upper-case letter that follows a lower-case one, or a
            // digit that follows a letter. For example, "ScarHead2" becomes "Scar Head 2", while
            // "ABC" stays unsplit.
            boolean boundary = i > 0 && prev != '_' && prev != '-'
                    && ((Character.isUpperCase(ch) && Character.isLowerCase(prev))
                    || (Character.isDigit(ch) && Character.isLetter(prev)));
            if (boundary && out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
            out.append(ch);
            prev = ch;
        }
        // The trim drops the space left by a leading or trailing separator: "scar_" becomes
        // "scar".
        return out.toString().trim();
    }

    private static String variantOrFirst(SkinCatalog.Part part, String variant) {
        if (!part.hasVariants()) return null;
        // A missing or unknown variant falls back to the part's first variant. Parts without
        // variants always yield null.
        return variant != null && part.variants().contains(variant) ? variant : part.firstVariant();
    }

    private static boolean hasColor(List<SkinCatalog.Swatch> palette, String colorId) {
        if (colorId == null) return false;
        for (SkinCatalog.Swatch s : palette) if (s.id().equals(colorId)) return true;
        return false;
    }

    private static String orEmpty(String hex) {
        return hex != null ? hex : BAR_EMPTY;
    }
}
