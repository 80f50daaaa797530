/*
 * Joins a simulated server that caps view distance at 6, with auto-calibration on. It checks that
 * the join announces a calibration and that the hardware report names the cap. It also checks that
 * every render distance logged in profiles.json stays at or below 6.
 */
package com.dorrilio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 18 and 12: a server's view distance caps what an automatic calibration on joining measures. */
class MultiplayerTest {
    @TempDir
    Path dir;

    @Test
    void serverCapLimitsTheCalibration() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dorrilio-client.toml"), "[general]\nautoCalibrate = true\n"
                + "[calibration]\nwarmupSeconds = 2\nmeasureSeconds = 2\n[tuning]\ngoalMode = \"MAX_FPS\"\n");
        Game g = Game.start(dir, null);
        g.type("connect Server 6");
        assertTrue(g.runUntil("[CHAT]", 30).contains("No measurement yet for 120 FPS on this setup. Calibrating in 5 seconds"));
        assertTrue(g.type("/optimiser hardware").contains("Game: Server (server caps render distance at 6)"));
        assertTrue(g.runUntil("Details: menu > Results.", 150).contains("Details"));
        // Each "RD n" match in the saved profiles is one tested setup; n counts them, so the test
        // also fails when too few setups were logged.
        Matcher m = Pattern.compile("RD (\\d+)").matcher(Files.readString(dir.resolve("config/dorrilio/profiles.json")));
        int n = 0;
        for (; m.find(); n++) assertTrue(Integer.parseInt(m.group(1)) <= 6, m.group());
        assertTrue(n > 3, "the tested setups are logged");
    }
}
