package com.dorrilio.hardware;

import com.mojang.blaze3d.platform.GlUtil;
import com.dorrilio.Lang;
import com.dorrilio.DorriLio;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Single source of truth for this machine.
 * <ul>
 *   <li>CPU / RAM / GPU models + VRAM via <b>OSHI</b> (runs off the render thread).</li>
 *   <li>Display/OpenGL detail (renderer, refresh rate, NVX-VRAM extension) via LWJGL on the
 *       render thread (lazily, once a GL context exists).</li>
 *   <li>A combined performance score (see {@link HardwareScore}) classifying the PC into a tier.</li>
 *   <li>Safety caps: {@code maxAutoRenderDistance()}, {@code maxAutoDhDistance()},
 *       {@link #isIntegrated()}.</li>
 * </ul>
 * All accessors return default values until detection has run.
 */
public final class Hardware {

    private static final Hardware INSTANCE = new Hardware();

    public static Hardware get() {
        return INSTANCE;
    }

    /** A GPU reported by the OS. */
    public record Gpu(String name, String vendor, long vram) {
    }

    // ---- detected ----
    private volatile String cpuName = "Unknown CPU";
    private volatile int physicalCores = 0;
    /**
     * Seeded from the JVM so thread-based math has a usable count even if the OSHI probe never
     * finishes or fails.
     */
    private volatile int logicalCores = Runtime.getRuntime().availableProcessors();
    /**
     * -1 means unknown; describe() and the MXBean fallback both test for a value of zero or less.
     */
    private volatile long totalRam = -1L;
    private volatile List<Gpu> gpus = List.of();

    /** Set when the OSHI probe finishes. */
    private volatile boolean oshiDone = false;

    private volatile String glRenderer = "Unknown GPU";
    private volatile String glVendor = "";
    private volatile String glVersion = "";
    private volatile long vramNvx = -1L;
    private volatile int refreshRate = 60;

    /** Set once the one-shot GL detection has run on the render thread. */
    private volatile boolean glDone = false;

    /** Max JVM heap (-Xmx). Always available. */
    private final long maxHeap = Runtime.getRuntime().maxMemory();

    private Hardware() {
    }

    // ---------------------------------------------------------------- detection

    /** Kick off the slow OSHI probe (CPU/RAM/GPU/VRAM) off-thread. Safe to call once at startup. */
    public void startAsync() {
        // Daemon thread, so a slow or hung probe never keeps the JVM alive at shutdown.
        Thread t = new Thread(this::detectOshi, "DorriLio-Hardware");
        t.setDaemon(true);
        t.start();
    }

    private void detectOshi() {
        try {
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hw = si.getHardware();

            CentralProcessor cpu = hw.getProcessor();
            String name = cpu.getProcessorIdentifier().getName();
            if (name != null && !name.isBlank()) {
                cpuName = name.trim().replaceAll("\\s+", " ");
            }
            // Zero is kept as "unknown"; the CPU score then falls back to half the logical count.
            physicalCores = cpu.getPhysicalProcessorCount();
            logicalCores = cpu.getLogicalProcessorCount();

            totalRam = hw.getMemory().getTotal();

            List<Gpu> list = new ArrayList<>();
            for (GraphicsCard gc : hw.getGraphicsCards()) {
                list.add(new Gpu(gc.getName(), gc.getVendor(), gc.getVRam()));
            }
            // Published as one immutable list, so readers never see a half-built list.
            gpus = List.copyOf(list);
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] OSHI hardware detection failed: {}", t.toString());
        }
        // Runs even after an OSHI failure, so RAM can still be filled from the JVM's own OS bean
        // when the HotSpot subtype is present.
        if (totalRam <= 0) {
            try {
                java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
                if (os instanceof OperatingSystemMXBean sun) {
                    totalRam = sun.getTotalMemorySize();
                }
            } catch (Throwable ignored) {
            }
        }
        // Set last so ready() turns true only after every OSHI field has been written or the
        // attempt has failed.
        this.oshiDone = true;
        DorriLio.LOGGER.info("[Optimiser] CPU: {} ({}C/{}T), RAM: {} MB, GPUs: {}",
                cpuName, physicalCores, logicalCores, totalRam / (1024 * 1024), gpus);
    }

    /** One-shot GL/display detection on the render thread. */
    public void detectGlIfNeeded() {
        if (glDone) return;
        // Marked before the work, so a throw partway through still stops every later call from
        // retrying.
        glDone = true; // attempted; don't re-run

        try {
            String r = GlUtil.getRenderer();
            if (r != null && !r.isBlank()) glRenderer = r.trim();
            glVendor = String.valueOf(GlUtil.getVendor());
            glVersion = String.valueOf(GlUtil.getOpenGLVersion());
            // GL's CPU string is used only when OSHI left the default name in place.
            if ("Unknown CPU".equals(cpuName)) {
                String c = GlUtil.getCpuInfo();
                if (c != null && !c.isBlank() && !c.contains("<unknown>")) cpuName = c.trim();
            }
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] GL detection failed: {}", t.toString());
        }

        // NVIDIA precise VRAM via extension.
        try {
            GLCapabilities caps = GL.getCapabilities();
            // The query token is valid only when the extension is present; the driver reports
            // dedicated memory in KiB, so 8388608 KiB becomes 8 GiB.
            if (caps.GL_NVX_gpu_memory_info) {
                final int GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX = 0x9047;
                int kb = GL11.glGetInteger(GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX);
                if (kb > 0) vramNvx = kb * 1024L;
            }
            // Clears any GL error flag the query may have raised, so it is not blamed on later
            // rendering code.
            GL11.glGetError();
        } catch (Throwable ignored) {
        }

        try {
            GLFWVidMode mode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
            // Zero or a missing mode keeps the 60 Hz default.
            if (mode != null && mode.refreshRate() > 0) refreshRate = mode.refreshRate();
        } catch (Throwable ignored) {
        }

        DorriLio.LOGGER.info("[Optimiser] GPU: {} | {} | GL {} | NVX-VRAM {} MB | {} Hz",
                glRenderer, glVendor, glVersion, vramNvx / (1024 * 1024), refreshRate);
    }

    // ---------------------------------------------------------------- accessors

    public String cpuName() { return cpuName; }
    public int physicalCores() { return physicalCores; }
    public int logicalCores() { return logicalCores; }
    public long totalRam() { return totalRam; }
    public long maxHeap() { return maxHeap; }
    public String gpuName() { return glRenderer; }
    public int refreshRate() { return refreshRate; }

    /** True once both the OSHI probe and GL detection have completed. */
    public boolean ready() { return glDone && oshiDone; }

    /**
     * Best-known VRAM in bytes: the higher of the NVX figure and the OSHI figure of the GPU we
     * think we're running on.
     */
    public long vram() {
        long best = vramNvx;
        Gpu match = matchingGpu();
        // NVX stays -1 on other drivers, so any positive OSHI figure wins.
        if (match != null && match.vram() > best) best = match.vram();
        return best;
    }

    /** Pick the OSHI GPU that corresponds to {@link #glRenderer}; else the one with the most VRAM. */
    private Gpu matchingGpu() {
        List<Gpu> list = gpus;
        if (list.isEmpty()) return null;
        String r = norm(glRenderer);
        Gpu largest = null;
        for (Gpu g : list) {
            String n = norm(g.name());
            // Substring match in either direction tolerates extra words on one side, e.g. a vendor
            // prefix in only one of the strings.
            if (!n.isEmpty() && (r.contains(n) || n.contains(r))) return g;
            if (largest == null || g.vram() > largest.vram()) largest = g;
        }
        // On integrated machines, don't attribute discrete-card VRAM to the iGPU renderer.
        return isIntegrated() ? null : largest;
    }

    private static String norm(String s) {
        // Strips trademark marks, a "/PCIe…" tail and punctuation, so GL and OSHI names compare on
        // bare model words.
        return s == null ? "" : s.toUpperCase(Locale.ROOT)
                .replaceAll("\\(R\\)|\\(TM\\)|/PCIE.*|[^A-Z0-9 ]", "")
                .replaceAll("\\s+", " ").trim();
    }

    /** True if the active GPU appears to be integrated (Intel UHD/HD/Iris, or an AMD APU). */
    public boolean isIntegrated() {
        return HardwareScore.isIntegrated(glRenderer);
    }

    /** @return GPU part of the performance score. */
    public int gpuScore() {
        return HardwareScore.gpu(glRenderer, vram());
    }

    public int cpuScore() {
        return HardwareScore.cpu(cpuName, physicalCores, logicalCores);
    }

    public int overallScore() {
        return HardwareScore.overall(cpuScore(), gpuScore());
    }

    public String tierName() {
        return HardwareScore.tier(overallScore());
    }

    /** Maximum auto-applied vanilla render distance (a safety ceiling on low-memory JVMs). */
    public int maxAutoRenderDistance() {
        // The heap is counted in MiB here: 2560 MiB is 2.5 GiB, 4608 MiB is 4.5 GiB and
        // 6656 MiB is 6.5 GiB.
        long mb = maxHeap / (1024 * 1024);
        if (mb < 2560) return 12;
        if (mb < 4608) return 16;
        if (mb < 6656) return 24;
        return 32;
    }

    /** Maximum auto-applied Distant Horizons render distance (a safety ceiling). */
    public int maxAutoDhDistance(int configMax) {
        long mb = maxHeap / (1024 * 1024);
        int cap;
        if (mb < 4096) cap = 128;
        else if (mb < 8192) cap = 256;
        else cap = 1024;
        // The config maximum can only lower the heap-based cap, never raise it.
        return Math.min(cap, configMax);
    }

    /** Stable fingerprint of the hardware classes that affect the tuning decision. */
    public String fingerprint() {
        // Heap is bucketed in 512 MiB steps, so small -Xmx changes do not alter the fingerprint,
        // e.g. 4 GiB and 4.4 GiB both give bucket 8.
        return norm(cpuName) + "|" + norm(glRenderer) + "|heap" + (maxHeap / (512L * 1024 * 1024));
    }

    // ---------------------------------------------------------------- display

    /** Human-readable hardware lines, for the GUI. */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        // Falls back to a thread-only label when OSHI gave no physical count.
        String cores = physicalCores > 0
                ? Lang.t("hw.cores", physicalCores, logicalCores) : Lang.t("hw.threads", logicalCores);
        out.add("CPU: " + cpuName + " (" + cores + ")");
        long v = vram();
        out.add("GPU: " + shortGpu() + (v > 0 ? " · " + gb(v) + " VRAM" : "")
                + (isIntegrated() ? Lang.t("hw.integrated") : ""));
        out.add("RAM: " + (totalRam > 0 ? Lang.t("hw.ram_pc", gb(totalRam)) : "") + Lang.t("hw.ram_mc", gb(maxHeap)));
        out.add(Lang.t("hw.screen", refreshRate));
        out.add(Lang.t("hw.score", cpuScore(), gpuScore(), tierName(), overallScore()));
        return out;
    }

    /** The part of the GPU string before the first '/' (e.g. a "/PCIe" suffix). */
    public String shortGpu() {
        String r = glRenderer;
        int slash = r.indexOf('/');
        // A slash at index 0 would leave an empty name, so the full string is kept in that case.
        return slash > 0 ? r.substring(0, slash) : r;
    }

    public static String gb(long bytes) {
        double g = bytes / (1024.0 * 1024.0 * 1024.0);
        // Values of 10 GB and up are rounded to whole numbers; smaller ones keep one decimal, with
        // a ROOT locale so the separator is always '.'.
        return g >= 10 ? Math.round(g) + " GB" : String.format(Locale.ROOT, "%.1f GB", g);
    }
}
