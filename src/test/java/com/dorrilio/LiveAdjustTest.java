/*
 * Drives a scripted game client with render distance bounded to 8–16 and short calibration times.
 * It checks how the window's frame-rate limit follows the target, the FPS lock and a running
 * calibration. It then checks that live adjustment drops one step in a costlier area and restores
 * the calibrated options after the player returns. The options string captured right after
 * calibration is the reference for both checks.
 */
package com.dorrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilio.core.Optimiser;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Options;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15 and 14: the frame cap follows the lock and the calibration; live steps down in a jungle and back up. */
class LiveAdjustTest {
    @TempDir
    Path dir;

    @Test
    void frameCapAndLiveSteps() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The short warmup and measure times let the calibration end inside the 150 seconds that
        // runUntil waits for it below.
        Files.writeString(dir.resolve("config/dorrilio-client.toml"), "[limits]\nminRenderDistance = 8\nmaxRenderDistance = 16\n"
                + "[calibration]\nwarmupSeconds = 2\nmeasureSeconds = 2\n[tuning]\ngoalMode = \"MAX_FPS\"\n");
        Game g = Game.start(dir, null);
        Options o = g.mc().options;
        Window w = g.mc().getWindow();
        g.type("join", "tp 100 400");
        g.runUntil("[CHAT]", 30);
        assertTrue(o.enableVsync().get());
        g.type("/optimiser target 150");
        assertEquals(150, w.getFramerateLimit());
        assertFalse(o.enableVsync().get(), "vsync would hold 150 FPS at 60 Hz");
        g.type("/optimiser lock off");
        // With the lock off the limit reads 260 rather than the target; the same 260 is expected
        // while calibrating, even with the lock back on.
        assertEquals(260, w.getFramerateLimit());
        g.type("/optimiser lock on", "/optimiser calibrate");
        g.runUntil("Calibrating for", 10);
        assertEquals(260, w.getFramerateLimit(), "uncapped while calibrating");
        assertTrue(g.runUntil("Details: menu > Results.", 150).contains("Calibration done"));
        assertEquals(150, w.getFramerateLimit());
        String calibrated = CalibrationTest.opts(g);

        // the jungle costs 1.8x: a step down; plains again: back up after the headroom
        g.type("tp -300 -1100");
        // Polls one game second at a time, at most 40 times, and stops early as soon as the setup
        // line reports a live step.
        for (int i = 0; i < 40 && !Optimiser.get().setupLine().contains("live:"); i++) g.run(1);
        assertTrue(g.type("/optimiser status").contains("(live: 1 steps lower)"));
        assertNotEquals(calibrated, CalibrationTest.opts(g));
        g.type("tp 100 400");
        // The reverse wait, up to 60 seconds, for the live marker to disappear once the headroom
        // allows a step back up.
        for (int i = 0; i < 60 && Optimiser.get().setupLine().contains("live:"); i++) g.run(1);
        assertFalse(Optimiser.get().setupLine().contains("live:"));
        assertEquals(calibrated, CalibrationTest.opts(g));
    }
}
