/*
 * Reports which of a fixed set of performance mods are loaded and produces memory advice. mods()
 * and modCount() read the NeoForge ModList and treat a null list as nothing loaded.
 * recommendedHeapMb() turns the mod count and the LOD and shader flags into a heap size.
 * warnings() compares the JVM's max heap from Hardware against that figure and against total RAM.
 * It then adds a line when Embeddium or Rubidium is loaded together with an OptiFine class.
 */
package com.dorrilio.core;

import com.dorrilio.Lang;
import com.dorrilio.compat.Reflect;
import com.dorrilio.hardware.Hardware;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.fml.ModList;

/** What's installed + the RAM/warning logic. */
public final class ModCheck {

    public record Entry(String name, boolean present, String why) {}

    /**
     * Each row holds a display name, comma-separated mod ids where any one loaded counts as
     * present, and a key returned as the entry's why.
     */
    private static final String[][] MODS = {
        {"Sodium / Embeddium", "sodium,embeddium", "mod.embeddium"},
        {"ModernFix", "modernfix", "mod.modernfix"},
        {"FerriteCore", "ferritecore", "mod.ferritecore"},
        {"Entity Culling", "entityculling", "mod.entityculling"},
        {"ImmediatelyFast", "immediatelyfast", "mod.immediatelyfast"},
        {"More Culling", "moreculling", "mod.moreculling"},
        {"Dynamic FPS", "dynamic_fps", "mod.dynamicfps"},
    };

    private ModCheck() {}

    public static List<Entry> mods() {
        List<Entry> out = new ArrayList<>();
        ModList ml = ModList.get();
        for (String[] m : MODS) {
            boolean present = false;
            if (ml != null) {
                for (String id : m[1].split(",")) {
                    present |= ml.isLoaded(id);
                }
            }
            out.add(new Entry(m[0], present, m[2]));
        }
        return out;
    }

    public static int modCount() {
        ModList ml = ModList.get();
        return ml == null ? 0 : ml.size();
    }

    /**
     * Recommended heap. Base scales with the mod count; live LOD (Distant
     * Horizons) and shaders add memory the mod count doesn't reveal. Capped at
     * 60% of total system RAM so we never suggest more than the machine has.
     */
    public static long recommendedHeapMb(boolean liveLod, boolean shaders) {
        int mods = modCount();
        // Tiers are under 50 mods 4 GB, 50–149 6 GB, and 150 or more 8 GB. For example, 120 mods
        // with LOD and shaders gives 6 + 2 + 1 = 9216 MB. On a machine with 8 GB total, the 60%
        // cap then cuts this to 4915 MB.
        long mb = mods < 50 ? 4 * 1024L : mods < 150 ? 6 * 1024L : 8 * 1024L;
        if (liveLod) {
            mb += 2 * 1024L;
        }
        if (shaders) {
            mb += 1 * 1024L;
        }
        long totalSys = Hardware.get().totalRam();
        if (totalSys > 0) {
            mb = Math.min(mb, (long) (totalSys / (1024L * 1024L) * 0.6)); // never near-total system RAM
        }
        // The final clamp can undo the RAM cap on small machines. With 4 GB total, the cap gives
        // 2457 MB, which is raised back to 3072 MB.
        return Math.max(3072L, Math.min(16 * 1024L, mb));
    }

    /** Advisory findings: always one RAM line, plus an OptiFine warning when it applies. */
    public static List<String> warnings(boolean liveLod, boolean shaders) {
        List<String> out = new ArrayList<>();
        long maxMb = Hardware.get().maxHeap() / (1024L * 1024L);
        long rec = recommendedHeapMb(liveLod, shaders);
        long totalMb = Hardware.get().totalRam() / (1024L * 1024L);
        // Exactly one RAM line is added. It is low when the max heap is under 85% of the
        // recommendation (rec 6144 MB flags anything below about 5222 MB). Otherwise it is high
        // when the heap exceeds 75% of known total RAM, and ok in every other case.
        if (maxMb < rec * 0.85) {
            out.add(Lang.t("ram.low", gb(maxMb), gb(rec)));
        } else if (totalMb > 0 && maxMb > totalMb * 0.75) {
            out.add(Lang.t("ram.high", gb(maxMb), gb(totalMb)));
        } else {
            out.add(Lang.t("ram.ok", gb(maxMb), gb(rec)));
        }
        ModList ml = ModList.get();
        boolean embeddium = ml != null && (ml.isLoaded("embeddium") || ml.isLoaded("rubidium"));
        // The extra warning needs both conditions: one of the two mod ids is loaded and the
        // OptiFine class is found.
        if (embeddium && Reflect.classExists("net.optifine.Config")) {
            out.add(Lang.t("ram.optifine"));
        }
        return out;
    }

    private static String gb(long mb) {
        double g = mb / 1024.0;
        // Whole gigabytes print without decimals and others with one decimal. For example, 6144
        // gives "6 GB" and 5000 gives "4.9 GB". Locale.ROOT keeps the decimal point the same
        // whatever the system locale is.
        return (g == Math.floor(g) ? String.valueOf((long) g) : String.format(Locale.ROOT, "%.1f", g)) + " GB";
    }
}
