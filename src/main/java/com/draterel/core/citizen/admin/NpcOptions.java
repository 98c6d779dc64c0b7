/*
 * Builds the option rows, the current value and the title for each NPC admin picker. `open` reads
 * the current value from the list filter, the animation state, the new-NPC state or the edit form,
 * then asks `options` for the rows. `options` fills rows per kind from the world choices, the
 * listed items, the Hytale asset registries, the fixed roles, the model's animations, or the shop
 * and dialog services. Registry reads catch `Exception` and `LinkageError`, log at fine level and
 * fall back to empty results or false. `fileOnly` counts the per-citizen collections that this
 * screen does not edit.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSystem;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.cosmetics.CosmeticRegistry;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.cosmetics.Emote;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.shop.ShopConfig;
import com.draterel.core.shop.ShopService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Builds the option lists of the {@link NpcPicker} from the live Hytale registries
 * and the plugin's own services:
 *
 * <ul>
 *   <li><b>Creature / FX / Sound</b> — the real asset ids, read when a picker
 *       opens;</li>
 *   <li><b>Animations</b> — derived from the NPC's own model (read live from the
 *       {@link ModelAsset} registry), plus the registered emotes for player
 *       models;</li>
 *   <li><b>Shops / Dialogs / Groups / Worlds</b> — from {@code ShopService},
 *       {@code DialogService}, the list items and the environment's world
 *       choices.</li>
 * </ul>
 *
 * The reader helpers are defensively exception-safe.
 */
final class NpcOptions {

    /**
     * Only fine-level messages are logged here, all of them from failed registry or cosmetics
     * reads.
     */
    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizen Admin");

    /**
     * All members are static, so no instance is ever created.
     */
    private NpcOptions() {
    }

    /** Opens a picker: options, current value and title — everything the view renders. */
    static NpcPicker open(NpcPicker.Kind kind, NpcEnv env, List<NpcListModel.Item> items,
                          NpcForm view, NpcAdminState st) {
        // The current value is matched against `Option.value()`, not a row index, so each branch
        // must yield the same string the matching row carries.
        String current = switch (kind) {
            case FILTER_WORLD -> st.filter.world() != null ? st.filter.world() : "";
            // An empty group filter maps to "-", the value of the "no group" row, while null maps
            // to "", the "all groups" row; for example "Guards" stays "Guards".
            case FILTER_GROUP -> st.filter.group() != null
                    ? (st.filter.group().isEmpty() ? "-" : st.filter.group()) : "";
            case FILTER_FUNCTION -> st.filter.function() != null ? st.filter.function().name() : "";
            case WORLD -> view != null ? view.text(NpcField.WORLD) : "";
            case CREATURE -> view != null ? view.text(NpcField.CREATURE) : "";
            case FX_IN -> view != null ? view.text(NpcField.FX_IN) : "";
            case FX_OUT -> view != null ? view.text(NpcField.FX_OUT) : "";
            case ROLE -> view != null ? view.text(NpcField.ROLE) : "";
            case ANIM -> st.anim != null ? st.anim.anim() : "";
            case STOP_ANIM -> st.anim != null ? st.anim.stopAnim() : "";
            case SHOP -> view != null ? view.text(NpcField.SHOP) : "";
            case NEW_CREATURE -> st.newState.creature();
            case NEW_SHOP -> st.newState.shop();
            case NEW_DIALOG -> st.newState.dialog();
            // The default branch covers `SOUND` and `DIALOG`, so those pickers open with "" as the
            // current value.
            default -> "";
        };
        // The title key is built from the lowercased kind name; for example `FX_IN` gives
        // "pick.title.fx_in".
        return new NpcPicker(kind, NpcText.t("pick.title." + kind.name().toLowerCase()),
                options(kind, env, items, view), current);
    }

