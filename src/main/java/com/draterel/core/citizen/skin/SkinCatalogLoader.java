package com.draterel.core.citizen.skin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.cosmetics.CosmeticRegistry;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.cosmetics.PlayerSkinGradientSet;
import com.hypixel.hytale.server.core.cosmetics.PlayerSkinPart;
import com.hypixel.hytale.server.core.cosmetics.PlayerSkinPartTexture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Reads the dye palettes straight from the server's cosmetic registry.
 *
 * <p>A part is a cosmetic <em>form</em> (see {@link SkinCatalog}), so its palette shape
 * follows its data:
 * <ul>
 *   <li>without variants — its {@code GradientSet} swatches merged with its
 *       {@code Textures} → one palette.</li>
 *   <li>with {@code Variants} → a palette per variant, each built from the part's gradient
 *       and that variant's own textures; variants with no colours are left out.</li>
 * </ul>
 * The order a palette is listed in (its swatches and its variants) comes from the pack
 * files on disk; ids the file does not name follow alphabetically.
 *
 * <p>The result is cached against the live registry instance and rebuilt when that
 * instance changes.
 */
public final class SkinCatalogLoader {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Skin Customizer");
    private static final String DIR = "Cosmetics/CharacterCreator/";

    private static volatile CosmeticRegistry builtFor;
    private static volatile SkinCatalog cached = SkinCatalog.empty();
    private static volatile Map<String, String> variantNameKeys = Map.of();

    private SkinCatalogLoader() {}

    /** The catalogue for the current registry (rebuilt when it changes), or
     *  {@link SkinCatalog#empty()} while no registry is available. */
    public static SkinCatalog get() {
        CosmeticsModule module = CosmeticsModule.get();
        if (module == null) return SkinCatalog.empty();
        CosmeticRegistry registry = module.getRegistry();
        if (registry == null) return SkinCatalog.empty();
        // This compares by identity, so a new registry instance triggers a rebuild even when its
        // content is equal. The second check inside the lock lets racing callers build only once.
        if (registry != builtFor) {
            synchronized (SkinCatalogLoader.class) {
                if (registry != builtFor) {
                    // Keep this before the builtFor write. A reader that sees the new builtFor
                    // through the volatile read is then sure to see the new catalogue.
                    cached = build(registry);
                    builtFor = registry;
                }
            }
        }
        return cached;
    }

    /**
     * The {@code NameKey} the part's own file gives a variant, or {@code null} when the
     * file gives none. Only valid once {@link #get()} has built the catalogue for the live
     * registry.
     */
    public static String variantNameKey(SkinCategory category, String partId, String variantId) {
        // The key is "category/part/variant", e.g. "overtop/A/B". build() swaps the whole map just
        // before the catalogue is published, so it always belongs to the last registry built.
        return variantNameKeys.get(category.id() + "/" + partId + "/" + variantId);
    }

    private static SkinCatalog build(CosmeticRegistry registry) {
        // Read once per build and shared by every category that names the same GradientSet.
        Map<String, List<String>> gradientOrder = gradientOrder();
        // part() fills this map as it goes; it is published only after every category is done.
        Map<String, String> variantKeys = new java.util.HashMap<>();
        Map<SkinCategory, List<SkinCatalog.Part>> parts = new EnumMap<>(SkinCategory.class);
        for (SkinCategory category : SkinCategory.values()) {
            Map<String, PlayerSkinPart> map = registryMap(registry, category);
            Map<String, FileOrder> order = fileOrder(category);
            List<SkinCatalog.Part> list = new ArrayList<>();
            if (map != null) {
                // Registry iteration order does not matter here, because SkinCatalog re-sorts each
                // list by id.
                for (PlayerSkinPart part : map.values()) {
                    try {
                        SkinCatalog.Part p = part(registry, category, part, gradientOrder,
                                order.get(part.getId()), variantKeys);
                        if (p != null) list.add(p);
                    } catch (RuntimeException e) {
                        // One malformed part must not blank the whole editor.
                        LOGGER.fine("[SkinCustomizer] Skin part " + part.getId()
                                + " skipped: " + e.getMessage());
                    }
                }
            }
            // Every category gets an entry, even when the registry has no map for it.
            parts.put(category, list);
        }
        variantNameKeys = Map.copyOf(variantKeys);
        return SkinCatalog.of(parts);
    }

