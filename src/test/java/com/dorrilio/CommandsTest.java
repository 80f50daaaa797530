/*
 * Walks every /optimiser subcommand in one shared game, booted with an integrated Intel GPU name.
 * The order annotations matter because the test methods share the static game and the config.
 * Orders 1 and 2 run on the title screen. Order 3 joins a world, and orders 4 and 5 run inside it
 * with the values order 3 left behind. chat turns raw output into the optimiser's own reply lines,
 * so the tests can compare whole lists.
 */
package com.dorrilio;

import static com.dorrilio.config.OptimizerConfig.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilio.hardware.Hardware;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9–11: every /optimiser command; job 23 with an integrated GPU (HardwareTest has a discrete one). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {
    /**
     * Prefix printed before each optimiser chat reply; other chat, such as command errors, lacks
     * the "[Optimiser]" part.
     */
    static final String CHAT = "[CHAT] [Optimiser] ";
    @TempDir
    static Path dir;
    static Game g;

    @BeforeAll
    static void boot() throws Exception {
        g = Game.start(dir, "Intel(R) UHD Graphics 620");
        // Steps the game in 0.2-second slices, for up to 30 s, until hardware detection reports
        // ready, so the hardware report is complete.
        for (int i = 0; i < 150 && !Hardware.get().ready(); i++) g.run(0.2);
    }

    static List<String> chat(String out) {
        // Drops the live " · now N FPS" suffix, so reply lines compare equal whatever the current
        // frame rate is.
        return out.lines().filter(l -> l.startsWith(CHAT)).map(l -> l.substring(CHAT.length()).replaceAll(" · now \\d+ FPS", "")).toList();
    }

    @Test
    @Order(1)
    void statusHelpHardware() {
        List<String> status = chat(g.type("/optimiser status"));
        assertEquals(List.of("Not calibrated yet – calibrate in a world or run the benchmark.",
                "Target 120 FPS · Smooth · render distance Auto · priority: Render distance", "Setup: Nothing applied yet"), status);
        // A bare /optimiser must give exactly the status lines.
        assertEquals(status, chat(g.type("/optimiser")), "bare is status");
        List<String> help = chat(g.type("/optimiser help"));
        assertEquals(9, help.size());
        assertTrue(help.stream().allMatch(l -> l.startsWith("/optimiser ")), help.toString());
        String hw = String.join("\n", chat(g.type("/optimiser hardware")));
        // The Intel name passed at boot must be reported as integrated and give the GPU score 9.
        for (String s : List.of("CPU: ", "GPU: Intel(R) UHD Graphics 620 (integrated)", "RAM: ", "Screen: 60 Hz",
                " · GPU 9 · ", "Game: Singleplayer", "Shaders: No shader loader installed", "Embeddium: not installed", "Minecraft RAM"))
            assertTrue(hw.contains(s), s + " in\n" + hw);
    }

    @Test
    @Order(2)
    void menuCalibrateShareOutsideWorld() {
        g.type("/optimiser menu");
        assertTrue(g.type("widgets").contains("OptimizerScreen"));
        // Escape must return to the title screen the menu was opened from.
        assertTrue(g.type("esc", "widgets").contains("TitleScreen"), "closes to the screen it came from");
        assertEquals(List.of("Join a world first."), chat(g.type("/optimiser calibrate")));
        assertEquals(List.of("Report copied to the clipboard"), chat(g.type("/optimiser share")));
        String clip = g.type("clipboard");
        for (String s : List.of("Frame Optimiser report", "CPU: ", "GPU: Intel(R) UHD Graphics 620", "No measurement yet."))
            assertTrue(clip.contains(s), s);
    }

    @Test
    @Order(3)
    void settingCommandsInWorld() throws Exception {
        g.type("join");
        // Waits for the join to finish, which is marked by the no-measurement notice.
        g.runUntil("No measurement yet", 40);
        // Each row holds the subcommand, its config value, the value expected afterwards and the
        // first reply line; every command must also add the same settings-saved second line.
        Object[][] cmds = {{"mode max", GOAL_MODE, GoalMode.MAX_FPS, "Mode: Max FPS"},
            {"mode smooth", GOAL_MODE, GoalMode.SMOOTH, "Mode: Smooth"},
            {"target 144", TARGET_FPS, 144, "Target set to 144 FPS"},
            {"rd 8", RENDER_DISTANCE, 8, "Render distance fixed at 8 chunks"},
            {"rd auto", RENDER_DISTANCE, 0, "Render distance: automatic"},
            {"dh 64", DH_LOD_DISTANCE, 64, "Distant Horizons distance fixed at 64 chunks"},
            {"dh off", DH_LOD_DISTANCE, -1, "Distant Horizons rendering: off"},
            {"dh auto", DH_LOD_DISTANCE, 0, "Distant Horizons distance: automatic"},
            {"priority fps", PRIORITY, Priority.FPS, "Priority: FPS – the render distance may drop to hold the target"},
            {"priority rd", PRIORITY, Priority.RENDER_DISTANCE, "Priority: render distance – the fixed distance is kept"},
            {"lock off", LOCK_FPS, false, "FPS lock off"},
            {"lock on", LOCK_FPS, true, "FPS lock on – frame rate capped at the target"}};
        for (Object[] c : cmds) {
            List<String> out = chat(g.type("/optimiser " + c[0]));
            assertEquals(c[2], ((ModConfigSpec.ConfigValue<?>) c[1]).get(), (String) c[0]);
            assertEquals(List.of((String) c[3], "Settings saved. No measurement for this setup yet – calibrate when ready."), out);
            // Right after "lock off" the window limit is 260, which these assertions treat as
            // uncapped.
            if (c[0].equals("lock off")) assertEquals(260, g.mc().getWindow().getFramerateLimit(), "uncapped");
        }
        // The last row turns the lock back on while the target is still 144 from the third row, so
        // the cap follows the target.
        assertEquals(144, g.mc().getWindow().getFramerateLimit(), "capped at the target");
        // The change must also be written to the config file on disk.
        assertTrue(Files.readString(dir.resolve("config/dorrilio-client.toml")).contains("targetFps = 144"));
        assertEquals(List.of("Optimiser turned off"), chat(g.type("/optimiser off")));
        assertFalse(ENABLED.get());
        assertEquals("Optimiser is off", chat(g.type("/optimiser status")).get(0));
        // Uses contains rather than equals, so any further lines printed after turning on do not
        // matter.
        assertTrue(chat(g.type("/optimiser on")).contains("Optimiser turned on"));
        assertTrue(ENABLED.get());
    }

    @Test
    @Order(4)
    void numbersAtTheirBoundsAndUnknownWords() {
        // Each row holds the subcommand, its config value, and the lowest and highest accepted
        // numbers; for example, target accepts 20 and 1000 but rejects 19 and 1001.
        Object[][] bounds = {{"target", TARGET_FPS, 20, 1000}, {"rd", RENDER_DISTANCE, 2, 32}, {"dh", DH_LOD_DISTANCE, 32, 4096}};
        for (Object[] b : bounds) {
            ModConfigSpec.ConfigValue<?> v = (ModConfigSpec.ConfigValue<?>) b[1];
            int lo = (Integer) b[2], hi = (Integer) b[3];
            for (int ok : new int[] {lo, hi}) {
                g.type("/optimiser " + b[0] + " " + ok);
                assertEquals(ok, v.get(), b[0] + " " + ok);
            }
            assertTrue(g.type("/optimiser " + b[0] + " " + (lo - 1))
                    .contains("[CHAT] Integer must not be less than " + lo + ", found " + (lo - 1)));
            assertTrue(g.type("/optimiser " + b[0] + " " + (hi + 1))
                    .contains("[CHAT] Integer must not be more than " + hi + ", found " + (hi + 1)));
            // The last accepted value was hi, so a rejected number must leave it there; for
            // example, rd stays at 32.
            assertEquals(hi, v.get(), "unchanged by a rejected number");
        }
        assertTrue(g.type("/optimiser speed").contains("[CHAT] Unknown or incomplete command: optimiser speed<--[HERE]"));
        // A subcommand that needs a number is reported as incomplete when the number is missing.
        assertTrue(g.type("/optimiser target").contains("[CHAT] Unknown or incomplete command"));
    }

    @Test
    @Order(5)
    void resetAndUndo() {
        assertEquals(List.of("All saved profiles cleared."), chat(g.type("/optimiser reset")));
        List<String> undo = chat(g.type("/optimiser undo"));
        // Undo replies with a line starting with ↺ and ending with the off notice, and the
        // config's ENABLED value follows it.
        assertTrue(undo.get(0).startsWith("↺ ") && undo.get(0).endsWith("The optimiser is now off."), undo.toString());
        assertFalse(ENABLED.get());
    }
}
