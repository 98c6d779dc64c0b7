package com.draterel.core.shop.admin;

import com.draterel.core.ui.RowFit;

/**
 * The admin shop editor's pure logic: pool numbers, change counting, item list edits, bulk
 * repricing, creation presets and list filtering. No UI or I/O.
 */
public final class ShopAdminModel {
    private ShopAdminModel() {}

    /** Whether the item is in play: enabled and carrying a positive weight. */
    public static boolean inPool(ShopDraft.Item item) {
        // A blank or non-numeric weight gives null here, which keeps the item out of the pool.
        Integer w = ShopDraftCheck.whole(item.w);
        return item.enabled && w != null && w > 0;
    }

    /** How many items make up the rotation pool. */
    public static int poolSize(java.util.List<ShopDraft.Item> items) {
        int n = 0;
        for (ShopDraft.Item i : items) if (inPool(i)) n++;
        return n;
    }

    /**
     * How many of the pool the daily count shows, limited by the pool size. 0 when the field is
     * blank, not a number or not positive.
     */
    public static int dailyShown(String daily, java.util.List<ShopDraft.Item> items) {
        Integer d = com.draterel.core.shop.admin.ShopDraftCheck.whole(daily);
        return (d == null || d <= 0) ? 0 : Math.min(d, poolSize(items));
    }

    /** How many items are switched off. */
    public static int hiddenCount(java.util.List<ShopDraft.Item> items) {
        int n = 0;
        for (ShopDraft.Item i : items) if (!i.enabled) n++;
        return n;
    }

    /**
     * The item's share of the pool in percent: its weight over the combined weight of every
     * pooled item, rounded, at least 1. 0 for an item outside the pool.
     */
    public static int poolShare(ShopDraft.Item item, java.util.List<ShopDraft.Item> items) {
        if (!inPool(item)) return 0;
        long total = 0;
        // Every pooled weight is a positive whole number, so the unboxing cannot hit null. The sum
        // is a long so many large weights cannot overflow.
        for (ShopDraft.Item i : items) if (inPool(i)) total += ShopDraftCheck.whole(i.w);
        // The item may not be in the list at all. An empty or unpooled list then gives 0 here
        // instead of a division by zero.
        if (total <= 0) return 0;
        long mine = ShopDraftCheck.whole(item.w);
        // The floor of 1 lifts tiny shares. For weights 1 and 300 the first item gets 1 instead of
        // 0, so shares need not add up to 100.
        return (int) Math.max(1, Math.round(mine * 100.0 / total));
    }

    /**
     * The first word of a command line with any leading slashes removed: " /heal now" becomes
     * "heal". Null comes back empty.
     */
    public static String commandRoot(String commandLine) {
        if (commandLine == null) return "";
        String s = commandLine.trim();
        while (s.startsWith("/")) s = s.substring(1);
        int space = s.indexOf(' ');
        return space < 0 ? s : s.substring(0, space);
    }

    public enum ItemState { NEW, CHANGED, SAME }

    /**
     * How a row compares to the saved baseline. NEW when there is no baseline or no saved row
     * with its key, CHANGED when the saved row differs, SAME otherwise.
     */
    public static ItemState itemState(ShopDraft.Item item, ShopDraft base) {
        if (base == null) return ItemState.NEW;
        ShopDraft.Item saved = find(base.items, item.k);
        if (saved == null) return ItemState.NEW;
        return item.sameAs(saved) ? ItemState.SAME : ItemState.CHANGED;
    }

