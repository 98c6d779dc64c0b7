/*
 * Carries out the write actions of the NPC admin console for one admin player: saving a draft,
 * hiding, deleting, moving, renaming, creating and undoing, plus reloads and small read helpers
 * for position, equipment and skins. Each write action first passes canWrite, then calls the
 * citizen service, then refreshes or drops the per-id drafts and cached forms in NpcForms so the
 * console rebuilds from the new saved data. The outcome goes to the shared NpcAdminState through
 * say, and a successful change attaches an Undo record. undo() reads that record from the current
 * status and replays the inverse through the same service calls.
 */
package com.draterel.core.citizen.admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.CorePlugin;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenOpResult;
import com.draterel.core.citizen.CitizenRenameResult;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.CitizenSkinManager;
import com.draterel.core.citizen.CitizenSnapshots;
import com.draterel.core.citizen.CitizenWorldScope;
import com.draterel.core.citizen.text.CitizenNames;
import com.draterel.core.citizen.viewer.CitizenAdminAccess;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.joml.Vector3d;

/**
 * The side effects of the admin console: saving, hiding, deleting, moving,
 * renaming and creating NPCs, always via {@link CitizenService}.
 *
 * <p>Each successful action records its {@link NpcAdminState.Undo} with the
 * status message.
 */
final class NpcAdminActions {

    /**
     * Used for warnings on teleport and equipment failures, an info line on reload, and a
     * fine-level line when chat fails.
     */
    private static final Logger LOGGER = Logger.getLogger("DrateRel Citizen Admin");

    /** Permission named in the no-permission status. */
    static final String PERMISSION = "ks.citizen.admin";

    /** Placement fields reset after a "bring here". */
    private static final Set<NpcField> PLACE = EnumSet.of(
            NpcField.WORLD, NpcField.POS_X, NpcField.POS_Y, NpcField.POS_Z, NpcField.RELATIVE);

    /**
     * All six fields are fixed at construction and shared by every action of this admin's console
     * session.
     */
    private final CorePlugin plugin;
    private final CitizenService svc;
    private final Player player;
    private final PlayerRef playerRef;
    /**
     * Shared console state: the status line with its optional Undo, the highlighted problem
     * fields, the drafts map and the current selection.
     */
    private final NpcAdminState st;
    /**
     * Per-id drafts and cached forms; actions discard drafts and invalidate forms after a service
     * change so stale values are not shown or saved.
     */
    private final NpcForms forms;

    NpcAdminActions(CorePlugin plugin, Player player, PlayerRef playerRef,
                    NpcAdminState st, NpcForms forms) {
        this.plugin = plugin;
        // The citizen service is looked up once here and reused by every action.
        this.svc = plugin.getCitizenService();
        this.player = player;
        this.playerRef = playerRef;
        this.st = st;
        this.forms = forms;
    }

    /** Execute-time gate: permission and shared-showcase mode. */
    boolean canWrite() {
        // The result depends only on mayWrite; showcase mode changes only which refusal message is
        // shown.
        if (CitizenAdminAccess.mayWrite(playerRef)) return true;
        st.say(CoreAPI.isShowcaseMode()
                ? NpcText.t("status.showcase")
                : NpcText.t("status.no_permission", PERMISSION), NpcAdminState.Tone.BAD);
        return false;
    }

    // =================== Save ===================

