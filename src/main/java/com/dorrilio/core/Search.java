package com.dorrilio.core;

/**
 * Bracket search over positions 0..size−1: maintains the proven-good lower
 * bracket end {@code lo} (default −1) and the proven-bad upper bracket end
 * {@code hi} (default size); the open interval {@code (lo, hi)} holds the
 * unresolved answer. Each {@link #report} at the median halves it.
 */
public final class Search {

    private final int size;
    private int lo = -1; // proven-good positions ≤ lo
    private int hi;      // proven-bad positions ≥ hi

    public Search(int size) {
        this.size = size;
        this.hi = size;
    }

    /** Clamped first guess. */
    public int first(int guess) {
        // Size 0 yields 0 here even though no valid position exists.
        return Math.max(0, Math.min(size - 1, guess));
    }

    /** Feed one verdict for a tried position. */
    public void report(int pos, boolean good) {
        // Verdicts only ever narrow the bracket. A stale or inconsistent report cannot widen it
        // again.
        if (good) lo = Math.max(lo, pos);
        else hi = Math.min(hi, pos);
    }

    public boolean done() {
        return hi - lo <= 1;
    }

    /** The median of the open interval; only valid while !done(). */
    public int next() {
        // Half the width is added to lo, not (lo+hi)/2, which stays within int range. With lo=−1
        // and hi=10 this gives 4.
        return lo + (hi - lo) / 2;
    }

    /** Best known good position (−1 = none proven good yet). */
    public int best() {
        return lo;
    }

    /** Upper bound on trials still needed. */
    public int remainingEstimate() {
        // Each trial at least halves the w unresolved positions. For example, w=10 needs 4 trials:
        // 10→5→2→1→0.
        int w = hi - lo - 1, k = 0;
        while (w > 0) { w /= 2; k++; }
        return k;
    }
}
