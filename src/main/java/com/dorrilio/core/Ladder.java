/*
 * Turns per-lever candidate lists into an ordered list of QualityConfig steps that callers read by
 * index. build() sizes the ladder from the extra entries of all lists and moves every lever by the
 * same fraction at each step, so all levers go from their first entry toward their last together.
 * A step equal to the one before it is dropped. get() clamps out-of-range indices to the nearest
 * end.
 */
package com.dorrilio.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the ordered quality sequence that the search walks. The user gives
 * independent candidate lists per "lever" (render distance, detail, shaders,
 * shadows, effects, DH distance, DH quality); each list is spread across the
 * steps by interpolation, and consecutive duplicate steps are dropped.
 */
public final class Ladder {

    private final List<QualityConfig> steps;

    private Ladder(List<QualityConfig> steps) {
        this.steps = steps;
    }

    public int size() {
        return steps.size();
    }

    public QualityConfig get(int index) {
        // Any index is clamped to the ends, so -1 reads step 0. The caller gets the result of
        // copy() rather than the stored step itself.
        int i = Math.max(0, Math.min(steps.size() - 1, index));
        return steps.get(i).copy();
    }

    public int maxRenderDistance() {
        // The result starts at 2, so it is never below 2, even when every step has a smaller
        // render distance.
        int m = 2;
        for (QualityConfig c : steps) {
            m = Math.max(m, c.renderDistance);
        }
        return m;
    }

    public static final class Spec {
        public int[] rd = {12};
        public int[] detail = {0, 1, 2, 3, 4, 5};
        public int[] shader = new int[0];
        public int[] shadow = new int[0];
        public int[] fx = new int[0];      // effects level ids
        public int[] dhDist = new int[0];
        public int[] dhQual = new int[0];
        public boolean allowFabulous = false;

        public Spec copy() {
            Spec s = new Spec();
            s.rd = rd.clone();
            s.detail = detail.clone();
            s.shader = shader.clone();
            s.shadow = shadow.clone();
            s.fx = fx.clone();
            s.dhDist = dhDist.clone();
            s.dhQual = dhQual.clone();
            s.allowFabulous = allowFabulous;
            return s;
        }
    }

    public static Ladder build(Spec spec) {
        int[][] lists = {spec.rd, spec.detail, spec.shader, spec.shadow, spec.fx, spec.dhDist, spec.dhQual};
        // Each list with more than one entry adds length minus one steps. With the defaults (rd
        // {12}, detail of 6 entries), n = 1 + 5 = 6, and a 3-entry shader list would raise it to
        // 8.
        int n = 1;
        for (int[] l : lists) {
            if (l.length > 1) {
                n += l.length - 1;
            }
        }
        List<QualityConfig> out = new ArrayList<>();
        for (int s = 0; s < n; s++) {
            // f runs from 0 at the first step to 1 at the last. A single-step ladder uses 1.0, so
            // it takes the last entry of every list.
            double f = n == 1 ? 1.0 : s / (double) (n - 1);
            QualityConfig c = new QualityConfig();
            c.renderDistance = pick(spec.rd, f, 12);
            QualityConfig.applyDetail(c, pick(spec.detail, f, 3), spec.allowFabulous);
            c.shaderProfile = pick(spec.shader, f, -1);
            c.shadowLevel = pick(spec.shadow, f, -1);
            c.effectsLevel = pick(spec.fx, f, -1);
            c.dhDistance = pick(spec.dhDist, f, -1);
            c.dhQuality = pick(spec.dhQual, f, -1);
            // Only neighbours are compared, using QualityConfig.equals. Equal configs that are not
            // next to each other both stay.
            if (out.isEmpty() || !out.get(out.size() - 1).equals(c)) {
                out.add(c);
            }
        }
        return new Ladder(out);
    }

    private static int pick(int[] list, double f, int vanilla) {
        if (list.length == 0) {
            return vanilla;
        }
        // With n = 8 and a 6-entry detail list, step 3 gives f = 3/7 ≈ 0.43, times 5 ≈ 2.14, which
        // rounds to index 2.
        int i = (int) Math.round(f * (list.length - 1));
        return list[Math.max(0, Math.min(list.length - 1, i))];
    }
}
