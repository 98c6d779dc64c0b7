/*
 * Checks NameMatch.find against candidates that carry a name, an online flag and a last-seen
 * value. It covers trimmed, case-insensitive exact and unique-prefix matches, ambiguity when
 * several names share a prefix, tie-breaks among accounts with the same name, and typo suggestions
 * when nothing matches.
 */
package com.draterel.core.kronen;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NameMatchTest {

    /**
     * A fresh random id per candidate, so two candidates with equal names stay distinct accounts.
     */
    private static NameMatch.Candidate c(String name, boolean online, long seen) {
        return new NameMatch.Candidate(UUID.randomUUID(), name, online, seen);
    }

    private final NameMatch.Candidate bea = c("Bea", false, 100);
    private final NameMatch.Candidate ben = c("Benedikt", true, 50);
    private final NameMatch.Candidate alex = c("Alex", true, 10);
    private final List<NameMatch.Candidate> all = List.of(bea, ben, alex);

    @Test
    void exactAndUniquePrefixMatchWithoutRegardToCase() {
        assertEquals(bea, NameMatch.find(" bEA ", all).match());
        assertEquals(ben, NameMatch.find("bened", all).match());
        assertEquals(alex, NameMatch.find("al", all).match());
    }

    @Test
    void severalNamesStartingAlikeAreAmbiguous() {
        NameMatch.Result r = NameMatch.find("Be", all);
        assertTrue(r.ambiguous());
        assertNull(r.match());
    }

    @Test
    void accountsUnderTheSameNamePreferOnlineThenTheLatestSighting() {
        NameMatch.Candidate oldBea = c("Bea", false, 5);
        NameMatch.Candidate onlineBea = c("bea", true, 1);
        // Online beats offline even at last-seen 1. Between the offline ones, 100 beats 5. Two
        // offline ones with the same name and the same 100 are ambiguous.
        assertEquals(onlineBea, NameMatch.find("Bea", List.of(oldBea, bea, onlineBea)).match());
        assertEquals(bea, NameMatch.find("Bea", List.of(oldBea, bea)).match());
        assertTrue(NameMatch.find("Bea", List.of(bea, c("Bea", false, 100))).ambiguous());
    }

    @Test
    void noMatchSuggestsTheClosestNameWithinAFewTypos() {
        // One swapped letter still suggests Bea, while "Zed" and "Bxyz" are too far from every
        // name to suggest anything.
        NameMatch.Result swapped = NameMatch.find("Bae", all);
        assertNull(swapped.match());
        assertEquals(bea, swapped.suggestion());
        assertEquals(ben, NameMatch.find("Benedickt", all).suggestion());
        assertNull(NameMatch.find("Zed", all).suggestion());
        assertNull(NameMatch.find("Bxyz", all).suggestion());
    }
}
