package com.dorrilio.core;

import java.util.List;

/**
 * Live governor. Walks a precomputed level list (index 0 = the starting
 * config): steps down when FPS stays below the target and back up after
 * sustained headroom. Cooldowns after each change and a growing wait after
 * step-ups that didn't hold keep it from thrashing.
 */
public final class LiveController {

    private static final int BASE_UP_WAIT = 15;

    private final SettingsApplier applier;
    private final FrameTimer timer;

    private List<QualityConfig> levels = List.of();
    private boolean running;
    private int depth;
    private int below;
    private int above;
    private long cooldownUntil;
    private long lastUpAt;
    private long lastDownAt;
    private int upWait = BASE_UP_WAIT;
    private long lastSeq = -1;

    public LiveController(SettingsApplier applier, FrameTimer timer) {
        this.applier = applier;
        this.timer = timer;
    }

    public void start(List<QualityConfig> levels) {
        this.levels = List.copyOf(levels);
        this.running = true;
        this.depth = 0;
        this.below = 0;
        this.above = 0;
        this.upWait = BASE_UP_WAIT;
        // Nothing reacts for the first 8 s, while the starting config settles.
        this.cooldownUntil = System.currentTimeMillis() + 8_000; // startup grace
        this.lastSeq = -1;
    }

    public void stop() {
        running = false;
    }

    /** Stop and snap back to the first level if a lower one is applied. */
    public void stopAndRestore() {
        if (running && depth > 0 && !levels.isEmpty()) {
            applier.apply(levels.get(0));
        }
        running = false;
        depth = 0;
    }

    public boolean running() {
        return running;
    }

    public int depth() {
        return depth;
    }

    public int maxDepth() {
        return Math.max(0, levels.size() - 1);
    }

    public void tick(boolean paused, int target, boolean locked) {
        if (!running || levels.size() <= 1) {
            return;
        }
        if (paused) {
            below = 0;
            above = 0;
            return;
        }
        long seq = timer.bucketSeq();
        // Only new buckets count, so below and above count seconds rather than ticks.
        if (seq == lastSeq) {
            return; // react only to a new one-second bucket
        }
        lastSeq = seq;
        long now = System.currentTimeMillis();
        if (now < cooldownUntil) {
            return;
        }
        float fps = timer.recentFps(2);
        if (fps <= 0) {
            return;
        }

        // A step down needs three straight seconds under 90% of target; a step up needs upWait
        // seconds at or above the recovery line.
        if (fps < target * 0.90f) {
            below++;
            above = 0;
            if (below >= 3 && depth < levels.size() - 1) {
                // A drop within 20 s of a climb doubles the wait to climb again: 15, 30, 60, 120,
                // then capped at 240.
                if (now - lastUpAt < 20_000) {
                    upWait = Math.min(upWait * 2, 240); // that step up was a mistake
                }
                depth++;
                apply(now);
                lastDownAt = now;
            }
        } else {
            // Headroom: climb step by step toward (but not past) the first level.
            boolean recover = fps >= target * (locked ? 0.97f : 1.15f);
            if (recover) {
                above++;
                below = 0;
                if (now - lastDownAt > 180_000) {
                    upWait = BASE_UP_WAIT; // no recent step down: reset the wait
                }
                if (depth > 0 && above >= upWait) {
                    depth--;
                    apply(now);
                    lastUpAt = now;
                }
            } else {
                // Only below resets here, so accumulated headroom seconds survive a borderline
                // second.
                below = 0; // borderline: hold
            }
        }
    }

    private void apply(long now) {
        SettingsApplier.ApplyResult r = applier.apply(levels.get(depth));
        timer.reset();
        below = 0;
        above = 0;
        // lastSeq -1 plus the timer reset makes the next bucket fresh. The cooldown is longer
        // after a shader reload.
        lastSeq = -1;
        cooldownUntil = now + (r.shaderReloaded() ? 30_000 : 6_000);
    }
}
