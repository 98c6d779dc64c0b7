package com.draterel.core.shop;

import com.draterel.core.api.CoreAPI;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Deterministic weighted draws for shops with a daily rotation.
 * <p>
 * The draw is seeded with {@code playerId.hashCode() + epochDay}, so the same pool
 * yields the same window for a given player on a given day — and a different one
 * per player and per day.
 */
final class DailyRotation {

    private static final Logger LOGGER = Logger.getLogger("DrateRel ShopService");

    /** Ids already warned about missing itemIds, so the warning fires once per shop. */
    private static final Set<String> WARNED_NO_ID = ConcurrentHashMap.newKeySet();

    private DailyRotation() {}

    /**
     * How many slots a rotation can actually fill for this pool: the configured size,
     * capped by the number of enabled entries with an itemId and a positive weight.
     */
    static int expectedSize(int dailyShopSize, List<ShopConfig.ShopItemConfig> items) {
        // A non-positive size or a null list yields 0.
        if (dailyShopSize <= 0 || items == null) return 0;
        int pickable = 0;
        for (ShopConfig.ShopItemConfig item : items) {
            if (item != null && item.itemId != null && item.weight > 0 && item.isEnabled()) pickable++;
        }
        // For example, size 5 with 3 pickable entries gives 3.
        return Math.min(dailyShopSize, pickable);
    }

    /**
     * Generates the daily shop rotation for a specific player.
     * Uses weighted random selection seeded by {@code playerId.hashCode() + epochDay}
     * so each player's shop differs per day.
     *
     * @param config   the shop configuration
     * @param playerId the player's UUID (used as seed component)
     * @return up to {@code dailyShopSize} items selected for today
     */
    static List<ShopConfig.ShopItemConfig> generate(ShopConfig config, UUID playerId) {
        long epochDay = LocalDate.now().toEpochDay();
        // The seed also depends on the order of config.items. Reordering the config changes every
        // player's draw for the day.
        long seed = playerId.hashCode() + epochDay;
        Random random = new Random(seed);

        int dailySize = config.settings.dailyShopSize;
        List<ShopConfig.ShopItemConfig> pool = pickable(config);
        List<ShopConfig.ShopItemConfig> result = new ArrayList<>();

        if (pool.isEmpty()) {
            LOGGER.warning("Shop " + config.id + ": Cannot generate daily shop \u2014 item pool is empty");
            return result;
        }

        for (int i = 0; i < dailySize && !pool.isEmpty(); i++) {
            // The total is recomputed each round because the previous pick was removed.
            int totalWeight = pool.stream().mapToInt(item -> item.weight).sum();
            // Only zero-weight entries are left, so the rotation ends short of dailySize.
            if (totalWeight <= 0) break;

            // Weights 2 and 3 give a total of 5. Rolls 0 and 1 pick the first entry, rolls 2 to 4
            // pick the second. A zero-weight entry can never be picked.
            int roll = random.nextInt(totalWeight);
            int cumulative = 0;
            ShopConfig.ShopItemConfig selected = null;

            for (ShopConfig.ShopItemConfig item : pool) {
                cumulative += item.weight;
                if (roll < cumulative) {
                    selected = item;
                    break;
                }
            }

            if (selected != null) {
                result.add(selected);
                // Drawing is without replacement, so no entry appears twice in one day.
                pool.remove(selected);
            }
        }

        if (CoreAPI.isDebug()) {
            LOGGER.info("Shop " + config.id + ": Generated daily shop \u2014 seed=" + seed
                + ", pool=" + config.items.size() + ", selected=" + result.size() + "/" + dailySize);
        }

        return result;
    }

    /**
     * The shop's enabled entries with an {@code itemId}. Entries without an itemId are
     * left out of the rotation, with a warning logged once per shop.
     */
    static List<ShopConfig.ShopItemConfig> pickable(ShopConfig config) {
        List<ShopConfig.ShopItemConfig> pool = new ArrayList<>();
        int skipped = 0;
        for (ShopConfig.ShopItemConfig item : config.items) {
            if (item == null || item.itemId == null) {
                skipped++;
                continue;
            }
            // Disabled entries are skipped silently and not counted. Weight is not checked here,
            // and zero-weight entries stay in the pool but are never drawn.
            if (item.isEnabled()) pool.add(item);
        }
        // add is true only the first time per shop id in this process, so a shop that is fixed and
        // broken again is not warned about twice.
        if (skipped > 0 && WARNED_NO_ID.add(config.id)) {
            LOGGER.warning("Shop " + config.id + ": " + skipped
                + " item(s) without itemId are left out of the daily rotation");
        }
        return pool;
    }

    /**
     * Resolves stored item ID strings back to enabled ShopItemConfig entries.
     * Falls back gracefully if an item ID is no longer present in the config.
     *
     * @param config  the shop configuration
     * @param itemIds the stored item IDs from player data
     * @return resolved item configs (missing items are skipped)
     */
    static List<ShopConfig.ShopItemConfig> resolve(ShopConfig config, List<String> itemIds) {
        List<ShopConfig.ShopItemConfig> result = new ArrayList<>();
        if (itemIds == null) return result;

        for (String id : itemIds) {
            if (id == null) continue;
            ShopConfig.ShopItemConfig found = null;
            for (ShopConfig.ShopItemConfig item : config.items) {
                // If several entries share an id, the first enabled one wins.
                if (item != null && id.equals(item.itemId) && item.isEnabled()) {
                    found = item;
                    break;
                }
            }
            // A stored id whose entry is now disabled also lands in the warning branch. Result
            // order follows the stored list.
            if (found != null) {
                result.add(found);
            } else {
                // Item might have been removed from config; skip gracefully
                LOGGER.warning("Shop " + config.id + ": Item '" + id + "' not found in config (removed or renamed?)");
            }
        }
        return result;
    }
}
