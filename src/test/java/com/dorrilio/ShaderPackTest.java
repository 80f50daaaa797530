/*
 * Builds one small shader pack both as a zip and as a folder, next to a player options file and
 * Oculus and Embeddium config files. It then runs one long scenario: zip detection, calibration of
 * the folder pack, Embeddium switches, a reapply after a hand edit, and a full undo. The player's
 * own content OWN is the reference throughout: the backup must hold it, tuned values may not
 * exceed it, and undo must write it back. Each step depends on the files and config left by the
 * previous one.
 */
package com.dorrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilio.config.OptimizerConfig;
import com.dorrilio.core.Optimiser;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 19, 21, 22: a shader pack (zip and folder) tuned below the player's own values, Embeddium's switches set, all undone. */
class ShaderPackTest {
    /**
     * Three preset profiles and a screen line naming four options; the hardware report below
     * counts two of them as shadow options and two as effect options.
     */
    static final String PROPS = "profile.LOW=shadowMapResolution=1024 shadowDistance=64.0 !VOLUMETRIC_LIGHT SSAO_QUALITY=1\n"
            + "profile.MEDIUM=shadowMapResolution=2048 shadowDistance=128.0 VOLUMETRIC_LIGHT SSAO_QUALITY=2\n"
            + "profile.HIGH=shadowMapResolution=4096 shadowDistance=192.0 VOLUMETRIC_LIGHT SSAO_QUALITY=4\n"
            + "screen=shadowMapResolution shadowDistance VOLUMETRIC_LIGHT SSAO_QUALITY\n";
    /**
     * The same four options in shader source, with defaults and allowed values in trailing
     * comments; the defaults 2048 and 128.0 later act as upper limits.
     */
    static final String FSH = "const int shadowMapResolution = 2048; // [1024 2048 4096]\n"
            + "const float shadowDistance = 128.0; // [64.0 96.0 128.0 192.0]\n"
            + "#define VOLUMETRIC_LIGHT\n#define SSAO_QUALITY 2 // [1 2 3 4]\nvoid main() {}\n";
    /**
     * The player's hand-set options, written next to the pack as TestPack.txt; SSAO_QUALITY=1 sits
     * below the pack default of 2.
     */
    static final String OWN = "SSAO_QUALITY=1\n";
    /**
     * Embeddium's five switches before the run; read in emb()'s key order this is
     * false,true,false,false,false, which undo must bring back.
     */
    static final String EMB = "{\"performance\":{\"useEntityCulling\":false,\"useFogOcclusion\":true,"
            + "\"useBlockFaceCulling\":false,\"animateOnlyVisibleTextures\":false,\"alwaysDeferChunkUpdates\":false}}";

    @TempDir
    Path dir;

