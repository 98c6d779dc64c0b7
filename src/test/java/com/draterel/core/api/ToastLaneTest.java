package com.draterel.core.api;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The row rules the Kronen toasts and other mods' toasts share. */
class ToastLaneTest {

    @Test
    void rowsStackHoldForTheirDurationPlusGraceAndFreeGapsAreReused() {
        ToastLane lane = new ToastLane();
        UUID ann = UUID.randomUUID();
        // Rows start at 68 and each 40-high claim stacks below the last, so they land at 68, 108
        // and 148.
        assertEquals(68, lane.claim(ann, "kronen", 40, 6000, 0));
        assertEquals(108, lane.claim(ann, "quests", 40, 1000, 0));
        assertEquals(148, lane.claim(ann, "events", 40, 9000, 0));
        // A new claim by the same owner replaces its row instead of stacking a second one.
        assertEquals(108, lane.claim(ann, "quests", 40, 1000, 10));
        // The quests row has run out by 7999 and its gap is reused; the first row is held
        // 6 s + 2 s grace: still taken at 7999, free at 8000.
        assertEquals(108, lane.claim(ann, "shop", 40, 100, 7999));
        lane.release(ann, "shop");
        // The lowest free row wins. At 8000 the kronen row, held 6000 + 2000, is free again.
        assertEquals(68, lane.claim(ann, "shop", 40, 100, 8000));
        // Another player has rows of their own.
        assertEquals(68, lane.claim(UUID.randomUUID(), "kronen", 40, 6000, 0));
    }
}
