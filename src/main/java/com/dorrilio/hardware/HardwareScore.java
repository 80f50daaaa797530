package com.dorrilio.hardware;

import com.dorrilio.Lang;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scores the machine so the optimiser knows what it can get away with.
 * <p>
 * The score is a 5–100 performance estimate built from two parts:
 * <ul>
 *   <li><b>GPU</b> (weighted 55%) — parsed from the GL renderer string (GeForce/Radeon/Intel
 *       model numbers → architecture generation + class), falling back to VRAM for unknown cards.</li>
 *   <li><b>CPU</b> (weighted 45%) — parsed from the processor name (Ryzen/Intel series →
 *       generation + tier), nudged by core count.</li>
 * </ul>
 * The two are blended into an overall score that maps to a tier name: low / mid / upper / high-end.
 */
public final class HardwareScore {

    // NVIDIA: GeForce RTX 4070 Ti -> gen 40, class 70 ; GTX 1660 -> gen 16, class 60.
    private static final Pattern NV_RTX = Pattern.compile("RTX\\s*(\\d{2})(\\d{2})");
    /**
     * Matches 3 digits (950) or 4 digits (1660); gpu() splits the generation off the front
     * accordingly.
     */
    private static final Pattern NV_GTX = Pattern.compile("GTX\\s*(\\d{3,4})");
    private static final Pattern NV_MX = Pattern.compile("\\bMX\\s*\\d{3}");

    // AMD: RX 7900 XTX -> gen 7, class 9. RX 6700 XT -> gen 6, class 7. RX 580 -> three-digit model 580.
    private static final Pattern AMD_RX4 = Pattern.compile("RX\\s*(\\d)(\\d)(\\d)(\\d)");
    /**
     * The word boundary stops this from catching the first three digits of a four-digit RX model,
     * which AMD_RX4 has already tried.
     */
    private static final Pattern AMD_RX3 = Pattern.compile("RX\\s*(\\d{3})\\b");
    /**
     * Mobile APU graphics such as "Radeon 780M"; the digits choose the iGPU score band.
     */
    private static final Pattern AMD_APU_M = Pattern.compile("RADEON.*?\\b(\\d{3})M\\b");

    // Intel Arc
    private static final Pattern INTEL_ARC = Pattern.compile("ARC.*?\\b([AB])(\\d{3})");

    // CPU patterns
    private static final Pattern RYZEN = Pattern.compile("RYZEN\\s*(\\d)\\s*(?:PRO\\s*)?(\\d)(\\d{3})\\s*(X3D|XT|X|GE|G|HX|HS|H|U|F)?");
    /**
     * Four digits give a one-digit generation (8700K is gen 8); five digits give two (13600K is
     * gen 13).
     */
    private static final Pattern INTEL_CORE = Pattern.compile("I(\\d)-(\\d{4,5})([A-Z]*)");
    private static final Pattern INTEL_ULTRA = Pattern.compile("ULTRA\\s*(\\d)\\s*(\\d)(\\d{2})([A-Z]*)");

    private HardwareScore() {
    }

    /** True if this GPU looks like integrated graphics (Intel UHD/HD/Iris, or an AMD APU). */
    public static boolean isIntegrated(String renderer) {
        // A null renderer throws here; callers pass the GL renderer, which starts as "Unknown
        // GPU".
        String r = renderer.toUpperCase(Locale.ROOT);
        // Checked first, because an Arc string can otherwise look like other Intel GPUs.
        if (r.contains("ARC")) return false;             // Arc is discrete despite the name
        if (r.contains("INTEL") && (r.contains("UHD") || r.contains("HD GRAPHICS") || r.contains("IRIS"))) return true;
        // AMD APU: "Radeon Graphics" / "Radeon Vega N" without a dedicated "RX" model number.
        return r.contains("RADEON") && !r.contains(" RX") && !r.contains("RX ")
                && (r.contains("GRAPHICS") || r.contains("VEGA") || AMD_APU_M.matcher(r).find())
                && !(r.contains("VEGA 56") || r.contains("VEGA 64") || r.contains("RADEON VII"));
    }

    // ============================================================ GPU

