/*
 * Runs one game session through the life of a calibration. It joins without a profile, starts
 * calibrations and aborts them two ways, and runs full calibrations that are saved to
 * profiles.json. It then pages and clears the Results tab, loads the saved profile on a later
 * join, and checks a calibration queued on the title screen, which wins over the profile for one
 * join and is undone on leaving. opts turns the graphics options into one string, so "settings put
 * back" is checked by string equality.
 */
package com.dorrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilio.core.Optimiser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Options;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12, 13 and 7: joining with and without a profile or a queued run, calibrating, aborting, paging results. */
class CalibrationTest {
    @TempDir
    Path dir;

    @Test
    void calibrateAbortJoinAndPageResults() throws Exception {
        Game g = Game.start(dir, null);
        Options o = g.mc().options;
        g.type("join");
        // With no profile yet, the first optimiser chat line after joining reports the default 120
        // FPS target as unmeasured.
        assertTrue(g.runUntil("[CHAT]", 30).contains("No measurement yet for 120 FPS"));
        g.type("/optimiser mode max", "/optimiser rd 8");
        // Taken after mode and RD are set, so the snapshot already holds RD 8 and only the
        // calibration's probes can change it.
        String before = opts(g);
        // Stop in the menu, then /optimiser off: both abort and put the settings back
        startCalibration(g);
        BufferedImage hud = shot(g, "hud.png");
        // Counts one HUD colour in the top-left 60×120 pixels; more than 10 matches means the
        // overlay is drawn.
        assertTrue(count(hud, 0, 0, 60, 120, 0x2EC4D6) > 10, "the HUD is drawn");
        assertNotEquals(before, opts(g), "a probe is applied");
        g.type("key key.dorrilio.open");
        assertTrue(click(g, "Stop calibration").contains("Calibration aborted: cancelled"));
        assertEquals(before, opts(g));
        g.type("esc");
        startCalibration(g);
        // Turning the optimiser off aborts and restores the settings just as the button does; it
        // is turned back on so the later calibrations can run.
        assertTrue(g.type("/optimiser off").contains("Calibration aborted: the optimiser was turned off"));
        assertEquals(before, opts(g));
        g.type("/optimiser on");

        String done = calibrate(g);
        assertTrue(done.contains("Calibration done: RD 8"), done);
        assertEquals(8, o.renderDistance().get());
        String saved = Files.readString(dir.resolve("config/dorrilio/profiles.json"));
        assertTrue(saved.contains("\"profiles\"") && saved.contains("\"history\"") && saved.contains("Re-check RD 8"), saved);
        // out of reach at RD 8: the FPS priority falls back to lower distances
        g.type("/optimiser priority fps", "/optimiser target 1000");
        done = calibrate(g);
        // A 1000 FPS target at fixed RD 8 with FPS priority cannot be held, so the calibration
        // goes on to lower distances; RD 7 in the saved file shows at least one lower rung was
        // measured.
        assertTrue(done.contains("target reached with a lower render distance") || done.contains("could not be reached"), done);
        assertTrue(Files.readString(dir.resolve("config/dorrilio/profiles.json")).contains("RD 7"), "the fallback ladder was measured");

        // Results: newest run with the comparison line, Older/Newer, Clear
        g.type("key key.dorrilio.open", "click 471 83");
        String w = g.type("widgets");
        // The widget dump appends " inactive" to disabled buttons, so an active label is followed
        // straight by a newline: on the newest run, Older is enabled and Newer is not.
        assertTrue(w.contains("'Older'\n") && w.contains("'Newer' inactive"), w);
        BufferedImage newest = shot(g, "results.png");
        assertTrue(count(newest, 241, 43, 613, 437, 0x5CCB78, 0xE5534B, 0x9AA3B2) > 500, "the tab is drawn");
        // Green or red pixels in the lower part of the tab come from the comparison with the
        // previous run.
        assertTrue(count(newest, 250, 196, 600, 400, 0x5CCB78, 0xE5534B) > 0, "comparison line");
        click(g, "Older");
        w = g.type("widgets");
        assertTrue(w.contains("'Older' inactive") && w.contains("'Newer'\n"), w);
        // The oldest run has nothing to compare with, so no green or red appears there.
        assertEquals(0, count(shot(g, "older.png"), 250, 196, 600, 400, 0x5CCB78, 0xE5534B), "no comparison for the first run");
        click(g, "Clear");
        assertTrue(Optimiser.get().history().isEmpty());
        assertTrue(Files.readString(dir.resolve("config/dorrilio/profiles.json")).contains("\"history\": []"));

        // Joining again loads the saved profile for this setup
        g.type("esc", "/optimiser target 120", "/optimiser priority rd", "leave");
        // RD is changed while out of the world, so the join must visibly set it back to the
        // profile's 8; target 120 and priority rd restore the setup the first profile was saved
        // under.
        o.renderDistance().set(12);
        g.type("join");
        assertTrue(g.runUntil("[CHAT]", 30).contains("Saved profile loaded: RD 8"));
        assertEquals(8, o.renderDistance().get());

        // a calibration queued on the title screen wins over the profile, once; leaving aborts it
        g.type("leave", "click 55 15", "click 293 83");
        click(g, "Calibrate on join");
        assertTrue(Optimiser.get().calibrationQueued());
        g.type("esc", "join");
        o.renderDistance().set(12);
        // The snapshot is taken after RD is set to 12, so leaving must put back 12, not the
        // profile's 8.
        before = opts(g);
        assertTrue(g.runUntil("[CHAT]", 30).contains("Calibration queued for this join"));
        assertTrue(g.runUntil("Calibrating for", 10).contains("Calibrating for"));
        g.run(1);
        assertNotEquals(before, opts(g));
        g.type("leave");
        assertEquals(before, opts(g));
        g.type("join");
        // The queued calibration ran only once: the next join loads the saved profile again.
        assertTrue(g.runUntil("[CHAT]", 30).contains("Saved profile loaded"));
    }