    /**
     * Number of changes between the draft and the saved baseline: each differing setting, each
     * added, changed or removed row, plus one for a changed item order. 1 when there is no
     * baseline.
     */
    public static int changes(ShopDraft d, ShopDraft base) {
        if (d == null) return 0;
        // Without a baseline the whole draft counts as a single change, whatever it holds.
        if (base == null) return 1;
        int n = 0;
        if (!d.id.equals(base.id)) n++;
        if (!d.title.equals(base.title)) n++;
        if (!d.icon.equals(base.icon)) n++;
        if (!d.perm.equals(base.perm)) n++;
        // Only openVia may be null. The other string settings are dereferenced directly and must
        // be non-null.
        if (!java.util.Objects.equals(d.openVia, base.openVia)) n++;
        if (!d.cur.equals(base.cur)) n++;
        if (d.buy != base.buy) n++;
        if (d.multi != base.multi) n++;
        if (!d.daily.equals(base.daily)) n++;
        if (d.sell != base.sell) n++;
        if (!d.pct.equals(base.pct)) n++;
        if (!d.sellCur.equals(base.sellCur)) n++;
        if (!d.white.equals(base.white)) n++;
        if (!d.black.equals(base.black)) n++;
        // NPC bindings compare as sets, so reordering or repeating a binding is not a change. Any
        // other difference counts once.
        if (!new java.util.LinkedHashSet<>(d.npcs).equals(new java.util.LinkedHashSet<>(base.npcs))) n++;
        n += rowChanges(d.fixed, base.fixed);
        n += itemChanges(d.items, base.items);
        return n;
    }

    /**
     * Before [a, b, c] and now [c, a, x] give 4 changes: x added, b removed, and the kept keys [c,
     * a] against [a, c] count once more for order.
     */
    private static int itemChanges(java.util.List<ShopDraft.Item> now, java.util.List<ShopDraft.Item> before) {
        int n = 0;
        java.util.List<String> keptNow = new java.util.ArrayList<>();
        for (ShopDraft.Item i : now) {
            ShopDraft.Item old = find(before, i.k);
            // An added row and a changed row each count once. A row is compared with the first
            // saved row of the same key.
            if (old == null || !i.sameAs(old)) n++;
            if (old != null) keptNow.add(i.k);
        }
        java.util.List<String> keptBefore = new java.util.ArrayList<>();
        for (ShopDraft.Item i : before) {
            if (find(now, i.k) == null) n++;
            else keptBefore.add(i.k);
        }
        // The same kept rows in a different order count as one more change.
        if (!keptNow.equals(keptBefore)) n++;
        return n;
    }

    /** Added, changed and removed fixed rows; unlike {@link #itemChanges}, order is not counted. */
    private static int rowChanges(java.util.List<ShopDraft.FixRow> now, java.util.List<ShopDraft.FixRow> before) {
        int n = 0;
        for (ShopDraft.FixRow r : now) {
            ShopDraft.FixRow old = null;
            // There is no break, so with repeated keys the last saved row wins, unlike find.
            for (ShopDraft.FixRow b : before) if (b.k.equals(r.k)) old = b;
            if (old == null || !r.sameAs(old)) n++;
        }
        for (ShopDraft.FixRow b : before) {
            boolean kept = false;
            for (ShopDraft.FixRow r : now) if (r.k.equals(b.k)) kept = true;
            if (!kept) n++;
        }
        return n;
    }

    /** The draft item with this key, or null. */
    public static ShopDraft.Item find(java.util.List<ShopDraft.Item> items, String key) {
        if (items == null || key == null) return null;
        // Calling equals on the key tolerates items whose own key is null.
        for (ShopDraft.Item i : items) if (key.equals(i.k)) return i;
        return null;
    }

    /**
     * A copy of the list with the item of this key swapped one place in the direction of
     * {@code dir}; unchanged when the key is missing, {@code dir} is 0 or the move leaves the list.
     */
    public static java.util.List<ShopDraft.Item> move(java.util.List<ShopDraft.Item> items, String key, int dir) {
        // The result is always a new list holding the same item objects. The caller's list is
        // never reordered.
        java.util.List<ShopDraft.Item> out = new java.util.ArrayList<>(items);
        int i = indexOf(items, key);
        // Only the sign of dir counts, so a dir of 5 still moves one place.
        int j = i + Integer.signum(dir);
        // The i >= 0 test is needed because a missing key with dir 1 gives j = 0, which is in
        // range.
        if (i >= 0 && dir != 0 && j >= 0 && j < out.size()) {
            ShopDraft.Item a = out.get(i);
            out.set(i, out.get(j));
            out.set(j, a);
        }
        return out;
    }

