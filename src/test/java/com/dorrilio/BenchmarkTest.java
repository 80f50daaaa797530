/*
 * Plays the title-screen benchmark three times in one game: once to the end, once stopped with the
 * Stop benchmark button as soon as its world opens, and once left by hand while the result is
 * shown. Each run must end with the benchmark world folder deleted and the menu offering Run
 * benchmark again.
 */
package com.dorrilio;

import static com.dorrilio.DistantHorizonsTest.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: the benchmark from the title-screen menu, run through and stopped. */
class BenchmarkTest {
    @TempDir
    Path dir;

    @Test
    void benchmarkRunsAndStops() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Written before Game.start, which writes its own config only when none exists, so these
        // settings apply: RD 8, 2-second warmup and measurement, the MAX_FPS goal and a 4-second
        // route.
        Files.writeString(dir.resolve("config/dorrilio-client.toml"), "[general]\nrenderDistance = 8\n"
                + "[calibration]\nwarmupSeconds = 2\nmeasureSeconds = 2\n[tuning]\ngoalMode = \"MAX_FPS\"\nrouteSeconds = 4\n");
        Game g = Game.start(dir, null);
        Path world = dir.resolve("saves/DorriLio-Benchmark");
        // "click 10 10" opens the menu on the title screen, and the widget dump lists its buttons;
        // find returns the button's centre x, its centre y and its width.
        int[] b = find(g.type("click 10 10", "widgets"), "Run benchmark");
        g.type("click " + b[0] + " " + b[1]);
        assertTrue(Files.exists(world.resolve("level.dat")), "world created");

        String out = g.runUntil("loading chunks", 60);
        // (?s) lets . match newlines, because the output spans many lines; the arrival biome must
        // be one of these six.
        assertTrue(out.matches("(?s).*Arrived in (Dark Forest|Jungle|Bamboo Jungle|Sparse Jungle|Mangrove Swamp|Cherry Grove) – .*"), out);
        assertTrue(Files.exists(world.resolve("dorrilio_benchmark.txt")), "world marked");
        g.runUntil("Warmup lap", 40);
        // Positions are compared as strings before and after 1.5 s, so a changed block position
        // shows the lap moves the player without any input.
        String before = g.mc().player.blockPosition().toString();
        g.run(1.5);
        assertNotEquals(before, g.mc().player.blockPosition().toString(), "the lap flies the route");
        assertTrue(g.runUntil("Calibrating for", 40).contains("the route is flown automatically"));
        out = g.runUntil("Benchmark done", 150);
        assertTrue(out.contains("Details: menu > Results."), out);
        // Waits up to 40 × 0.5 s for the level to become null, meaning the game has left the
        // world; the extra half second gives the menu time to open.
        for (int i = 0; i < 40 && g.mc().level != null; i++) g.run(0.5);
        g.run(0.5);
        assertTrue(g.type("widgets").contains("'Clear'"), "menu open on the Results tab");
        assertFalse(Files.exists(world), "world deleted");
        g.type("esc");
        assertTrue(g.mc().screen instanceof TitleScreen);

        // Stop the next one as soon as its world is open
        b = find(g.type("click 10 10", "click 293 83", "widgets"), "Run benchmark");
        g.type("click " + b[0] + " " + b[1]);
        int[] s = find(g.type("key key.dorrilio.open", "widgets"), "Stop benchmark");
        // The Stop button is looked up in the menu opened by the key binding inside the running
        // benchmark's world.
        assertTrue(g.type("click " + s[0] + " " + s[1]).contains("Benchmark cancelled."));
        g.run(1);
        assertNull(g.mc().level);
        assertTrue(g.type("widgets").contains("'Run benchmark'"), "back on the title screen's menu");
        assertFalse(Files.exists(world), "world deleted");

        // Leave by hand while the result is shown
        g.type("click " + b[0] + " " + b[1]);
        g.runUntil("Benchmark done", 200);
        g.type("leave");
        g.run(0.5);
        // A Run benchmark button on the reopened menu means no benchmark is still pending after
        // leaving.
        assertTrue(g.type("click 10 10", "widgets").contains("'Run benchmark'"), "benchmark over");
        assertFalse(Files.exists(world), "world deleted");
    }
}