    /** Convert one raw part, or {@code null} when it has no id or no usable palette. */
    private static SkinCatalog.Part part(CosmeticRegistry registry, SkinCategory category,
                                         PlayerSkinPart part, Map<String, List<String>> gradientOrder,
                                         FileOrder order,
                                         Map<String, String> variantKeys) {
        String id = part.getId();
        // A part with a blank id is dropped silently rather than logged.
        if (id == null || id.isBlank()) return null;
        // Selection-only parts carry no colours — offer them bare, with an empty palette.
        if (category.bare()) return new SkinCatalog.Part(id, part.getName(), List.of(), Map.of());

        // The part's shared gradient page, in its file's colour order (empty when the part
        // has no GradientSet).
        List<SkinCatalog.Swatch> gradient = gradientSwatches(registry,
                part.getGradientSet(), gradientOrder);

        Map<String, List<SkinCatalog.Swatch>> palettes = new LinkedHashMap<>();
        List<String> variants = new ArrayList<>();
        Map<String, PlayerSkinPart.Variant> partVariants = part.getVariants();
        // A null or empty Variants map takes the single-palette path below.
        if (partVariants != null && !partVariants.isEmpty()) {
            // Variant parts: one palette per variant, in the file's variant order.
            List<String> keys = ordered(partVariants.keySet(),
                    order != null ? order.variants : null);
            for (String key : keys) {
                // A variant that is null contributes no textures, so its palette is the gradient
                // page alone.
                PlayerSkinPart.Variant variant = partVariants.get(key);
                List<String> textureOrder = order != null ? order.variantTextures.get(key) : null;
                List<SkinCatalog.Swatch> palette = merge(gradient,
                        textureSwatches(variant != null ? variant.getTextures() : null,
                                textureOrder));
                if (palette.isEmpty()) continue; // a variant with no colours at all
                variants.add(key);
                palettes.put(key, palette);
                // A NameKey is recorded only for variants that survived the empty-palette check.
                if (order != null && order.variantNameKeys.containsKey(key)) {
                    variantKeys.put(category.id() + "/" + id + "/" + key,
                            order.variantNameKeys.get(key));
                }
            }
            // A variant part with no coloured variant is dropped entirely, not turned into a
            // single-palette part.
            if (variants.isEmpty()) return null;
        } else {
            // Part without variants: the gradient page and the option row, merged.
            List<SkinCatalog.Swatch> palette = merge(gradient,
                    textureSwatches(part.getTextures(), order != null ? order.textures : null));
            if (palette.isEmpty()) return null;
            palettes.put("", palette);
        }
        return new SkinCatalog.Part(id, part.getName(), variants, palettes);
    }

    /** The part's shared gradient page, or {@link List#of()} when it has no usable
     *  {@code GradientSet}. */
    private static List<SkinCatalog.Swatch> gradientSwatches(CosmeticRegistry registry,
                                                             String gradientSetId,
                                                             Map<String, List<String>> gradientOrder) {
        if (gradientSetId == null) return List.of();
        // An id the registry does not know yields no gradient swatches rather than an error.
        PlayerSkinGradientSet set = registry.getGradientSets().get(gradientSetId);
        if (set == null || set.getGradients() == null) return List.of();
        List<SkinCatalog.Swatch> out = new ArrayList<>();
        for (String key : ordered(set.getGradients().keySet(),
                gradientOrder.get(gradientSetId))) {
            out.add(new SkinCatalog.Swatch(key,
                    hex(key, set.getGradients().get(key))));
        }
        return out;
    }

    /** A direct option row's swatches, in its file's colour order. */
    private static List<SkinCatalog.Swatch> textureSwatches(
            Map<String, PlayerSkinPartTexture> textures, List<String> order) {
        if (textures == null || textures.isEmpty()) return List.of();
        List<SkinCatalog.Swatch> out = new ArrayList<>();
        for (String key : ordered(textures.keySet(), order)) {
            out.add(new SkinCatalog.Swatch(key, hex(key, textures.get(key))));
        }
        return out;
    }

    /** Gradient page + option row → one palette, the gradient ids first (first wins on a
     *  collision) and duplicates dropped. */
    private static List<SkinCatalog.Swatch> merge(List<SkinCatalog.Swatch> first,
                                                  List<SkinCatalog.Swatch> second) {
        // When one side is empty, the other list is returned as is. Part's constructor copies it
        // afterwards.
        if (second.isEmpty()) return first;
        if (first.isEmpty()) return second;
        // Duplicates are checked only against the gradient page, and the gradient swatch's hex is
        // kept. For example, [a, b] merged with [b, c] gives [a, b, c].
        List<SkinCatalog.Swatch> out = new ArrayList<>(first);
        for (SkinCatalog.Swatch s : second) {
            boolean dup = false;
            for (SkinCatalog.Swatch f : first) {
                if (f.id().equals(s.id())) { dup = true; break; }
            }
            if (!dup) out.add(s);
        }
        return out;
    }