    /**
     * Validate, build the target snapshot, apply it live (restore semantics)
     * and write changed name translations. Returns true when the draft was saved.
     */
    boolean save(String id, NpcEnv env) {
        if (!canWrite()) return false;
        // A missing draft or a citizen that no longer exists ends the save silently, with no
        // status message.
        NpcDraft d = forms.draft(id);
        CitizenData live = svc.getCitizen(id);
        if (d == null || live == null) return false;
        List<NpcFormCodec.Problem> problems = NpcFormCodec.validate(d.edited());
        if (!problems.isEmpty()) {
            // Every failing field is kept for highlighting, but the status line names only the
            // first problem.
            st.problems = problems.stream().map(NpcFormCodec.Problem::field).toList();
            NpcFormCodec.Problem p = problems.get(0);
            st.say(NpcText.t("status.invalid", NpcText.t("change." + p.field().label()),
                    NpcText.t("invalid." + p.key())), NpcAdminState.Tone.BAD);
            return false;
        }
        // A non-null result means the service refuses to save this citizen, and its message is
        // shown as is.
        CitizenOpResult refused = svc.saveRefusal(live);
        if (refused != null) {
            st.say(refused.message(), NpcAdminState.Tone.BAD);
            return false;
        }

        // Two snapshots are taken so that applying the edits to target leaves before untouched as
        // the undo baseline.
        CitizenData before = svc.snapshot(id);
        CitizenData target = svc.snapshot(id);
        NpcFormCodec.apply(d.base(), d.edited(), target);
        // Admins without console rights may not change console-related data; the check compares
        // the saved state with the edited target.
        if (!env.mayConsole && NpcConsole.changed(before, target)) {
            st.say(NpcText.t("status.console_save"), NpcAdminState.Tone.BAD);
            return false;
        }
        // Computed before restore, from the snapshots and the current list state. Example: a
        // change that needs a respawn on a visible NPC whose state is ON gives true, which picks
        // the saved_respawned message and skips the nametag refresh below.
        boolean respawn = CitizenSnapshots.needsRespawn(before, target)
                && !target.hideNpc && env.state(live) == NpcListModel.State.ON;
        // Live-apply only when the saved substance actually changed.
        if (!CitizenSnapshots.sameSaved(before, target)) {
            // A failed restore returns before the names are written, so translations stay as they
            // were.
            CitizenOpResult r = svc.restore(target, env.world);
            if (!r.ok()) {
                st.say(r.message(), NpcAdminState.Tone.BAD);
                return false;
            }
        }
        // Names: the form wins.
        Map<String, String> namesBefore = writeNames(id, d.base().map(NpcField.NAMES),
                d.edited().map(NpcField.NAMES));
        // Nametags refresh live unless the save just respawned.
        if (!namesBefore.isEmpty() && !respawn) {
            // The citizen is fetched again so the refresh sees the data as it is after restore.
            svc.refreshNametag(svc.getCitizen(id));
        }
        // The name is taken from the edited draft before the draft is discarded below.
        String displayName = display(d.edited(), id);
        // Discarding drops the unsaved edits and invalidating drops the cached form, so the next
        // view rebuilds from the saved citizen.
        forms.discard(id);
        forms.invalidate(id);
        st.problems = List.of();

        // The file label comes from the pre-save citizen object.
        String file = CitizenService.sourceFileLabel(live);
        // The Undo keeps the before snapshot and the previous translations, so undoing restores
        // both data and names.
        st.say(NpcText.t(respawn ? "status.saved_respawned" : "status.saved", displayName, file),
                NpcAdminState.Tone.OK,
                new NpcAdminState.Undo(NpcAdminState.Undo.Kind.RESTORE, id, before,
                        namesBefore, false, null, NpcText.t("undo.save", displayName)));
        return true;
    }

    /** Write the draft's translation changes; returns the PREVIOUS values for undo. */
    private Map<String, String> writeNames(String id, Map<String, String> before,
                                           Map<String, String> after) {
        // Works over the union of both languages. Example: before {en=Bob, de=Bob}, after
        // {en=Robert} sets en to Robert and de to null and returns {en=Bob, de=Bob}; a language
        // added by the form is returned mapped to null.
        Map<String, String> previous = new HashMap<>();
        Set<String> langs = new HashSet<>(before.keySet());
        langs.addAll(after.keySet());
        for (String lang : langs) {
            String old = before.get(lang);
            String now = after.get(lang);
            if (Objects.equals(old, now)) continue;
            // Removed languages are passed as null.
            CitizenNames.setTranslation(id, lang, now);
            previous.put(lang, old);
        }
        // Forms are invalidated only when at least one translation was written.
        if (!previous.isEmpty()) forms.invalidate(id);
        return previous;
    }

    // =================== Discard ===================

    void discard(String id) {
        // No write check here: only the local draft is dropped, and no citizen data changes.
        forms.discard(id);
        st.problems = List.of();
        st.say(NpcText.t("status.discarded", display(forms.saved(id), id)), NpcAdminState.Tone.INFO);
    }