    public static int indexOf(java.util.List<ShopDraft.Item> items, String key) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).k.equals(key)) return i;
        return -1;
    }

    /** The item with its enabled flag flipped. */
    public static ShopDraft.Item toggleEnabled(ShopDraft.Item i) {
        ShopDraft.Item c = i.copy();
        c.enabled = !i.enabled;
        return c;
    }

    /**
     * The item taken out of the rotation or put back in. A positive weight is parked as 0 and
     * remembered; otherwise the remembered weight comes back, or 100 when there is none.
     */
    public static ShopDraft.Item toggleRotation(ShopDraft.Item i) {
        ShopDraft.Item c = i.copy();
        Integer w = ShopDraftCheck.whole(i.w);
        if (w != null && w > 0) {
            // Trimmed, so " 50 " is remembered as "50". A pause followed by a resume gives "50"
            // back and clears the memory.
            c.prevW = i.w.trim();    // park: remember what it was
            c.w = "0";
        } else {                     // un-pause: back to what it was, else a usable default
            Integer prev = ShopDraftCheck.whole(i.prevW);
            // A zero, negative or blank weight resumes from the remembered value, or 100 when that
            // is not a positive number.
            c.w = (prev != null && prev > 0) ? String.valueOf(prev) : "100";
            c.prevW = "";
        }
        return c;
    }

    /** A copy of the list with a duplicate of the keyed item, under {@code newKey}, inserted after it. */
    public static java.util.List<ShopDraft.Item> duplicate(java.util.List<ShopDraft.Item> items,
                                                           String key, String newKey) {
        java.util.List<ShopDraft.Item> out = new java.util.ArrayList<>(items);
        int i = indexOf(items, key);
        if (i < 0) return out;
        ShopDraft.Item c = items.get(i).copy();
        c.k = newKey;
        out.add(i + 1, c);
        return out;
    }

    /** The distinct, non-empty categories in first-use order (not alphabetical). */
    public static java.util.List<String> categories(java.util.List<ShopDraft.Item> items) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // The set drops repeats and keeps first-seen order. Trimming merges " Tools" with "Tools",
        // but the match is case-sensitive.
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (ShopDraft.Item i : items) {
            String c = i.cat.trim();
            if (!c.isEmpty()) seen.add(c);
        }
        out.addAll(seen);
        return out;
    }

    /**
     * The items matching the search text (against id, name and category) and, when one is given,
     * the category.
     */
    public static java.util.List<ShopDraft.Item> filterItems(java.util.List<ShopDraft.Item> items,
                                                             String query, String category,
                                                             java.util.function.Function<ShopDraft.Item, String> name) {
        String q = lower(query);
        java.util.List<ShopDraft.Item> out = new java.util.ArrayList<>();
        for (ShopDraft.Item i : items) {
            // The category must match the trimmed value exactly and case-sensitively, unlike the
            // search text.
            if (category != null && !category.equals(i.cat.trim())) continue;
            if (!q.isEmpty()) {
                // Fields are joined with spaces, so one query can span them. With id "iron_sword"
                // and name "Iron Sword", the query "sword iron" matches.
                String hay = (lower(i.id) + " " + lower(name.apply(i)) + " " + lower(i.cat));
                if (!hay.contains(q)) continue;
            }
            out.add(i);
        }
        return out;
    }

    // --- bulk price maintenance ------------------------------------------------------------

    /** The typed percentage as a whole number from -99 to 1000, or null. */
    public static Integer percent(String text) {
        Integer p = ShopDraftCheck.whole(text);
        // The lower limit of -99 keeps at least 1% of a price. -100 would zero everything.
        return (p == null || p < -99 || p > 1000) ? null : p;
    }

    /** How {@link #newPrice} rounds the scaled price. */
    public enum Rounding { ROUND, DOWN, UP }

    /**
     * One price changed by {@code percent} and rounded to a whole number, at least 1. Prices of
     * 0 or below are returned unchanged.
     */
    public static int newPrice(int old, int percent, Rounding rounding) {
        if (old <= 0) return old;                         // non-positive prices stay as they are
        // A price of 15 at +10% gives 16.5: ROUND gives 17, DOWN 16 and UP 17.
        double raw = old * (100.0 + percent) / 100.0;
        double q = switch (rounding) {
            case ROUND -> Math.floor(raw + 0.5);
            case DOWN -> Math.floor(raw);
            case UP -> Math.ceil(raw);
        };
        // The result is clamped to at least 1 and at most Integer.MAX_VALUE. So 50 at -99% (0.5
        // rounded down) still gives 1, and 2,000,000,000 at +1000% gives Integer.MAX_VALUE.
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, q));
    }

    /** Old and new price for one row of the preview. */
    public record PriceRow(String key, Integer before, Integer after) {
        /**
         * A row with no before or no after value never counts as changed.
         */
        public boolean changed() { return before != null && after != null && !before.equals(after); }
    }

    /** The items a reprice covers: all of them, or those in the {@code scope} category. */
    public static java.util.List<ShopDraft.Item> inScope(java.util.List<ShopDraft.Item> items, String scope) {
        java.util.List<ShopDraft.Item> out = new java.util.ArrayList<>();
        for (ShopDraft.Item i : items) if (scope == null || scope.equals(i.cat.trim())) out.add(i);
        return out;
    }

    /**
     * The repricing preview. A row without a usable price, or a preview without a percentage,
     * gets no after-value.
     */
    public static java.util.List<PriceRow> preview(java.util.List<ShopDraft.Item> items, String scope,
                                                   Integer percent, Rounding rounding) {
        java.util.List<PriceRow> out = new java.util.ArrayList<>();
        for (ShopDraft.Item i : inScope(items, scope)) {
            Integer old = ShopDraftCheck.whole(i.cost);
            // A price of 0 is usable but comes back as 0, so its row shows no change. Blank,
            // non-numeric or negative prices get no before-value at all.
            boolean ok = old != null && old >= 0 && percent != null;
            out.add(new PriceRow(i.k, old != null && old >= 0 ? old : null,
                    ok ? newPrice(old, percent, rounding) : null));
        }
        return out;
    }

    /** Rows whose price actually changes. */
    public static int changedCount(java.util.List<PriceRow> rows) {
        int n = 0;
        for (PriceRow r : rows) if (r.changed()) n++;
        return n;
    }

    /**
     * The items with the reprice applied: buy prices of every in-scope item with a usable price,
     * and positive sell prices too when {@code sellToo}. Everything else is kept as it was.
     */
    public static java.util.List<ShopDraft.Item> applyPrices(java.util.List<ShopDraft.Item> items, String scope,
                                                             int percent, Rounding rounding, boolean sellToo) {
        java.util.List<ShopDraft.Item> out = new java.util.ArrayList<>();
        for (ShopDraft.Item i : items) {
            Integer old = ShopDraftCheck.whole(i.cost);
            // The && binds before the ||s. Out-of-scope items and items without a usable price go
            // through as the same objects, not copies.
            if (scope != null && !scope.equals(i.cat.trim()) || old == null || old < 0) { out.add(i); continue; }
            ShopDraft.Item c = i.copy();
            c.cost = String.valueOf(newPrice(old, percent, rounding));
            Integer sp = ShopDraftCheck.whole(i.sp);
            // Only positive sell prices are scaled. A sell price of 0, a negative one or a blank
            // one stays as it was.
            if (sellToo && sp != null && sp > 0) c.sp = String.valueOf(newPrice(sp, percent, rounding));
            out.add(c);
        }
        return out;
    }

    /**
     * How many in-scope, non-command items would sell above their buy price once only the buy
     * prices are repriced.
     */
    public static int buyBackAboveAfter(java.util.List<ShopDraft.Item> items, String scope, int percent,
                                        Rounding rounding) {
        int n = 0;
        for (ShopDraft.Item after : applyPrices(items, scope, percent, rounding, false)) {
            if (after.command) continue;
            // applyPrices also returns the out-of-scope items untouched, so scope is filtered
            // again here.
            if (scope != null && !scope.equals(after.cat.trim())) continue;
            if (sellAboveBuy(after)) n++;
        }
        return n;
    }

    // ---------------------------------------------------------------------------------------
    // Per-unit prices and the sell price checks.
    // ---------------------------------------------------------------------------------------

    /** The cost per unit in tenths, rounded; 0 when the cost is missing or negative. */
    public static long perUnitTenths(ShopDraft.Item i) {
        Integer cost = ShopDraftCheck.whole(i.cost);
        Integer qty = ShopDraftCheck.whole(i.qty);
        if (cost == null || cost < 0) return 0;
        // A missing or non-positive quantity counts as one unit.
        int units = qty == null || qty < 1 ? 1 : qty;
        // A cost of 17 for 2 units gives 85 tenths, that is 8.5 each.
        return Math.round(10.0 * cost / units);
    }

    /** A tenths value as text with at most one decimal, e.g. {@code 8} or {@code 8.5}. */
    public static String tenths(long tenths, String decimalSeparator) {
        // perUnitTenths never yields a negative value. 85 with "," gives "8,5", and a null
        // separator falls back to ".".
        long whole = tenths / 10;
        long rest = Math.abs(tenths % 10);
        return rest == 0 ? String.valueOf(whole) : whole + (decimalSeparator != null ? decimalSeparator : ".") + rest;
    }

    /** Whether a positive sell price is above the per-unit buy price. */
    public static boolean sellAboveBuy(ShopDraft.Item i) {
        Integer sp = ShopDraftCheck.whole(i.sp);
        if (sp == null || sp <= 0) return false;
        // The comparison is done in tenths on a long, so a sell price of 9 against 8.5 per unit is
        // 90 > 85. Large prices do not overflow.
        return sp * 10L > perUnitTenths(i);
    }

    /**
     * The sell price derived from the buy cost: {@code percent} of the cost per unit, rounded
     * down. When that is below 1 it is 1 if the cost covers at least one unit, else -1.
     */
    public static int fallbackSellPrice(ShopDraft.Item i, String percent) {
        Integer cost = ShopDraftCheck.whole(i.cost);
        Integer qty = ShopDraftCheck.whole(i.qty);
        Integer pct = ShopDraftCheck.whole(percent);
        int units = qty == null || qty < 1 ? 1 : qty;
        long c = cost == null ? 0 : Math.max(0, cost);
        // Missing or negative percentages count as 0. A cost of 17, 2 units and 50% give 850 / 200
        // = 4, with integer division rounding down.
        long per = (c * Math.max(0, pct == null ? 0 : pct)) / (100L * units);
        // A cost of 5 for 5 units at 10% rounds to 0 and becomes 1. A cost of 3 for 5 units
        // becomes -1.
        return per >= 1 ? (int) Math.min(Integer.MAX_VALUE, per) : (c >= units ? 1 : -1);
    }

    /**
     * Whether the first enabled, non-command item with this id carries its own positive sell
     * price.
     */
    public static boolean hasOwnSellPrice(java.util.List<ShopDraft.Item> items, String id) {
        for (ShopDraft.Item i : items) {
            // Only the stored id is trimmed, so the id passed in must already be trimmed.
            if (i.command || !i.enabled || !i.id.trim().equals(id)) continue;
            Integer sp = ShopDraftCheck.whole(i.sp);
            // The first match decides, even when a later item with the same id has a sell price.
            return sp != null && sp > 0;
        }
        return false;
    }

    // --- guided creation ------------------------------------------------------------------

    /** The starting shapes offered when creating a shop. */
    public enum Preset { EMPTY, DAILY, SELL_ONLY, NPC_ONLY }

    /** A new draft under {@code key}, shaped by its preset. */
    public static ShopDraft preset(Preset preset, String key) {
        ShopDraft d = new ShopDraft();
        d.key = key;
        switch (preset) {
            case DAILY -> d.daily = "6";
            case SELL_ONLY -> { d.buy = false; d.sell = true; }
            case NPC_ONLY -> d.openVia = "npc";
            case EMPTY -> { }
        }
        return d;
    }

    /**
     * A copy of the source as a new, unsaved shop with the given key, id and title, no owner and
     * no NPC bindings.
     */
    public static ShopDraft copyAsNew(ShopDraft source, String key, String id, String title) {
        ShopDraft d = source.copy();
        d.key = key;
        d.originalId = null;     // a creation again
        d.owner = null;
        d.id = id;
        d.title = title;
        // The copy gets its own empty binding list instead of sharing the source's.
        d.npcs = new java.util.ArrayList<>();
        d.moveNpcs = true;
        return d;
    }

    /**
     * An id built from the typed name, with every character outside {@code [A-Za-z0-9_-]}
     * replaced by {@code _} and cut to 58 characters, then suffixed until {@code taken} lets it
     * through. A blank name becomes {@code shop}.
     */
    public static String uniqueId(String base, java.util.function.Predicate<String> taken) {
        // Trimming comes before the replacement, so "Iron Shop!" becomes "Iron_Shop_" and outer
        // spaces leave no underscores.
        String b = (base == null || base.isBlank()) ? "shop" : base.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        // With the longest numbered suffix, "_9999", an id is at most 63 characters.
        if (b.length() > 58) b = b.substring(0, 58);
        if (!taken.test(b)) return b;
        // This tries b_2 up to b_9999 in order and returns the first free one.
        for (int n = 2; n < 10000; n++) {
            String id = b + "_" + n;
            if (!taken.test(id)) return id;
        }
        return b + "_" + (System.nanoTime() % 100000);
    }

    // --- the shop list card ---------------------------------------------------------------

    /** One shop in the list: its title, id, whether it is a core shop, and extra search words. */
    public record ListEntry(String key, String title, String id, boolean core,
                            java.util.List<String> words) {}

    /** Which shops the list shows. */
    public enum ListFilter { ALL, CORE, MODS }

    /**
     * The list filtered by the tab and by the search text, which matches the title, the id and
     * the entry's words.
     */
    public static java.util.List<ListEntry> filterShops(java.util.List<ListEntry> all,
                                                        String query, ListFilter filter) {
        String q = lower(query);
        java.util.List<ListEntry> out = new java.util.ArrayList<>();
        for (ListEntry e : all) {
            if (filter == ListFilter.CORE && !e.core()) continue;
            if (filter == ListFilter.MODS && e.core()) continue;
            if (!q.isEmpty()) {
                StringBuilder hay = new StringBuilder(lower(e.title())).append(' ').append(lower(e.id()));
                for (String w : e.words()) hay.append(' ').append(lower(w));
                if (!hay.toString().contains(q)) continue;
            }
            out.add(e);
        }
        return out;
    }

    /** Packs widths into rows; delegates to {@link com.draterel.core.ui.RowFit}. */
    public static java.util.List<java.util.List<Integer>> pack(java.util.List<Integer> widths, int rowWidth, int gap) {
        return RowFit.pack(widths, rowWidth, gap);
    }

    /** Which slot variant a preview window can show. */
    public record PreviewFit(boolean captions, boolean gap) {}

    /**
     * Captions and gap when everything fits, else the gap without captions, else neither.
     */
    public static PreviewFit previewFit(int room, int pills, int captions, int gap) {
        // Captions are dropped before the gap. With room 100, pills 80, gap 10 and captions 15,
        // only the gap fits.
        if (pills + gap + captions <= room) return new PreviewFit(true, true);
        if (pills + gap <= room) return new PreviewFit(false, true);
        return new PreviewFit(false, false);
    }

    /**
     * A null becomes "", so an absent query filters nothing. Locale.ROOT keeps matching
     * independent of the server's locale.
     */
    private static String lower(String s) { return s == null ? "" : s.trim().toLowerCase(java.util.Locale.ROOT); }
}