    /**
     * The ids in file order first (each at most once), then whatever the file did not
     * name, alphabetically — so an id that is not in the file still appears, just at the end.
     */
    private static List<String> ordered(Collection<String> keys, List<String> fileOrder) {
        // For example, keys {x, Y, z} with file order [z, q, z] give [z, x, Y]. Here q is not a
        // key, the second z is skipped, and the rest sort ignoring case.
        List<String> out = new ArrayList<>();
        if (fileOrder != null) {
            for (String k : fileOrder) {
                if (keys.contains(k) && !out.contains(k)) out.add(k);
            }
        }
        List<String> rest = new ArrayList<>();
        for (String k : keys) {
            if (!out.contains(k)) rest.add(k);
        }
        rest.sort(String::compareToIgnoreCase);
        out.addAll(rest);
        return out;
    }

    /**
     * The swatch colour as {@code #rrggbb}. A {@code BaseColor} is {@code #rrggbb} /
     * {@code #rrggbbaa} or an RGB triplet on a 0–1 scale; anything else gets a stable colour
     * derived from the key, so the swatch is always there.
     */
    static String hex(String key, PlayerSkinPartTexture texture) {
        try {
            String[] base = texture != null ? texture.getBaseColor() : null;
            if (base != null && base.length >= 1 && base[0] != null) {
                String c = base[0].trim();
                // Only base[0] is tested for the hex forms.
                if (c.matches("#[0-9a-fA-F]{6}")) return c.toLowerCase();
                // The alpha byte of #rrggbbaa is dropped.
                if (c.matches("#[0-9a-fA-F]{8}")) return c.substring(0, 7).toLowerCase();
                // A parse failure throws and lands on the derived colour. For example, "0.5", "1",
                // "0" gives 127, 255, 0, which is #7fff00, because 127.5 truncates.
                if (base.length >= 3) {
                    int r = clamp(Float.parseFloat(base[0]) * 255f);
                    int g = clamp(Float.parseFloat(base[1]) * 255f);
                    int b = clamp(Float.parseFloat(base[2]) * 255f);
                    return String.format("#%02x%02x%02x", r, g, b);
                }
            }
        } catch (RuntimeException ignored) {
            // Fall through to the derived colour.
        }
        // The same key always gives the same colour, since String.hashCode is fixed. Each channel
        // is 80 + (byte % 160), which stays in 80–239. For example, byte 255 gives 80 + 95 = 175.
        int h = key != null ? key.hashCode() : 0;
        return String.format("#%02x%02x%02x",
                80 + Math.abs((h >> 16) & 0xff) % 160,
                80 + Math.abs((h >> 8) & 0xff) % 160,
                80 + Math.abs(h & 0xff) % 160);
    }

    private static int clamp(float v) {
        // The int cast truncates and maps NaN to 0. Values below 0 or above 255 are pinned to the
        // ends.
        return Math.max(0, Math.min(255, (int) v));
    }

    /** The registry map backing a category; the caller treats a {@code null} map as empty. */
    private static Map<String, PlayerSkinPart> registryMap(CosmeticRegistry r, SkinCategory c) {
        // This has no default branch, so a new SkinCategory will not compile until it is mapped
        // here and in fileName.
        return switch (c) {
            case BODY -> r.getBodyCharacteristics();
            case FACE -> r.getFaces();
            case EYES -> r.getEyes();
            case EYEBROWS -> r.getEyebrows();
            case EARS -> r.getEars();
            case MOUTH -> r.getMouths();
            case SKIN_FEATURE -> r.getSkinFeatures();
            case HAIRCUT -> r.getHaircuts();
            case FACIAL_HAIR -> r.getFacialHairs();
            case UNDERWEAR -> r.getUnderwear();
            case UNDERTOP -> r.getUndertops();
            case OVERTOP -> r.getOvertops();
            case PANTS -> r.getPants();
            case OVERPANTS -> r.getOverpants();
            case SHOES -> r.getShoes();
            case GLOVES -> r.getGloves();
            case CAPE -> r.getCapes();
            case HEAD_ACCESSORY -> r.getHeadAccessories();
            case FACE_ACCESSORY -> r.getFaceAccessories();
            case EAR_ACCESSORY -> r.getEarAccessories();
        };
    }

