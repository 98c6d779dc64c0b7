/*
 * Checks ShopService.sellOffers, which turns a shop config into the list of items a shop buys
 * back. Each item can take its own sell price, a fixed sell row or a percentage of its cost. Items
 * then pass through the whitelist and blacklist. The config is built from JSON with Gson and
 * changed in place for the second check.
 */
package com.draterel.core.shop;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** What a shop buys and at which price: own price, then a fixed row, then the percentage; the lists filter. */
class ShopRulesTest {

    @TempDir
    Path folder;

    private static ShopConfig config(String json) {
        return new Gson().fromJson(json, ShopConfig.class);
    }

    @Test
    void sellOffersFollowTheirPrecedenceAndTheLists() {
        ShopService service = new ShopService(folder, null);
        // A's own 4 wins over its fixed row of 9 and keeps its own maxSells of 2. B has no own
        // price, so its fixed 7 applies with the row's daily limit of 3. C has neither and falls
        // to the percentage: 50 % of 30 is 15 for 3 pieces, so 5 each. H is sold only through its
        // fixed row.
        ShopConfig c = config("{\"sellPricePercent\":50,\"items\":["
                + "{\"itemId\":\"A\",\"cost\":8,\"sellPrice\":4,\"maxSells\":2},"
                + "{\"itemId\":\"B\",\"cost\":8},"
                + "{\"itemId\":\"C\",\"cost\":30,\"quantity\":3},"
                + "{\"itemId\":\"D\",\"cost\":1,\"quantity\":5},"
                + "{\"itemId\":\"E\",\"cost\":8,\"sellPrice\":2},"
                + "{\"itemId\":\"F\",\"cost\":8,\"sellPrice\":9,\"enabled\":false},"
                + "{\"itemId\":\"G\",\"cost\":8,\"command\":\"say hi\"}],"
                + "\"sellItems\":[{\"itemId\":\"A\",\"sellPrice\":9},{\"itemId\":\"B\",\"sellPrice\":7,\"maxSellsPerDay\":3},"
                + "{\"itemId\":\"H\",\"sellPrice\":1}],"
                + "\"sellBlacklist\":[\"E\"]}");
        // D pays less than 1 per piece, E is blacklisted, F is switched off, G is a service.
        assertEquals(List.of(
                new ShopService.SellOffer("A", ShopService.SellSource.OWN, 4, 2),
                new ShopService.SellOffer("B", ShopService.SellSource.FIXED, 7, 3),
                new ShopService.SellOffer("C", ShopService.SellSource.PERCENT, 5, 0),
                new ShopService.SellOffer("H", ShopService.SellSource.FIXED, 1, 0)), service.sellOffers(c));
        // B's limit comes from its fixed row's maxSellsPerDay.
        assertEquals(3, service.getMaxSells(c, "B"));

        // E is whitelisted but still blacklisted and stays out. A and H are not on the whitelist,
        // and C is also shut out by the percentage dropping to 0.
        c.sellWhitelist = List.of("B", "E");
        c.sellPricePercent = 0;
        assertEquals(List.of(new ShopService.SellOffer("B", ShopService.SellSource.FIXED, 7, 3)), service.sellOffers(c));
        service.shutdown();
    }
}
