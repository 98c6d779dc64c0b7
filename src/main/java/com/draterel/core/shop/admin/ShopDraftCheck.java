/*
 * Validates a ShopDraft against external Lookups and collects messages in a Result, each a
 * translation key with arguments, filed under the field it concerns. check runs the shop-level
 * checks, compares the daily size with the item pool, then checks each item in list order and each
 * fixed sell row; per-item and per-row messages are keyed by the row's k so the Result can be
 * queried by row. Result splits findings into errors, warnings and notes, and only errors count
 * toward errorsIn, errorCount and hasErrors. Label and Dec wrap message arguments that hold a
 * label key and a tenths value.
 */
package com.draterel.core.shop.admin;

import com.draterel.core.shop.ShopEditValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ShopDraftCheck {

    /**
     * Prefix for label keys built in atLeast; message keys elsewhere are written out in full.
     */
    private static final String P = "shop.admin.ui.";

    public record Msg(String key, List<Object> args) {
        public static Msg of(String key, Object... args) {
            // List.of copies args into an immutable list and throws if any argument is null.
            return new Msg(key, List.of(args));
        }
    }

    public record Label(String key) {}

    /**
     * A decimal kept as a count of tenths, e.g. 25 for 2.5.
     */
    public record Dec(long tenths) {}

    /**
     * Supplies the existence checks the draft cannot answer itself; check asks them only about
     * non-blank values, except in fix rows.
     */
    public interface Lookups {
        boolean itemExists(String itemId);

        boolean currencyExists(String currencyId);

        boolean shopIdTaken(String shopId);

        boolean commandRegistered(String command);
    }

    /**
     * Editor tabs that errorsIn groups errors by; declaration order decides firstErrorTab.
     */
    public enum Tab { SET, OFFER, BUYBACK }

    public static final class Result {

        /**
         * Keyed by field name: id, cur, sellCur, daily or pct.
         */
        public final Map<String, Msg> shopErrors = new LinkedHashMap<>();

        public final Map<String, Msg> shopWarnings = new LinkedHashMap<>();

        /**
         * Item key to a field-to-message map; an entry exists only when that item has at least one
         * error, so size() is the number of items with errors.
         */
        public final Map<String, Map<String, Msg>> itemErrors = new LinkedHashMap<>();

        public final Map<String, Map<String, Msg>> itemWarnings = new LinkedHashMap<>();

        public final Map<String, Map<String, Msg>> itemNotes = new LinkedHashMap<>();

        public final Map<String, Map<String, Msg>> fixErrors = new LinkedHashMap<>();

        public final Map<String, Map<String, Msg>> fixNotes = new LinkedHashMap<>();

        /**
         * Result of ShopAdminModel.poolSize, kept for the daily-size warning.
         */
        public int pool;

        public Msg shopError(String field)   { return shopErrors.get(field); }
        public Msg shopWarning(String field) { return shopWarnings.get(field); }

        public Msg itemError(String itemKey, String field) {
            return get(itemErrors, itemKey, field);
        }
        public Msg itemWarning(String itemKey, String field) {
            return get(itemWarnings, itemKey, field);
        }
        public Msg itemNote(String itemKey, String field) {
            return get(itemNotes, itemKey, field);
        }
        public Msg fixError(String rowKey, String field) {
            return get(fixErrors, rowKey, field);
        }
        public Msg fixNote(String rowKey) {
            return get(fixNotes, rowKey, "row");
        }

        /**
         * Counts fields in error for one item, e.g. a missing id and a negative cost give 2.
         */
        public int itemErrorCount(String itemKey) {
            Map<String, Msg> m = itemErrors.get(itemKey);
            return m == null ? 0 : m.size();
        }

        public boolean fixHasError(String rowKey) {
            Map<String, Msg> m = fixErrors.get(rowKey);
            return m != null && !m.isEmpty();
        }

        /**
         * Counts shop fields for SET and part of BUYBACK, but whole rows for OFFER and fix rows:
         * an item with three bad fields adds 1 to OFFER. Every shopErrors key falls on one tab, so
         * errorCount sees them all.
         */
        public int errorsIn(Tab tab) {
            return switch (tab) {
                case SET -> count(shopErrors, "id", "cur", "daily");
                case OFFER -> itemErrors.size();
                case BUYBACK -> count(shopErrors, "pct", "sellCur") + fixErrors.size();
            };
        }

        public int errorCount() {
            return errorsIn(Tab.SET) + errorsIn(Tab.OFFER) + errorsIn(Tab.BUYBACK);
        }

        public boolean hasErrors() { return errorCount() > 0; }

        /**
         * Returns the first tab with errors in SET, OFFER, BUYBACK order, or null when there are
         * none.
         */
        public Tab firstErrorTab() {
            for (Tab t : Tab.values()) if (errorsIn(t) > 0) return t;
            return null;
        }

        /**
         * Items are checked in list order and the maps keep insertion order, so this is the first
         * faulty item as listed in the draft.
         */
        public String firstItemWithError() {
            return itemErrors.isEmpty() ? null : itemErrors.keySet().iterator().next();
        }

        /**
         * Shop warnings first, then item warnings in item order; notes are not included, and the
         * new list is wrapped read-only.
         */
        public List<Msg> warnings() {
            List<Msg> out = new ArrayList<>(shopWarnings.values());
            for (Map<String, Msg> m : itemWarnings.values()) out.addAll(m.values());
            return Collections.unmodifiableList(out);
        }

        private static Msg get(Map<String, Map<String, Msg>> m, String k, String f) {
            Map<String, Msg> row = m.get(k);
            return row == null ? null : row.get(f);
        }

        private static int count(Map<String, Msg> m, String... keys) {
            int n = 0;
            for (String k : keys) if (m.containsKey(k)) n++;
            return n;
        }
    }

    private ShopDraftCheck() {}

    public static Integer whole(String raw) {
        return ShopEditValidator.wholeNumber(raw);
    }

    /**
     * pool is set before the daily warning that uses it.
     */
    public static Result check(ShopDraft d, Lookups l) {
        Result r = new Result();
        shop(d, l, r);
        r.pool = ShopAdminModel.poolSize(d.items);
        Integer daily = whole(d.daily);
        // A daily size of 0 raises no warning; e.g. daily 12 with a pool of 9 warns and passes 9.
        if (daily != null && daily > 0 && daily > r.pool) {
            r.shopWarnings.put("daily", Msg.of("shop.admin.ui.warn.daily_pool", r.pool));
        }
        if (!d.buy && !d.sell) {
            r.shopWarnings.put("both", Msg.of("shop.admin.ui.warn.both_off"));
        }
        for (int i = 0; i < d.items.size(); i++) item(d, i, l, r);
        for (ShopDraft.FixRow row : d.fixed) fix(d, row, l, r);
        return r;
    }

    private static void shop(ShopDraft d, Lookups l, Result r) {
        String id = d.id.trim();
        // The checks form one chain, so an id gets at most one error and shopIdTaken is only asked
        // about ids that pass the format checks.
        if (id.isEmpty()) {
            r.shopErrors.put("id", Msg.of("shop.admin.ui.err.id_missing"));
        } else if (ShopEditValidator.reservedShopId(id)) {
            r.shopErrors.put("id", Msg.of("shop.admin.ui.err.id_reserved", id));
        } else if (!ShopEditValidator.validShopId(id)) {
            r.shopErrors.put("id", Msg.of("shop.admin.ui.err.id_invalid"));
        } else if (l.shopIdTaken(id)) {
            r.shopErrors.put("id", Msg.of("shop.admin.ui.err.id_taken", id));
        }

        String cur = d.cur.trim();
        if (cur.isEmpty()) {
            r.shopErrors.put("cur", Msg.of("shop.admin.ui.err.cur_missing"));
        } else if (!l.currencyExists(cur)) {
            r.shopErrors.put("cur", Msg.of("shop.admin.ui.err.cur_unknown", cur));
        }
        // The sell currency is optional, blank meaning none as toConfig stores null; it reuses the
        // cur_unknown key under its own field.
        String sellCur = d.sellCur.trim();
        if (!sellCur.isEmpty() && !l.currencyExists(sellCur)) {
            r.shopErrors.put("sellCur", Msg.of("shop.admin.ui.err.cur_unknown", sellCur));
        }

        atLeast(r.shopErrors, "daily", d.daily, 0, "field.daily");
        Integer pct = whole(d.pct);
        // The percent must parse and lie in 0 to 100 inclusive.
        if (pct == null || pct < 0 || pct > 100) {
            r.shopErrors.put("pct", Msg.of("shop.admin.ui.err.pct"));
        }

        String icon = d.icon.trim();
        // An unknown icon is only a warning, so it adds nothing to errorCount.
        if (!icon.isEmpty() && !l.itemExists(icon)) {
            r.shopWarnings.put("icon", Msg.of("shop.admin.ui.warn.icon_unknown"));
        }
    }

    private static void item(ShopDraft d, int index, Lookups l, Result r) {
        ShopDraft.Item it = d.items.get(index);
        Map<String, Msg> err = new LinkedHashMap<>();
        Map<String, Msg> warn = new LinkedHashMap<>();
        Map<String, Msg> note = new LinkedHashMap<>();

        String id = it.id.trim();
        if (id.isEmpty()) {
            err.put("id", Msg.of("shop.admin.ui.err.item_missing"));
        } else if (!it.command && !l.itemExists(id)) {
            err.put("id", Msg.of("shop.admin.ui.err.item_unknown", id));
        }

        if (it.command && it.cmd.isBlank()) {
            err.put("cmd", Msg.of("shop.admin.ui.err.cmd_missing"));
        }
        // Quantity, sell price and sell limit apply to plain items only, so a command item is
        // never faulted for them.
        if (!it.command) atLeast(err, "qty", it.qty, 1, "field.qty");

        // A blank cost gets its own no_price message instead of the generic minimum error.
        if (it.cost.isBlank()) {
            err.put("cost", Msg.of("shop.admin.ui.err.no_price"));
        } else {
            atLeast(err, "cost", it.cost, 0, "field.cost");
        }
        atLeast(err, "lim", it.lim, 0, "field.lim");
        atLeast(err, "w", it.w, 0, "field.weight");
        if (!it.command) {
            atLeast(err, "sp", it.sp, 0, "field.sell_price");
            atLeast(err, "ms", it.ms, 0, "field.sell_limit");
        }

        if (!id.isEmpty()) {
            // Warns once, naming the 1-based position of the first other item with the same
            // trimmed id; if items 1 and 3 share an id, item 1 names 3 and item 3 names 1.
            for (int j = 0; j < d.items.size(); j++) {
                if (j != index && id.equals(d.items.get(j).id.trim())) {
                    warn.put("id", Msg.of("shop.admin.ui.warn.dup_id", j + 1));
                    break;
                }
            }
        }

        if (it.command) {
            // Skipped when cmd already has an error, so a blank command is not also reported as
            // unregistered.
            if (!err.containsKey("cmd") && !l.commandRegistered(it.cmd)) {
                warn.put("cmd", Msg.of("shop.admin.ui.warn.cmd_unregistered",
                    ShopAdminModel.commandRoot(it.cmd)));
            }
            // Left out when a duplicate warning is already on id, since each field holds one
            // message and the duplicate one is kept.
            if (!id.isEmpty() && !warn.containsKey("id") && !l.itemExists(id)) {
                warn.put("id", Msg.of("shop.admin.ui.warn.symbol_unknown"));
            }
        } else if (d.sell && !err.containsKey("sp") && !err.containsKey("cost") && !err.containsKey("qty")) {
            if (d.black.contains(id)) {
                note.put("sell", Msg.of("shop.admin.ui.note.sell_black"));
            } else if (!d.white.isEmpty() && !d.white.contains(id)) {
                note.put("sell", Msg.of("shop.admin.ui.note.sell_white"));
            } else if (ShopAdminModel.sellAboveBuy(it)) {
                warn.put("sell", Msg.of("shop.admin.ui.warn.sell_above",
                    new Dec(ShopAdminModel.perUnitTenths(it))));
            }
        }

        // Maps are only added when non-empty, which keeps itemErrors.size() a count of faulty
        // items.
        if (!err.isEmpty()) r.itemErrors.put(it.k, err);
        if (!warn.isEmpty()) r.itemWarnings.put(it.k, warn);
        if (!note.isEmpty()) r.itemNotes.put(it.k, note);
    }

    private static void fix(ShopDraft d, ShopDraft.FixRow row, Lookups l, Result r) {
        Map<String, Msg> err = new LinkedHashMap<>();
        String id = row.id.trim();
        // No separate missing check here: a blank id goes straight to itemExists.
        if (!l.itemExists(id)) {
            err.put("id", Msg.of("shop.admin.ui.err.item_unknown", id));
        }
        if (row.price.isBlank()) {
            err.put("price", Msg.of("shop.admin.ui.err.fix_no_price"));
        } else {
            atLeast(err, "price", row.price, 0, "field.fix_price");
        }
        atLeast(err, "lim", row.lim, 0, "field.fix_limit");
        if (!err.isEmpty()) r.fixErrors.put(row.k, err);

        // At most one note per row, in the same blacklist then whitelist order as items, and
        // computed even when the row has errors; fix_own applies when
        // ShopAdminModel.hasOwnSellPrice reports the id among the items.
        Msg note = null;
        if (d.black.contains(id)) {
            note = Msg.of("shop.admin.ui.note.sell_black");
        } else if (!d.white.isEmpty() && !d.white.contains(id)) {
            note = Msg.of("shop.admin.ui.note.sell_white");
        } else if (ShopAdminModel.hasOwnSellPrice(d.items, id)) {
            note = Msg.of("shop.admin.ui.note.fix_own");
        }
        if (note != null) {
            Map<String, Msg> m = new LinkedHashMap<>();
            // Stored under "row", the field fixNote reads.
            m.put("row", note);
            r.fixNotes.put(row.k, m);
        }
    }

    private static void atLeast(Map<String, Msg> out, String field, String raw,
                                int min, String labelKey) {
        // Unparsable text and values below min give the same message; e.g. qty "0" with min 1
        // yields err.min with label shop.admin.ui.field.qty and 1.
        Integer v = whole(raw);
        if (v == null || v < min) {
            out.put(field, Msg.of("shop.admin.ui.err.min", new Label(P + labelKey), min));
        }
    }
}