    /**
     * These names are resolved under DIR against the base asset pack's root.
     */
    static String fileName(SkinCategory c) {
        return switch (c) {
            case BODY -> "BodyCharacteristics.json";
            case FACE -> "Faces.json";
            case EYES -> "Eyes.json";
            case EYEBROWS -> "Eyebrows.json";
            case EARS -> "Ears.json";
            case MOUTH -> "Mouths.json";
            case SKIN_FEATURE -> "SkinFeatures.json";
            case HAIRCUT -> "Haircuts.json";
            case FACIAL_HAIR -> "FacialHair.json";
            case UNDERWEAR -> "Underwear.json";
            case UNDERTOP -> "Undertops.json";
            case OVERTOP -> "Overtops.json";
            case PANTS -> "Pants.json";
            case OVERPANTS -> "Overpants.json";
            case SHOES -> "Shoes.json";
            case GLOVES -> "Gloves.json";
            case CAPE -> "Capes.json";
            case HEAD_ACCESSORY -> "HeadAccessory.json";
            case FACE_ACCESSORY -> "FaceAccessory.json";
            case EAR_ACCESSORY -> "EarAccessory.json";
        };
    }

    // ---- Colour order read from the pack files

    /**
     * The authoring order a part's colours list in, read from the part's own file on disk.
     *
     * @param textures        each non-variant part's option-row key order
     * @param variants        the order variants are listed in
     * @param variantTextures each variant's option-row key order (its texture map)
     * @param variantNameKeys variant id → its own {@code NameKey}, where the file gives one
     */
    private record FileOrder(List<String> textures, List<String> variants,
                             Map<String, List<String>> variantTextures,
                             Map<String, String> variantNameKeys) {}

    /** Each {@code GradientSet} id → its {@code Gradients} block's key order. */
    private static Map<String, List<String>> gradientOrder() {
        Map<String, List<String>> out = new java.util.HashMap<>();
        // A missing or unreadable file gives an empty map, and every gradient then sorts
        // alphabetically.
        JsonArray array = readArray(DIR + "GradientSets.json");
        if (array == null) return out;
        for (JsonElement e : array) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String id = string(o, "Id");
            if (id != null && o.has("Gradients") && o.get("Gradients").isJsonObject()) {
                // Gson's JsonObject keeps keys in document order, which is what carries the
                // authoring order. A repeated Id overwrites the earlier entry.
                out.put(id, new ArrayList<>(o.getAsJsonObject("Gradients").keySet()));
            }
        }
        return out;
    }

    /** Each part's colour orders within one category's file, keyed by the part id. */
    private static Map<String, FileOrder> fileOrder(SkinCategory category) {
        Map<String, FileOrder> out = new java.util.HashMap<>();
        JsonArray array = readArray(DIR + fileName(category));
        if (array == null) return out;
        for (JsonElement e : array) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String id = string(o, "Id");
            if (id == null) continue;
            // A null list here means that no file order is known, so the keys sort alphabetically.
            List<String> textures = o.has("Textures") && o.get("Textures").isJsonObject()
                    ? new ArrayList<>(o.getAsJsonObject("Textures").keySet()) : null;
            List<String> variants = null;
            Map<String, List<String>> variantTextures = new java.util.HashMap<>();
            Map<String, String> variantNames = new java.util.HashMap<>();
            if (o.has("Variants") && o.get("Variants").isJsonObject()) {
                JsonObject vs = o.getAsJsonObject("Variants");
                // Non-object variants still count toward the order; ordered() drops any id the
                // registry lacks.
                variants = new ArrayList<>(vs.keySet());
                for (String key : vs.keySet()) {
                    if (!vs.get(key).isJsonObject()) continue; // null / non-object variant
                    JsonObject v = vs.getAsJsonObject(key);
                    if (v.has("Textures") && v.get("Textures").isJsonObject()) {
                        variantTextures.put(key, new ArrayList<>(v.getAsJsonObject("Textures").keySet()));
                    }
                    String nameKey = string(v, "NameKey");
                    if (nameKey != null) variantNames.put(key, nameKey);
                }
            }
            // A part id repeated in the file keeps only its last entry.
            out.put(id, new FileOrder(textures, variants, variantTextures, variantNames));
        }
        return out;
    }

    private static JsonArray readArray(String relative) {
        try {
            Path file = assetRoot().resolve(relative);
            // A missing file returns null without logging.
            if (!Files.exists(file)) return null;
            com.google.gson.JsonElement root = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8));
            return root.isJsonArray() ? root.getAsJsonArray() : null;
        } catch (Exception e) {
            LOGGER.fine("[SkinCustomizer] Could not read " + relative
                    + " for the colour order: " + e.getMessage());
            return null;
        }
    }

    /** The base asset-pack root the cosmetic files live under. */
    static Path assetRoot() {
        return AssetModule.get().getBaseAssetPack().getRoot();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Numbers and booleans come back as their text. JSON null, arrays and objects give null.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
