package com.draterel.core.shop.admin;

import com.draterel.core.admin.AdminDrafts;
import com.draterel.core.api.CoreAPI;
import com.draterel.core.shop.ShopConfig;
import com.draterel.core.ui.itempicker.ItemPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

/**
 * Draft mutations for the shop editor: selection, field edits, item lists, save, discard,
 * delete and draft recovery.
 */
public final class ShopActions {

    // Autosave slot of the editor's draft.
    static final String WINDOW = "shopadmin";
    static final String DRAFT_KEY = "current";
    public static final String ADMIN_PERMISSION = "ks.admin";

    /** Permission named in the status texts of refused console edits. */
    private static final String CONSOLE_PERMISSION = "ks.core.admin.dialog.console";

    /** List key standing for the new-store card. */
    private static final String NEW_KEY = "\0new";

    private static final String TEXT_BAD = "#f18da0";
    private static final String TEXT_WARN = "#e0a23c";
    private static final String TEXT_ACCENT = "#d4af6a";
    private static final String TEXT_GOOD = "#43c98b";
    private static final String TEXT_MUTED = "#938f86";

    private static final Logger LOGGER =
            Logger.getLogger("DrateRel Shop Admin");

    /** What an autosaved shop draft serializes as: the editable draft, its saved base and the save time. */
    record StoredDraft(ShopDraft draft, ShopDraft base, long savedAt) {
    }

    private final AdminContext ctx;
    private final ItemPicker picker;

    public ShopActions(AdminContext ctx, ItemPicker picker) {
        this.ctx = ctx;
        this.picker = picker;
    }

    private AdminState s() {
        return ctx.s;
    }

    // --- open + selection ---

    /** Opens the editor: restores a kept draft when one exists, else shows the first editable
     *  store. */
    public void openInitial() {
        AdminDrafts.get(ctx.viewer.getUuid(), WINDOW, DRAFT_KEY, StoredDraft.class)
                .ifPresentOrElse(stored -> {
                    ShopDraft draft = stored.draft().copy();
                    ShopDraft base = stored.base() != null ? stored.base().copy() : null;
                    // The draft's base may have been deleted while it sat here — the draft
                    // survives as a NEW store instead of editing a ghost.
                    if (base != null && ctx.service.getShop(base.id) == null) {
                        base = null;
                        draft.originalId = null;
                        // The orphaned draft gets a fresh "new:" key from the same counter as
                        // newKey(), so it cannot keep the deleted store's key.
                        draft.key = "new:" + (++s().newSeq);
                    }
                    s().draft = draft;
                    s().base = base;
                    s().draftRestored = true;
                    // The store may have been saved elsewhere since this draft was autosaved —
                    // overwriting then deserves a warning.
                    ShopConfig live = base != null ? ctx.service.getShop(base.id) : null;
                    if (live != null) {
                        // The live snapshot is built the same way load() builds its base, so both
                        // sides go through the same conversion before they are compared.
                        ShopDraft now = ShopDraft.fromConfig(
                                live.copy(), base.id, base.id, null,
                                NpcLinks.linkedTo(base.id));
                        s().draftLiveChanged = changedSince(base, now);
                    }
                    // Integer division floors and the age never shows below one minute. A draft
                    // saved 30 s ago shows 1, and one saved 150 s ago shows 2.
                    s().draftAgeMinutes = Math.max(1L,
                            (System.currentTimeMillis() - stored.savedAt()) / 60_000L);
                    ctx.recheck();
                }, this::selectFirst);
    }

    /** True when the live store differs from the saved base, ignoring the internal row keys of
     *  items and fixed rows. */
    static boolean changedSince(ShopDraft base, ShopDraft now) {
        // Both sides are copied first, so the key renumbering never touches the caller's drafts.
        ShopDraft a = base.copy();
        ShopDraft b = now.copy();
        // Row keys are rewritten by position (i0, i1, … and f0, f1, …), so two lists holding the
        // same rows in the same order get identical keys and only real differences count. A
        // reordered row still counts as a change.
        for (int i = 0; i < a.items.size(); i++) {
            a.items.get(i).k = "i" + i;
        }
        for (int i = 0; i < b.items.size(); i++) {
            b.items.get(i).k = "i" + i;
        }
        for (int i = 0; i < a.fixed.size(); i++) {
            a.fixed.get(i).k = "f" + i;
        }
        for (int i = 0; i < b.fixed.size(); i++) {
            b.fixed.get(i).k = "f" + i;
        }
        return ShopAdminModel.changes(a, b) > 0;
    }