    private static List<NpcPicker.Option> options(NpcPicker.Kind kind, NpcEnv env,
                                                  List<NpcListModel.Item> items, NpcForm view) {
        List<NpcPicker.Option> out = new ArrayList<>();
        switch (kind) {
            case FILTER_WORLD -> {
                // The leading "" row clears the world filter and shows the total item count.
                out.add(new NpcPicker.Option("", NpcText.t("filter.all_worlds"),
                        NpcText.count("n.npcs", items.size()), null));
                for (String w : env.worldChoices()) {
                    // Worlds are matched case-insensitively against each item's world, and items
                    // with a null world are never counted.
                    long n = items.stream().filter(i -> w.equalsIgnoreCase(i.world())).count();
                    out.add(new NpcPicker.Option(w, w,
                            NpcText.t(env.worldLoaded(w) ? "g.loaded" : "g.not_loaded") + " · " + n, null));
                }
            }
            case FILTER_GROUP -> {
                out.add(new NpcPicker.Option("", NpcText.t("filter.all_groups"),
                        String.valueOf(items.size()), null));
                for (String g : NpcListModel.groups(items)) {
                    // Unlike the world count, group names are compared case-sensitively with
                    // `equals`.
                    long n = items.stream().filter(i -> g.equals(i.group())).count();
                    out.add(new NpcPicker.Option(g, g, String.valueOf(n), null));
                }
                // Items with a null or blank group are counted in the "-" row, which is appended
                // after all named groups.
                long none = items.stream().filter(i -> i.group() == null || i.group().isBlank()).count();
                out.add(new NpcPicker.Option("-", NpcText.t("filter.no_group"), String.valueOf(none), null));
            }
            case FILTER_FUNCTION -> {
                out.add(new NpcPicker.Option("", NpcText.t("filter.all_functions"),
                        String.valueOf(items.size()), null));
                for (NpcListModel.Function f : NpcListModel.Function.values()) {
                    // Only `CONSOLE` and `HINTS` rows get a colour tone; every other function row
                    // has a null tone.
                    var tone = f == NpcListModel.Function.CONSOLE ? "#f18da0ff"
                            : f == NpcListModel.Function.HINTS ? "#e0a23cff" : null;
                    out.add(new NpcPicker.Option(f.name(), NpcText.t("fn." + f.name().toLowerCase()),
                            String.valueOf(NpcListModel.countWithFunction(items, f)), tone));
                }
            }
            case WORLD -> {
                for (String w : env.worldChoices()) {
                    out.add(new NpcPicker.Option(w, w,
                            NpcText.t(env.worldLoaded(w) ? "g.loaded" : "g.not_loaded"), null));
                }
            }
            // `NEW_CREATURE` shares the creature list, so both kinds offer the same model ids.
            case CREATURE, NEW_CREATURE -> {
                for (String id : assetIds(NpcPicker.Kind.CREATURE)) {
                    out.add(new NpcPicker.Option(id, id, "", null));
                }
            }
            case FX_IN, FX_OUT -> {
                out.add(new NpcPicker.Option("", NpcText.t("l.no_fx"), "", "#938f86ff"));
                // Passing `FX_IN` makes `assetIds` take its default branch, so `FX_IN` and
                // `FX_OUT` both list particle-system ids after the "no FX" row.
                for (String id : assetIds(NpcPicker.Kind.FX_IN)) {
                    out.add(new NpcPicker.Option(id, id, "", null));
                }
            }
            case ROLE -> {
                for (String r : NpcRoles.FIXED) {
                    // The sub-line is the localized role description, built from the key and
                    // argument that `NpcRoles.describe` returns.
                    NpcRoles.Description d = NpcRoles.describe(r);
                    out.add(new NpcPicker.Option(r, r, NpcText.t("role." + d.key(), d.arg()), null));
                }
                // A custom role outside the fixed set stays selectable at the top
                // of the list.
                String cur = view != null ? view.text(NpcField.ROLE) : "";
                // A value not in the fixed set is inserted at index 0, so it is listed first and
                // stays selectable.
                if (!cur.isBlank() && !NpcRoles.FIXED.contains(cur)) {
                    out.add(0, new NpcPicker.Option(cur, cur, NpcText.t("role.custom", cur), null));
                }
            }
            case ANIM, STOP_ANIM -> {
                // Only `STOP_ANIM` gets a leading "" row meaning "no follow-up"; `ANIM` always
                // needs a concrete animation.
                if (kind == NpcPicker.Kind.STOP_ANIM) {
                    out.add(new NpcPicker.Option("", NpcText.t("r.after_none"), "", "#938f86ff"));
                }
                for (String a : animations(view)) {
                    out.add(new NpcPicker.Option(a, a, "", null));
                }
            }
            case SHOP, NEW_SHOP -> {
                ShopService ss = env.plugin.getShopService();
                // When the shop service is missing, the picker gets no rows instead of failing.
                if (ss != null) {
                    List<ShopConfig> shops = new ArrayList<>(ss.getAllShops());
                    // Sorting is by id and ignores case, and `String.valueOf` turns a null id into
                    // "null" so the comparator does not throw; null ids are then skipped.
                    shops.sort((a, b) -> String.valueOf(a.id).compareToIgnoreCase(String.valueOf(b.id)));
                    for (ShopConfig s : shops) {
                        if (s != null && s.id != null) out.add(new NpcPicker.Option(s.id, s.id, "", null));
                    }
                }
            }
            case NEW_DIALOG, DIALOG -> {
                DialogService ds = env.plugin.getDialogService();
                if (ds != null) {
                    // The service's collection is copied before sorting so the shared collection
                    // is not reordered.
                    List<DialogTree> trees = new ArrayList<>(ds.getAllDialogs());
                    trees.sort((a, b) -> String.valueOf(a.id).compareToIgnoreCase(String.valueOf(b.id)));
                    for (DialogTree t : trees) {
                        if (t != null && t.id != null) {
                            // The speaker name becomes the row's sub-line, or "" when none is set.
                            out.add(new NpcPicker.Option(t.id, t.id,
                                    t.speakerName != null ? t.speakerName : "", null));
                        }
                    }
                }
            }
            case SOUND -> {
                for (String id : assetIds(NpcPicker.Kind.SOUND)) {
                    out.add(new NpcPicker.Option(id, id, "", null));
                }
            }
        }
        return out;
    }

