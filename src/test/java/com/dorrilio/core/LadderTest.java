/*
 * Builds Ladders from Ladder.Spec value lists and checks the rungs: cheapest first, no two
 * neighbours equal, each no lighter than the one before, and get clamping its index and handing
 * out copies. The first test sets render-distance and shadow lists and allows fabulous graphics;
 * the second gives a single entry per list.
 */
package com.dorrilio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 13: the ladder of setups the calibration walks, cheapest first. */
class LadderTest {

    @Test
    void leversAdvanceTogetherFromCheapestToHeaviest() {
        Ladder.Spec spec = new Ladder.Spec();
        spec.rd = new int[] {8, 12, 16};
        spec.shadow = new int[] {0, 1, 2};
        spec.allowFabulous = true;
        Ladder l = Ladder.build(spec);
        // 10 steps; levers advance together, so equal neighbours collapse to 6 rungs
        assertEquals(6, l.size());
        // The first rung takes the first entry of each list and detail 0; the last takes the last
        // entries, detail 5 and fabulous graphics (2).
        QualityConfig lo = l.get(0), hi = l.get(l.size() - 1);
        assertEquals(8, lo.renderDistance);
        assertEquals(0, lo.detail);
        assertEquals(0, lo.shadowLevel);
        assertEquals(16, hi.renderDistance);
        assertEquals(5, hi.detail);
        assertEquals(2, hi.graphics, "fabulous allowed on the top rung");
        assertEquals(2, hi.shadowLevel);
        assertEquals(-1, hi.shaderProfile, "levers without a list stay untouched");
        assertEquals(16, l.maxRenderDistance());
        for (int i = 1; i < l.size(); i++) {
            QualityConfig a = l.get(i - 1), b = l.get(i);
            assertNotEquals(a, b);
            assertTrue(a.renderDistance <= b.renderDistance && a.detail <= b.detail
                    && a.shadowLevel <= b.shadowLevel, "rung " + i + " is not heavier");
        }
        // out-of-range indices clamp, and rungs handed out are copies
        assertEquals(lo, l.get(-4));
        assertEquals(hi, l.get(99));
        // Changing a returned rung must not reach the ladder, so the next get still shows 8.
        l.get(0).renderDistance = 32;
        assertEquals(8, l.get(0).renderDistance);
    }

    @Test
    void singleRungUsesTheOnlyEntries() {
        Ladder.Spec spec = new Ladder.Spec();
        spec.rd = new int[] {10};
        spec.detail = new int[] {4};
        // With one entry per list the ladder has no steps to spread, and the single rung takes
        // each entry as given.
        spec.dhDist = new int[] {256};
        Ladder l = Ladder.build(spec);
        assertEquals(1, l.size());
        assertEquals(10, l.get(0).renderDistance);
        assertEquals(4, l.get(0).detail);
        assertEquals(256, l.get(0).dhDistance);
    }
}
