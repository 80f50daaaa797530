package com.dorrilio.core;

import java.util.Arrays;

/**
 * FPS estimator fed once per frame through onFrame(). It keeps one-second
 * buckets for live/stability reads and a per-probe scoring window with the
 * frame times, the worst frame and a 10 Hz FPS timeline.
 */
public final class FrameTimer {

    /**
     * A measured window: the average FPS plus the 1% low derived from the
     * 99th-percentile frame time inside the window.
     */
    public record Measurement(float avgFps, float low1Fps, int frames) {}

    private static final int MAX_BUCKETS = 30;

    // ---- per-frame + per-second ----
    private long lastFrame;
    private long bucketStart;
    private int bucketFrames;
    private final float[] buckets = new float[MAX_BUCKETS];
    private int bucketCount;
    private int bucketHead;
    private long bucketSeq;

    public void onFrame() {
        long t = System.nanoTime();
        // Frame intervals only count once a previous frame time exists, so the first frame after
        // reset() contributes nothing.
        if (lastFrame != 0 && windowActive) {
            float ms = (t - lastFrame) / 1_000_000f;
            windowFrames++;
            windowLastFrame = t;
            if (ms > windowMaxMs) {
                windowMaxMs = ms;
            }
            // Frame times beyond 40000 are dropped from the percentile, but they are still counted
            // in windowFrames and the max.
            if (windowMsCount < windowMs.length) {
                windowMs[windowMsCount++] = ms;
            }
            // 10 Hz timeline slots for the graph
            slotFrames++;
            long slotElapsed = t - slotStart;
            // Slot FPS is frames over actual elapsed time. For example, 6 frames in 102 ms gives
            // about 58.8. Slots past 1200 (two minutes) are dropped.
            if (slotElapsed >= 100_000_000L) {
                if (slotCount < slots.length) {
                    slots[slotCount++] = slotFrames * 1e9f / slotElapsed;
                }
                slotStart = t;
                slotFrames = 0;
            }
        }
        lastFrame = t;

        // After reset the first frame only anchors the bucket, so a partial interval from before
        // the reset is never counted.
        if (bucketStart == 0) {
            bucketStart = t;
            bucketFrames = 0;
            return;
        }
        bucketFrames++;
        long elapsed = t - bucketStart;
        if (elapsed >= 1_000_000_000L) {
            // The ring keeps the newest 30 seconds. bucketSeq grows without bound so callers can
            // detect a new bucket even when the ring is full.
            buckets[bucketHead] = bucketFrames * 1e9f / elapsed;
            bucketHead = (bucketHead + 1) % buckets.length;
            if (bucketCount < buckets.length) {
                bucketCount++;
            }
            bucketSeq++;
            bucketStart = t;
            bucketFrames = 0;
        }
    }

    /**
     * Window arrays and bucketSeq are left untouched. Closing the window stops sampling, and
     * LiveController relies on the sequence staying monotonic.
     */
    public void reset() {
        lastFrame = 0;
        bucketStart = 0;
        bucketFrames = 0;
        bucketCount = 0;
        bucketHead = 0;
        windowActive = false;
    }

    public long bucketSeq() {
        return bucketSeq;
    }

    public int bucketCount() {
        return bucketCount;
    }

    /** Average FPS over the last {@code n} one-second buckets. */
    public float recentFps(int n) {
        n = Math.min(n, bucketCount);
        if (n <= 0) {
            return -1f;
        }
        float sum = 0;
        for (int i = 0; i < n; i++) {
            sum += buckets[(bucketHead - 1 - i + buckets.length) % buckets.length];
        }
        return sum / n;
    }

    public boolean isStable(int n, float tolerance) {
        if (bucketCount < n) {
            return false;
        }
        float min = Float.MAX_VALUE;
        float max = 0;
        for (int i = 0; i < n; i++) {
            float v = buckets[(bucketHead - 1 - i + buckets.length) % buckets.length];
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // min > 0 rejects empty buckets. With a tolerance of 0.10, buckets of 60 and 66 are
        // stable, but 60 and 67 are not.
        return min > 0 && max <= min * (1 + tolerance);
    }

    // ---- per-probe scoring window ----
    private boolean windowActive;
    private long windowStart;
    private long windowLastFrame;
    private int windowFrames;
    private float windowMaxMs;
    private final float[] windowMs = new float[40000];
    private int windowMsCount;

    // 10 Hz FPS slots of the current/last window — drawn as the stutter graph.
    private final float[] slots = new float[1200]; // 2 min @10 Hz
    private int slotCount;
    private long slotStart;
    private int slotFrames;

    public void startWindow() {
        windowActive = true;
        windowStart = System.nanoTime();
        windowLastFrame = windowStart;
        windowFrames = 0;
        windowMaxMs = 0;
        windowMsCount = 0;
        slotCount = 0;
        slotStart = windowStart;
        slotFrames = 0;
    }

    public float[] windowTimeline() {
        return Arrays.copyOf(slots, slotCount);
    }

    public boolean windowActive() {
        return windowActive;
    }

    /** Worst frame interval seen in the current window, ms (spike detector). */
    public float windowMaxMs() {
        return windowMaxMs;
    }

    public Measurement endWindow() {
        windowActive = false;
        // Duration runs to the last frame seen, not to the current time, so idle time after the
        // last frame does not lower the average. With no frames the average is 0.
        double sec = (windowLastFrame - windowStart) / 1e9;
        float avg = sec > 0 ? (float) (windowFrames / sec) : 0f;
        float low = avg;
        // With 20 or fewer frame times the low just equals the average. Example: 400 samples give
        // idx 396, the fifth-worst frame; at 25 ms that is a low of 40 FPS.
        if (windowMsCount > 20) {
            float[] sorted = Arrays.copyOf(windowMs, windowMsCount);
            Arrays.sort(sorted); // ascending frame times: worst last
            int idx = Math.min(sorted.length - 1, (int) (sorted.length * 0.99));
            float p99ms = sorted[idx]; // the 99th-percentile frame time
            if (p99ms > 0) {
                low = 1000f / p99ms; // the "1% low" readout
            }
        }
        return new Measurement(avg, low, windowFrames);
    }
}
