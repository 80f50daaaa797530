/*
 * Declares the mod's client options as one NeoForge ModConfigSpec, built once in a static
 * initializer when the class is first loaded. The builder groups the keys into six sections:
 * general, limits, calibration, shaders, distantHorizons and tuning. Each public static field is a
 * typed handle into that spec, which other code reads, and SPEC is the built result. save() writes
 * the current values back to the file.
 */
package com.dorrilio.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Several mod configuration options. */
public final class OptimizerConfig {

    /**
     * These are the value types of PRIORITY and GOAL_MODE. The spec stores each choice by its
     * constant name, so renaming a constant turns a saved value into an unknown entry.
     */
    public enum Priority { FPS, RENDER_DISTANCE }
    public enum GoalMode { SMOOTH, MAX_FPS }

    /**
     * This is assigned only after every value below has been defined. All the handles are final
     * and set in the static block, so none of them is null once the class has loaded.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.IntValue TARGET_FPS;
    public static final ModConfigSpec.IntValue RENDER_DISTANCE;
    public static final ModConfigSpec.EnumValue<Priority> PRIORITY;
    public static final ModConfigSpec.BooleanValue LOCK_FPS;
    public static final ModConfigSpec.BooleanValue DISABLE_VSYNC;
    public static final ModConfigSpec.BooleanValue LIVE_ADJUST;
    public static final ModConfigSpec.BooleanValue AUTO_CALIBRATE;
    public static final ModConfigSpec.BooleanValue CHAT_MESSAGES;
    public static final ModConfigSpec.BooleanValue SHOW_HUD;

    public static final ModConfigSpec.IntValue MIN_RENDER_DISTANCE;
    public static final ModConfigSpec.IntValue MAX_RENDER_DISTANCE;
    public static final ModConfigSpec.BooleanValue ALLOW_FABULOUS;
    public static final ModConfigSpec.BooleanValue MANAGE_SIMULATION_DISTANCE;

    public static final ModConfigSpec.IntValue HEADROOM_PERCENT;
    public static final ModConfigSpec.IntValue WARMUP_SECONDS;
    public static final ModConfigSpec.IntValue MEASURE_SECONDS;

    public static final ModConfigSpec.BooleanValue OPTIMIZE_SHADERS;
    public static final ModConfigSpec.BooleanValue SHADER_LIVE_ADJUST;
    public static final ModConfigSpec.BooleanValue SHADER_ALL_OPTIONS;
    public static final ModConfigSpec.BooleanValue SHADER_RESPECT_CHOICES;

    public static final ModConfigSpec.IntValue DH_LOD_DISTANCE;
    public static final ModConfigSpec.IntValue DH_MAX_LOD_DISTANCE;

    public static final ModConfigSpec.EnumValue<GoalMode> GOAL_MODE;
    public static final ModConfigSpec.IntValue SMOOTH_LOW_PERCENT;
    public static final ModConfigSpec.BooleanValue SHADER_FINE_TUNE;
    public static final ModConfigSpec.BooleanValue OPTIMIZE_EMBEDDIUM;

    public static final ModConfigSpec.BooleanValue BENCH_ROUTE;
    public static final ModConfigSpec.IntValue ROUTE_SECONDS;
    public static final ModConfigSpec.BooleanValue FIX_DH_CHUNKY_CRASH;

    static {
        // Every push here is matched by a pop before the next section starts. An unmatched push
        // would nest all later keys under that section's path, and their file layout would change.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("General settings").push("general");
        ENABLED = b.comment("Mod on/off")
                .define("enabled", true);
        // Values outside 20 to 1000 fail the spec's range check. An empty or missing entry takes
        // the default of 120.
        TARGET_FPS = b.comment("Target FPS to reach (e.g. 60, 120, 144, 180, 240)")
                .defineInRange("targetFps", 120, 20, 1000);
        // 0 is a sentinel for auto mode, so the lower bound is 0 even though fixed distances start
        // at 2. A stored value of 1 still passes the range check.
        RENDER_DISTANCE = b.comment("Render distance in chunks. 0 = auto (the mod picks), 2-32 = fixed (the mod tunes everything else)")
                .defineInRange("renderDistance", 0, 0, 32);
        // Two comment lines are given and each becomes its own line in the config file. The
        // default keeps the render distance fixed.
        PRIORITY = b.comment("If target FPS and fixed render distance can't both be reached:",
                        "RENDER_DISTANCE = render distance stays fixed, FPS as high as possible",
                        "FPS = render distance may go down as a last resort")
                .defineEnum("priority", Priority.RENDER_DISTANCE);
        LOCK_FPS = b.comment("Cap the FPS at the target (smoother, quieter, less power)")
                .define("lockFpsToTarget", true);
        DISABLE_VSYNC = b.comment("Turn VSync off if it would block the target")
                .define("disableVsync", true);
        LIVE_ADJUST = b.comment("Live controller: briefly lowers cheap settings when the FPS drop somewhere")
                .define("liveAdjust", true);
        // This defaults to false, so measuring happens only on request unless the user enables it.
        AUTO_CALIBRATE = b.comment("Calibrate automatically when hardware, target, shaders or mods change.",
                        "false = only measure when you press Calibrate/Benchmark yourself (saved results are still loaded)")
                .define("autoCalibrate", false);
        CHAT_MESSAGES = b.comment("Status messages in chat")
                .define("chatMessages", true);
        SHOW_HUD = b.comment("Show calibration progress in the top left")
                .define("showHud", true);
        b.pop();

        b.comment("Limits").push("limits");
        // The minimum (2 to 32) and the maximum (0 to 32) are range-checked separately. Nothing
        // here compares one with the other, and a maximum of 0 is a sentinel rather than a limit.
        MIN_RENDER_DISTANCE = b.comment("Lowest render distance the mod will ever set")
                .defineInRange("minRenderDistance", 4, 2, 32);
        MAX_RENDER_DISTANCE = b.comment("Highest render distance in auto mode. 0 = automatic based on allocated RAM")
                .defineInRange("maxRenderDistance", 0, 0, 32);
        ALLOW_FABULOUS = b.comment("Allow 'Fabulous' graphics (only without shaders)")
                .define("allowFabulous", false);
        MANAGE_SIMULATION_DISTANCE = b.comment("Also adjust the simulation distance (careful: farms may need more)")
                .define("manageSimulationDistance", false);
        b.pop();

        b.comment("Calibration").push("calibration");
        // This accepts 0 to 50, with a default of 8. 0 is in range, so it must be treated as "no
        // headroom" rather than as "unset".
        HEADROOM_PERCENT = b.comment("Headroom above the target in percent, so it also holds in busy areas")
                .defineInRange("headroomPercent", 8, 0, 50);
        // Warmup and measurement each have a lower bound of 2 seconds, so no test can be
        // configured to last zero seconds.
        WARMUP_SECONDS = b.comment("Wait time after each change before measuring")
                .defineInRange("warmupSeconds", 4, 2, 30);
        MEASURE_SECONDS = b.comment("Measurement duration per test")
                .defineInRange("measureSeconds", 4, 2, 20);
        b.pop();

        b.comment("Shaders (Oculus / Iris, OptiFine experimental)").push("shaders");
        OPTIMIZE_SHADERS = b.comment("Also optimise the shader pack quality profile (LOW/MEDIUM/HIGH/...)")
                .define("optimizeShaders", true);
        SHADER_LIVE_ADJUST = b.comment("Also lower the shader profile live (causes a short shader reload)")
                .define("shaderLiveAdjust", false);
        SHADER_ALL_OPTIONS = b.comment("Also tune all other performance-relevant shader options (volumetric light, clouds, SSAO,",
                        "reflections, water, bloom, POM, sample counts ...) – not only the profile and the shadows")
                .define("shaderAllOptions", true);
        SHADER_RESPECT_CHOICES = b.comment("Respect your own shader choices: effects you turned off stay off,",
                        "your own values are the upper limit – the mod only ever lowers them")
                .define("shaderRespectChoices", true);
        b.pop();

        b.comment("Distant Horizons").push("distantHorizons");
        // Three cases share one integer: -1 means off, 0 means auto and any positive value is
        // fixed. The range of -1 to 4096 allows all three.
        DH_LOD_DISTANCE = b.comment("LOD distance in chunks. -1 = DH off, 0 = auto, >0 = fixed")
                .defineInRange("lodDistance", 0, -1, 4096);
        // This bound starts at 32, unlike lodDistance. A default of 512 is used when no value is
        // stored.
        DH_MAX_LOD_DISTANCE = b.comment("Highest LOD distance in auto mode")
                .defineInRange("maxLodDistance", 512, 32, 4096);
        b.pop();

        b.comment("Fine tuning").push("tuning");
        GOAL_MODE = b.comment("SMOOTH = smooth (stutters/1% lows count too), MAX_FPS = only average FPS counts")
                .defineEnum("goalMode", GoalMode.SMOOTH);
        // The percentage is limited to 30 to 100, with a default of 70.
        SMOOTH_LOW_PERCENT = b.comment("Smooth mode: the 1% lows must reach at least this percentage of the target")
                .defineInRange("smoothLowPercent", 70, 30, 100);
        SHADER_FINE_TUNE = b.comment("Optimise the shader pack's shadow resolution/distance separately (in addition to the profile)")
                .define("shaderFineTune", true);
        OPTIMIZE_EMBEDDIUM = b.comment("Set Embeddium performance options (entity culling, fog occlusion, ...)")
                .define("optimizeEmbeddium", true);
        BENCH_ROUTE = b.comment("Benchmark: flight route instead of a still view (also measures chunk loading while flying)")
                .define("benchmarkFlightRoute", true);
        // A flight lasts 4 to 20 seconds, with a default of 7.
        ROUTE_SECONDS = b.comment("Benchmark: duration of one measurement flight in seconds")
                .defineInRange("routeSeconds", 7, 4, 20);
        FIX_DH_CHUNKY_CRASH = b.comment("Workaround for the 'Chunky is not loaded' crash (Distant Horizons 3.3.x + Chunky) when creating new worlds")
                .define("fixDhChunkyCrash", true);
        b.pop();

        // Building must follow the last pop. The result locks in the set of keys, and no values
        // can be defined after this point.
        SPEC = b.build();
    }

    /**
     * The private constructor means the class is only a holder for static handles and is never
     * instantiated.
     */
    private OptimizerConfig() {}

    /** Writes the config file; any error is ignored. */
    public static void save() {
        // Catching Throwable swallows Errors as well as exceptions. A caller therefore cannot tell
        // whether anything was written, and the in-memory values stay as they are whatever the
        // outcome.
        try {
            SPEC.save();
        } catch (Throwable ignored) {
        }
    }
}
