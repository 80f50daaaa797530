/*
 * Tests how ShaderOptionScanner sorts option names and collects options from a pack. classify uses
 * a name and whether it is a toggle to decide on shadow level, effect, taste or nothing, and for
 * toggles it also returns an onAt fraction. scan reads a folder or zip and gathers the options
 * defined in shader sources. A zip whose shaders.properties has screen and slider lists drops
 * defined options that neither list names.
 */
package com.dorrilio.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorrilio.compat.ShaderOptionScanner.Kind;
import com.dorrilio.compat.ShaderOptionScanner.Option;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: which of a shader pack's options are tuned, and how. */
class ShaderOptionScannerTest {
    @TempDir
    Path dir;

    /**
     * Sample source covering several cases. A value list holds a duplicate, an unsorted entry and
     * a decimal, and another holds non-numeric entries. There is an indented commented-out define,
     * a second VL_SAMPLES without a value, and VIGNETTE, which the scan leaves out.
     */
    private static final String GLSL = String.join("\n",
            "const int shadowMapResolution = 2048; // [1024 2048 512 4096 2048.0]",
            "#define SHADOW_QUALITY 2 // [1 2 3]",
            "#define VL_SAMPLES 8 // [4 8 16f x]",
            "#define VOLUMETRIC_LIGHT",
            "  //#define SSR // screen-space reflections",
            "#define VL_SAMPLES",
            "#define VIGNETTE",
            "#define UNLISTED_BLOOM",
            "");

    /**
     * Passes a fixed default of "1" and values "1" and "2", so only the name and the toggle flag
     * vary between checks.
     */
    private static Option kind(String name, boolean bool) {
        return ShaderOptionScanner.classify(name, bool, "1", List.of("1", "2"));
    }

    @Test
    void optionsAreClassifiedByWhatTheyCost() {
        assertEquals(Kind.SHADOW, kind("ShadowMapRes", false).kind());
        assertNull(kind("SHADOW_STRENGTH", false), "a style value is no shadow level");
        assertEquals(Kind.EFFECT, kind("VL_SAMPLES", false).kind());
        assertEquals(Kind.EFFECT, kind("FOO_QUALITY", false).kind());
        assertNull(kind("FOO_STEPS", false), "a quality word without an effect");
        assertEquals(Kind.TASTE, kind("DOF_QUALITY", false).kind());
        assertEquals(Kind.TASTE, kind("MOTION_BLUR", true).kind());
        assertEquals(0.75, kind("VOLUMETRIC_CLOUDS", true).onAt());
        assertEquals(0.5, kind("SoftShadows", true).onAt());
        assertEquals(0.25, kind("BLOOM", true).onAt());
        assertNull(kind("PORTAL_DEPTH", true), "RT and PT only as whole words");
        assertNull(kind("VOLUMETRIC_LENS_FLARE", true), "cosmetic beats effect");
        assertNull(kind("NO_FOG", true));
    }

    @Test
    void folderWithoutMenuOffersEveryParsedOption() throws Exception {
        Files.createDirectories(dir.resolve("shaders/lib"));
        Files.writeString(dir.resolve("shaders/lib/settings.glsl"), GLSL);
        // A .txt file is not read as shader source, so its MOTION_BLUR never appears.
        Files.writeString(dir.resolve("shaders/lib/notes.txt"), "#define MOTION_BLUR");
        // Its [0 1] is the list kept for SHADOW_QUALITY, so this file's definition is the first
        // one the scan meets.
        Files.writeString(dir.resolve("shaders/a.vsh"), "#define SHADOW_QUALITY 1 // [0 1]");
        Map<String, Option> o = ShaderOptionScanner.scan(dir);
        // a commented-out toggle right under a live one is an option of its own
        assertEquals(Set.of("shadowMapResolution", "SHADOW_QUALITY", "VL_SAMPLES", "VOLUMETRIC_LIGHT", "SSR",
                "UNLISTED_BLOOM"), o.keySet());
        // The duplicate 2048 and the decimal 2048.0 leave one entry, and values are ordered
        // numerically, with 512 ahead of 1024.
        assertEquals(List.of("512", "1024", "2048", "4096"), o.get("shadowMapResolution").values());
        assertEquals(List.of("0", "1"), o.get("SHADOW_QUALITY").values(), "the first definition wins");
        // "16f" yields 16, and "x" is dropped.
        assertEquals(List.of("4", "8", "16"), o.get("VL_SAMPLES").values());
        assertEquals("true", o.get("VOLUMETRIC_LIGHT").def());
        // A commented-out define gives a toggle that defaults to false.
        assertEquals("false", o.get("SSR").def());
    }

    @Test
    void zipMenuAllowsOnlyListedOptions() throws Exception {
        Path zip = dir.resolve("pack.zip");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            put(z, "shaders/final.fsh", "#define VOLUMETRIC_LIGHT\n#define SSR\n#define BLOOM\n"
                    + "const int shadowMapResolution = 2048; // [1024 2048]\n#define VL_SAMPLES 8 // [4 8]\n");
            // SSR reaches the screen list through the backslash continuation, VOLUMETRIC_LIGHT
            // through screen.LIGHT, and VL_SAMPLES through sliders. BLOOM is defined but listed
            // nowhere and is left out, while the unlisted shadowMapResolution is still returned.
            put(z, "shaders/shaders.properties", "screen=<empty> [LIGHT] * \\\n  SSR\nsliders=VL_SAMPLES\n"
                    + "screen.LIGHT=VOLUMETRIC_LIGHT\n");
        }
        assertEquals(Set.of("shadowMapResolution", "VL_SAMPLES", "VOLUMETRIC_LIGHT", "SSR"),
                ShaderOptionScanner.scan(zip).keySet());
    }

    /**
     * closeEntry ends each entry before the next one begins.
     */
    private static void put(ZipOutputStream z, String name, String text) throws Exception {
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes());
        z.closeEntry();
    }
}