    private void selectFirst() {
        List<ShopConfig> shops = ctx.shops();
        ShopConfig pick = null;
        for (ShopConfig c : shops) {
            if (ctx.service.isEditable(c.id)) {
                pick = c;
                break;
            }
        }
        // With no editable store, the first store is still shown, read-only.
        if (pick == null && !shops.isEmpty()) {
            pick = shops.get(0);
        }
        if (pick == null) {
            // No shops at all: the first store is created, not "selected".
            s().creating = true;
            s().draft = null;
            s().base = null;
            ctx.recheck();
            return;
        }
        load(pick.id);
    }

    /** Loads a saved store into the editor as a clean draft. */
    public void load(String shopId) {
        ShopConfig live = ctx.service.getShop(shopId);
        if (live == null) {
            s().status(AdminText.t("status.gone"), TEXT_BAD);
            return;
        }
        boolean editable = ctx.service.isEditable(shopId);
        // An owner name is looked up only for stores the viewer may not edit.
        String owner = editable ? null : ListView.ownerName(ctx, shopId);
        ShopDraft base = ShopDraft.fromConfig(live.copy(), shopId, shopId, owner,
                NpcLinks.linkedTo(shopId));
        s().base = base;
        // The draft is a copy, so edits to it leave the saved base untouched.
        s().draft = base.copy();
        s().creating = false;
        resetView();
        ctx.recheck();
    }

    /** Resets the per-store view state that must not carry over to another store. */
    private void resetView() {
        AdminState s = s();
        s.closeOverlays();
        picker.close();
        s.pendingSwitch = null;
        s.draftRestored = false;
        s.draftLiveChanged = false;
        s.selItem = null;
        s.itemQuery = "";
        s.itemPushQuery = true;
        s.dailyTyping = false;
        s.itemCat = null;
        s.pvPage = 0;
        s.pvSel = -1;
        s.pvCat = null;
        s.status = null;
        // The preview needs a draft, so without one the Set tab is shown instead.
        if (s.tab == AdminState.Tab.PREVIEW && s.draft == null) {
            s.tab = AdminState.Tab.SET;
        }
    }

    /** Switch request from the list; with unsaved edits it parks, else loads immediately. */
    public void select(String key) {
        // Reselecting the shown store does nothing, except while the new-store card is open. In
        // that case openKey closes the card.
        if (s().draft != null && key.equals(s().draft.key) && !s().creating) {
            return;
        }
        // While the new-store card is shown a switch is never parked. Otherwise an open delete
        // confirmation is cancelled so it cannot apply after the switch.
        if (ctx.dirty() && !s().creating) {
            s().pendingSwitch = key;
            s().confirmDelete = false;
            return;
        }
        // An unsaved new store is discarded on switch — silently: it never existed on disk.
        if (s().draft != null && s().draft.originalId == null && !key.equals(s().draft.key)) {
            dropDraft();
        }
        openKey(key);
    }

    private void openKey(String key) {
        if (NEW_KEY.equals(key)) {
            startNew();
            return;
        }
        // Reselecting the current draft only leaves the new-store card. Calling load() here would
        // overwrite the draft's edits with the saved state.
        if (s().draft != null && key.equals(s().draft.key)) {
            s().creating = false;
            return;
        }
        load(key);
    }

    /** "Discard & switch" in the unsaved-changes dialog. */
    public void switchConfirmed() {
        String target = s().pendingSwitch;
        s().pendingSwitch = null;
        if (target == null) {
            return;
        }
        // The draft is dropped before the target opens: its autosave is removed and a saved
        // store's draft reverts to its base.
        dropDraft();
        openKey(target);
    }

    // --- new store ---

    public void newShop() {
        if (s().creating) {
            return;
        }
        if (ctx.dirty()) {
            // The parked NEW_KEY makes "Discard & switch" open the card through openKey.
            s().pendingSwitch = NEW_KEY;
            return;
        }
        startNew();
    }

    private void startNew() {
        if (s().draft != null && s().draft.originalId == null) {
            // A second "new" while the first never hit the disk replaces the draft — the old
            // one was not saved either.
            dropDraft();
        }
        // A draft of a saved store stays in place, so cancelNew() can return to it without
        // reloading.
        s().creating = true;
        s().closeOverlays();
        picker.close();
        s().status = null;
    }

