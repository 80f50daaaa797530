/*
 * Tests how shaders.properties profile lines become an ordered list. A profile that names another
 * profile inherits its options, and the list runs from lowest to highest. Fewer than two usable
 * profiles give an empty list, and a cycle of references still ends. load finds the file inside a
 * zip or inside a folder that wraps the pack in an extra directory.
 */
package com.dorrilio.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilio.compat.ShaderPackProfiles.Profile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: the shader pack's own preset ladder, read from shaders.properties. */
class ShaderPackProfilesTest {
    @TempDir
    Path dir;

    /**
     * LOW spans two lines through a trailing backslash. "!VL" reads as false, a bare name as true,
     * and both "name=value" and "name:value" give a value. program.* tokens do not become options.
     */
    private static final String PROPS = String.join("\n",
            "# presets",
            "profile.HIGH=profile.MEDIUM SHADOWS=2048 VL",
            "profile.LOW=SHADOWS=512 !VL program.world0/gbuffers.enabled=false \\",
            "   !program.composite1 BLOOM CLOUDS:1",
            "profile.MEDIUM=VL profile.LOW SHADOWS=1024",
            "screen=SHADOWS VL",
            "");

    private static List<String> names(List<Profile> p) {
        return p.stream().map(Profile::name).toList();
    }

    @Test
    void profilesInheritAndSortLowestFirst() {
        List<Profile> p = ShaderPackProfiles.parse(PROPS);
        assertEquals(List.of("LOW", "MEDIUM", "HIGH"), names(p));
        // LOW's map holds exactly these four entries, so neither program token is kept.
        assertEquals(Map.of("SHADOWS", "512", "VL", "false", "BLOOM", "true", "CLOUDS", "1"), p.get(0).options());
        // MEDIUM lists VL before profile.LOW, and LOW's !VL then replaces it.
        assertEquals("false", p.get(1).options().get("VL"), "inherited tokens override earlier ones");
        assertEquals("1024", p.get(1).options().get("SHADOWS"));
        assertEquals("true", p.get(2).options().get("VL"));
        assertEquals("2048", p.get(2).options().get("SHADOWS"));
        // HIGH reaches CLOUDS through MEDIUM and then LOW.
        assertEquals("1", p.get(2).options().get("CLOUDS"));
    }

    @Test
    void authoredOrderIsKeptOrFlippedByTheKnownNames() {
        // Very_High is written first, so the authored order is reversed; Calm and Storm carry no
        // known name and keep their written order.
        assertEquals(List.of("Potato", "Mine", "Very_High"),
                names(ShaderPackProfiles.parse("profile.Very_High=A\nprofile.Mine=B\nprofile.Potato=C")));
        assertEquals(List.of("Calm", "Storm"),
                names(ShaderPackProfiles.parse("profile.Calm=A\nprofile.Storm=B")));
        assertEquals(List.of("LOW", "ULTRA"), names(ShaderPackProfiles.parse("profile.ULTRA=A\nprofile.LOW=B")));
    }

    @Test
    void noLadderWithoutTwoUsableProfiles() {
        // HIGH has no options, leaving LOW as the only usable profile.
        assertTrue(ShaderPackProfiles.parse("profile.LOW=A\nprofile.HIGH=").isEmpty());
        // a cycle ends instead of overflowing
        assertEquals(2, ShaderPackProfiles.parse("profile.A=profile.B X=1\nprofile.B=profile.A Y=1").size());
        // The empty temporary directory has no properties file, so load returns an empty list.
        assertTrue(ShaderPackProfiles.load(dir).isEmpty());
    }

    @Test
    void readFromZipOrWrappedFolder() throws Exception {
        Path zip = dir.resolve("pack.zip");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Two properties files at different depths; the shallower one under Pack/ wins, giving
            // three profiles.
            z.putNextEntry(new ZipEntry("extra/old/shaders/shaders.properties"));
            z.write("profile.X=A\nprofile.Y=B\n".getBytes());
            z.putNextEntry(new ZipEntry("Pack/shaders/shaders.properties"));
            z.write(PROPS.getBytes());
        }
        assertEquals(3, ShaderPackProfiles.load(zip).size(), "the shallowest properties file is used");
        Path folder = dir.resolve("Folder/Pack v2/shaders");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("shaders.properties"), PROPS);
        assertEquals(3, ShaderPackProfiles.load(dir.resolve("Folder")).size());
    }
}
