/*
 * Boots with a discrete RTX GPU name and checks the /optimiser hardware report against OSHI's own
 * CPU and RAM readings. It also checks the GPU name cut at its first slash, the score formula and
 * tier bands, and the RAM advice line, which must be drawn in its colour on the System tab and not
 * on Settings.
 */
package com.dorrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilio.hardware.Hardware;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

/** Job 23: CPU and RAM from OSHI, the GPU from the game, score and tier, RAM advice in chat and on the System tab. */
class HardwareTest {
    @TempDir
    Path dir;

    @Test
    void hardwareScoreTierAndRamAdvice() throws Exception {
        Game g = Game.start(dir, "NVIDIA GeForce RTX 4090/PCIe/SSE2");
        for (int i = 0; i < 150 && !Hardware.get().ready(); i++) g.run(0.2);
        String out = g.type("/optimiser hardware");
        HardwareAbstractionLayer hw = new SystemInfo().getHardware();
        // Collapses runs of whitespace in OSHI's CPU name, so it can match the report's
        // single-spaced name.
        String cpu = hw.getProcessor().getProcessorIdentifier().getName().trim().replaceAll("\\s+", " ");
        assertTrue(out.contains("] CPU: " + cpu + " ("), out);
        assertTrue(out.contains("] RAM: " + Hardware.gb(hw.getMemory().getTotal()) + " installed · "), out);
        // A newline right after the model name shows that the "/PCIe/SSE2" tail and any
        // "(integrated)" note are absent.
        assertTrue(out.contains("] GPU: NVIDIA GeForce RTX 4090\n"), "no /PCIe tail, not integrated: " + out);
        Matcher m = Pattern.compile("Score: CPU (\\d+) · GPU (\\d+) · (.+) \\((\\d+)/100\\)").matcher(out);
        assertTrue(m.find(), out);
        int c = Integer.parseInt(m.group(1)), overall = Integer.parseInt(m.group(4));
        assertEquals(90, Integer.parseInt(m.group(2)), "RTX 40 baseline 64 + x090 class 26");
        // The overall score weights CPU 45 % and GPU 55 %: with CPU 60, 27 + 49.5 = 76.5 rounds to
        // 77.
        assertEquals(Math.round(c * 0.45 + 90 * 0.55), overall);
        // Tiers by overall score: below 45 is Mid-range, 45–64 is Upper mid-range, 65 and above is
        // High-end; with 77 the tier is High-end.
        assertEquals(overall < 45 ? "Mid-range" : overall < 65 ? "Upper mid-range" : "High-end", m.group(3));

        m = Pattern.compile("\\[Optimiser] (✔ Minecraft RAM|⚠ Minecraft)").matcher(out);
        assertTrue(m.find(), "RAM advice: " + out);
        // the System tab draws the same advice line in its colour (green ✔ or gold ⚠)
        int colour = m.group(1).startsWith("✔") ? 0xFF55FF55 : 0xFFFFAA00;
        File f = dir.resolve("system.png").toFile();
        g.type("click 10 10", "click 560 83", "shot " + f);
        BufferedImage img = ImageIO.read(f);
        int n = 0;
        // Counts pixels of the advice colour in the tab area of the screenshot.
        for (int x = 241; x < 613; x++) for (int y = 95; y < 400; y++) if (img.getRGB(x, y) == colour) n++;
        assertTrue(n > 30, "advice drawn on the System tab: " + n);
        g.type("click 382 83", "shot " + f);
        img = ImageIO.read(f);
        // The Settings tab, taken from the same rectangle, must contain no pixel of that colour.
        for (int x = 241; x < 613; x++) for (int y = 95; y < 400; y++) assertFalse(img.getRGB(x, y) == colour, "not on Settings");
    }
}
