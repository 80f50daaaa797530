/*
 * Drives a FrameTimer with real sleeps between onFrame calls and checks its two views: a
 * measurement window opened by startWindow and closed by endWindow, and the rolling one-second
 * buckets behind recentFps, isStable and bucketCount. Timing comes from Thread.sleep and
 * System.nanoTime, so most checks are ranges rather than exact values. The helper seconds emits
 * frames until bucketSeq has risen by the asked count, which ties each loop to closed buckets
 * rather than to a guessed elapsed time.
 */
package com.dorrilio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 13, 14, 7: the FPS measurement behind every probe, the live steps and the results graph. */
class FrameTimerTest {

    /** Frames with this sleep between them until n more one-second buckets closed. */
    private static void seconds(FrameTimer t, long ms, int n) throws InterruptedException {
        // The target is fixed from the current sequence, so the loop counts buckets closed from
        // now on, whatever was closed before.
        long end = t.bucketSeq() + n;
        while (t.bucketSeq() < end) {
            Thread.sleep(ms);
            t.onFrame();
        }
    }

    @Test
    void windowAveragesFramesAndTakesTheLowFromThe99thPercentile() throws Exception {
        FrameTimer t = new FrameTimer();
        t.startWindow();
        long start = System.nanoTime();
        for (int i = 0; i <= 200; i++) {
            // Only i = 25, 75, 125 and 175 sleep 40 ms, so 4 of the 200 intervals are slow and the
            // rest last about 1 ms.
            Thread.sleep(i % 50 == 25 ? 40 : 1);
            t.onFrame();
        }
        double sec = (System.nanoTime() - start) / 1e9;
        FrameTimer.Measurement m = t.endWindow();
        assertEquals(200, m.frames(), "the first frame only anchors the interval");
        assertEquals(200 / sec, m.avgFps(), 200 / sec * 0.1);
        // Four slow frames are 2% of 200, so the 99th-percentile low falls on a frame of at least
        // 40 ms, at most 25 fps, while the average stays high.
        assertTrue(m.low1Fps() < 27 && m.avgFps() > 100, "4 slow frames in 200: " + m);
        assertTrue(t.windowMaxMs() >= 40);
        int slots = t.windowTimeline().length;
        // At 10 slots a second, a window of sec seconds should give floor(sec * 10) slots or one
        // fewer.
        assertTrue(slots >= (int) (sec * 10) - 1 && slots <= (int) (sec * 10), "10 Hz slots: " + slots);
        t.onFrame();
        assertEquals(m, t.endWindow(), "a closed window takes no frames");
    }

    @Test
    void fewFramesGiveTheAverageAsLow() throws Exception {
        FrameTimer t = new FrameTimer();
        // This frame comes before startWindow, so the window's first frame already closes an
        // interval and 10 frames count as 10.
        t.onFrame();
        t.startWindow();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(i == 5 ? 30 : 2);
            t.onFrame();
        }
        FrameTimer.Measurement m = t.endWindow();
        assertEquals(10, m.frames());
        // With only 10 frames, the low is expected to equal the average rather than be taken from
        // the one slow frame.
        assertEquals(m.avgFps(), m.low1Fps());
    }

    @Test
    void secondBucketsTellStabilityAndResetKeepsTheSequence() throws Exception {
        FrameTimer t = new FrameTimer();
        // -1 stands for no closed bucket yet.
        assertEquals(-1f, t.recentFps(2));
        seconds(t, 1, 1);
        seconds(t, 8, 2);
        assertEquals(3, t.bucketCount());
        // One second of ~1 ms frames and two of ~8 ms frames: the three together differ by more
        // than 0.3, while the last two agree.
        assertFalse(t.isStable(3, 0.3f), "a fast second then slow ones");
        assertTrue(t.isStable(2, 0.3f), "two slow seconds");
        assertFalse(t.isStable(4, 5f), "not enough seconds yet");
        float fps = t.recentFps(2);
        assertTrue(fps > 60 && fps < 130, "8 ms sleeps: " + fps);
        long seq = t.bucketSeq();
        t.reset();
        assertEquals(0, t.bucketCount());
        assertEquals(-1f, t.recentFps(1));
        assertEquals(seq, t.bucketSeq(), "the sequence never goes back");
        seconds(t, 8, 1);
        assertEquals(1, t.bucketCount());
        assertEquals(seq + 1, t.bucketSeq());
    }
}
