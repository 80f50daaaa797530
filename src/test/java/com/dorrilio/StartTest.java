package com.dorrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilio.config.OptimizerConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the game constructs the mod, which registers its config, key, command and config screen. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void startRegistersEverything() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // 99 lies outside the allowed render distance range.
        Files.writeString(dir.resolve("config/dorrilio-client.toml"), "[general]\ntargetFps = 144\nrenderDistance = 99\n");
        Game g = Game.start(dir, null);
        // read back from the file; the out-of-range entry takes its default
        assertEquals(144, OptimizerConfig.TARGET_FPS.get());
        // The out-of-range value falls back to 0.
        assertEquals(0, OptimizerConfig.RENDER_DISTANCE.get());
        assertTrue(g.type("/optimiser help").contains("[CHAT] [Optimiser] /optimiser"));
        assertTrue(g.type("config dorrilio", "widgets").contains("OptimizerScreen"));
        g.type("join", "esc", "key key.dorrilio.open");
        assertTrue(g.type("widgets").contains("OptimizerScreen"), "the key opens the menu in a world");
        // By 1.5 s into the world, hardware detection has finished.
        g.run(1.5);
        assertTrue(com.dorrilio.hardware.Hardware.get().ready(), "hardware detection ran");
    }
}