    private static void startCalibration(Game g) {
        g.type("/optimiser calibrate");
        assertTrue(g.runUntil("Calibrating for", 10).contains("Calibrating for"));
        // One extra second lets the calibration apply its first probe before the caller inspects
        // the options.
        g.run(1);
    }

    /** Runs a calibration to its end; returns the chat meanwhile. */
    static String calibrate(Game g) {
        g.type("/optimiser calibrate");
        String out = g.runUntil("Details: menu > Results.", 150);
        assertTrue(out.contains("Details: menu > Results."), out);
        return out;
    }

    static String opts(Game g) {
        Options o = g.mc().options;
        return o.renderDistance().get() + " " + o.graphicsMode().get() + " " + o.particles().get() + " " + o.cloudStatus().get()
                + " " + o.ambientOcclusion().get() + " " + o.biomeBlendRadius().get() + " " + o.entityDistanceScaling().get();
    }

    /** Clicks the middle of the open screen's widget with this label; returns what was printed. */
    static String click(Game g, String label) {
        // Matches dump entries such as "[100,80 60x20] 'Older'" by label prefix and clicks the
        // centre: 100 + 60/2 = 130 and 80 + 20/2 = 90.
        Matcher m = Pattern.compile("\\[(\\d+),(\\d+) (\\d+)x(\\d+)\\] '" + Pattern.quote(label) + "'").matcher(g.type("widgets"));
        assertTrue(m.find(), label);
        return g.type("click " + (Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2) + " "
                + (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2));
    }

    private BufferedImage shot(Game g, String name) throws Exception {
        Path f = dir.resolve(name);
        g.type("shot " + f);
        return ImageIO.read(f.toFile());
    }

    /** Pixels of these RGB colours in the rectangle. */
    private static int count(BufferedImage img, int x0, int y0, int x1, int y1, int... rgb) {
        // The rectangle excludes x1 and y1; the alpha byte is masked off, so only RGB is compared.
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int c : rgb) if ((img.getRGB(x, y) & 0xFFFFFF) == c) n++;
            }
        }
        return n;
    }
}
