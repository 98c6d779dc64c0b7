package com.draterel.core.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.economy.ExternalEconomyCurrencyProvider;
import com.draterel.core.i18n.I18nContext;
import com.draterel.core.shop.view.ShopModel;
import com.draterel.core.shop.view.ShopText;
import com.draterel.core.storage.LoadResult;
import com.draterel.core.storage.PlayerDataStorage;
import com.draterel.core.util.ItemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The shops of the server: loads the shop files, keeps the currencies and the
 * players' daily shop data, and carries out purchases and sales.
 * <p>
 * Shops live as {@code <id>.json} in the {@code shops} folder of the data directory.
 * Mods may add read-only shops of their own ({@link #registerShop}). The bundled
 * templates ({@link #SHIPPED_SHOPS}) are shop files on the classpath.
 */
public class ShopService {

    private static final Logger LOGGER = Logger.getLogger("DrateRel ShopService");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Ids of the bundled template shops, in the order the editor offers them. */
    public static final List<String> SHIPPED_SHOPS =
            List.of("general_store", "daily_market", "ore_buyer", "smithy");

    /** Classpath folder of the bundled templates. */
    private static final String SHIPPED_PATH = "/shops/";

    /** Player-data table of the daily counters and rotations. */
    static final String TABLE = "shop_players";

    /** Where a sell offer's price comes from. */
    public enum SellSource { OWN, FIXED, PERCENT }

    /** One item a shop buys: its price per piece and the daily limit (0 = none). */
    public record SellOffer(String itemId, SellSource source, int price, int limit) {}

    /**
     * Last constructed service wins; shutdown clears it only while it is still this one.
     */
    private static ShopService instance;

    private final Path shopsDir;
    private final PlayerDataStorage storage;
    private final Map<String, ShopConfig> shops = new ConcurrentHashMap<>();
    /** Shops registered by mods: shop id -> owning mod's name. */
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    private final Map<String, CurrencyProvider> currencies = new ConcurrentHashMap<>();
    private final Map<UUID, ShopPlayerData> players = new ConcurrentHashMap<>();
    /** Players whose stored data could not be read: kept in memory, never saved over. */
    private final Set<UUID> unreadable = ConcurrentHashMap.newKeySet();

    public ShopService(Path dataDirectory, PlayerDataStorage storage) {
        this.shopsDir = dataDirectory.resolve("shops");
        this.storage = storage;
        // Assigned before reload, so code reached during loading already finds the instance.
        instance = this;
        registerCurrency(new ExternalEconomyCurrencyProvider());
        reload();
    }

    /** The running service, or null when shops are off. */
    public static ShopService getInstance() {
        return instance;
    }

    /** Forgets the instance at plugin shutdown. */
    public void shutdown() {
        // Every cached player is saved before the instance is dropped; unreadable records are
        // skipped inside savePlayerData.
        for (UUID id : players.keySet()) savePlayerData(id);
        if (instance == this) instance = null;
    }

    // ── Shops ────────────────────────────────────────────────────

    /**
     * Reads every shop file again. Mod shops stay registered.
     *
     * @return the number of shop files loaded
     */
    public synchronized int reload() {
        // Only file shops are dropped; mod shops stay.
        shops.keySet().removeIf(id -> !owners.containsKey(id));
        int loaded = 0;
        try {
            Files.createDirectories(shopsDir);
            try (DirectoryStream<Path> files = Files.newDirectoryStream(shopsDir, "*.json")) {
                // Directory order is unspecified. When two files carry the same id, one of them
                // wins, and both still count in the returned number.
                for (Path file : files) {
                    ShopConfig config = readShop(file);
                    // A file cannot override a shop id that a mod has registered.
                    if (config == null || owners.containsKey(config.id)) continue;
                    shops.put(config.id, config);
                    loaded++;
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not read the shop folder " + shopsDir, e);
        }
        LOGGER.info("Loaded " + loaded + " shop(s) from " + shopsDir);
        return loaded;
    }

    private ShopConfig readShop(Path file) {
        // "smithy.json" becomes "smithy", which is used when the file gives no id.
        String stem = file.getFileName().toString().replaceFirst("\\.json$", "");
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            ShopConfig config = normalize(GSON.fromJson(in, ShopConfig.class), stem);
            // Gson returns null for an empty file, and normalize passes the null through.
            if (config == null) LOGGER.warning("Shop file " + file + " is empty");
            return config;
        } catch (IOException | JsonParseException e) {
            LOGGER.warning("Shop file " + file + " could not be read: " + e.getMessage());
            return null;
        }
    }

    /** Fills what a file may leave out: the id from the file name, settings, lists. */
    private static ShopConfig normalize(ShopConfig config, String fallbackId) {
        if (config == null) return null;
        if (config.id == null || config.id.isBlank()) config.id = fallbackId;
        // Trimmed after the fallback, so " smithy " and "smithy" name the same shop.
        config.id = config.id.trim();
        if (config.settings == null) config.settings = new ShopConfig.ShopSettings();
        if (config.items == null) config.items = new ArrayList<>();
        // Null array elements are dropped, so later loops over items need no null check.
        config.items.removeIf(i -> i == null);
        return config;
    }

    public ShopConfig getShop(String id) {
        return id == null ? null : shops.get(id);
    }

    public Collection<ShopConfig> getAllShops() {
        return new ArrayList<>(shops.values());
    }

    /** Adds a read-only shop owned by a mod; it is never written to disk. */
    public void registerShop(String ownerName, ShopConfig config) {
        // A copy, so later changes to the mod's own object do not reach the live shop.
        ShopConfig copy = normalize(config.copy(), config.id);
        // A null owner is stored as "", which still marks the shop as a mod shop.
        owners.put(copy.id, ownerName != null ? ownerName : "");
        shops.put(copy.id, copy);
    }

    /** False for shops registered by mods. */
    public boolean isEditable(String id) {
        // A null id counts as editable, which is how replaceShop lets a new shop (oldId null)
        // through.
        return id == null || !owners.containsKey(id);
    }

    /** The owning mod's name of a mod shop, null for the server's own shops. */
    public String getShopOwner(String id) {
        return id == null ? null : owners.get(id);
    }

    /** A fresh copy of a bundled template, or null when there is none. */
    public ShopConfig loadShippedShop(String id) {
        // Only ids listed in SHIPPED_SHOPS are looked up on the classpath.
        if (id == null || !SHIPPED_SHOPS.contains(id)) return null;
        try (InputStream in = ShopService.class.getResourceAsStream(SHIPPED_PATH + id + ".json")) {
            if (in == null) return null;
            return normalize(GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), ShopConfig.class), id);
        } catch (IOException | JsonParseException e) {
            LOGGER.warning("Shipped shop " + id + " could not be read: " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates, updates or renames a shop and writes its file. A rename removes the old file.
     *
     * @param oldId the shop's id before the edit, null for a new shop
     * @return false when the id is invalid, belongs to a mod shop, or the file could not be written
     */
    public synchronized boolean replaceShop(String oldId, ShopConfig config) {
        // The shop id has to pass validation before any path is built from it.
        if (config == null || !ShopEditValidator.validShopId(config.id)) return false;
        if (!isEditable(oldId) || !isEditable(config.id)) return false;
        ShopConfig clean = normalize(config.copy(), config.id);
        try {
            Files.createDirectories(shopsDir);
            // The file is written to a temp file and then moved, so an interrupted write leaves
            // the old file whole. The ".json.tmp" name is not matched by reload's "*.json" glob.
            // Where the file system cannot move atomically, the move throws an IOException and the
            // call returns false.
            Path tmp = shopsDir.resolve(clean.id + ".json.tmp");
            Files.writeString(tmp, GSON.toJson(clean), StandardCharsets.UTF_8);
            Files.move(tmp, file(clean.id), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not write shop " + clean.id, e);
            return false;
        }
        // The old file is removed only after the new one is on disk, so a failed write keeps the
        // shop under its old id.
        if (oldId != null && !oldId.equals(clean.id)) {
            shops.remove(oldId);
            deleteFile(oldId);
        }
        // Memory is updated only after a successful write, so it matches the disk.
        shops.put(clean.id, clean);
        return true;
    }

    /** Removes a shop and its file; mod shops are left alone. */
    public synchronized void deleteShop(String id) {
        if (id == null || !isEditable(id)) return;
        shops.remove(id);
        deleteFile(id);
    }

    private Path file(String id) {
        return shopsDir.resolve(id + ".json");
    }

    private void deleteFile(String id) {
        try {
            Files.deleteIfExists(file(id));
        } catch (IOException e) {
            LOGGER.warning("Could not delete the file of shop " + id + ": " + e.getMessage());
        }
    }

    // ── Currencies ───────────────────────────────────────────────

    public void registerCurrency(CurrencyProvider provider) {
        currencies.put(provider.getCurrencyId(), provider);
    }

    /** The currency by id; {@code item:<itemId>} works for every known item. Null if unknown. */
    public CurrencyProvider getCurrency(String id) {
        // Registered providers are checked before the item prefix, so a provider registered under
        // an "item:" id wins.
        if (id == null || id.isBlank()) return null;
        String key = id.trim();
        CurrencyProvider known = currencies.get(key);
        if (known != null || !key.startsWith(ItemCurrencyProvider.PREFIX)) return known;
        String itemId = key.substring(ItemCurrencyProvider.PREFIX.length());
        // Unknown items give null and cache nothing; a known item gets one provider, created on
        // first request.
        if (Item.getAssetMap().getAsset(itemId) == null) return null;
        return currencies.computeIfAbsent(key, k -> new ItemCurrencyProvider(itemId));
    }

    public Iterable<CurrencyProvider> getCurrencies() {
        return new ArrayList<>(currencies.values());
    }

    public CurrencyProvider getBuyCurrency(ShopConfig config) {
        return getCurrency(config.currencyId);
    }

    /** The payout currency: {@code sellCurrencyId}, else the buy currency. */
    public CurrencyProvider getSellCurrency(ShopConfig config) {
        return config.sellCurrencyId != null && !config.sellCurrencyId.isBlank()
                ? getCurrency(config.sellCurrencyId) : getBuyCurrency(config);
    }

    /** Credits a refund; a refund that cannot be applied is logged as owed. */
    public void refundOrLog(Player player, CurrencyProvider currency, int amount, String what) {
        // For an item currency, tryRefund places all pieces or none. A failure is logged with the
        // player's name so it can be paid by hand.
        if (!currency.tryRefund(player, amount)) {
            LOGGER.severe("Refund owed: " + amount + " " + currency.getCurrencyId() + " to "
                    + player.getPlayerRef().getUsername() + " for " + what + " - please refund by hand");
        }
    }

    // ── Player data ──────────────────────────────────────────────

    public ShopPlayerData getOrLoadPlayerData(UUID playerId) {
        // The record is loaded once and then cached. loadPlayerData runs inside computeIfAbsent,
        // so it must not touch the players map.
        return players.computeIfAbsent(playerId, this::loadPlayerData);
    }

    public ShopPlayerData.ShopState getShopState(UUID playerId, String shopId) {
        return getOrLoadPlayerData(playerId).getShopState(shopId);
    }

    private ShopPlayerData loadPlayerData(UUID playerId) {
        // Without storage everything reads as absent, and savePlayerData never writes.
        LoadResult result = storage != null ? storage.loadJsonResult(TABLE, playerId) : LoadResult.absent();
        if (result.isFound()) {
            try {
                ShopPlayerData data = GSON.fromJson(result.json(), ShopPlayerData.class);
                // A stored JSON null also gives null here and falls through to the unreadable
                // path.
                if (data != null) return data;
            } catch (JsonParseException e) {
                LOGGER.warning("Shop data of " + playerId + " is not valid JSON: " + e.getMessage());
            }
        }
        // Only a record that is absent without an error starts fresh and may be saved. A read
        // error, invalid JSON or null data all mark the player unreadable.
        if (!result.isFound() && !result.isError()) return new ShopPlayerData();
        LOGGER.warning("Shop data of " + playerId + " could not be read - kept in memory only");
        unreadable.add(playerId);
        return new ShopPlayerData();
    }

    /** Writes the player's cached shop data, unless it came from an unreadable record. */
    public void savePlayerData(UUID playerId) {
        ShopPlayerData data = players.get(playerId);
        if (data == null || storage == null || unreadable.contains(playerId)) return;
        // The username labels the record; the UUID text is used when the player is not online.
        PlayerRef ref = Universe.get() != null ? Universe.get().getPlayer(playerId) : null;
        try {
            storage.saveJson(TABLE, playerId, GSON.toJson(data),
                    ref != null ? ref.getUsername() : playerId.toString());
        } catch (RuntimeException e) {
            LOGGER.warning("Could not save shop data of " + playerId + ": " + e.getMessage());
        }
    }

    /** Drops the player's data from memory; the next use loads it again. */
    public void clearPlayer(UUID playerId) {
        players.remove(playerId);
        // Nothing is saved here; call savePlayerData first or the cached counters are lost.
        // Clearing the unreadable mark lets the next load try the storage again.
        unreadable.remove(playerId);
    }

    // ── Offers ───────────────────────────────────────────────────

    /**
     * What the player sees: today's rotation for a rotating shop (drawn once a day and
     * kept in the player's data), otherwise every enabled item. Sold-out items are left
     * out when the shop does not show them.
     */
    public List<ShopConfig.ShopItemConfig> getDisplayItems(Player player, ShopConfig config, ShopPlayerData data) {
        UUID playerId = player.getPlayerRef().getUuid();
        ShopPlayerData.ShopState state = data.getShopState(config.id);
        List<ShopConfig.ShopItemConfig> items;
        int size = config.settings.dailyShopSize;
        // A size above 0 makes the shop rotate.
        if (size > 0) {
            List<String> stored = state.getRotation();
            items = DailyRotation.resolve(config, stored);
            // The shop is drawn again when nothing was stored today, or when the stored ids
            // resolve to a different number of items than expectedSize gives for the current
            // config.
            if (stored == null || items.size() != DailyRotation.expectedSize(size, config.items)) {
                items = DailyRotation.generate(config, playerId);
                List<String> ids = new ArrayList<>();
                for (ShopConfig.ShopItemConfig item : items) ids.add(item.itemId);
                state.setRotation(ids);
                // Saved right away, so the player sees the same draw after a restart on the same
                // day.
                savePlayerData(playerId);
            }
        } else {
            items = new ArrayList<>();
            for (ShopConfig.ShopItemConfig item : config.items) {
                // Entries with a blank item id and disabled entries are left out.
                if (item.itemId != null && !item.itemId.isBlank() && item.isEnabled()) items.add(item);
            }
        }
        if (!config.settings.showSoldOut) {
            // Only offers with a limit can sell out. The count is in bundles, the same unit as
            // maxPurchases.
            items.removeIf(i -> i.maxPurchases > 0 && state.getPurchaseCount(i.itemId) >= i.maxPurchases);
        }
        return items;
    }

    /** Today's draw of a rotating shop for a player, without storing it. */
    public List<ShopConfig.ShopItemConfig> previewRotation(ShopConfig config, UUID playerId) {
        return DailyRotation.generate(config, playerId);
    }

    // ── Buying ───────────────────────────────────────────────────

    /**
     * Buys {@code bundles} of an offer: checks, charges, hands out {@code bundles × quantity}
     * pieces and counts the purchase. Command items run through {@link CommandPurchase}
     * and report their end to {@code onCommandDone}.
     */
    public PurchaseResult purchase(Player player, ShopConfig config, ShopConfig.ShopItemConfig item,
                                   int bundles, Consumer<PurchaseResult> onCommandDone) {
        // This only checks that a shop with this id still exists. All later checks use the config
        // as passed.
        if (config == null || getShop(config.id) == null) return PurchaseResult.SHOP_NOT_FOUND;
        if (!config.buyEnabled) return PurchaseResult.BUY_DISABLED;
        // ShopItemConfig does not override equals, so the item must be the very object in this
        // config's list; an item from a copy is refused.
        if (item == null || item.itemId == null || !item.isEnabled() || !config.items.contains(item)) {
            return PurchaseResult.ITEM_NOT_FOUND;
        }
        CurrencyProvider currency = getBuyCurrency(config);
        if (currency == null) return PurchaseResult.CURRENCY_NOT_FOUND;
        PlayerRef playerRef = player.getPlayerRef();
        if (item.permission != null && !item.permission.isBlank() && !playerRef.hasPermission(item.permission)) {
            return PurchaseResult.NO_PERMISSION;
        }
        // Command items and shops without allowBuyMultiple buy one bundle. Otherwise the count is
        // clamped to 1..MAX_BUNDLES, so 0 or a negative value buys one.
        int n = item.isCommand() || !config.settings.allowBuyMultiple ? 1 : Math.max(1, Math.min(ShopModel.MAX_BUNDLES, bundles));
        ShopPlayerData.ShopState state = getShopState(playerRef.getUuid(), config.id);
        // The limit is in bundles and never partly filled. With a maximum of 5, 4 bought and 2
        // asked, 6 > 5 is refused.
        if (item.maxPurchases > 0 && state.getPurchaseCount(item.itemId) + n > item.maxPurchases) {
            return PurchaseResult.PURCHASE_LIMIT_REACHED;
        }
        // Computed as a long so the product cannot wrap. A cost of 2,000,000,000 for 2 bundles
        // gives 4,000,000,000, which is above Integer.MAX_VALUE and is refused.
        long cost = (long) Math.max(0, item.cost) * n;
        if (cost > Integer.MAX_VALUE) return PurchaseResult.INSUFFICIENT_FUNDS;
        int total = (int) cost;
        // A free offer (total 0) skips every currency call, here and at spend.
        if (total > 0 && !currency.canAfford(player, total)) return PurchaseResult.INSUFFICIENT_FUNDS;

        if (item.isCommand()) {
            return CommandPurchase.buy(this, player, config, item, currency, total, onCommandDone);
        }
        // Checked after the command branch, since a command offer needs no real item.
        if (Item.getAssetMap().getAsset(item.itemId) == null) return PurchaseResult.ITEM_NOT_FOUND;
        // For example, 3 bundles × quantity 16 = 48 pieces.
        int pieces = n * Math.max(1, item.quantity);
        // Paying with items may free the space the goods need, so that case is checked after paying.
        boolean payingFreesSpace = currency instanceof ItemCurrencyProvider;
        // With an item currency, the fit is only known after paying; grantItem below reports it
        // and the payment is refunded.
        if (!payingFreesSpace && !ItemUtils.canFit(player, item.itemId, pieces)) return PurchaseResult.INVENTORY_FULL;
        if (total > 0 && !currency.spend(player, total, "shop " + config.id + ": " + item.itemId)) {
            return PurchaseResult.INSUFFICIENT_FUNDS;
        }
        // grantItem places all pieces or none, so on false nothing was handed out.
        if (!ItemUtils.grantItem(player, item.itemId, pieces)) {
            if (total > 0) refundOrLog(player, currency, total, "unplaced purchase of " + item.itemId);
            return PurchaseResult.INVENTORY_FULL;
        }
        // Counted only after the goods arrived, so a failed purchase does not use up the daily
        // limit.
        state.recordPurchase(item.itemId, n);
        savePlayerData(playerRef.getUuid());
        return PurchaseResult.SUCCESS;
    }

    // ── Selling ──────────────────────────────────────────────────

    /**
     * What the shop buys, independent of any player. Per item the first source wins:
     * the item's own sell price, a fixed buy-back row, then {@code sellPricePercent} of
     * the cost per unit. The blacklist and a non-empty whitelist apply to all of them.
     */
    public List<SellOffer> sellOffers(ShopConfig config) {
        Map<String, SellOffer> out = new LinkedHashMap<>();
        Map<String, ShopConfig.SellItemConfig> fixed = new LinkedHashMap<>();
        if (config.sellItems != null) {
            for (ShopConfig.SellItemConfig row : config.sellItems) {
                // The first row per trimmed id wins; rows with a price of 0 or less are ignored
                // entirely.
                if (row != null && row.itemId != null && row.sellPrice > 0) fixed.putIfAbsent(row.itemId.trim(), row);
            }
        }
        for (ShopConfig.ShopItemConfig item : config.items) {
            if (item.isCommand() || !item.isEnabled() || item.itemId == null) continue;
            String id = item.itemId.trim();
            // The first enabled item with an id decides that id; the blacklist and whitelist
            // filter it before any price is looked at.
            if (out.containsKey(id) || !buys(config, id)) continue;
            ShopConfig.SellItemConfig row = fixed.get(id);
            int percent = percentPrice(item, config.sellPricePercent);
            // OWN and PERCENT take the item's maxSells as limit; FIXED takes the row's
            // maxSellsPerDay.
            if (item.sellPrice > 0) out.put(id, new SellOffer(id, SellSource.OWN, item.sellPrice, item.maxSells));
            else if (row != null) out.put(id, new SellOffer(id, SellSource.FIXED, row.sellPrice, row.maxSellsPerDay));
            else if (percent > 0) out.put(id, new SellOffer(id, SellSource.PERCENT, percent, item.maxSells));
            else out.put(id, null); // the first item with this id decides: not bought
        }
        // Rows for items the shop does not sell are bought too, after the sold items, in row
        // order.
        for (ShopConfig.SellItemConfig row : fixed.values()) {
            String id = row.itemId.trim();
            if (!out.containsKey(id) && buys(config, id)) {
                out.put(id, new SellOffer(id, SellSource.FIXED, row.sellPrice, row.maxSellsPerDay));
            }
        }
        List<SellOffer> offers = new ArrayList<>();
        for (SellOffer o : out.values()) if (o != null) offers.add(o);
        return offers;
    }

    private static boolean buys(ShopConfig config, String itemId) {
        // Both lists are matched against the trimmed id, exact case.
        if (config.sellBlacklist != null && config.sellBlacklist.contains(itemId)) return false;
        return config.sellWhitelist == null || config.sellWhitelist.isEmpty() || config.sellWhitelist.contains(itemId);
    }

    /**
     * {@code percent} of the cost per unit, rounded down; 1 when that is below 1 but the
     * cost covers a unit; 0 (not bought) for no percentage or a cost below one per unit.
     */
    private static int percentPrice(ShopConfig.ShopItemConfig item, int percent) {
        if (percent <= 0) return 0;
        int units = Math.max(1, item.quantity);
        long cost = Math.max(0, item.cost);
        // In long arithmetic, so cost × percent cannot overflow. Cost 30 for 4 units at 50% gives
        // 1500 / 400 = 3. Cost 5 for 4 units at 10% gives 0, but 5 ≥ 4, so the price is 1. Cost 3
        // for 4 units gives 0, so the item is not bought.
        long per = cost * percent / (100L * units);
        return per >= 1 ? (int) Math.min(Integer.MAX_VALUE, per) : (cost >= units ? 1 : 0);
    }

    private SellOffer sellOffer(ShopConfig config, String itemId) {
        // Builds the whole offer list on every lookup.
        for (SellOffer o : sellOffers(config)) if (o.itemId().equals(itemId)) return o;
        return null;
    }

    /** Every item the shop buys, with the plain pieces the player carries. */
    public List<SellableItem> getSellableItems(Player player, ShopConfig config) {
        List<SellableItem> out = new ArrayList<>();
        for (SellOffer o : sellOffers(config)) {
            out.add(new SellableItem(o.itemId(), ItemUtils.countItem(player, o.itemId()), o.price()));
        }
        return out;
    }

    /** Items the player carries that the shop does not buy (its payout item aside). */
    public List<String> getUnsellableHeld(Player player, ShopConfig config) {
        List<String> bought = new ArrayList<>();
        for (SellOffer o : sellOffers(config)) bought.add(o.itemId());
        CurrencyProvider payout = getSellCurrency(config);
        // The payout item itself is not listed, so the money a player carries is not shown as
        // unsellable.
        String money = payout instanceof ItemCurrencyProvider ? payout.getIconItemId() : null;
        List<String> out = new ArrayList<>();
        for (String id : ItemUtils.carriedItemIds(player)) {
            if (!bought.contains(id) && !id.equals(money)) out.add(id);
        }
        return out;
    }

    /** The daily sell limit of an item in pieces, 0 for none. */
    public int getMaxSells(ShopConfig config, String itemId) {
        SellOffer o = sellOffer(config, itemId);
        // A negative limit reads as none.
        return o != null ? Math.max(0, o.limit()) : 0;
    }

    /** Sells {@code amount} plain pieces: takes them, pays out and counts the sale. */
    public SellResult sell(Player player, ShopConfig config, String itemId, int amount) {
        if (config == null || getShop(config.id) == null) return SellResult.SHOP_NOT_FOUND;
        if (!config.sellEnabled) return SellResult.SELL_DISABLED;
        CurrencyProvider currency = getSellCurrency(config);
        if (currency == null) return SellResult.CURRENCY_NOT_FOUND;
        SellOffer offer = sellOffer(config, itemId);
        if (offer == null) return SellResult.ITEM_NOT_SELLABLE;
        // Only plain pieces count, so a player holding only worn or modified pieces cannot sell
        // them.
        if (amount <= 0 || ItemUtils.countItem(player, itemId) < amount) return SellResult.ITEM_NOT_FOUND;
        UUID playerId = player.getPlayerRef().getUuid();
        ShopPlayerData.ShopState state = getShopState(playerId, config.id);
        // Unlike purchases, the sell limit counts pieces, not bundles.
        if (offer.limit() > 0 && state.getSellCount(itemId) + amount > offer.limit()) {
            return SellResult.SELL_LIMIT_REACHED;
        }
        // Price 100 × 30,000,000 pieces = 3,000,000,000, which is above Integer.MAX_VALUE, so the
        // sale is refused before anything moves.
        long payout = (long) offer.price() * amount;
        if (payout > Integer.MAX_VALUE) return SellResult.PAYOUT_FAILED;
        // The items are taken before paying; if removal fails, nothing has changed.
        if (!ItemUtils.removeItem(player, itemId, amount)) return SellResult.ITEM_NOT_FOUND;
        // tryRefund pays all or nothing, so a false result means no money arrived.
        if (!currency.tryRefund(player, (int) payout)) {
            // The payout did not arrive: the pieces go back.
            if (!ItemUtils.grantItem(player, itemId, amount)) {
                LOGGER.severe("Sale of " + amount + " " + itemId + " by " + playerId
                        + " failed and the pieces could not be returned");
            }
            return SellResult.PAYOUT_FAILED;
        }
        // Counted only after a complete sale.
        state.recordSell(itemId, amount);
        savePlayerData(playerId);
        return SellResult.SUCCESS;
    }

    // ── Opening ──────────────────────────────────────────────────

    /** Opens a shop on its buy side; see {@link #openShop(Player, PlayerRef, Ref, Store, String, String, ShopPage.Mode)}. */
    public void openShop(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                         String shopId, String citizenId) {
        openShop(player, playerRef, ref, store, shopId, citizenId, ShopPage.Mode.BUY);
    }

    /**
     * Opens a shop window, after the shop gate ({@link ShopAccess}), the shop's own
     * permission and its {@code openVia}: without a citizen the shop is opened by command.
     * A refusal is told in chat, and the citizen resumes moving.
     */
    public void openShop(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                         String shopId, String citizenId, ShopPage.Mode mode) {
        ShopConfig config = getShop(shopId);
        String refusal = null;
        if (config == null) {
            refusal = "shop.error.not_found";
        } else if (!ShopAccess.decide(playerRef.hasPermission(ShopAccess.USE_NODE, true),
                playerRef.hasPermission(ShopAccess.USE_NODE, false),
                playerRef.hasPermission(ShopAccess.LEGACY_USE_NODE, true))
                || (config.permission != null && !config.permission.isBlank()
                    && !playerRef.hasPermission(config.permission))) {
            refusal = "shop.error.no_permission";
        } else if ("npc".equalsIgnoreCase(config.openVia) && citizenId == null) {
            refusal = "shop.error.npc_only";
        } else if ("command".equalsIgnoreCase(config.openVia) && citizenId != null) {
            refusal = "shop.error.command_only";
        }
        if (refusal != null) {
            // Copied into an effectively final local for the lambda.
            String key = refusal;
            I18nContext.run(playerRef, () ->
                    playerRef.sendMessage(Message.raw(ShopText.t(key, shopId)).color("#F18DA0")));
            // The citizen is told to resume moving only when no window opens.
            if (citizenId != null && CitizenService.getInstance() != null) {
                CitizenService.getInstance().resumeMovement(citizenId);
            }
            return;
        }
        ShopPlayerData data = getOrLoadPlayerData(playerRef.getUuid());
        // The page gets the buy currency even when it opens on the sell side.
        ShopPage page = new ShopPage(this, config, getBuyCurrency(config), player, playerRef,
                getDisplayItems(player, config, data), data, citizenId, mode);
        player.getPageManager().openCustomPage(ref, store, page);
    }
}
