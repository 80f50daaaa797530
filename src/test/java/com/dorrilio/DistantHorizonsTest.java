/*
 * Boots with Distant Horizons and Chunky loaded, fixed RD 8 and a short calibration, and checks
 * how the optimiser works with DH. The Chunky listener must be bound only while the integrated
 * server starts. The Start tab's DH slider is checked, and a calibration at a fixed DH distance
 * must write both distance and quality into DH's config. Switching DH rendering inside DH itself
 * must be noticed, and dh off and dh auto must switch it. The two-click undo must restore DH's
 * defaults, and with the Chunky guard turned off the benchmark must be refused.
 */
package com.dorrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilio.config.OptimizerConfig;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.config.DhGraphicsConfig;
import com.seibel.distanthorizons.api.config.DhQuality;
import com.seibel.distanthorizons.core.dependencyInjection.ModAccessorInjector;
import com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.AbstractChunkyAccessor;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 20, 16, 22: DH distance and quality calibrated, switched off and on, the Chunky guard, a DH switch noticed, undo from the System tab. */
class DistantHorizonsTest {
    @TempDir
    Path dir;

    @Test
    void lodDistanceGuardAndEnvironmentChange() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dorrilio-client.toml"), "[general]\nrenderDistance = 8\n"
                + "[calibration]\nwarmupSeconds = 2\nmeasureSeconds = 2\n[tuning]\ngoalMode = \"MAX_FPS\"\n");
        Game g = Game.start(dir, null, "distanthorizons", "chunky");
        boolean[] during = {false};
        // A one-element array lets the lambda store a result; the listener has the lowest
        // priority, so it sees the guard's state after the other server-start listeners have run.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ServerAboutToStartEvent.class, e -> during[0] = bound());
        g.type("join");
        assertTrue(during[0], "guard set while the integrated server starts");
        assertFalse(bound(), "and released after");
        g.runUntil("No measurement", 40);
        DhGraphicsConfig dh = DhApi.Delayed.configs.graphics();

        // the Start tab's DH slider, far right
        int[] s = find(g.type("key key.dorrilio.open", "widgets"), "DH: Auto");
        // Clicks 2 px inside the slider's right end at its centre height: with centre 300 and
        // width 150, that is x = 300 + 75 - 2 = 373.
        assertTrue(g.type("click " + (s[0] + s[2] / 2 - 2) + " " + s[1], "widgets").contains("'DH: 1024 chunks'"));
        g.type("esc");
        assertEquals(1024, OptimizerConfig.DH_LOD_DISTANCE.get());

        // the ladder includes DH distance and quality, applied to DH
        assertTrue(g.type("/optimiser dh 256").contains("Distant Horizons distance fixed at 256 chunks"));
        g.type("/optimiser calibrate");
        String out = g.runUntil("Details: menu > Results.", 150);
        // The result line reports the DH distance and a quality step from Q1 to Q5.
        Matcher q = Pattern.compile(" · DH 256 Q([1-5]) – ").matcher(out);
        assertTrue(q.find(), out);
        assertEquals(256, dh.chunkRenderDistance().getValue());
        int m = Integer.parseInt(q.group(1)) - 1;
        // The step m (0–4) is mapped onto DhQuality indices by round(m / 4 × 5): 0→0, 1→1, 2→3
        // (2.5 rounds up), 3→4 (3.75), 4→5.
        assertEquals(DhQuality.values()[(int) Math.round(m / 4.0 * 5)], dh.horizontalQuality().getValue());

        // DH switched off and on in DH itself: noticed, then the note or the matching profile
        dh.renderingEnabled().setValue(false);
        // Switching DH rendering off in DH itself must be noticed as a changed environment that
        // has no measurement.
        out = g.runUntil("No measurement for this setup yet", 30);
        assertTrue(out.contains("Shader pack or Distant Horizons changed"), out);
        dh.renderingEnabled().setValue(true);
        // Switching it back on returns to the setup calibrated above, so the stored DH 256 profile
        // must be found.
        out = g.runUntil("a stored profile fits", 30);
        assertTrue(out.contains("Shader pack or Distant Horizons changed") && out.contains("DH 256 Q"), out);

        g.type("/optimiser dh off");
        assertFalse(dh.renderingEnabled().getValue());
        g.type("/optimiser dh auto");
        assertTrue(dh.renderingEnabled().getValue());

        // the System tab's Undo takes two clicks; DH's values go back to its defaults
        int[] u = find(g.type("key key.dorrilio.open", "click 560 83", "widgets"), "Undo everything");
        // The first click only arms Undo; the second restores the settings and turns the optimiser
        // off.
        assertFalse(g.type("click " + u[0] + " " + u[1]).contains("Restored"), "first click only arms it");
        assertTrue(g.type("click " + u[0] + " " + u[1]).contains(
                "Restored: graphics settings, Distant Horizons. The optimiser is now off."));
        // After undo, DH's distance and vertical quality must be back at 128 and MEDIUM.
        assertEquals(128, dh.chunkRenderDistance().getValue());
        assertEquals(DhQuality.MEDIUM, dh.verticalQuality().getValue());
        assertFalse(OptimizerConfig.ENABLED.get());

        // guard switched off in the Settings tab: the benchmark is refused
        g.type("esc", "leave", "click 10 10", "click 382 83", "scroll 427 300 -40");
        int[] c = find(g.type("widgets"), "Chunky crash fix");
        // Unticks the Chunky guard, then switches to the tab that holds Run benchmark.
        g.type("click " + c[0] + " " + c[1], "click 293 83");
        assertFalse(OptimizerConfig.FIX_DH_CHUNKY_CRASH.get());
        int[] b = find(g.type("widgets"), "Run benchmark");
        g.type("click " + b[0] + " " + b[1]);
        assertTrue(g.type("/optimiser status").contains("Benchmark blocked: Chunky with Distant Horizons"));
        // The refusal must come before any benchmark world is created.
        assertFalse(Files.exists(dir.resolve("saves/DorriLio-Benchmark")));
    }

    /**
     * Reads the private listenerBound flag of the Chunky accessor registered in DH's injector; any
     * reflection failure becomes an IllegalStateException, so the test fails instead of reading
     * false.
     */
    private static boolean bound() {
        try {
            Field f = AbstractChunkyAccessor.class.getDeclaredField("listenerBound");
            f.setAccessible(true);
            return f.getBoolean(ModAccessorInjector.INSTANCE.get(AbstractChunkyAccessor.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** x and y of the centre and the width of the widget whose label starts with label. */
    static int[] find(String widgets, String label) {
        // No closing quote follows the label, so a prefix such as "DH: Auto" matches; for
        // "[200,100 150x20]" it returns {275, 110, 150}.
        Matcher m = Pattern.compile("\\[(\\d+),(\\d+) (\\d+)x(\\d+)\\] '" + Pattern.quote(label)).matcher(widgets);
        assertTrue(m.find(), label + " in " + widgets);
        int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2)), w = Integer.parseInt(m.group(3));
        return new int[] {x + w / 2, y + Integer.parseInt(m.group(4)) / 2, w};
    }
}