    /** Asset ids for the kind: creature models, sound events, or particle systems otherwise. */
    static List<String> assetIds(NpcPicker.Kind kind) {
        try {
            // TreeSet: sorted, unique, case-insensitive.
            Set<String> ids = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            switch (kind) {
                // Keys that differ only in case collapse to the first one added, because the set
                // compares case-insensitively.
                case CREATURE, NEW_CREATURE -> ids.addAll(ModelAsset.getAssetMap().getAssetMap().keySet());
                case SOUND -> ids.addAll(SoundEvent.getAssetMap().getAssetMap().keySet());
                default -> ids.addAll(ParticleSystem.getAssetMap().getAssetMap().keySet());
            }
            return new ArrayList<>(ids);
        } catch (Exception | LinkageError e) {
            // Empty picker instead of a crash when asset maps are unreadable.
            LOGGER.fine("NPC admin: asset ids not readable (" + kind + "): " + e.getMessage());
            // An unreadable registry yields an empty immutable list, so the picker opens with no
            // rows.
            return List.of();
        }
    }

    /**
     * Soft check: does a sound-event id resolve in the asset registry right now?
     * Only meaningful once the asset registry has loaded.
     */
    static boolean soundExists(String id) {
        // Null or blank ids return false without touching the registry, and other ids are trimmed
        // before the lookup.
        if (id == null || id.isBlank()) return false;
        try {
            return SoundEvent.getAssetMap().getAsset(id.trim()) != null;
        } catch (Exception | LinkageError e) {
            // A failed registry read is treated the same as an id that does not exist.
            return false;
        }
    }

    // ================================================================================
    // Animations — derived from the NPC's model
    // ================================================================================

    /** Animation names of the NPC's model (plus emotes for player models), sorted. */
    static List<String> animations(NpcForm view) {
        TreeSet<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // A null form counts as a player model; for example, with `PLAYER_MODEL` false and
        // creature "Wolf", the "Wolf" model's animation sets are read instead.
        boolean player = view == null || view.bool(NpcField.PLAYER_MODEL);
        String modelId = player ? "Player" : view.text(NpcField.CREATURE);
        try {
            // A blank creature id falls back to the "Player" model, although no emotes are added
            // in that case.
            ModelAsset model = ModelAsset.getAssetMap().getAsset(modelId.isBlank() ? "Player" : modelId);
            if (model != null && model.getAnimationSetMap() != null) {
                // The keys of the model's animation-set map are taken as the animation names.
                out.addAll(model.getAnimationSetMap().keySet());
            }
        } catch (Exception | LinkageError e) {
            LOGGER.fine("NPC admin: animations of " + modelId + " not readable: " + e.getMessage());
        }
        // Emotes are added only for player models and go into the same set, so a name equal to an
        // animation, ignoring case, appears once.
        if (player) {
            // Player models also get the registered emotes.
            try {
                CosmeticsModule module = CosmeticsModule.get();
                CosmeticRegistry registry = module != null ? module.getRegistry() : null;
                Map<String, Emote> emotes = registry != null ? registry.getEmotes() : null;
                if (emotes != null) {
                    for (Emote emote : emotes.values()) out.add(emote.getId());
                }
            } catch (Exception | LinkageError e) {
                LOGGER.fine("NPC admin: emotes not readable: " + e.getMessage());
            }
        }
        // Returns a new list in case-insensitive sorted order.
        return new ArrayList<>(out);
    }

    // ================================================================================
    // File-only content (not editable here)
    // ================================================================================

    /** [schedule windows, beaconReactions, emoteReactions, appearanceOverrides, mapContextActions]. */
    static int[] fileOnly(CitizenData c) {
        // The index order is fixed: schedule, beacon reactions, emote reactions, appearance
        // overrides, map context actions. A null collection counts as 0; for example, two schedule
        // windows and nothing else give [2, 0, 0, 0, 0].
        return new int[]{
                c.schedule != null ? c.schedule.size() : 0,
                c.beaconReactions != null ? c.beaconReactions.size() : 0,
                c.emoteReactions != null ? c.emoteReactions.size() : 0,
                c.appearanceOverrides != null ? c.appearanceOverrides.size() : 0,
                c.mapContextActions != null ? c.mapContextActions.size() : 0,
        };
    }
}
