/*
 * Checks HardwareScore's pure functions against fixed strings: gpu scores a renderer name with
 * VRAM as the fallback, isIntegrated separates integrated from discrete names, cpu scores a model
 * name with core and thread counts, and overall and tier combine and label the results. The gpu
 * helper passes 2 GB of VRAM for every named card, so those expected scores hold at that amount.
 */
package com.dorrilio.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 23: the GPU, CPU and overall scores and the tier shown for the hardware found. */
class HardwareScoreTest {
    private static final long GB = 1024L * 1024 * 1024;

    private static void gpu(int score, String renderer) {
        assertEquals(score, HardwareScore.gpu(renderer, 2 * GB), renderer);
    }

    @Test
    void gpuScoresByFamilyGenerationAndClass() {
        gpu(78, "NVIDIA GeForce RTX 4070 Ti/PCIe/SSE2");
        gpu(56, "NVIDIA GeForce RTX 4060 Laptop GPU/PCIe/SSE2");
        gpu(39, "NVIDIA GeForce GTX 1080/PCIe/SSE2");
        gpu(23, "NVIDIA GeForce GTX 970");
        gpu(10, "NVIDIA GeForce MX450");
        gpu(86, "AMD Radeon RX 7900 XTX");
        gpu(80, "AMD Radeon RX 9070 XT");
        gpu(54, "AMD Radeon RX 6800M");
        gpu(22, "Radeon RX 580 Series");
        gpu(30, "Radeon RX Vega 64");
        gpu(24, "AMD Radeon 780M Graphics");
        gpu(12, "AMD Radeon(TM) Vega 8 Graphics");
        gpu(42, "Intel(R) Arc(TM) A770 Graphics");
        gpu(14, "Intel(R) Iris(R) Xe Graphics");
        gpu(9, "Intel(R) UHD Graphics 630");
        // A model past the ones listed above still gets a score, here 100.
        gpu(100, "NVIDIA GeForce RTX 5090 Ti");
        // An unrecognised name with 8 GB scores 42; a null renderer with VRAM -1 gets 12.
        assertEquals(42, HardwareScore.gpu("Some Card", 8 * GB), "unknown cards go by VRAM");
        assertEquals(12, HardwareScore.gpu(null, -1));
    }

    @Test
    void integratedGraphicsAreRecognised() {
        for (String r : new String[] {"Intel(R) UHD Graphics 620", "Intel(R) HD Graphics 4000",
                "Intel(R) Iris(R) Xe Graphics", "AMD Radeon(TM) Graphics", "AMD Radeon Vega 8", "AMD Radeon 680M"})
            assertTrue(HardwareScore.isIntegrated(r), r);
        // Vega 56 and Radeon VII must count as discrete although their names share words with
        // integrated parts such as Vega 8.
        for (String r : new String[] {"Intel(R) Arc(TM) A380 Graphics", "AMD Radeon RX 6600", "Radeon RX Vega 56",
                "AMD Radeon VII", "NVIDIA GeForce GTX 1650"})
            assertFalse(HardwareScore.isIntegrated(r), r);
    }

    @Test
    void cpuScoresByGenerationTierAndCores() {
        assertEquals(70, HardwareScore.cpu("AMD Ryzen 7 5800X3D 8-Core Processor", 8, 16));
        assertEquals(70, HardwareScore.cpu("AMD Ryzen 9 7945HX with Radeon Graphics", 16, 32));
        assertEquals(34, HardwareScore.cpu("AMD Ryzen 5 PRO 4650U", 6, 12));
        assertEquals(74, HardwareScore.cpu("13th Gen Intel(R) Core(TM) i5-13600K", 14, 20));
        assertEquals(30, HardwareScore.cpu("Intel(R) Core(TM) i7-8550U CPU @ 1.80GHz", 4, 8));
        assertEquals(74, HardwareScore.cpu("Intel(R) Core(TM) Ultra 7 265K", 20, 20));
        // Apple M2 is not matched, and with 0 cores the 12 threads stand in for the core count.
        assertEquals(40, HardwareScore.cpu("Apple M2", 0, 12), "unknown: baseline, cores from threads");
        // A null name with one core and one thread scores 35.
        assertEquals(35, HardwareScore.cpu(null, 1, 1));
    }

    @Test
    void overallBlendAndTierBands() {
        // Blending 60 and 70 gives 66, nearer the second argument.
        assertEquals(66, HardwareScore.overall(60, 70));
        String[] tiers = {"Entry level", "Mid-range", "Mid-range", "Upper mid-range", "Upper mid-range", "High-end"};
        // Each band is tested at both edges: 24 and 25, 44 and 45, 64 and 65.
        int[] scores = {24, 25, 44, 45, 64, 65};
        for (int i = 0; i < scores.length; i++) assertEquals(tiers[i], HardwareScore.tier(scores[i]), "" + scores[i]);
    }
}