    /** @return GPU part of the score, 5–100. Higher = stronger / more modern. */
    public static int gpu(String renderer, long vramBytes) {
        // Branch order matters: RTX before GTX, four-digit RX before three-digit RX, and discrete
        // Vega or VII before the generic Radeon iGPU fallback.
        String r = renderer == null ? "" : renderer.toUpperCase(Locale.ROOT);
        int score;

        Matcher m;
        if ((m = NV_RTX.matcher(r)).find()) {
            int gen = Integer.parseInt(m.group(1));
            int cls = Integer.parseInt(m.group(2));
            int base = switch (gen) {            // NVIDIA RTX baselines
                case 20 -> 44;  // Turing
                case 30 -> 54;  // Ampere
                case 40 -> 64;  // Ada
                case 50 -> 74;  // Blackwell
                // Unlisted RTX generations score 80 if newer than 50 and 40 if older.
                default -> gen > 50 ? 80 : 40;
            };
            score = base + nvidiaClass(cls);
            // The leading space keeps words merely containing "TI" from counting as a Ti variant.
            if (r.contains(" TI")) score += 4;
            if (r.contains("SUPER")) score += 3;
            if (r.contains("LAPTOP") || r.contains("MOBILE") || r.contains("MAX-Q")) score -= 8;
        } else if ((m = NV_GTX.matcher(r)).find()) {
            String num = m.group(1);
            int gen, cls;
            // "1660" gives gen 16 and class 60; "970" gives gen 9 and class 70.
            if (num.length() == 4) { gen = Integer.parseInt(num.substring(0, 2)); cls = Integer.parseInt(num.substring(2)); }
            else { gen = Integer.parseInt(num.substring(0, 1)); cls = Integer.parseInt(num.substring(1)); }
            int base = switch (gen) {            // GTX baselines (capped by era)
                case 9 -> 18;   // GTX 9-series (Maxwell, old silicon)
                case 10 -> 30;  // Pascal
                case 16 -> 34;  // Turing non-RTX
                default -> 12;
            };
            // The class adjustment is halved for GTX cards, so a GTX 1080 gets 30 + 18/2 = 39.
            score = base + nvidiaClass(cls) / 2;
            if (r.contains(" TI")) score += 3;
            if (r.contains("SUPER")) score += 2;
        } else if (NV_MX.matcher(r).find()) {
            score = 10; // GeForce MX = entry laptop
        } else if ((m = AMD_RX4.matcher(r)).find()) {
            int gen = Integer.parseInt(m.group(1));
            // RX 9070 has its class in the third digit (7), whereas an RX 6700 has it in the
            // second.
            int cls = gen >= 9 ? Integer.parseInt(m.group(3)) : Integer.parseInt(m.group(2));
            int base = switch (gen) {
                case 5 -> 38;   // RX 5000 (RDNA1)
                case 6 -> 48;   // RX 6000 (RDNA2)
                case 7 -> 58;   // RX 7000 (RDNA3)
                case 9 -> 68;   // RX 9000 (RDNA4)
                default -> 30;
            };
            int cAdj = switch (cls) {
                case 9 -> 22; case 8 -> 14; case 7 -> 8; case 6 -> 0; case 5 -> -10; case 4 -> -14;
                default -> 0;
            };
            score = base + cAdj;
            // "XTX" also contains "XT", so it has to be tested first to avoid the smaller bonus.
            if (r.contains("XTX")) score += 6; else if (r.contains("XT")) score += 4;
            if (r.contains("GRE")) score += 2;
            if (Pattern.compile("RX\\s*\\d{4}M\\b").matcher(r).find()) score -= 8; // mobile
        } else if ((m = AMD_RX3.matcher(r)).find()) {
            int n = Integer.parseInt(m.group(1));
            score = n >= 570 ? 22 : n >= 470 ? 20 : 12;
        } else if (r.contains("VEGA 56") || r.contains("VEGA 64")) {
            score = 30;
        } else if (r.contains("RADEON VII")) {
            score = 36;
        } else if ((m = AMD_APU_M.matcher(r)).find()) {
            int n = Integer.parseInt(m.group(1));
            score = n >= 780 ? 24 : n >= 680 ? 20 : 14;   // RDNA2/3 iGPU
        } else if (r.contains("RADEON") && (r.contains("GRAPHICS") || r.contains("VEGA"))) {
            score = 12;                                   // older Vega / legacy iGPU
        } else if ((m = INTEL_ARC.matcher(r)).find()) {
            String series = m.group(1);
            int n = Integer.parseInt(m.group(2));
            if (series.equals("B")) score = n >= 580 ? 46 : 42;       // Arc B-series (Battlemage)
            else score = n >= 770 ? 42 : n >= 750 ? 38 : n >= 580 ? 32 : 20; // Arc A-series
        } else if (r.contains("IRIS") && r.contains("XE")) {
            score = 14;
        } else if (r.contains("INTEL")) {
            score = 9;                                    // older UHD / HD Graphics
        } else {
            // Unknown discrete-looking card: fall back on VRAM.
            long gb = vramBytes / (1024L * 1024 * 1024);
            if (gb >= 16) score = 60;
            else if (gb >= 12) score = 55;
            else if (gb >= 8) score = 42;
            else if (gb >= 6) score = 32;
            else if (gb >= 4) score = 22;
            else score = 12;
        }
        // Adjustments can push past 5–100, e.g. an RTX 5090 Ti reaches 74 + 26 + 4 = 104, and are
        // clamped back.
        return clamp(score);
    }