    @Test
    void packTunedWithinOwnLimitsThenUndone() throws Exception {
        Path packs = dir.resolve("shaderpacks"), cfg = dir.resolve("config"), txt = packs.resolve("TestPack.txt");
        Files.createDirectories(packs.resolve("TestPack/shaders"));
        Files.createDirectories(cfg);
        Files.writeString(packs.resolve("TestPack/shaders/shaders.properties"), PROPS);
        Files.writeString(packs.resolve("TestPack/shaders/final.fsh"), FSH);
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(packs.resolve("TestPack.zip")))) {
            for (String[] e : new String[][] {{"shaders/shaders.properties", PROPS}, {"shaders/final.fsh", FSH}}) {
                z.putNextEntry(new ZipEntry(e[0]));
                z.write(e[1].getBytes());
            }
        }
        Files.writeString(txt, OWN);
        // Oculus starts pointed at the zip pack, which the first half checks.
        Files.writeString(cfg.resolve("oculus.properties"), "enableShaders=true\nshaderPack=TestPack.zip\n");
        Files.writeString(cfg.resolve("embeddium-options.json"), EMB);
        Files.writeString(cfg.resolve("dorrilio-client.toml"), "[general]\ntargetFps = 30\nrenderDistance = 8\n"
                + "[calibration]\nwarmupSeconds = 2\nmeasureSeconds = 2\n[tuning]\ngoalMode = \"MAX_FPS\"\n");
        // Oculus and Embeddium are named so the started game treats them as present.
        Game g = Game.start(dir, null, "oculus", "embeddium");

        // the zip pack is read: its profiles, shadow and effect options
        g.type("join");
        assertTrue(g.runUntil("No measurement", 40).contains(", TestPack.zip"));
        String hw = g.type("/optimiser hardware");
        assertTrue(hw.contains("Shaders: Oculus – TestPack.zip (3 profiles), shadows: shadowMapResolution, shadowDistance, 2 effect options"));

        // the folder pack, calibrated with SSAO_QUALITY=1 set by hand beforehand
        Files.writeString(cfg.resolve("oculus.properties"), "enableShaders=true\nshaderPack=TestPack\n");
        // Pointing oculus.properties at the folder pack is picked up by shaderInfo without a
        // restart.
        assertEquals("TestPack: 3 profiles, 2 shadow options, 2 effect options", Optimiser.get().shaderInfo());
        g.type("/optimiser calibrate");
        String out = g.runUntil("Details: menu > Results.", 150);
        assertTrue(out.contains(" · Shader HIGH · Shadows "), out);
        // The backup holds OWN, the file as it stood before the optimiser first wrote to it.
        assertEquals(OWN, Files.readString(packs.resolve("TestPack.txt.raffopt-backup")), "one-time backup");
        Properties p = props(txt);
        assertEquals("1", p.getProperty("SSAO_QUALITY"), "own value is the upper limit");
        assertEquals("2048", p.getProperty("shadowMapResolution"), "pack default is the limit too");
        assertEquals("128.0", p.getProperty("shadowDistance"));

        // Embeddium's switches set, the old values remembered and listed
        assertEquals("true,true,true,true,false", emb());
        // original.json keeps each switch's value from before the change, stored as a string; undo
        // is later expected to restore exactly these.
        assertTrue(Files.readString(cfg.resolve("dorrilio/original.json")).contains("\"useEntityCulling\": \"false\""));
        assertTrue(g.type("/optimiser hardware").contains("Embeddium: performance options set "
                + "(Entity Culling, Block Face Culling, Animate only visible textures)"));

        // a value changed by hand between two applies stays the limit when the profile is applied again
        Files.writeString(txt, Files.readString(txt).replace("shadowDistance=128.0", "shadowDistance=96.0"));
        // Moving the target away and back makes the stored profile for 30 apply again and rewrite
        // TestPack.txt; the hand-set 96.0 must survive because it now caps shadowDistance.
        g.type("/optimiser target 31");
        assertTrue(g.type("/optimiser target 30").contains("a stored profile fits"));
        assertEquals("96.0", props(txt).getProperty("shadowDistance"));
        assertEquals(OWN, Files.readString(packs.resolve("TestPack.txt.raffopt-backup")), "backup kept");

        // undo: vanilla, the pack's options, Embeddium back; profiles cleared; switched off
        assertTrue(g.type("/optimiser undo").contains(
                "Restored: graphics settings, shader settings, Embeddium. The optimiser is now off."));
        // Undo writes OWN back and deletes the backup, so a second undo finds nothing to restore.
        assertEquals(OWN, Files.readString(txt));
        assertFalse(Files.exists(packs.resolve("TestPack.txt.raffopt-backup")));
        assertEquals("false,true,false,false,false", emb());
        // After undo the render distance reads 12, not the 8 from the config file.
        assertEquals(12, g.mc().options.renderDistance().get());
        assertFalse(OptimizerConfig.ENABLED.get());
        assertTrue(Files.readString(cfg.resolve("dorrilio/profiles.json")).contains("\"profiles\": {}"));
        assertTrue(g.type("/optimiser undo").contains("Nothing to restore. The optimiser is now off."));
    }

    /**
     * Parses the file with java.util.Properties, so escapes, comments and separators are handled
     * as that format defines.
     */
    private static Properties props(Path f) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f)) {
            p.load(r);
        }
        return p;
    }

    /** Embeddium's five switches as its file holds them. */
    private String emb() throws Exception {
        // A key counts as true only if the text holds it followed by ": true" with exactly one
        // space; any other spacing or value reads as false.
        String s = Files.readString(dir.resolve("config/embeddium-options.json"));
        StringBuilder v = new StringBuilder();
        for (String k : new String[] {"useEntityCulling", "useFogOcclusion", "useBlockFaceCulling",
                "animateOnlyVisibleTextures", "alwaysDeferChunkUpdates"}) {
            // Joins the results with commas in the fixed key order, for example
            // "true,true,true,true,false".
            v.append(v.length() > 0 ? "," : "").append(s.contains("\"" + k + "\": true"));
        }
        return v.toString();
    }
}
