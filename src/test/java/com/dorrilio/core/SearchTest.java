/*
 * Exercises Search, the bracket search over ladder indices: first clamps a starting guess, report
 * records a rung's pass or fail, next proposes the following probe, and done, best and
 * remainingEstimate expose the state. The exhaustive test tries every size 1 to 12, every highest
 * passing rung (-1 meaning none) and guesses beyond both ends.
 */
package com.dorrilio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 13: the calibration's bracket search over the ladder. */
class SearchTest {

    @Test
    void findsHighestPassingRungFromAnyGuessWithinItsEstimate() {
        for (int size = 1; size <= 12; size++) {
            // pass = -1 means no rung passes, so best must end at -1.
            for (int pass = -1; pass < size; pass++) {
                for (int guess = -2; guess <= size + 1; guess++) {
                    Search s = new Search(size);
                    int pos = s.first(guess);
                    assertTrue(pos >= 0 && pos < size, "first guess clamped");
                    s.report(pos, pos <= pass);
                    int left = s.remainingEstimate(), trials = 0;
                    while (!s.done()) {
                        pos = s.next();
                        assertTrue(pos > s.best() && pos < size, "probes stay inside the bracket");
                        s.report(pos, pos <= pass);
                        trials++;
                    }
                    String at = "size " + size + " pass " + pass + " guess " + guess;
                    assertEquals(pass, s.best(), at);
                    // Trials after the first report may not exceed the estimate taken right after
                    // it.
                    assertTrue(trials <= left, at + ": " + trials + " trials, estimate " + left);
                    assertEquals(0, s.remainingEstimate(), at);
                }
            }
        }
    }

    @Test
    void staleVerdictsNeverWidenTheBracket() {
        Search s = new Search(10);
        // Verdicts at 2 (pass) and 9 (fail) fall outside the bracket (6, 8) set by the first two,
        // so they must not change it; only 7 is left to try.
        s.report(6, true);
        s.report(8, false);
        s.report(2, true);
        s.report(9, false);
        assertEquals(6, s.best());
        assertFalse(s.done());
        assertEquals(7, s.next());
        assertEquals(1, s.remainingEstimate());
    }
}