    /** Map a GPU model class (the last two digits, e.g. 70 for a x070) to a score adjustment. */
    private static int nvidiaClass(int cls) {
        return switch (cls) {
            case 90 -> 26;  // x090
            case 80 -> 18;  // x080
            case 70 -> 10;  // x070
            case 60 -> 0;   // x060 (baseline)
            case 50 -> -12; // x050
            case 40 -> -16;
            case 30 -> -20;
            default -> 0;
        };
    }

    // ============================================================ CPU

    /** @return CPU part of the score, 5–100. Depends mostly on architecture generation + die tier. */
    public static int cpu(String name, int physicalCores, int logicalCores) {
        String n = name == null ? "" : name.toUpperCase(Locale.ROOT);
        // -1 flags "no pattern matched", so an unrecognised CPU gets the neutral baseline below.
        int score = -1;

        Matcher m;
        if ((m = RYZEN.matcher(n)).find()) {
            int series = Integer.parseInt(m.group(1));   // 3,5,7,9 (9 = top)
            int gen = Integer.parseInt(m.group(2));
            String suffix = m.group(4) == null ? "" : m.group(4);
            int base = switch (gen) {
                case 9 -> 72;  // Zen 5 (9000)
                case 8 -> 62;  // APU mobile (8000)
                case 7 -> 66;  // Zen 4 (7000)
                case 6 -> 56;  // Zen 3+ (6000)
                case 5 -> 56;  // Zen 3 (5000)
                case 4 -> 44;  // Zen 2 (4000)
                case 3 -> 46;  // Zen+ (3000)
                case 2 -> 38;  // Zen (2000)
                default -> 32;
            };
            // Ryzen 7 takes the default of 0.
            score = base + switch (series) { case 9 -> 2; case 5 -> -2; case 3 -> -6; default -> 0; };
            if (suffix.equals("X3D")) score += 12;       // best-in-class gaming silicon
            // "HX", "HS" and "H" all take the -4 mobile penalty through startsWith.
            if (suffix.equals("U")) score -= 8; else if (suffix.startsWith("H")) score -= 4;
        } else if ((m = INTEL_ULTRA.matcher(n)).find()) {
            int tier = Integer.parseInt(m.group(1));      // 1,5,7,9
            int gen = Integer.parseInt(m.group(2));
            // Example: Ultra 7 265K has gen 2, so it scores 68 + 0 before the core nudge.
            score = (gen >= 2 ? 68 : 54) + intelTier(tier); // Core Ultra
            // The suffix group may be empty, which makes both tests false.
            if (m.group(4).contains("U") || m.group(4).contains("V")) score -= 6;
        } else if ((m = INTEL_CORE.matcher(n)).find()) {
            int tier = Integer.parseInt(m.group(1));      // 3,5,7,9
            String num = m.group(2);
            String suffix = m.group(3);
            int gen = num.length() == 5 ? Integer.parseInt(num.substring(0, 2)) : Integer.parseInt(num.substring(0, 1));
            int base = switch (gen) {
                case 14 -> 70; case 13 -> 68; case 12 -> 62; case 11 -> 52; case 10 -> 48;
                case 9 -> 44;  case 8 -> 40;  case 7 -> 34;  case 6 -> 32;  default -> 26;
            };
            score = base + intelTier(tier);
            if (suffix.contains("K")) score += 2;        // K = unlocked
            if (suffix.contains("U")) score -= 8;
        }

        if (score < 0) {
            // Unrecognised (Apple Silicon, brand-less, etc.): neutral baseline nudged by cores.
            score = 40;
        }
        // Core-count nudge (modest), against a baseline of 6.
        int cores = physicalCores > 0 ? physicalCores : Math.max(1, logicalCores / 2);
        // Cores shift the score by at most ±6 around a baseline of 6, e.g. 16 cores gives +6 and 4
        // cores gives -2.
        score += Math.max(-6, Math.min(6, cores - 6));
        return clamp(score);
    }

    /** Per-tier tuning of where in a generation band the chip sits (7=mainstream, 9=top, 5/3=lower). */
    private static int intelTier(int tier) {
        return switch (tier) {
            case 9 -> 3;
            case 7 -> 0;
            case 5 -> -2;
            case 3 -> -8;
            default -> 0;
        };
    }

    // ============================================================ combined

    /** Blend the CPU and GPU parts into one 5–100 score, weighting the GPU more. */
    public static int overall(int cpu, int gpu) {
        // Example: cpu 60 and gpu 70 blend to 38.5 + 27 = 65.5, which rounds to 66 and falls in
        // the high tier.
        return clamp((int) Math.round(gpu * 0.55 + cpu * 0.45));
    }

    public static String tier(int overall) {
        // Band limits are exclusive: 25 is mid, 45 is upper and 65 is high.
        if (overall < 25) return Lang.t("tier.low");
        if (overall < 45) return Lang.t("tier.mid");
        if (overall < 65) return Lang.t("tier.upper");
        return Lang.t("tier.high");
    }

    private static int clamp(int score) {
        return Math.max(5, Math.min(100, score));
    }
}
