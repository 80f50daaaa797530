/*
 * Starts Game in a temp directory and checks OriginalSettings end to end: a corrupt original.json
 * counts as absent, captureIfMissing records the options only once, addEmbeddium keeps keys
 * already saved, restoreVanilla writes the saved options back through SettingsApplier with
 * clamping, and forget deletes the file. Each step reads through a new OriginalSettings, so the
 * checks prove what reached the file.
 */
package com.dorrilio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilio.Game;
import com.dorrilio.compat.DistantHorizonsCompat;
import com.dorrilio.compat.ShaderCompat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 21, 22: the player's own settings, captured once and restored by Undo. */
class OriginalSettingsTest {
    @TempDir
    Path dir;

    @Test
    void capturedOnceRestoredClampedAndForgotten() throws Exception {
        Game.start(dir, null);
        Options o = Minecraft.getInstance().options;
        o.renderDistance().set(7);
        // Simulation distance 40 and framerate limit 5 are out of range, so the restore is
        // expected to clamp them to maxDistance and 10.
        o.simulationDistance().set(40);
        o.framerateLimit().set(5);
        Path file = dir.resolve("config/dorrilio/original.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{ not json");
        OriginalSettings s = new OriginalSettings();
        SettingsApplier applier = new SettingsApplier(new ShaderCompat(), new DistantHorizonsCompat());
        assertFalse(s.exists(), "an unreadable file counts as not captured");
        s.captureIfMissing();
        s.addEmbeddium(Map.of("a", "1"));
        // what the optimiser applies later must not replace the first values
        o.renderDistance().set(16);
        // A second capture after render distance became 16 must keep the first value, 7.
        new OriginalSettings().captureIfMissing();
        OriginalSettings back = new OriginalSettings();
        back.addEmbeddium(Map.of("a", "2", "b", "3"));
        // Key a keeps its first value 1; only the new key b is added.
        assertEquals(Map.of("a", "1", "b", "3"), new OriginalSettings().embeddium());

        assertTrue(back.restoreVanilla(applier));
        assertEquals(7, o.renderDistance().get());
        assertEquals(SettingsApplier.maxDistance(), o.simulationDistance().get());
        assertEquals(10, o.framerateLimit().get());
        back.forget();
        assertFalse(Files.exists(file));
        // With the file gone there is nothing to restore, so restoreVanilla returns false.
        assertFalse(new OriginalSettings().restoreVanilla(applier));
    }
}