    // =================== Teleport ===================

    /** Teleport the admin to the citizen's effective position. */
    void teleport(String id, NpcEnv env) {
        // Teleporting moves only the admin, so no write check or undo applies.
        CitizenData c = svc.getCitizen(id);
        if (c == null) return;
        World target = svc.findCitizenWorld(c);
        if (target == null) {
            st.say(NpcText.t("status.world_not_loaded", nz(c.worldName)), NpcAdminState.Tone.WARN);
            return;
        }
        Vector3d pos;
        // A resolved position with both X and Z zero is treated as unknown. Example: resolvedPosX
        // 0 and resolvedPosZ 0 fall through to resolvePosition even in the live world.
        if (CitizenWorldScope.liveWorld(c) == target
                && (c.resolvedPosX != 0 || c.resolvedPosZ != 0)) {
            // Use the resolved live position when it is known in this world.
            pos = new Vector3d(c.resolvedPosX, c.resolvedPosY, c.resolvedPosZ);
        } else {
            pos = svc.resolvePosition(c, target);
        }
        try {
            Ref<EntityStore> ref = player.getReference();
            Store<EntityStore> store = ref.getStore();
            // Any existing Teleport component is removed first so the add below starts from a
            // store without one.
            store.tryRemoveComponent(ref, Teleport.getComponentType());
            store.addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(
                    target, pos, new Rotation3f(0, env.rotY, 0)));
            st.say(NpcText.t("status.teleported", display(forms.saved(id), id), target.getName(),
                    NpcFormat.coord(pos.x, env.comma), NpcFormat.coord(pos.y, env.comma),
                    NpcFormat.coord(pos.z, env.comma)), NpcAdminState.Tone.INFO);
        } catch (Exception e) {
            // Any failure while building or adding the teleport is logged and reported, and
            // nothing else changes.
            LOGGER.warning("NPC admin: teleport to " + id + " failed: " + e.getMessage());
            st.say(NpcText.t("status.teleport_failed"), NpcAdminState.Tone.BAD);
        }
    }

    // =================== Move / bring ===================

    /** "Bring here": re-point the citizen at the admin's current world + position. */
    void bring(String id, NpcEnv env) {
        // The admin's own position is required; without it nothing is changed.
        if (!canWrite()) return;
        if (env.pos == null) {
            st.say(NpcText.t("status.no_position"), NpcAdminState.Tone.BAD);
            return;
        }
        // Taken before the move so undo can restore the old world and position.
        CitizenData before = svc.snapshot(id);
        CitizenOpResult r = svc.moveCitizen(id, env.world, env.pos, env.rotY);
        if (!r.ok()) {
            st.say(r.message(), NpcAdminState.Tone.BAD);
            return;
        }
        // After the move, only the placement fields of a draft are reset to the saved values, so
        // other unsaved edits survive while stale placement values cannot overwrite the move on a
        // later save.
        forms.invalidate(id);
        forms.resetFields(id, PLACE);
        String name = display(forms.saved(id), id);
        // The message reports the admin's raw position and world name, not a resolved citizen
        // position.
        st.say(NpcText.t("status.brought", name, env.worldName,
                        NpcFormat.coord(env.pos.x, env.comma), NpcFormat.coord(env.pos.y, env.comma),
                        NpcFormat.coord(env.pos.z, env.comma)), NpcAdminState.Tone.OK,
                new NpcAdminState.Undo(NpcAdminState.Undo.Kind.RESTORE, id, before, Map.of(),
                        false, null, NpcText.t("undo.bring", name)));
    }

    /** Respawn a live instance in the citizen's OWN world. */
    void respawn(String id, NpcEnv env) {
        // A respawn records no Undo because the saved citizen data is not changed.
        if (!canWrite()) return;
        CitizenData c = svc.getCitizen(id);
        if (c == null) return;
        String name = display(forms.saved(id), id);
        // Hidden citizens are refused rather than respawned.
        if (c.hideNpc) {
            st.say(NpcText.t("status.hidden_no_respawn", name), NpcAdminState.Tone.WARN);
            return;
        }
        // A false result is reported as the citizen's world not being loaded.
        if (svc.respawnInOwnWorld(c, env.world)) {
            st.say(NpcText.t("status.respawned", name, nz(c.worldName)), NpcAdminState.Tone.OK);
        } else {
            st.say(NpcText.t("status.world_not_loaded", nz(c.worldName)), NpcAdminState.Tone.WARN);
        }
    }

    // =================== Hide ===================

    void toggleHidden(String id) {
        // The current hidden flag is read from a snapshot of the saved data and then flipped.
        if (!canWrite()) return;
        CitizenData saved = svc.snapshot(id);
        if (saved == null) return;
        boolean hide = !saved.hideNpc;
        CitizenOpResult r = svc.setHidden(id, hide);
        String name = display(forms.saved(id), id);
        if (!r.ok()) {
            st.say(r.message(), NpcAdminState.Tone.BAD);
            return;
        }
        // Invalidation happens only after the service succeeded, so a failed toggle leaves the
        // form as it was.
        forms.invalidate(id); // the rebuilt form shows the NEW hidden state
        // Any extra service message is appended only when the result carries a message key.
        String text = NpcText.t(hide ? "status.hidden" : "status.shown", name)
                + (r.messageKey() != null ? " " + r.message() : "");
        // The Undo stores the previous hidden value, and undo sets exactly that value back.
        st.say(text, NpcAdminState.Tone.OK,
                new NpcAdminState.Undo(NpcAdminState.Undo.Kind.HIDE, id, null, Map.of(),
                        saved.hideNpc, null, NpcText.t(hide ? "undo.hide" : "undo.show", name)));
    }

    // =================== Delete ===================

    boolean delete(String id, NpcEnv env) {
        // The before snapshot feeds both the console check and the Undo; when it is null, the
        // deleted message shows an empty world name.
        if (!canWrite()) return false;
        CitizenData before = svc.snapshot(id);
        if (!env.mayConsole && NpcConsole.has(before)) {
            st.say(NpcText.t("status.console_remove"), NpcAdminState.Tone.BAD);
            return false;
        }
        // Translations are read before the delete and copied into the Undo so an undo can put the
        // names back.
        Map<String, String> names = CitizenNames.translations(id);
        String name = display(forms.saved(id), id);
        CitizenOpResult r = svc.deleteCitizen(id, env.world);
        if (!r.ok()) {
            st.say(r.message(), NpcAdminState.Tone.BAD);
            return false;
        }
        forms.discard(id);
        forms.invalidate(id);
        // Shown with the BAD tone although the delete succeeded.
        st.say(NpcText.t("status.deleted", name, before != null ? nz(before.worldName) : ""),
                NpcAdminState.Tone.BAD,
                new NpcAdminState.Undo(NpcAdminState.Undo.Kind.DELETE, id, before,
                        new HashMap<>(names), false, null, NpcText.t("undo.delete", name)));
        return true;
    }

    // =================== Rename ===================

    /** Rename and cascade across references.
     *  Returns the new id (selection follows), or null when refused. */
    String rename(String id, String newId) {
        // The new id is trimmed before the service sees it; a null id is passed through unchanged.
        if (!canWrite()) return null;
        CitizenRenameResult r = svc.renameCitizenWithReferences(id, newId != null ? newId.trim() : null);
        if (!r.ok()) {
            st.say(r.result().message(), NpcAdminState.Tone.BAD);
            return null;
        }
        // The id reported by the service wins; the trimmed input is used only when the result
        // carries no citizen.
        String now = r.result().citizen() != null ? r.result().citizen().id : newId.trim();
        forms.invalidate(id);
        // Drafts are keyed by the old id, so they are dropped rather than carried to the new id.
        forms.discard(id); // drafts belong to the OLD id
        // A non-zero count of references still to adjust turns the status into a warning that
        // states the count.
        int adjust = r.toAdjust().size();
        String text = adjust > 0
                ? NpcText.t("status.renamed_adjust", id, now, adjust)
                : NpcText.t("status.renamed", id, now);
        // The Undo stores the new id as its id and the old id as otherId, so undo renames back the
        // other way.
        st.say(text, adjust > 0 ? NpcAdminState.Tone.WARN : NpcAdminState.Tone.OK,
                new NpcAdminState.Undo(NpcAdminState.Undo.Kind.RENAME, now, null, Map.of(),
                        false, id, NpcText.t("undo.rename")));
        return now;
    }

    // =================== Create ===================

    /** Create a brand-new citizen. Returns the new id, or null when refused. */
    String create(CitizenData data, String name, NpcEnv env) {
        // Copying console data into a new citizen needs console rights, as in save and delete.
        if (!canWrite()) return null;
        if (!env.mayConsole && NpcConsole.has(data)) {
            st.say(NpcText.t("status.console_copy"), NpcAdminState.Tone.BAD);
            return null;
        }
        CitizenOpResult r = svc.createCitizen(data, env.world);
        if (!r.ok()) {
            st.say(r.message(), NpcAdminState.Tone.BAD);
            return null;
        }
        // The service's id for the new citizen is preferred over the id in the submitted data.
        String id = r.citizen() != null ? r.citizen().id : data.id;
        String note = r.messageKey() != null ? " " + r.message() : "";
        // An Undo of kind CREATE makes undo delete the new citizen.
        st.say(NpcText.t("status.created", name, nz(data.worldName)) + note, NpcAdminState.Tone.OK,
                new NpcAdminState.Undo(NpcAdminState.Undo.Kind.CREATE, id, null, Map.of(),
                        false, null, NpcText.t("undo.create", name)));
        return id;
    }

    // =================== Undo ===================

    /** Undo the last undoable action; returns the id to select afterwards. */
    String undo(NpcEnv env) {
        // Nothing happens, and the selection stays, when the status has no Undo or the admin may
        // not write.
        NpcAdminState.Status s = st.status;
        if (s == null || s.undo() == null || !canWrite()) return st.selected;
        NpcAdminState.Undo u = s.undo();
        String select = u.id();
        CitizenOpResult r;
        switch (u.kind()) {
            // Save, bring and delete undo through the same path: the stored snapshot is restored,
            // which also brings a deleted citizen back.
            case RESTORE, DELETE -> {
                CitizenData now = svc.snapshot(u.id());
                CitizenData target = NpcSkinRule.forUndo(u.snapshot(), now);
                // Admins without console rights may not undo a change that would alter console
                // data.
                if (!env.mayConsole && NpcConsole.changed(now, target)) {
                    st.say(NpcText.t("status.console_undo"), NpcAdminState.Tone.BAD);
                    return st.selected;
                }
                r = svc.restore(target, env.world);
                if (r.ok()) {
                    // Null values remove languages that the undone action had added, and the other
                    // entries put back the previous names.
                    for (Map.Entry<String, String> e : u.names().entrySet()) {
                        CitizenNames.setTranslation(u.id(), e.getKey(), e.getValue());
                    }
                    // A nametag refresh is needed only when names were written.
                    if (!u.names().isEmpty()) svc.refreshNametag(svc.getCitizen(u.id()));
                }
            }
            // Sets back the hidden value stored when the toggle happened.
            case HIDE -> r = svc.setHidden(u.id(), u.hidden());
            case RENAME -> {
                // Renames from the new id back to the old one, and the selection follows to the
                // old id.
                CitizenRenameResult rr = svc.renameCitizenWithReferences(u.id(), u.otherId());
                r = rr.result();
                select = u.otherId();
            }
            case CREATE -> {
                // Never remove a console-sourced citizen from here.
                if (!env.mayConsole && NpcConsole.has(svc.snapshot(u.id()))) {
                    st.say(NpcText.t("status.console_undo"), NpcAdminState.Tone.BAD);
                    return st.selected;
                }
                r = svc.deleteCitizen(u.id(), env.world);
                // Nothing is left to select once the created citizen is deleted.
                select = null;
            }
            // An unknown kind leaves r null, which is reported as a failed undo with an empty
            // reason.
            default -> r = null;
        }
        // The form is invalidated whatever the outcome.
        forms.invalidate(u.id());
        if (r != null && r.ok()) {
            st.say(NpcText.t("status.undone", u.label()), NpcAdminState.Tone.INFO);
        } else {
            st.say(NpcText.t("status.undo_failed", r != null ? r.message() : ""),
                    NpcAdminState.Tone.BAD);
            // On failure, the selection stays where it was.
            select = st.selected;
        }
        return select;
    }

    // =================== Reload ===================

    /**
     * Reload the citizen files from disk.
     *
     * <p>Drafts of surviving, unlocked citizens are kept so a routine reload
     * does not wipe an admin's unsaved work.
     */
    void reloadFiles(NpcEnv env) {
        // Locked or vanished citizens are found before the reload, and their drafts are discarded
        // only after it.
        if (!canWrite()) return;
        // Drop only drafts that can no longer be saved: the citizen is gone
        // or locked.
        Set<String> dropped = new HashSet<>();
        // The draft ids are copied so the loop does not read the live map while drafts are
        // discarded.
        for (String id : List.copyOf(st.drafts.keySet())) {
            CitizenData c = svc.getCitizen(id);
            if (c == null || env.locked(c)) dropped.add(id);
        }
        LOGGER.info("NPC admin: " + playerRef.getUsername() + " reloads the NPC files");
        svc.reloadAllWorlds();
        for (String id : dropped) forms.discard(id);
        // Files that are still locked after the reload take precedence in the status; otherwise
        // the count of dropped drafts decides the message.
        List<String> still = svc.getLockedFileNames();
        if (!still.isEmpty()) {
            st.say(NpcText.t("status.reload_still", String.join(", ", still)), NpcAdminState.Tone.BAD);
        } else {
            st.say(NpcText.t(dropped.isEmpty() ? "status.reloaded" : "status.reloaded_dropped",
                    dropped.size()), NpcAdminState.Tone.OK);
        }
    }

    // =================== Placement helpers ===================

    /** The admin's current world + position, relative to the world spawn when asked. */
    Map<NpcField, Object> myPosition(NpcEnv env, boolean relative) {
        // Without a known admin position the result is an empty map.
        if (env.pos == null) return Map.of();
        double x = env.pos.x, y = env.pos.y, z = env.pos.z;
        // A probe with spawnRelative set resolves to the world's spawn point, which is then
        // subtracted. Example: admin at (110, 70, -20) and spawn at (100, 64, 0) give (10, 6,
        // -20). With no world, absolute values are used.
        if (relative && env.world != null) {
            var probe = new CitizenData();
            probe.spawnRelative = true;
            var spawn = svc.resolvePosition(probe, env.world);
            x -= spawn.x;
            y -= spawn.y;
            z -= spawn.z;
        }
        // The world name is always included, and coordinates are formatted with the admin's
        // decimal separator setting.
        return Map.of(NpcField.WORLD, env.worldName,
                NpcField.POS_X, NpcFormat.coord(x, env.comma),
                NpcField.POS_Y, NpcFormat.coord(y, env.comma),
                NpcField.POS_Z, NpcFormat.coord(z, env.comma));
    }

    /** The equipment item ids the admin currently carries. */
    Map<NpcField, Object> myEquipment() {
        // Armor slots 0 to 3 map to head, chest, hands and legs, while slot 0 of the hotbar and
        // the utility container map to main and off hand. A missing component leaves its fields
        // out, and an exception returns whatever was filled before it.
        Map<NpcField, Object> out = new HashMap<>();
        try {
            Ref<EntityStore> ref = player.getReference();
            Store<EntityStore> store = ref.getStore();
            InventoryComponent.Armor armorComp = store.getComponent(ref, InventoryComponent.Armor.getComponentType());
            ItemContainer armor = armorComp != null ? armorComp.getInventory() : null;
            if (armor != null) {
                out.put(NpcField.EQ_HEAD, idOf(armor.getItemStack((short) 0)));
                out.put(NpcField.EQ_CHEST, idOf(armor.getItemStack((short) 1)));
                out.put(NpcField.EQ_HANDS, idOf(armor.getItemStack((short) 2)));
                out.put(NpcField.EQ_LEGS, idOf(armor.getItemStack((short) 3)));
            }
            InventoryComponent.Hotbar hotbarComp = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
            ItemContainer hotbar = hotbarComp != null ? hotbarComp.getInventory() : null;
            if (hotbar != null) out.put(NpcField.EQ_MAIN, idOf(hotbar.getItemStack((short) 0)));
            InventoryComponent.Utility utilityComp = store.getComponent(ref, InventoryComponent.Utility.getComponentType());
            ItemContainer utility = utilityComp != null ? utilityComp.getInventory() : null;
            if (utility != null) out.put(NpcField.EQ_OFF, idOf(utility.getItemStack((short) 0)));
        } catch (Exception e) {
            LOGGER.warning("NPC admin: could not read the admin's equipment: " + e.getMessage());
        }
        return out;
    }

    /**
     * An empty slot or a stack without an item id gives an empty string.
     */
    private static String idOf(ItemStack stack) {
        return stack != null && stack.getItemId() != null ? stack.getItemId() : "";
    }

    // =================== Skin / recording ===================

    /**
     * Re-fetch the stored skin from the live player list, then respawn the
     * citizen so the cached entry is applied.
     *
     * <p>When the skin player is not online, the cached entry is removed
     * before the respawn.
     */
    void reloadSkin(String id, NpcEnv env) {
        // Needs a citizen with a non-blank skin user name, a skin manager and a world; otherwise
        // the status reports that there is no skin.
        if (!canWrite()) return;
        CitizenData c = svc.getCitizen(id);
        CitizenSkinManager skins = svc.getSkinManager();
        if (c == null || c.skinUsername == null || c.skinUsername.isBlank()
                || skins == null || env.world == null) {
            st.say(NpcText.t("status.skin_none"), NpcAdminState.Tone.WARN);
            return;
        }
        String user = c.skinUsername;
        // A skin found among online players refreshes the cache; otherwise the cached entry is
        // removed.
        PlayerSkin skin = skins.getLiveSkin(user, plugin.getOnlinePlayers());
        boolean live;
        if (skin != null) {
            skins.putSkin(user, skin);
            live = true;
        } else {
            skins.invalidateSkin(user); // not online here → do not keep a stale entry
            live = false;
        }
        // The respawn runs in both cases; if the citizen's world is not loaded, that note is
        // appended and the tone stays OK.
        boolean spawned = svc.respawnInOwnWorld(c, env.world);
        st.say(NpcText.t(live ? "status.skin_live" : "status.skin_fetch", user, display(forms.saved(id), id))
                + (spawned ? "" : " " + NpcText.t("status.world_not_loaded", nz(c.worldName))),
                NpcAdminState.Tone.OK);
    }

    /** Start waypoint recording for {@code id} and print the recording commands.
     *  Returns false when it cannot start. */
    boolean startRecording(String id) {
        // Recording is keyed by the admin's UUID and the citizen id.
        if (!canWrite()) return false;
        CitizenData c = svc.getCitizen(id);
        if (c == null) return false;
        svc.startWaypointRecording(playerRef.getUuid(), id, player, playerRef);
        // The existing waypoint count, zero when the list is null, is shown in the start message.
        int count = c.waypoints != null ? c.waypoints.size() : 0;
        // The start line is followed by the three commands that add, undo and finish waypoints.
        chat(NpcText.t("rec.started", display(forms.saved(id), id), count), "#44cc88");
        chat("  /kscitizen wpadd — " + NpcText.t("rec.add"), "#88aacc");
        chat("  /kscitizen wpundo — " + NpcText.t("rec.undo"), "#88aacc");
        chat("  /kscitizen wpdone — " + NpcText.t("rec.done"), "#88aacc");
        return true;
    }

    // =================== Shared helpers ===================

    static String display(NpcForm f, String id) {
        // Falls back to the id when there is no form or the trimmed name is empty; for example, a
        // name of spaces gives the id.
        if (f == null) return id;
        String n = f.text(NpcField.NAME).trim();
        return n.isEmpty() ? id : n;
    }

    /**
     * A failed send is logged only at fine level and never reaches the status line.
     */
    void chat(String text, String color) {
        try {
            playerRef.sendMessage(Message.raw(text).color(color));
        } catch (Exception e) {
            LOGGER.fine("NPC admin: chat message failed: " + e.getMessage());
        }
    }

    /**
     * Turns null into an empty string for message arguments.
     */
    private static String nz(String s) {
        return s != null ? s : "";
    }
}