    /** Leaves the new-store card without creating.
     *  @see com.draterel.core.shop.admin.NewShopView */
    public void cancelNew() {
        s().creating = false;
        // Only when no draft is left does the editor fall back to the first store.
        if (s().draft == null) {
            selectFirst();
        }
    }

    private String newKey() {
        return "new:" + (++s().newSeq);
    }

    private boolean idTaken(String id) {
        for (ShopConfig c : ctx.service.getAllShops()) {
            // Ids match case-insensitively, so "Market" is taken when "market" exists. Null
            // entries and null ids are skipped.
            if (c != null && c.id != null && c.id.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /** Installs a freshly generated config as the current draft — a new store (no base). */
    private void startDraft(ShopDraft draft, String statusText) {
        s().draft = draft;
        s().base = null;
        s().creating = false;
        resetView();
        s().tab = AdminState.Tab.SET;
        ctx.recheck();
        // The status is set after resetView(), which clears it.
        s().status(statusText, TEXT_ACCENT);
        // storeDraft() writes the autosave only while ctx.dirty() reports the draft as dirty.
        storeDraft();
    }

    /** Creates a store from one of the presets of the new-store card. */
    public void fromPreset(int index) {
        if (index < 0 || index >= NewShopView.PRESETS.length) {
            return;
        }
        ShopAdminModel.Preset p = NewShopView.PRESETS[index];
        startDraft(ShopAdminModel.preset(p, newKey()),
                AdminText.t("status.new_preset", AdminText.t("new.preset."
                        + p.name().toLowerCase(Locale.ROOT))));
    }

    /** Copies a shipped template into a new store. */
    public void fromTemplate(String shippedId) {
        ShopConfig c = ctx.service.loadShippedShop(shippedId);
        if (c == null) {
            return;
        }
        // A template holding console commands may only be copied by those allowed to edit
        // consoles — anyone less is told instead.
        if (!consoleCopyAllowed(ShopConsole.has(c))) {
            return;
        }
        String title = AdminText.shopTitle(c.title, c.id);
        // Links are passed as an empty list, so a template never brings NPC links with it.
        ShopDraft d = ShopAdminModel.copyAsNew(ShopDraft.fromConfig(c, "tpl", null, null, List.of()),
                newKey(), ShopAdminModel.uniqueId(c.id, this::idTaken),
                c.title != null ? c.title : title);
        startDraft(d, AdminText.t("status.new_template", title));
    }

    /** Duplicate of any store into a new, separate store. */
    public void copyOf(String shopId) {
        ShopConfig c = ctx.service.getShop(shopId);
        if (c == null) {
            return;
        }
        if (!consoleCopyAllowed(ShopConsole.has(c))) {
            return;
        }
        String title = AdminText.shopTitle(c.title, c.id);
        // The live config is copied, and links are empty so linked NPCs stay with the original
        // store.
        ShopDraft source = ShopDraft.fromConfig(c.copy(), "copy", null, null, List.of());
        ShopDraft d = ShopAdminModel.copyAsNew(source, newKey(),
                ShopAdminModel.uniqueId(c.id + "_copy", this::idTaken),
                AdminText.t("copy_title", title));
        startDraft(d, AdminText.t("status.new_copy", title));
    }

    /** Duplicate of the current draft — read-only stores included, which is the way to turn
     *  one into an own store. */
    public void duplicate() {
        ShopDraft d = s().draft;
        if (d == null) {
            return;
        }
        // The copy source is the saved base, so unsaved edits would silently be missing from the
        // copy. Duplicating is refused until the draft is saved or discarded.
        if (ctx.dirty()) {
            s().status(AdminText.t("status.dup_dirty"), TEXT_WARN);
            return;
        }
        // The saved base is the copy source when there is one.
        ShopDraft source = s().base != null ? s().base : d;
        // The source is a draft rather than a config, so console content is detected through a
        // non-empty signature.
        if (!consoleCopyAllowed(!ShopConsole.signature(source).isEmpty())) {
            return;
        }
        String title = AdminText.shopTitle(source.title, source.id);
        ShopDraft copy = ShopAdminModel.copyAsNew(source, newKey(),
                ShopAdminModel.uniqueId((source.id.isBlank() ? "shop" : source.id) + "_copy", this::idTaken),
                AdminText.t("copy_title", title));
        startDraft(copy, d.readOnly() ? AdminText.t("status.copied_core", title)
                : AdminText.t("status.duplicated", title));
    }

    /** Copy paths carry every command field of their source: a store with console commands may
     *  only be copied by viewers who may edit consoles at all. */
    private boolean consoleCopyAllowed(boolean sourceHasConsole) {
        if (sourceHasConsole && !ctx.mayConsole()) {
            s().status(AdminText.t("status.console_copy", CONSOLE_PERMISSION),
                    TEXT_BAD);
            return false;
        }
        return true;
    }

    /** Refuses, with a status, edits of console content the viewer may not change. */
    private boolean consoleRefused(ShopDraft.Item it) {
        if (!ctx.consoleLocked(it)) {
            return false;
        }
        s().status(AdminText.t("status.console_locked", CONSOLE_PERMISSION),
                TEXT_BAD);
        return true;
    }

    // --- drafts ---

    /** Called after every draft change (fields, toggles, popup results): re-validate instantly
     *  and write the autosave. */
    public void changed() {
        // Any edit dismisses a standing warning confirmation.
        s().status = null;
        s().confirmWarnings = false;
        ctx.recheck();
        storeDraft();
    }

    /** Writes the draft autosave when dirty and clears it when clean (switched back to the saved
     *  state). Read-only drafts are never stored. */
    public void storeDraft() {
        AdminState s = s();
        if (s.draft == null || s.draft.readOnly()) {
            return;
        }
        if (ctx.dirty()) {
            // Both drafts are copied, so later edits do not reach the stored autosave.
            AdminDrafts.put(ctx.viewer.getUuid(), WINDOW, DRAFT_KEY,
                    new StoredDraft(s.draft.copy(), s.base != null ? s.base.copy() : null,
                            System.currentTimeMillis()));
        } else {
            // A draft that matches the saved state leaves no autosave behind to be restored on the
            // next open.
            AdminDrafts.remove(ctx.viewer.getUuid(), WINDOW, DRAFT_KEY);
        }
    }

    private void dropDraft() {
        AdminDrafts.remove(ctx.viewer.getUuid(), WINDOW, DRAFT_KEY);
        s().draftRestored = false;
        if (s().base != null) {
            // A saved store reverts to a copy of its base. An unsaved new store leaves no draft at
            // all.
            s().draft = s().base.copy();
        } else {
            s().draft = null;
        }
        ctx.recheck();
    }

    // --- draft field edits ---

    public void shopField(String field, String value) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        // A null value is stored as an empty string.
        String v = value != null ? value : "";
        // The permission node a purchase requires stays locked for viewers without the
        // rights to change it.
        if ("perm".equals(field) && ctx.shopPermissionLocked()) {
            s().status(AdminText.t("status.console_perm", CONSOLE_PERMISSION),
                    TEXT_BAD);
            return;
        }
        switch (field) {
            case "title" -> d.title = v;
            case "id" -> d.id = v;
            case "perm" -> d.perm = v;
            case "icon" -> d.icon = v;
            case "cur" -> d.cur = v;
            case "daily" -> {
                d.daily = v;
                // This marks the daily field as being typed. toggle() clears the mark before it
                // reads the value.
                s().dailyTyping = true;
            }
            case "pct" -> d.pct = v;
            case "sellCur" -> d.sellCur = v;
            default -> {
                // Unknown fields return without changed(), so no revalidation or autosave happens.
                return;
            }
        }
        changed();
    }

    public void itemField(String field, String value) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        // Field edits always apply to the selected item. Without a selection they are ignored.
        ShopDraft.Item it = d.item(s().selItem);
        if (it == null) {
            return;
        }
        String v = value != null ? value : "";
        // Command and permission fields are console content.
        if (("cmd".equals(field) || "perm".equals(field)) && consoleRefused(it)) {
            return;
        }
        switch (field) {
            case "cmd" -> it.cmd = v;
            case "id" -> it.id = v;
            case "qty" -> it.qty = v;
            case "cost" -> it.cost = v;
            case "lim" -> it.lim = v;
            case "name" -> it.displayName = v;
            case "desc" -> it.desc = v;
            case "cat" -> it.cat = v;
            case "w" -> it.w = v;
            case "perm" -> it.perm = v;
            case "sp" -> it.sp = v;
            case "ms" -> it.ms = v;
            default -> {
                return;
            }
        }
        changed();
    }

    public void fixField(String rowKey, String field, String value) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        ShopDraft.FixRow r = d.fix(rowKey);
        if (r == null) {
            return;
        }
        if ("price".equals(field)) {
            r.price = value != null ? value : "";
        } else if ("lim".equals(field)) {
            r.lim = value != null ? value : "";
        } else {
            return;
        }
        changed();
    }

