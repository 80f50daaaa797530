/*
 * Exercises the optimiser menu through one game instance, started once in boot and shared by every
 * test method. @Order fixes the run order, so each test starts from the screen and config state
 * the one before it left. Widgets are located by parsing the text from the "widgets" command and
 * clicked at computed coordinates. cfg reads the saved TOML to check what reached disk, and screen
 * gives the open screen's name and size. The last test's restart still expects the target of 144
 * chosen in the Start tab.
 */
package com.dorrilio;

import static com.dorrilio.config.OptimizerConfig.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilio.core.Optimiser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3–8: the shortcut button, the Config button and the menu's Start, Settings, Results and System tabs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShortcutAndMenuTest {
    /**
     * Static so the single game started in boot and all tests share one directory.
     */
    @TempDir
    static Path dir;
    static Game g;

    @BeforeAll
    static void boot() throws Exception {
        g = Game.start(dir, null);
    }

    /** Clicks the visible widget whose label starts with label, at fraction f of its width; null if none. */
    static String click(String label, double f) {
        // Matches a dump line like "[x,y wxh] 'Label…'", optionally followed by " inactive". The
        // label only has to start with the given text, so a prefix such as "Target:" finds a
        // slider whose label goes on with its value. Only the first match is used.
        Matcher m = Pattern.compile("\\[(-?\\d+),(-?\\d+) (\\d+)x(\\d+)] '" + Pattern.quote(label) + "[^'\\n]*'(?: inactive)?\\n")
                .matcher(g.type("widgets"));
        if (!m.find()) return null;
        int x = Integer.parseInt(m.group(1)), w = Integer.parseInt(m.group(3));
        // The click keeps 4 px in from each edge. For a widget at x 100 and 200 wide, f 0.5 clicks
        // 100 + 4 + 0.5 × 192 = 200, and f 1 clicks 296. y is the widget's vertical middle.
        return g.type("click " + Math.round(x + 4 + f * (w - 8)) + " " + (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2));
    }

    static String click(String label) {
        String out = click(label, 0.5);
        // Fails with the label as message when no widget starts with it.
        assertTrue(out != null, label);
        return out;
    }

    static String cfg() throws Exception {
        return Files.readString(dir.resolve("config/dorrilio-client.toml"));
    }

    static String screen() {
        // The first line after the dump's header names the open screen and its size; an empty
        // string when there is no such line.
        return g.type("widgets").lines().skip(1).findFirst().orElse("");
    }

    @Test
    @Order(1)
    void shortcutButtonOpensMenuAndClosingReturns() {
        // Each entry pairs the command's screen name with the class expected after closing. click
        // 10 10 hits the shortcut button, and click 600 55 closes the menu.
        for (String s : List.of("title:TitleScreen", "options:OptionsScreen", "video:VideoSettingsScreen")) {
            g.type("screen " + s.split(":")[0], "click 10 10");
            // The menu reports 854x480, while the screens it returns to report 427x240.
            assertTrue(screen().startsWith("OptimizerScreen (854x480)"), s);
            g.type("click 600 55");
            assertTrue(screen().startsWith(s.split(":")[1] + " (427x240)"), s);
        }
    }

    @Test
    @Order(2)
    void configButtonMenuClosesToItsCaller() {
        g.type("screen video", "config dorrilio", "esc");
        assertTrue(screen().startsWith("VideoSettingsScreen"));
    }

    @Test
    @Order(3)
    void startTabOnTitleScreen() throws Exception {
        // click 293 83 opens the Start tab.
        g.type("screen title", "click 10 10", "click 293 83");
        String w = g.type("widgets");
        assertTrue(w.contains("'Run benchmark'") && w.contains("'View results'") && !w.contains("Calibrate now"), w);
        assertTrue(w.contains("'Priority: Render distance' inactive"), "priority only with a fixed distance");
        // f 1 clicks the slider's right end, its top slot.
        click("Target:", 1);
        assertEquals(360, TARGET_FPS.get(), "the slider's top slot");
        click("144");
        click("Mode: Smooth");
        // 0.23 of the width lands on the slot for 8 chunks, the value asserted below.
        click("Render distance", 0.23);
        g.type("wait 0.1");
        assertTrue(g.type("widgets").contains("'Priority: Render distance'\n"));
        click("Priority");
        click("Lock FPS to target");
        click("Optimise shaders");
        click("Calibrate on join");
        assertTrue(Optimiser.get().calibrationQueued());
        // Checks the values in memory before closing; the loop after the close checks the same
        // values in the saved file.
        assertEquals(List.of(144, GoalMode.MAX_FPS, 8, Priority.FPS, false, false), List.of(TARGET_FPS.get(),
                GOAL_MODE.get(), RENDER_DISTANCE.get(), PRIORITY.get(), LOCK_FPS.get(), OPTIMIZE_SHADERS.get()));
        g.type("click 600 55");
        String c = cfg();
        for (String s : List.of("targetFps = 144", "goalMode = \"MAX_FPS\"", "renderDistance = 8", "priority = \"FPS\"", "lockFpsToTarget = false",
                "optimizeShaders = false"))
            assertTrue(c.contains(s), s + " saved on close");
    }

    @Test
    @Order(4)
    void renderDistanceSliderSnapsToNearestSlot() {
        g.type("click 10 10");
        // 32 slots over 163 px: x 294 is slot 7.42, x 295 slot 7.61; slot 1 is 2 chunks (there is no 1)
        int[][] clicks = {{295, 9}, {294, 8}, {260, 2}, {255, 0}};
        for (int[] c : clicks) {
            g.type("click " + c[0] + " 253");
            assertEquals(c[1], RENDER_DISTANCE.get(), "x " + c[0]);
        }
        assertTrue(g.type("widgets").contains("'Render distance: Auto'"));
        g.type("click 600 55");
    }

    @Test
    @Order(5)
    void startTabInWorld() {
        g.type("join");
        // Calibrate on join, switched in the Start tab, queues a calibration as soon as the world
        // is joined.
        assertTrue(g.runUntil("Calibration queued for this join", 40).contains("Calibration queued"));
        g.type("key key.dorrilio.open", "click 293 83");
        click("Stop calibration");
        assertFalse(Optimiser.get().calibrationBusy());
        // Calibrate now closes the menu, so the key reopens it before the second calibration is
        // stopped.
        assertTrue(click("Calibrate now").contains("Calibration starts in 2 seconds"));
        assertNull(g.mc().screen, "the menu closes for the calibration");
        g.type("key key.dorrilio.open");
        click("Stop calibration");
        assertFalse(Optimiser.get().calibrationBusy());
        click("Copy report");
        assertTrue(g.type("clipboard").contains("Frame Optimiser report"));
        click("View results");
        assertTrue(g.type("widgets").contains("'Older'"));
    }

    @Test
    @Order(6)
    void resultsTabWithoutHistoryShowsEmptyCard() throws Exception {
        File f = dir.resolve("results.png").toFile();
        // Saves a screenshot of the Results tab, then dumps the widgets; with no history, Copy
        // report is the only active button.
        String w = g.type("shot " + f, "widgets");
        for (String b : List.of("'Older' inactive", "'Newer' inactive", "'Clear' inactive", "'Copy report'\n"))
            assertTrue(w.contains(b), b);
        BufferedImage img = ImageIO.read(f);
        // the empty card under the tab row: its fill, the white headline and the grey hint
        for (int rgb : new int[] {0xFF1E232D, 0xFFE8ECF2, 0xFF9AA3B2})
            assertTrue(count(img, 251, 103, 597, 155, rgb) > 20, Integer.toHexString(rgb));
        // A taller area, reaching down to y 195, must hold no pixel of this colour.
        assertEquals(0, count(img, 251, 103, 597, 195, 0xFFF2B33D), "no graph target line");
    }

    /**
     * Counts pixels exactly equal to rgb, alpha included, in the half-open rectangle from (x0, y0)
     * to (x1, y1).
     */
    static int count(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
        int n = 0;
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) if (img.getRGB(x, y) == rgb) n++;
        return n;
    }

    @Test
    @Order(7)
    void settingsTabWritesSavesAndReacts() throws Exception {
        // click 382 83 opens the Settings tab.
        g.type("click 382 83");
        assertTrue(g.type("widgets").contains("'1% lows: 70% of target' inactive"), "lows only in Smooth mode");
        // Each row pairs a label with its config value. Two-element rows are booleans that get
        // toggled and toggled back. Three-element rows give the value that one click at the
        // widget's right end should set.
        Object[][] toggles = {{"Optimiser on", ENABLED}, {"Chat messages", CHAT_MESSAGES}, {"Calibration HUD", SHOW_HUD},
            {"Auto-calibrate", AUTO_CALIBRATE}, {"Lock FPS to target", LOCK_FPS}, {"Disable VSync", DISABLE_VSYNC},
            {"Live adjustment", LIVE_ADJUST}, {"Live shader steps", SHADER_LIVE_ADJUST}, {"Flight route", BENCH_ROUTE},
            {"Allow Fabulous", ALLOW_FABULOUS}, {"Simulation distance", MANAGE_SIMULATION_DISTANCE},
            {"Headroom", HEADROOM_PERCENT, 30}, {"Measure time", MEASURE_SECONDS, 12}, {"Warmup", WARMUP_SECONDS, 12},
            {"Route length", ROUTE_SECONDS, 20}, {"Min distance", MIN_RENDER_DISTANCE, 16}, {"Max distance", MAX_RENDER_DISTANCE, 32},
            {"Optimise shaders", OPTIMIZE_SHADERS}, {"Tune shadows", SHADER_FINE_TUNE}, {"All shader options", SHADER_ALL_OPTIONS},
            {"Keep my choices", SHADER_RESPECT_CHOICES}, {"Optimise Embeddium", OPTIMIZE_EMBEDDIUM}};
        for (Object[] t : toggles) {
            String label = (String) t[0];
            ModConfigSpec.ConfigValue<?> v = (ModConfigSpec.ConfigValue<?>) t[1];
            Object was = v.get();
            // Widgets below the visible part of the list do not match, so on a miss the list
            // scrolls down by 10 and the widget is clicked at its centre.
            if (click(label, 1) == null) {
                g.type("scroll 424 300 -10");
                click(label);
            }
            if (t.length == 3) {
                assertEquals(t[2], v.get(), label);
                continue;
            }
            // A boolean must flip on the first click and return to its old value on the second.
            assertEquals(!(Boolean) was, v.get(), label);
            click(label);
            assertEquals(was, v.get(), label + " flips back");
        }
        // Switching to the Start tab is enough to save the settings and print the status message.
        String out = g.type("click 293 83");
        assertTrue(out.contains("Settings saved. No measurement"), "a tab change reaches onSettingsChanged");
        assertTrue(cfg().contains("headroomPercent = 30") && cfg().contains("routeSeconds = 20"));
        // Back on Settings, scrolling up brings Calibration HUD into view again.
        g.type("click 382 83", "scroll 424 300 10");
        click("Calibration HUD");
        assertTrue(g.type("click 600 55").contains("Settings saved"), "closing reaches onSettingsChanged");
        assertTrue(cfg().contains("showHud = false"));
    }

    @Test
    @Order(8)
    void systemTabResetAndTwoClickUndo() throws Exception {
        // click 560 83 opens the System tab.
        g.type("key key.dorrilio.open", "click 560 83");
        assertTrue(click("Reset profiles").contains("All saved profiles cleared."));
        click("Undo everything");
        assertTrue(g.type("widgets").contains("'Click again to confirm'"));
        // Waits 4.5 s, past the 4 s arming window, so the button falls back to its first label.
        g.run(4.5);
        assertTrue(g.type("widgets").contains("'Undo everything'"), "the arming runs out after 4 s");
        click("Undo everything");
        assertTrue(ENABLED.get(), "one click only arms");
        assertTrue(click("Click again to confirm").contains("The optimiser is now off"));
        assertFalse(ENABLED.get());
        assertTrue(cfg().contains("enabled = false"));
        // The restart reuses the directory and reloads the saved file. HUD off, headroom 30 and
        // target 144 come from earlier tests and must still hold.
        g.restart(null);
        assertEquals(List.of(false, false, 30, 144), List.of(ENABLED.get(), SHOW_HUD.get(), HEADROOM_PERCENT.get(), TARGET_FPS.get()),
                "the saved config survives a restart");
    }
}
