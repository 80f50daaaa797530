/*
 * Fakes a machine by handing ModList a set of mod ids and writing Hardware's private totalRam
 * field by reflection, then checks ModCheck.recommendedHeapMb and the first line of
 * ModCheck.warnings against it. HEAP is this JVM's max heap in MB, so the warning cases scale the
 * faked RAM from it and skip, through assumeTrue, where the heap is too small for the expected
 * lines to hold.
 */
package com.dorrilio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dorrilio.hardware.Hardware;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;

/** Jobs 8, 23: the recommended heap and the RAM advice line. */
class ModCheckTest {
    private static final long MB = 1024L * 1024;
    private static final long HEAP = Hardware.get().maxHeap() / MB;

    /** What detection would have found: this many mods (and Embeddium if asked) and this much RAM. */
    private static void machine(int mods, long ramMb, String... extra) throws Exception {
        Set<String> ids = new HashSet<>(Set.of(extra));
        // Pads the set with mod0, mod1 and so on until it holds mods entries, the extras passed in
        // included.
        for (int i = 0; ids.size() < mods; i++) ids.add("mod" + i);
        ModList.get().setMods(ids);
        Field f = Hardware.class.getDeclaredField("totalRam");
        f.setAccessible(true);
        f.setLong(Hardware.get(), ramMb * MB);
    }

    @Test
    void heapGrowsWithModsLodAndShadersWithinSystemRam() throws Exception {
        // Worked values with ample RAM: 49 mods gives 4096 MB, 50 mods with LOD gives 6144 plus
        // 2048, and 150 mods with shaders gives 8192 plus 1024.
        machine(49, 64 * 1024);
        assertEquals(4096, ModCheck.recommendedHeapMb(false, false));
        machine(50, 64 * 1024);
        assertEquals(6144 + 2048, ModCheck.recommendedHeapMb(true, false));
        machine(150, 64 * 1024);
        assertEquals(8192 + 1024, ModCheck.recommendedHeapMb(false, true));
        // With 8 GB the result is capped at 60% of 8192, 4915 after truncation; with 4 GB, 60% is
        // 2457, so the 3072 floor applies.
        machine(150, 8 * 1024);
        assertEquals(4915, ModCheck.recommendedHeapMb(true, true), "60% of the system RAM");
        machine(150, 4 * 1024);
        assertEquals(3072, ModCheck.recommendedHeapMb(true, true), "never under 3 GB");
    }

    @Test
    void oneRamLineFromHeapAgainstAdviceAndSystem() throws Exception {
        // System RAM only 1.25 times the heap, so the single RAM line asks to leave more for the
        // system.
        machine(10, HEAP * 5 / 4, "embeddium");
        List<String> w = ModCheck.warnings(false, false);
        assertEquals(1, w.size(), "no OptiFine warning without OptiFine: " + w);
        assertTrue(w.get(0).contains("leave more for the system"), w.get(0));
        // At 1.4 times the heap the line turns to the approving form, provided the heap is at
        // least the 3 GB floor once scaled by 0.84.
        machine(10, HEAP * 7 / 5);
        assumeTrue(HEAP * 0.84 >= 3072, "heap of this JVM too small for the remaining cases");
        assertTrue(ModCheck.warnings(false, false).get(0).startsWith("✔ Minecraft RAM"));
        // With 200 mods, LOD and shaders and ample RAM, the advice reads 11 GB, checked only when
        // this heap is well below that.
        machine(200, 100 * HEAP);
        assumeTrue(HEAP < 11 * 1024 * 0.85);
        assertTrue(ModCheck.warnings(true, true).get(0).endsWith("11 GB recommended for this setup."));
    }
}