    /** Toggle by name: buy / sell / multi / movenpc / daily.
     *  "0" is the switched-off daily state; turning on restores a draw count clamped into 1–6. */
    public void toggle(String which) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        switch (which) {
            case "buy" -> d.buy = !d.buy;
            case "sell" -> d.sell = !d.sell;
            case "multi" -> d.multi = !d.multi;
            case "movenpc" -> d.moveNpcs = !d.moveNpcs;
            case "daily" -> {
                // Settle any in-flight typing first; only a parsed 0 counts as off.
                s().dailyTyping = false;
                Integer daily = ShopDraftCheck.whole(d.daily);
                // A blank or unparseable daily value counts as on, so the toggle switches it off.
                boolean on = daily == null || daily != 0;
                // The reopen value is capped by the size of the rotation pool.
                d.daily = on ? "0" : String.valueOf(Math.max(1,
                        Math.min(6, ShopAdminModel.poolSize(d.items))));
            }
            default -> {
                return;
            }
        }
        changed();
    }

    /** Index into {@link SettingsView#currencyChoices} -> currency id. */
    public void currency(int index) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        List<String> ids = SettingsView.currencyChoices(ctx.service);
        if (index < 0 || index >= ids.size()) {
            return;
        }
        d.cur = ids.get(index);
        changed();
    }

    // --- draft structure edits ---

    public void openVia(String via) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        // Only "any", "npc" and "command" are accepted. Any other value is ignored.
        if (!"any".equals(via) && !"npc".equals(via) && !"command".equals(via)) {
            return;
        }
        d.openVia = via;
        changed();
    }

    /** Drops a citizen link from the draft; like every other setting it only takes effect on
     *  Save. */
    public void unlink(String citizenId) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        // changed() runs only when the citizen was actually linked.
        if (d.npcs.remove(citizenId)) {
            changed();
        }
    }

    public void selectItem(String key) {
        ShopDraft d = s().draft;
        if (d != null && d.item(key) != null) {
            s().selItem = key;
            // A pending remove confirmation is cancelled, so it cannot apply to the newly selected
            // item.
            s().confirmRemove = false;
        }
    }

    /** Replaces one item through the given change, refused on read-only drafts. */
    void replaceItem(String key, UnaryOperator<ShopDraft.Item> change) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        int i = ShopAdminModel.indexOf(d.items, key);
        if (i < 0) {
            return;
        }
        // The draft gets a new list instead of an in-place set, so a holder of the previous list
        // keeps seeing it unchanged.
        List<ShopDraft.Item> items = new ArrayList<>(d.items);
        items.set(i, change.apply(items.get(i)));
        d.items = items;
        changed();
    }

    /** The Set-tab eye: toggles whether the item is enabled. */
    public void toggleEye(String key) {
        replaceItem(key, ShopAdminModel::toggleEnabled);
    }

    /** The Set-tab rotation badge. */
    public void toggleRotation(String key) {
        replaceItem(key, ShopAdminModel::toggleRotation);
    }

    /** Sets the selected item's class (item or command). A click on the active card is a
     *  no-op. */
    public void art(boolean command) {
        ShopDraft.Item it = s().draft != null ? s().draft.item(s().selItem) : null;
        if (it == null || it.command == command) {
            return;
        }
        if (consoleRefused(it)) {
            return;
        }
        // Console rights are read once, before the change is applied.
        boolean mayConsole = ctx.mayConsole();
        // Without console rights a command item never runs as the server.
        replaceItem(s().selItem, i -> {
            ShopDraft.Item c = i.copy();
            c.command = command;
            if (command && !mayConsole) {
                c.runAsServer = false;
            }
            return c;
        });
    }

    /** Chooses whether the selected command runs as the server or as the player; viewers without
     *  console rights may neither pick the server nor change a console item. */
    public void runAs(boolean server) {
        ShopDraft.Item it = s().draft != null ? s().draft.item(s().selItem) : null;
        if (it == null || it.runAsServer == server) {
            return;
        }
        // Without console rights, picking the server is refused, and so is any change to an item
        // of console kind.
        if (!ctx.mayConsole() && (server || ShopConsole.consoleKind(it))) {
            s().status(AdminText.t("status.console_locked", CONSOLE_PERMISSION),
                    TEXT_BAD);
            return;
        }
        replaceItem(s().selItem, i -> {
            ShopDraft.Item c = i.copy();
            c.runAsServer = server;
            return c;
        });
    }

    /** Apply one of the other categories from the Set-tab suggestion line. */
    public void categorySuggestion(int index) {
        ShopDraft d = s().draft;
        ShopDraft.Item it = d != null ? d.item(s().selItem) : null;
        if (it == null) {
            return;
        }
        List<String> others = new ArrayList<>();
        for (String c : ShopAdminModel.categories(d.items)) {
            // Index counts only the categories other than the item's own, which is compared
            // trimmed. For categories Food, Tools, Ores and an item in " Tools", index 1 picks
            // Ores.
            if (!c.equals(it.cat.trim())) {
                others.add(c);
            }
        }
        if (index < 0 || index >= others.size()) {
            return;
        }
        String cat = others.get(index);
        // This goes through replaceItem, which refuses read-only drafts.
        replaceItem(it.k, i -> {
            ShopDraft.Item c = i.copy();
            c.cat = cat;
            return c;
        });
    }

    /** Moves the selected item in the given direction. */
    public void move(int dir) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly() || s().selItem == null) {
            return;
        }
        d.items = ShopAdminModel.move(d.items, s().selItem, dir);
        changed();
    }

    /** Resets the selected item to the last saved version. */
    public void resetItem() {
        // The item is looked up by key in the saved base. An item added since the last save has no
        // saved version, so nothing happens.
        ShopDraft.Item old = s().base != null ? s().base.item(s().selItem) : null;
        if (old == null) {
            return;
        }
        replaceItem(old.k, i -> old.copy());
    }

    /** Duplicates the selected item and selects the copy. */
    public void duplicateItem() {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        ShopDraft.Item it = d.item(s().selItem);
        if (it == null) {
            return;
        }
        if (consoleRefused(it)) {
            return;
        }
        // The copy gets a fresh "i" key and becomes the selection.
        String key = d.nextKey("i");
        d.items = ShopAdminModel.duplicate(d.items, it.k, key);
        s().selItem = key;
        changed();
        // The status is set after changed(), because changed() clears it.
        s().status(AdminText.t("status.item_duplicated", AdminText.itemName(it, ctx.viewer)),
                TEXT_ACCENT);
    }

    // --- lists ---

    /** Removes the selected item. */
    public void removeItem() {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        ShopDraft.Item it = d.item(s().selItem);
        if (it == null) {
            return;
        }
        // Removing console content needs console rights as well.
        if (consoleRefused(it)) {
            // A refusal also cancels the pending remove confirmation.
            s().confirmRemove = false;
            return;
        }
        List<ShopDraft.Item> items = new ArrayList<>(d.items);
        items.removeIf(i -> i.k.equals(it.k));
        d.items = items;
        s().selItem = null;
        s().confirmRemove = false;
        changed();
    }

    /** Removes a whitelist/blacklist row by the item id it displays. */
    public void removeListed(boolean white, String itemId) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        List<String> list = new ArrayList<>(white ? d.white : d.black);
        // List.remove(Object) drops only the first row showing this id.
        if (!list.remove(itemId)) {
            return;
        }
        if (white) {
            d.white = list;
        } else {
            d.black = list;
        }
        changed();
    }

    public void removeFix(String rowKey) {
        ShopDraft d = s().draft;
        if (d == null || d.readOnly()) {
            return;
        }
        List<ShopDraft.FixRow> rows = new ArrayList<>(d.fixed);
        // Every row with this key is removed. Nothing is written when no row matches.
        if (!rows.removeIf(r -> r.k.equals(rowKey))) {
            return;
        }
        d.fixed = rows;
        changed();
    }

    // --- save / discard / delete ---

    /** Permission gate for everything that writes a store. */
    private boolean mayWrite() {
        // The showcase guard is checked before the permission node.
        if (CoreAPI.showcaseWriteGuard(ctx.player, ctx.viewer)) {
            s().status(AdminText.t("status.showcase"), TEXT_BAD);
            return false;
        }
        if (!ctx.viewer.hasPermission(ADMIN_PERMISSION)) {
            s().status(AdminText.t("status.no_permission", ADMIN_PERMISSION), TEXT_BAD);
            return false;
        }
        return true;
    }

    /**
     * The save contract: Errors block without exception, Warnings require the explicit
     * confirmation dialog ({@code warningsConfirmed = true}). A failed attempt jumps to the tab
     * of the first error.
     */
    public void save(boolean warningsConfirmed) {
        AdminState s = s();
        ShopDraft d = s.draft;
        // A clean draft is never written.
        if (d == null || d.readOnly() || !ctx.dirty()) {
            return;
        }
        // Authorization is checked first.
        if (!mayWrite()) {
            return;
        }
        // A new store has no originalId, so live is null and the draft's console signature is
        // compared with that of no store.
        ShopConfig live = d.originalId != null ? ctx.service.getShop(d.originalId) : null;
        // Without console rights the store's console content must stay unchanged.
        if (!ctx.mayConsole()
                && !ShopConsole.signature(live).equals(ShopConsole.signature(d))) {
            s.confirmWarnings = false;
            s.status(AdminText.t("status.console_save",
                    CONSOLE_PERMISSION), TEXT_BAD);
            return;
        }
        // Fresh evaluation against the current state, not whatever the last frame saw.
        ctx.recheck();
        if (s.check.hasErrors()) {
            jumpToError();
            int n = s.check.errorCount();
            s.status(n == 1 ? AdminText.t("status.not_saved_one")
                    : AdminText.t("status.not_saved", n), TEXT_BAD);
            return;
        }
        // Settings-level warnings count toward the confirmation as well as the check's own
        // warnings.
        int warnings = s.check.warnings().size() + SettingsView.extraWarnings(ctx).size();
        if (warnings > 0 && !warningsConfirmed) {
            // The confirmation is shown on the Set tab, not over the preview.
            if (s.tab == AdminState.Tab.PREVIEW) {
                s.tab = AdminState.Tab.SET;
            }
            s.confirmWarnings = true;
            return;
        }
        // The confirmation flag is cleared before writing, so a failed write does not leave the
        // dialog standing.
        s.confirmWarnings = false;

        ShopConfig config = d.toConfig();
        String oldId = d.originalId;
        boolean moveRefs = d.moveNpcs;
        // A failed replace leaves the draft dirty and its autosave in place.
        if (!ctx.service.replaceShop(oldId, config)) {
            s.status(AdminText.t("status.save_failed"), TEXT_BAD);
            return;
        }
        // Links are written only after the store itself is saved, diffed against the base's links.
        // A new store diffs against none.
        NpcLinks.Outcome links = NpcLinks.save(oldId, config.id, d.npcs,
                s.base != null ? s.base.npcs : List.of(), moveRefs);
        String text = savedText(config, oldId, moveRefs, links);
        LOGGER.info("Shop editor: " + ctx.viewer.getUsername() + " saved shop " + config.id
                + (oldId != null && !oldId.equals(config.id) ? " (was " + oldId + ")" : "")
                + " with " + config.items.size() + " entries");

        // The saved config becomes the new base; the draft is clean again.
        ShopDraft saved = d.copy();
        // Key, original id and id all take the saved id, so the next save replaces the store under
        // its new id.
        saved.key = config.id;
        saved.originalId = config.id;
        saved.id = config.id;
        // Links are re-read after saving, because some link changes may have been refused.
        saved.npcs = NpcLinks.linkedTo(config.id);
        // The base always starts with moveNpcs on, whatever the previous save used.
        saved.moveNpcs = true;
        s.base = saved;
        s.draft = saved.copy();
        s.draftRestored = false;
        // The autosave is removed outright, because the draft is clean now.
        AdminDrafts.remove(ctx.viewer.getUuid(), WINDOW, DRAFT_KEY);
        ctx.recheck();
        s.status(text, TEXT_GOOD);
    }

    private String savedText(ShopConfig config, String oldId, boolean moveRefs,
                             NpcLinks.Outcome links) {
        // A single entry uses the singular text.
        StringBuilder text = new StringBuilder(config.items.size() == 1
                ? AdminText.t("status.saved_one", config.id)
                : AdminText.t("status.saved", config.id, config.items.size()));
        if (!links.linked().isEmpty()) {
            text.append(' ').append(AdminText.t("status.npc_linked",
                    String.join(", ", NpcLinks.names(links.linked(), ctx.viewer))));
        }
        if (!links.unlinked().isEmpty()) {
            text.append(' ').append(AdminText.t("status.npc_unlinked",
                    String.join(", ", NpcLinks.names(links.unlinked(), ctx.viewer))));
        }
        if (!links.moved().isEmpty()) {
            text.append(' ').append(AdminText.t("status.npc_moved"));
        }
        List<String> sellMoved = links.sellMoved();
        if (!sellMoved.isEmpty()) {
            String names = String.join(", ", NpcLinks.names(sellMoved, ctx.viewer));
            text.append(' ').append(sellMoved.size() == 1
                    ? AdminText.t("status.npc_sell_moved_one", names)
                    : AdminText.t("status.npc_sell_moved", sellMoved.size(), names));
        }
        // Renamed without moving references: the old id now points at nothing — tell the
        // operator who still references it.
        if (oldId != null && !oldId.equals(config.id) && !moveRefs) {
            List<String> stay = NpcLinks.linkedTo(oldId);
            if (!stay.isEmpty()) {
                text.append(' ').append(AdminText.t("status.npc_old_ref",
                        String.join(", ", NpcLinks.names(stay, ctx.viewer)), oldId));
            }
            // Sellers reference the store by id just like links do.
            List<String> sellers = NpcLinks.sellersOf(oldId);
            if (!sellers.isEmpty()) {
                text.append(' ').append(AdminText.t("status.npc_old_sell_ref",
                        String.join(", ", NpcLinks.names(sellers, ctx.viewer)), oldId));
            }
        }
        if (!links.refused().isEmpty()) {
            text.append(' ').append(AdminText.t("status.npc_refused",
                    String.join(", ", NpcLinks.names(links.refused(), ctx.viewer))));
        }
        return text.toString();
    }

    /** Points at the first broken area: its tab, and for an item row the Offer selection. */
    private void jumpToError() {
        AdminState s = s();
        s.closeOverlays();
        picker.close();
        ShopDraftCheck.Tab tab = s.check.firstErrorTab();
        if (tab == null) {
            return;
        }
        // The check's BUYBACK area lives on the SELL tab.
        s.tab = switch (tab) {
            case SET -> AdminState.Tab.SET;
            case OFFER -> AdminState.Tab.OFFER;
            case BUYBACK -> AdminState.Tab.SELL;
        };
        if (tab == ShopDraftCheck.Tab.OFFER) {
            // The search and category filter are reset, so the item with the error is visible in
            // the Offer list.
            s.selItem = s.check.firstItemWithError();
            s.itemQuery = "";
            s.itemPushQuery = true;
            s.itemCat = null;
        }
    }

    /** Drops the draft back to the saved state, no prompt. An unsaved new store vanishes and
     *  the editor shows the first store again. */
    public void discard() {
        AdminState s = s();
        if (s.draft == null || s.draft.readOnly() || !ctx.dirty()) {
            return;
        }
        // This must be read before dropDraft(), which decides between reverting the draft and
        // dropping it.
        boolean wasNew = s.base == null;
        dropDraft();
        s.closeOverlays();
        picker.close();
        s.selItem = null;
        if (wasNew) {
            selectFirst();
            // The status is set after selectFirst(), because loading a store resets the status.
            s.status(AdminText.t("status.new_dropped"), TEXT_MUTED);
        } else {
            s.status(AdminText.t("status.discarded"), TEXT_MUTED);
        }
    }

    /**
     * Deletes the current store; read-only stores are refused. The status names the NPCs that
     * were linked to it.
     */
    public void delete() {
        AdminState s = s();
        ShopDraft d = s.draft;
        // The delete confirmation is cleared on every path, refusals included.
        s.confirmDelete = false;
        if (d == null || d.readOnly()) {
            return;
        }
        if (s.base == null) {
            // An unsaved new store has no file to delete.
            dropDraft();
            selectFirst();
            s.status(AdminText.t("status.new_dropped"), TEXT_MUTED);
            return;
        }
        if (!mayWrite()) {
            return;
        }
        // A store with console content may only be deleted with console rights.
        String id = d.originalId;
        // The console check uses the store as saved, not the draft.
        if (!ctx.mayConsole() && ShopConsole.has(ctx.service.getShop(id))) {
            s.status(AdminText.t("status.console_delete",
                    CONSOLE_PERMISSION), TEXT_BAD);
            return;
        }
        // Links are read before the delete, so the status can still name them.
        List<String> npcs = NpcLinks.linkedTo(id);
        ctx.service.deleteShop(id);
        LOGGER.info("Shop editor: " + ctx.viewer.getUsername() + " deleted shop " + id);
        AdminDrafts.remove(ctx.viewer.getUuid(), WINDOW, DRAFT_KEY);
        // The draft and base are cleared so selectFirst() starts without a current store.
        s.draft = null;
        s.base = null;
        selectFirst();
        // The status is set after selectFirst() for the same reason: load() clears it.
        s.status(npcs.isEmpty() ? AdminText.t("status.deleted", id)
                : AdminText.t("status.deleted_npcs", id,
                String.join(", ", NpcLinks.names(npcs, ctx.viewer))), TEXT_MUTED);
    }
}
