/*
 * Runs the client-side optimiser. Game hooks call in once per frame and once per tick. The tick
 * drives, in order: a benchmark-world state machine, delayed join handling, a queued calibration,
 * a debounced shader/DH environment check, and then either one calibrator step or one
 * live-adjustment step. A calibration snapshots the current settings so an abort can restore them.
 * On success it stores a profile under a fingerprint of hardware, config and environment, adds a
 * history entry, and starts live adjustment from a list of progressively cheaper configs.
 * Timestamps are epoch milliseconds, with -1 meaning unset, and the menus read the same shared
 * state through the read-only view methods.
 */
package com.dorrilio.core;

import com.mojang.blaze3d.platform.Window;
import com.dorrilio.Lang;
import com.dorrilio.DorriLio;
import com.dorrilio.client.OptimizerScreen;
import com.dorrilio.compat.DistantHorizonsCompat;
import com.dorrilio.compat.EmbeddiumCompat;
import com.dorrilio.compat.ShaderCompat;
import com.dorrilio.config.OptimizerConfig;
import com.dorrilio.hardware.Hardware;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.ModList;

/** Controller: supervises the calibration, the live adjustment and the in-world flow.
 *  Singleton, client side. */
public final class Optimiser {
    /**
     * Created eagerly, and all state lives in instance fields, so every game hook and menu call
     * works on the same timers, phases and profiles.
     */
    private static final Optimiser INSTANCE = new Optimiser();
    public static Optimiser get() { return INSTANCE; }

    /** Render-distance steps to test — fine at low values, coarse at high ones. */
    private static final int[] RD_STEPS = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 18, 20, 22, 24, 28, 32};
    /** DH LOD-distance steps. */
    private static final int[] DH_STEPS = {32, 48, 64, 96, 128, 192, 256, 384, 512, 768, 1024, 1536, 2048, 3072, 4096};

    /**
     * Fed once per rendered frame by onRenderFrame, and reset whenever a benchmark phase begins or
     * pauses, so its stability checks only see frames from the current phase.
     */
    private final FrameTimer timer = new FrameTimer();
    private final ShaderCompat shaders = new ShaderCompat();
    private final DistantHorizonsCompat dh = new DistantHorizonsCompat();
    private final EmbeddiumCompat embeddium = new EmbeddiumCompat();
    /**
     * One applier is shared by the calibrator, the live controller and this class, so whichever
     * runs last decides the applied settings.
     */
    private final SettingsApplier applier = new SettingsApplier(shaders, dh);
    /**
     * Field initialisers run in textual order, so applier and timer are already constructed when
     * passed here; a finished calibration comes back through onCalibrationDone.
     */
    private final Calibrator calibrator = new Calibrator(applier, timer, this::onCalibrationDone);
    private final LiveController live = new LiveController(applier, timer);
    private final ProfileStore store = new ProfileStore();
    private final OriginalSettings originals = new OriginalSettings();

    /** Benchmark world: create world -> find a heavy biome -> settle -> warmup lap -> wait
     *  -> calibrate -> back to the menu. */
    private enum Bench { IDLE, CREATING, IN_WORLD, MOVING, SETTLING, LAP, WAITING, CALIBRATING, RETURNING }
    /**
     * Phase order: startBenchmark sets CREATING; onLogin (or the first tick in a world) sets
     * IN_WORLD; onJoinReady starts MOVING; the biome callback sets SETTLING; tickBenchmark moves
     * to LAP or WAITING; startCalibration sets CALIBRATING; onCalibrationDone sets RETURNING;
     * leaveBenchmark goes back to IDLE.
     */
    private Bench bench = Bench.IDLE;
    /**
     * Set in startBenchmark; leaveBenchmark copies it into a local because the folder is deleted
     * in a task that runs later.
     */
    private String benchFolder;
    /**
     * "?" means no biome yet and "spawn" means the teleport failed; biomeName turns both into
     * display text.
     */
    private String benchBiome = "?";
    /**
     * Shown by statusLines only when non-empty, so an empty string hides the line.
     */
    private String benchInfo = "";
    /**
     * benchPhaseUntil is the earliest end of the current phase (in RETURNING, the moment to
     * leave), and benchPhaseMax is the latest end even without a stable frame rate. benchStartedAt
     * drives the 10-minute timeout in CREATING.
     */
    private long benchPhaseUntil = -1, benchPhaseMax = -1, benchStartedAt = 0;
    /**
     * Ticked on every client tick while any benchmark phase is active, before tickBenchmark reads
     * its state.
     */
    private final BenchmarkFlight flight = new BenchmarkFlight();

    // activeKey: key of the profile active right now (environment fingerprint).
    // Environment changes (shader/DH) are checked every 5 s: a change must be seen twice
    // in a row before anything is re-measured.

    private long joinReadyAt = -1;
    /**
     * joinReadyAt and calibrateAt are deadlines polled in onClientTick, with -1 meaning none
     * queued; each is cleared before its action runs, so it fires once.
     */
    private long calibrateAt = -1;
    /**
     * Starts at 0, so the first eligible tick checks at once; afterwards each check pushes the
     * next one 5000 ms out.
     */
    private long nextEnvCheck = 0;
    /**
     * The last confirmed signature, compared by checkEnvironmentChange; refreshEnvironment also
     * overwrites it.
     */
    private String envSignature = "";
    /**
     * A signature seen once but not yet confirmed; an empty string means nothing is pending.
     */
    private String pendingSignature = "";
    /**
     * Set only by refreshEnvironment; it is the store key both when a profile is loaded and when a
     * calibration result is saved.
     */
    private String activeKey = "";

    /** config that was active before a calibration — restored on abort */
    private QualityConfig preCalibration;
    /** shader settings text before a calibration (null = pack unmanaged) */
    private String preCalibrationShaderTxt;
    /**
     * True only if the shader pack was manageable at calibration start; restorePreCalibration
     * writes the text back only then and clears the flag.
     */
    private boolean preCalibrationHadShader;
    /**
     * The profile applied right now, or null. It drives headline, status and needsNewMeasurement,
     * and is cleared on logout, reset, undo and when no profile fits.
     */
    private ProfileStore.SavedProfile activeProfile;

    /** opens the menu on the next client tick */
    private boolean openMenuNextTick;
    /**
     * Counts 2-second retries while hardware detection is not ready. After 10 retries join
     * handling goes ahead anyway, so it starts at most about 5 + 10 × 2 = 25 s after login.
     */
    private int joinRetries;

    /**
     * Private so that only INSTANCE exists.
     */
    private Optimiser() {}

    // ---- lifecycle --------------------------------------------------------------

    /** called once per rendered frame (FPS + hardware) */
    public void onRenderFrame() {
        // Counts the frame for the FPS figures used by calibration, live adjustment, the HUD and
        // the benchmark stability checks.
        timer.onFrame();
        // Polled every frame; whether detection actually runs is decided inside Hardware.
        Hardware.get().detectGlIfNeeded();
    }

    /** called while the Integrated Server boots — guards against the DH/Chunky crash if enabled */
    public void onIntegratedServerStarting() {
        // The Chunky guard is only armed when the config option is on; onIntegratedServerStarted
        // and beginBenchmarkInWorld release it again.
        if (OptimizerConfig.FIX_DH_CHUNKY_CRASH.get()) dh.guardChunky();
    }

    /** called once the Integrated Server is up */
    public void onIntegratedServerStarted() {
        dh.releaseChunky();
    }

    /**
     * Join handling is deferred 5 s via joinReadyAt, retries start from zero, and any calibration
     * queued from a previous world is dropped.
     */
    public void onLogin() {
        joinReadyAt = System.currentTimeMillis() + 5000;
        joinRetries = 0;
        calibrateAt = -1;
        dh.invalidate();
        // Marked on arrival, so a benchmark stopped before its grace period still leaves a world
        // the cleanup recognises.
        if (bench == Bench.CREATING) {
            // Only the CREATING phase reacts here; a login during any other phase leaves the
            // benchmark phase untouched.
            bench = Bench.IN_WORLD;
            BenchmarkWorld.markWorld(benchFolder);
        }
    }

    public void onLogout() {
        // Leaving a world mid-calibration puts the pre-calibration settings back, so a probe's
        // settings are not kept as the new normal.
        if (calibrator.running()) {
            calibrator.abort();
            restorePreCalibration();
        }
        // a benchmark leaving for the menu is expected; other leaves are aborts
        if (bench != Bench.IDLE && bench != Bench.CREATING && bench != Bench.RETURNING) {
            // The status line in the menu then shows that the benchmark ended early.
            benchInfo = Lang.t("bench.aborted");
            bench = Bench.IDLE;
        }
        // Clears the route, live adjustment and both deadlines, so nothing queued in this world
        // fires after the next login before onLogin resets them.
        flight.clear();
        live.stop();
        joinReadyAt = -1;
        calibrateAt = -1;
        activeProfile = null;
        dh.invalidate();
    }

    // ---- per-tick ---------------------------------------------------------------

    public void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        // The request from openMenu is served here, one tick later; the current screen is passed
        // as the parent.
        if (openMenuNextTick) {
            openMenuNextTick = false;
            mc.setScreen(new OptimizerScreen(mc.screen));
        }
        // With the mod off, every running activity is stopped and the tick returns before any
        // other step. Queued deadlines are not cleared, so they still fire once the mod is
        // switched back on.
        if (!OptimizerConfig.ENABLED.get()) {
            if (calibrator.running()) abortCalibration(Lang.t("reason.disabled"));
            // the benchmark phases run in the client ticks, which stop here with the mod off
            if (benchmarkCancelable()) abortBenchmark();
            live.stopAndRestore();
            return;
        }
        long now = System.currentTimeMillis();
        // Without a loaded world only benchmark housekeeping runs; join, calibration and live
        // steps all need a player.
        if (mc.level == null || mc.player == null) {
            // benchmark world that timed out before it could load
            if (bench == Bench.CREATING && now - benchStartedAt > 600_000) bench = Bench.IDLE;
            // benchmark world left by the player during the result display: the result stands, the
            // world goes
            if (bench == Bench.RETURNING) {
                bench = Bench.IDLE;
                BenchmarkWorld.deleteQuietly(benchFolder);
            }
            return;
        }

        // Also moves CREATING to IN_WORLD when a world is already loaded on this tick. Unlike
        // onLogin it does not mark the world; markWorld runs later in beginBenchmarkInWorld.
        if (bench == Bench.CREATING) {
            bench = Bench.IN_WORLD;
            joinReadyAt = now + 5000;
            joinRetries = 0;
        }

        // The flight driver ticks before tickBenchmark. A true result ends the tick, so join
        // handling and live steps never run in the tick where a calibration started or where the
        // world is being left.
        if (bench != Bench.IDLE) {
            flight.clientTick(mc); // route-measurement driver
            if (tickBenchmark(mc, now)) return;
        }

        // onJoinReady may set joinReadyAt again for a hardware retry, which is why the deadline is
        // cleared before the call.
        if (joinReadyAt > 0 && now >= joinReadyAt) {
            joinReadyAt = -1;
            onJoinReady();
        }
        // Cleared before startCalibration, so a refused start (not in a world) is not retried on
        // every tick.
        if (calibrateAt > 0 && now >= calibrateAt) {
            calibrateAt = -1;
            startCalibration();
        }

        // environment changes: a shader swap or a DH change must be re-measured
        // (debounced in checkEnvironmentChange)
        if (now >= nextEnvCheck && !calibrator.running() && joinReadyAt < 0 && calibrateAt < 0 && bench == Bench.IDLE) {
            // The next check time only advances when a check actually runs; while blocked, the
            // check happens on the first free tick.
            nextEnvCheck = now + 5000;
            checkEnvironmentChange();
        }

        // live adjustment / calibration steps
        boolean paused = shouldPause(mc);
        // A running calibration has priority over live adjustment. With live adjustment switched
        // off, a still-running live controller is stopped and its changes restored once.
        if (calibrator.running()) {
            calibrator.tick(paused);
        } else if (OptimizerConfig.LIVE_ADJUST.get()) {
            live.tick(paused, target(), lockActive());
        } else if (live.running()) {
            live.stopAndRestore();
        }
    }

    private static boolean shouldPause(Minecraft mc) {
        // Pauses for any open screen, an unfocused window, a loading overlay or a missing level,
        // so none of these count in measurements.
        return mc.screen != null || !mc.isWindowActive() || mc.getOverlay() != null || mc.level == null;
    }

    // ---- mod flow ---------------------------------------------------------------

    private void onJoinReady() {
        // Retries every 2 s until the hardware is ready, at most 10 times; then it continues
        // without it.
        Hardware hw = Hardware.get();
        if (!hw.ready() && joinRetries++ < 10) {
            joinReadyAt = System.currentTimeMillis() + 2000;
            return;
        }
        joinRetries = 0;
        // Server info and the environment are refreshed first, so activeKey matches the world just
        // joined before the profile lookup.
        ServerInfo.refresh();
        refreshEnvironment();

        // A benchmark world skips the normal profile flow completely.
        if (bench == Bench.IN_WORLD) {
            beginBenchmarkInWorld();
            return;
        }

        // Order of cases: a calibration queued for the next join wins over a saved profile, then a
        // saved profile, then auto-calibration, and otherwise just a notice.
        ProfileStore.SavedProfile p = store.get(activeKey);
        if (calibrateOnNextJoin) {
            // Cleared before queuing, so the queued calibration applies to exactly one join.
            calibrateOnNextJoin = false;
            chat(Lang.c("chat.queued_join").withStyle(ChatFormatting.AQUA));
            calibrateAt = System.currentTimeMillis() + 5000;
        } else if (p != null) {
            applyProfile(p);
            chat(Lang.c("chat.profile_loaded")
                    .withStyle(ChatFormatting.GRAY).append(Component.literal(p.summary).withStyle(ChatFormatting.WHITE)));
        } else if (OptimizerConfig.AUTO_CALIBRATE.get()) {
            chat(Lang.c("chat.new_combo", target(), rdText()).withStyle(ChatFormatting.YELLOW)
                    .append(Lang.c("chat.calib_in_5").withStyle(ChatFormatting.GRAY)));
            // Auto-calibration starts 5 s later through calibrateAt, which onClientTick picks up.
            calibrateAt = System.currentTimeMillis() + 5000;
        } else {
            // The pack name is added only while a shader is active; otherwise that argument is an
            // empty string.
            chat(Lang.c("chat.no_measurement",
                    target(), rdText(), shaders.active() ? ", " + shaders.packName() : "")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private void applyProfile(ProfileStore.SavedProfile p) {
        // Original settings are captured before anything is applied, and captureIfMissing keeps an
        // earlier capture, so undoEverything returns to the state before the mod's first change.
        originals.captureIfMissing();
        // Whatever the Embeddium optimisation returns is added to originals so undoEverything can
        // restore it.
        if (OptimizerConfig.OPTIMIZE_EMBEDDIUM.get()) originals.addEmbeddium(
                embeddium.optimize(smooth()));
        // Applies the profile, sets the frame cap for normal play, and builds the live ladder with
        // this profile as level 0.
        applier.apply(p.config);
        applyFrameCap(false);
        startLive(p.config);
        activeProfile = p;
    }

    private void refreshEnvironment() {
        // Both compat layers are refreshed before the signature and key are built, because both
        // read their state.
        shaders.refresh();
        dh.refresh();
        // A negative DH LOD distance in the config counts as DH off; buildPlan uses the same rule
        // to decide whether DH is managed.
        dh.setTurnedOff(OptimizerConfig.DH_LOD_DISTANCE.get() < 0);
        envSignature = environmentSignature();
        activeKey = profileKey();
    }

    private String environmentSignature() {
        // Example: a pack named "X" with 3 profiles, 4 shadow levels and 12 effect options, with
        // DH active, gives "X#3#4#12|dh"; no shader and no DH gives "noshader|nodh".
        String sh = shaders.active()
                ? shaders.packName() + "#" + shaders.profileCount() + "#" + shaders.shadowLevels() + "#"
                  + shaders.effectOptionCount()
                : "noshader";
        return sh + "|" + (dh.active() ? "dh" : "nodh");
    }

    /** Detects shader/DH changes and debounces them: only a signature seen on two
     *  consecutive checks (~5 s apart) triggers the reaction — one-off tinkering stays quiet. */
    private void checkEnvironmentChange() {
        // Refreshed here as well, since this runs on its own timer without refreshEnvironment.
        shaders.refresh();
        dh.refresh();
        String sig = environmentSignature();
        // Seeing the confirmed signature again drops any pending candidate, so a change that is
        // reverted within 5 s never triggers anything.
        if (sig.equals(envSignature)) {
            pendingSignature = "";
            return;
        }
        // A new candidate has to be seen again on the next check. Example: B at 0 s and B at 5 s
        // is accepted; B at 0 s and C at 5 s restarts the wait with C.
        if (!sig.equals(pendingSignature)) {
            pendingSignature = sig;
            return;
        }
        pendingSignature = "";
        DorriLio.LOGGER.info("[Optimiser] Environment changed: {} -> {}", envSignature, sig);
        // Accepted: onSettingsChanged then recomputes the key and loads a matching profile, queues
        // a calibration, or drops the active profile.
        envSignature = sig;
        chat(Lang.c("chat.env_changed").withStyle(ChatFormatting.YELLOW));
        onSettingsChanged();
    }

    // ---- calibration ------------------------------------------------------------

    public void startCalibration() {
        Minecraft mc = Minecraft.getInstance();
        // Needs a loaded world and player; otherwise only a message is shown.
        if (mc.level == null || mc.player == null) {
            chat(Lang.c("chat.join_world_first").withStyle(ChatFormatting.RED));
            return;
        }
        // A second request while measuring is ignored.
        if (calibrator.running()) return;
        // the benchmark sequence hands over to the CALIBRATING phase
        boolean inBench = bench == Bench.WAITING || bench == Bench.SETTLING || bench == Bench.LAP;
        if (inBench) bench = Bench.CALIBRATING;
        // Live adjustment stops first so it cannot change settings between probes.
        live.stop();
        // Refreshed before the plan is built, so the plan and the key under which the result is
        // stored describe the current environment.
        ServerInfo.refresh();
        refreshEnvironment();
        originals.captureIfMissing();
        if (OptimizerConfig.OPTIMIZE_EMBEDDIUM.get()) originals.addEmbeddium(
                embeddium.optimize(smooth()));
        // Snapshots vanilla settings before any probe; restorePreCalibration applies this on
        // abort, logout or a settings change.
        preCalibration = SettingsApplier.snapshotVanilla();
        // Shader text is saved only when the pack is manageable; otherwise it is not restored.
        preCalibrationHadShader = shaders.manageable();
        preCalibrationShaderTxt = preCalibrationHadShader ? shaders.readTxt() : null;

        Calibrator.Plan plan = buildPlan();
        // in a benchmark with a recorded route start, the probes measure while flying the route
        if (inBench && OptimizerConfig.BENCH_ROUTE.get() && flight.hasStart()) {
            plan.hooks = flight;
            plan.routeMode = true;
            plan.measureSec = OptimizerConfig.ROUTE_SECONDS.get();
        }
        // Removes the cap and vsync while measuring, so readings are not limited by the frame
        // limiter.
        applyFrameCap(true);
        calibrator.start(plan);
        // Example: a ladder of 100 rungs gives ceil(log2(101)) + 2 = 7 + 2 = 9 probes; with 5
        // measure seconds the estimate is max(40, 9 × 11) = 99 s.
        int maxProbes = (int) Math.ceil(Math.log(plan.main.size() + 1) / Math.log(2)) + 2;
        chat(Lang.c("chat.calib_running",
                plan.target, rdText(), plan.smooth ? Lang.t("smooth.suffix") : "", maxProbes,
                Math.max(40, maxProbes * (plan.measureSec + 6)))
                .withStyle(ChatFormatting.AQUA)
                .append(Lang.c(plan.routeMode ? "chat.just_watch" : "chat.stand_still")
                        .withStyle(ChatFormatting.GRAY)));
    }

    /**
     * Stops the calibrator before restoring, so the snapshot is the last config applied, then puts
     * back the normal frame cap.
     */
    private void abortCalibration(String reason) {
        calibrator.abort();
        restorePreCalibration();
        applyFrameCap(false);
        chat(Lang.c("chat.aborted", reason).withStyle(ChatFormatting.RED));
    }

    /**
     * Each part clears its own state once it has been restored, so repeated calls from logout,
     * abort, reset or undo do nothing after the first.
     */
    private void restorePreCalibration() {
        if (preCalibration != null) {
            applier.apply(preCalibration);
            preCalibration = null;
        }
        if (preCalibrationHadShader) {
            shaders.writeTxtRaw(preCalibrationShaderTxt);
            preCalibrationHadShader = false;
        }
    }

    /**
     * Called by the calibrator on success; the result becomes the applied, saved and live-base
     * config.
     */
    private void onCalibrationDone(Calibrator.Result r) {
        preCalibration = null; // the found settings become current, not a restore target
        preCalibrationHadShader = false; // likewise
        applier.apply(r.config);
        applyFrameCap(false);
        // Persists the game options with the new settings; any failure is ignored so storing the
        // profile still happens.
        try { Minecraft.getInstance().options.save(); } catch (Throwable ignored) {}

        // Rounded FPS and 1% low values go into the summary shown in chat and saved with the
        // profile.
        String summary = Lang.t("sum.result", summarize(r.config), Math.round(r.fps), Math.round(r.low1));
        ProfileStore.SavedProfile p = new ProfileStore.SavedProfile();
        // The profile keeps its own copy of the config.
        p.config = r.config.copy();
        p.fps = r.fps;
        p.low1 = r.low1;
        p.reachable = r.reachable;
        p.summary = summary;
        p.time = System.currentTimeMillis();
        // Stored under activeKey from the refresh at calibration start, so the next join with the
        // same fingerprint loads it without measuring.
        store.put(activeKey, p);
        activeProfile = p;
        startLive(r.config);

        // history entry: result + convergence timeline + probe log
        ProfileStore.HistoryEntry h = new ProfileStore.HistoryEntry();
        h.time = p.time;
        h.gpu = Hardware.get().shortGpu();
        h.cpu = Hardware.get().cpuName();
        h.target = target();
        h.rdSetting = OptimizerConfig.RENDER_DISTANCE.get();
        h.shader = shaders.active() ? shaders.packName() : "";
        h.mode = smooth() ? "smooth" : "max";
        h.fps = r.fps;
        h.low1 = r.low1;
        h.reachable = r.reachable;
        // A benchmark is recognised by the CALIBRATING phase. Place is "bench:<biome>", "server"
        // or "world"; placeLabel parses exactly these forms.
        h.benchmark = bench == Bench.CALIBRATING;
        h.place = h.benchmark ? "bench:" + benchBiome
                : ServerInfo.multiplayer() ? "server" : "world";
        h.summary = summarize(r.config);
        // Timelines longer than 160 samples are averaged down before storage.
        h.timeline = downsample(r.timeline, 160);
        // One readable line per probe, marked as verify or test, with a check mark or a cross for
        // pass or fail.
        for (Calibrator.ProbeLog l : r.log) {
            h.log.add(Lang.t(l.verify() ? "log.verify" : "log.test",
                    l.setup(), Math.round(l.fps()), Math.round(l.low1()), l.ok() ? " \u2714" : " \u2716"));
        }
        store.addHistory(h);

        // Three outcomes: reached without the fallback ladder (green), reached only through the
        // fallback (gold), or not reached, in which case the best result and a tip are shown.
        if (r.reachable && !r.usedFallback) {
            chat(Lang.c("chat.done").withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(summary).withStyle(ChatFormatting.WHITE)));
        } else if (r.reachable) {
            chat(Lang.c("chat.done_fallback").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(summary).withStyle(ChatFormatting.WHITE)));
        } else {
            MutableComponent msg = Lang.c("chat.unreachable",
                    target(), rdText(), smooth() ? Lang.t("smooth.suffix") : "")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Lang.c("chat.best_result", summary).withStyle(ChatFormatting.WHITE));
            chat(msg.append(Component.literal(tipForUnreachable()).withStyle(ChatFormatting.GRAY)));
        }
        chat(Lang.c("chat.see_results").withStyle(ChatFormatting.DARK_GRAY));

        // benchmark sequence: after the calibration, back to the menu
        if (bench == Bench.CALIBRATING) {
            bench = Bench.RETURNING;
            benchPhaseUntil = System.currentTimeMillis() + 6000;
            benchInfo = Lang.t("bench.result", biomeName(benchBiome), summary);
            say(Lang.c("bench.done").withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Tip order: a fixed render distance with render-distance priority first, then smooth mode,
     * then an active shader, and otherwise other mods.
     */
    private String tipForUnreachable() {
        if (OptimizerConfig.RENDER_DISTANCE.get() > 0 &&
                OptimizerConfig.PRIORITY.get() == OptimizerConfig.Priority.RENDER_DISTANCE) {
            return Lang.t("tip.rd");
        }
        if (smooth()) return Lang.t("tip.smooth");
        if (shaders.active()) return Lang.t("tip.shader");
        return Lang.t("tip.mods");
    }

    /** averages a timeline down to at most maxPoints buckets for history storage */
    private static float[] downsample(float[] in, int maxPoints) {
        // A null input gives an empty array; an input that already fits is returned as is, not
        // copied.
        if (in == null || in.length <= maxPoints) return in == null ? new float[0] : in;
        float[] out = new float[maxPoints];
        // Example: 400 samples into 160 buckets gives step 2.5; bucket 0 averages indices 0–1,
        // bucket 1 indices 2–4, and bucket 159 indices 397–399.
        double step = (double) in.length / maxPoints;
        for (int i = 0; i < maxPoints; i++) {
            // b is at least a + 1, so every bucket covers at least one sample even when rounding
            // would make it empty.
            int a = (int) (i * step), b = Math.max(a + 1, (int) ((i + 1) * step));
            float s = 0;
            for (int j = a; j < b && j < in.length; j++) s += in[j];
            // The divisor counts only the samples actually inside the array and is never below 1.
            out[i] = s / Math.max(1, Math.min(b, in.length) - a);
        }
        return out;
    }

    // ---- benchmark sequence (from the main menu) ----------------------------------

    /** Called from the menu: creates the benchmark world and enters it, where
     *  beginBenchmarkInWorld takes over. */
    public String startBenchmark() {
        // Only from the main menu; the message goes to chat and is also returned for the caller to
        // show.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            say(Lang.c("bench.main_menu_only").withStyle(ChatFormatting.RED));
            return Lang.t("bench.main_menu_only");
        }
        // refuse when Chunky may conflict with DH and the guard is off or unavailable
        if (DistantHorizonsCompat.chunkyConflictPossible() &&
                (!OptimizerConfig.FIX_DH_CHUNKY_CRASH.get() || !dh.chunkyGuardAvailable())) {
            benchInfo = Lang.t("bench.chunky_info");
            return Lang.t("bench.chunky_toast");
        }
        // The mod is switched on and saved, because onClientTick aborts benchmark phases while it
        // is off.
        if (!OptimizerConfig.ENABLED.get()) {
            OptimizerConfig.ENABLED.set(true);
            OptimizerConfig.save();
        }
        // The phase and start time are set before the world is created, so onLogin and the
        // 10-minute timeout see CREATING.
        try {
            benchFolder = BenchmarkWorld.prepareFolder();
            benchBiome = "?";
            benchInfo = Lang.t("bench.running");
            bench = Bench.CREATING;
            benchStartedAt = System.currentTimeMillis();
            BenchmarkWorld.create(mc, benchFolder);
        } catch (Throwable t) {
            bench = Bench.IDLE;
            benchInfo = Lang.t("bench.create_failed", t.getClass().getSimpleName());
            DorriLio.LOGGER.error("[Optimiser] Could not create benchmark world", t);
            return benchInfo;
        }
        return null;
    }

    /**
     * True in every phase, including the non-cancelable CREATING and RETURNING.
     */
    public boolean benchmarkRunning() { return bench != Bench.IDLE; }

    private void beginBenchmarkInWorld() {
        Minecraft mc = Minecraft.getInstance();
        dh.releaseChunky(); // normally already released in onIntegratedServerStarted
        // Marked again here, in case the world was entered without onLogin's mark.
        BenchmarkWorld.markWorld(benchFolder);
        // Needs the integrated server and a player; otherwise the benchmark drops back to IDLE
        // without a message.
        if (mc.getSingleplayerServer() == null || mc.player == null) {
            bench = Bench.IDLE;
            return;
        }
        bench = Bench.MOVING;
        say(Lang.c("bench.searching").withStyle(ChatFormatting.AQUA));
        // The move reports back through this callback with a biome id, or null when no teleport
        // happened.
        BenchmarkWorld.moveToHeavyBiome(mc.getSingleplayerServer(), mc.player.getUUID(), biome -> {
            if (bench != Bench.MOVING) return; // aborted meanwhile
            if (biome == null) say(Lang.c("bench.teleport_failed").withStyle(ChatFormatting.GOLD));
            // A null biome means the run continues at the spawn point.
            benchBiome = biome == null ? "spawn" : biome;
            bench = Bench.SETTLING;
            long now = System.currentTimeMillis();
            // Settling takes at least 4 s and at most 15 s, or 30 s with DH. The timer reset makes
            // stability count only frames at the new location.
            benchPhaseUntil = now + 4000;
            benchPhaseMax = now + (dh.active() ? 30_000 : 15_000);
            timer.reset();
            say(Lang.c("bench.loading_chunks", biomeName(benchBiome))
                    .withStyle(ChatFormatting.AQUA));
        });
    }

    /** Drives the benchmark phases. @return true when this tick must not continue
     *  with the normal mod flow (e.g. a return to the menu was just started). */
    private boolean tickBenchmark(Minecraft mc, long now) {
        // a pause during settling/waiting just stretches the phase
        if ((bench == Bench.SETTLING || bench == Bench.WAITING) && shouldPause(mc)) {
            benchPhaseUntil = Math.max(benchPhaseUntil, now + 2000);
            benchPhaseMax = Math.max(benchPhaseMax, now + 4000);
            timer.reset();
            return false;
        }
        switch (bench) {
            case SETTLING -> {
                // once the frame rate is stable (or the maximum wait is over): warmup lap or wait
                if (now < benchPhaseUntil || (!timer.isStable(3, 0.15f) && now < benchPhaseMax)) {
                    return false;
                }
                // With the route option on, the current position becomes the route start and a
                // warmup lap is flown at the largest render distance the plan can reach. Otherwise
                // it goes straight to WAITING without a message.
                boolean route = OptimizerConfig.BENCH_ROUTE.get();
                if (route && mc.player != null) {
                    // the route starts at the current position
                    flight.setStart(mc.player);
                    // warmup lap at the largest render distance the plan can reach
                    mc.options.renderDistance().set(SettingsApplier.clampRd(maxPlannedRd()));
                    flight.startLap();
                    bench = Bench.LAP;
                    // Example: 20 route seconds gives a lap phase of 20 000 + 1500 = 21 500 ms.
                    benchPhaseUntil = now + OptimizerConfig.ROUTE_SECONDS.get() * 1000L + 1500;
                    say(Lang.c("bench.warmup_lap").withStyle(ChatFormatting.AQUA));
                } else {
                    startBenchWaiting(now, false);
                }
            }
            case LAP -> {
                // After the lap deadline the flight measurement is closed and WAITING starts with
                // an announcement.
                if (now < benchPhaseUntil) return false;
                flight.measureEnded();
                startBenchWaiting(now, true);
            }
            case WAITING -> {
                // waiting for the frame rate to settle before calibrating
                if (now < benchPhaseUntil || (!timer.isStable(3, 0.12f) && now < benchPhaseMax)) {
                    return false;
                }
                // Any queued calibration is dropped so it cannot start again; returning true skips
                // the rest of this tick.
                calibrateAt = -1;
                startCalibration(); // -> bench = CALIBRATING
                return true;
            }
            case RETURNING -> {
                // benchPhaseUntil is set to -1 right away, so the leave is triggered only once.
                if (benchPhaseUntil > 0 && now >= benchPhaseUntil) {
                    benchPhaseUntil = -1;
                    leaveBenchmark(mc, OptimizerScreen.Tab.RESULTS);
                    return true;
                }
            }
            default -> {}
        }
        return false;
    }

    /**
     * Waiting lasts at least 3 s and at most 10 s, or 25 s with DH; the timer reset restarts the
     * stability check.
     */
    private void startBenchWaiting(long now, boolean announce) {
        bench = Bench.WAITING;
        benchPhaseUntil = now + 3000;
        benchPhaseMax = now + (dh.active() ? 25_000 : 10_000);
        timer.reset();
        if (announce) say(Lang.c("bench.measure_soon").withStyle(ChatFormatting.AQUA));
    }

    public void abortBenchmark() {
        // not abortable while the world is being created or the benchmark is already returning
        if (bench == Bench.IDLE || bench == Bench.CREATING || bench == Bench.RETURNING) return;
        // A calibration running inside the benchmark is aborted and its settings and frame cap are
        // restored before leaving.
        if (calibrator.running()) {
            calibrator.abort();
            restorePreCalibration();
            applyFrameCap(false);
        }
        benchInfo = Lang.t("bench.aborted_user");
        say(Lang.c("bench.aborted_user").withStyle(ChatFormatting.YELLOW));
        Minecraft mc = Minecraft.getInstance();
        // In a world, the benchmark leaves to the menu on the START tab and deletes the folder;
        // outside a world only the phase is reset.
        if (mc.level != null) leaveBenchmark(mc, OptimizerScreen.Tab.START);
        else bench = Bench.IDLE;
    }

    /** The single cancel entry point: aborts the benchmark or a plain calibration;
     *  benchmark phases that cannot be interrupted are ignored silently. */
    public void cancelCalibration() {
        // Any active benchmark goes through abortBenchmark, which does nothing in CREATING or
        // RETURNING.
        if (bench != Bench.IDLE) {
            abortBenchmark();
            return;
        }
        if (calibrator.running()) abortCalibration(Lang.t("reason.user"));
        // Also clears a queued calibration, so cancel works before the countdown has run out.
        calibrateAt = -1;
    }

    /** whether the running benchmark can be cancelled right now */
    public boolean benchmarkCancelable() {
        // Same phase set that abortBenchmark refuses, so the menu can grey out its cancel button
        // accordingly.
        return bench != Bench.IDLE && bench != Bench.CREATING && bench != Bench.RETURNING;
    }

    // ---- triggers from the settings menu ----------------------------------------

    /** true while a calibration runs or is queued */
    public boolean calibrationBusy() { return calibrator.running() || calibrateAt > 0; }

    /** render distance of the most powerful combo the calibration can ever reach */
    private int maxPlannedRd() {
        // A fixed render distance is returned unclamped; the caller clamps it. Otherwise the
        // largest automatic step is used.
        int rd = OptimizerConfig.RENDER_DISTANCE.get();
        if (rd > 0) return rd;
        int[] steps = autoRdSteps(Hardware.get());
        return steps[steps.length - 1];
    }

    /** Leaves the benchmark world on the main thread, reopens the menu on the given tab
     *  and deletes the world folder. */
    private void leaveBenchmark(Minecraft mc, OptimizerScreen.Tab tab) {
        // IDLE is set immediately, so later ticks stop driving phases while the deferred task
        // waits to run.
        bench = Bench.IDLE;
        flight.clear();
        // Copied to a local because the task runs later on the main thread, via mc.tell.
        String folder = benchFolder;
        mc.tell(() -> {
            try {
                // The tab is chosen before the menu screen is created for the return to the title
                // screen.
                OptimizerScreen.openTab(tab);
                BenchmarkWorld.leaveToMenu(mc, new OptimizerScreen(new net.minecraft.client.gui.screens.TitleScreen()));
            } catch (Throwable t) {
                DorriLio.LOGGER.warn("[Optimiser] Leaving the benchmark world: {}", t.toString());
            }
            // Outside the try block, so the folder is deleted even when leaving threw.
            BenchmarkWorld.deleteQuietly(folder);
        });
    }

    /** "minecraft:jagged_peaks" -> Jagged Peaks */
    public static String biomeName(String id) {
        // "?" stays as is, and "spawn" becomes a translated label.
        if (id == null || id.equals("?")) return "?";
        if (id.equals("spawn")) return Lang.t("bench.spawn");
        // An id without a colon counts as namespace "minecraft"; example: "minecraft:jagged_peaks"
        // gives key "biome.minecraft.jagged_peaks" with fallback "jagged peaks".
        String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft", path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        return Lang.mc("biome." + ns + "." + path, path.replace('_', ' '));
    }

    // ---- the calibration plan: the ladder (Ladder) finds the combination ----------

    private boolean smooth() { return OptimizerConfig.GOAL_MODE.get() == OptimizerConfig.GoalMode.SMOOTH; }

    private Calibrator.Plan buildPlan() {
        Hardware hw = Hardware.get();
        int target = target();
        int rdSetting = OptimizerConfig.RENDER_DISTANCE.get();
        int dhSetting = OptimizerConfig.DH_LOD_DISTANCE.get();
        // DH is only part of the plan when it is active and its config distance is not negative.
        boolean dhManaged = dh.active() && dhSetting >= 0;

        Ladder.Spec spec = new Ladder.Spec();
        // FABULOUS is only a candidate without a shader pack
        spec.allowFabulous = OptimizerConfig.ALLOW_FABULOUS.get() && !shaders.active();
        // a fixed render distance is the only rung; otherwise the automatic steps
        spec.rd = rdSetting > 0 ? new int[] {SettingsApplier.clampRd(rdSetting)} : autoRdSteps(hw);
        // Detail rungs 0 to 5 inclusive, six values.
        spec.detail = java.util.stream.IntStream.rangeClosed(0, 5).toArray();
        // One index per shader profile, or an empty array when profiles are not managed; shadows
        // and effects follow the same pattern.
        spec.shader = profilesManaged() ? java.util.stream.IntStream.range(0, shaders.profileCount()).toArray()
                                        : new int[0];
        spec.shadow = shadowsManaged() ? java.util.stream.IntStream.range(0, shaders.shadowLevels()).toArray()
                                       : new int[0];
        // Five effect levels, 0 to 4, matching the "of 5" in summarize.
        spec.fx = effectsManaged() ? java.util.stream.IntStream.range(0, 5).toArray() : new int[0];
        if (dhManaged) {
            // A fixed DH distance is the only value; 0 means the automatic steps. Quality rungs
            // 0–4 are used only when the DH quality setting is available.
            spec.dhDist = dhSetting > 0 ? new int[] {dhSetting} : autoDhSteps(hw);
            spec.dhQual = dh.qualityAvailable() ? new int[] {0, 1, 2, 3, 4} : new int[0];
        }

        Calibrator.Plan plan = new Calibrator.Plan();
        plan.main = Ladder.build(spec);
        plan.target = target;
        // Goal with headroom: target 60 and 10 % headroom give 66.
        plan.goal = target * (1f + OptimizerConfig.HEADROOM_PERCENT.get() / 100f);
        plan.smooth = smooth();
        // Example: target 60 and 75 % give a low-FPS goal of 45.
        plan.lowGoal = target * OptimizerConfig.SMOOTH_LOW_PERCENT.get() / 100f;
        plan.warmupSec = OptimizerConfig.WARMUP_SECONDS.get();
        // Smooth mode measures at least 6 s per probe.
        plan.measureSec = plan.smooth ? Math.max(6, OptimizerConfig.MEASURE_SECONDS.get()) : OptimizerConfig.MEASURE_SECONDS.get();
        plan.describer = this::summarize;

        // guess: rough capability score, scaled by the target (higher targets start lower
        // on the ladder) — far-off starting points cost more probes
        double f = hw.overallScore() / 100.0 * Math.pow(120.0 / Math.max(30, target), 0.6);
        if (shaders.active()) f *= 0.85;
        if (plan.smooth) f *= 0.9;
        // Clamped to 0.05–0.95, so the first guess never lands on the very first or last rung.
        f = Math.max(0.05, Math.min(0.95, f));
        plan.guess = (int) Math.round(f * (plan.main.size() - 1));

        // FPS-priority fallback: a reachable smaller RD at minimal quality beats
        // an unreachable optimum
        if (rdSetting > 0 && OptimizerConfig.PRIORITY.get() == OptimizerConfig.Priority.FPS) {
            int min = OptimizerConfig.MIN_RENDER_DISTANCE.get();
            int[] lower = java.util.stream.IntStream.of(RD_STEPS)
                    .filter(v -> v >= min && v < rdSetting).toArray();
            // No lower step in the table means no fallback ladder.
            if (lower.length > 0) {
                Ladder.Spec fb = spec.copy();
                fb.rd = lower;
                fb.detail = new int[] {0};
                fb.shader = spec.shader.length > 0 ? new int[] {0} : new int[0];
                fb.shadow = spec.shadow.length > 0 ? new int[] {0} : new int[0];
                fb.fx = spec.fx.length > 0 ? new int[] {0} : new int[0];
                fb.dhDist = spec.dhDist.length > 0 ? new int[] {spec.dhDist[0]} : new int[0];
                fb.dhQual = spec.dhQual.length > 0 ? new int[] {0} : new int[0];
                plan.fallback = Ladder.build(fb);
            }
        }
        return plan;
    }

    /**
     * These three flags combine config switches with pack capability; buildPlan and profileKey
     * both use them, so turning management on or off changes both the plan and the key.
     */
    private boolean profilesManaged() {
        return OptimizerConfig.OPTIMIZE_SHADERS.get() && shaders.profilesAvailable();
    }

    private boolean shadowsManaged() {
        return OptimizerConfig.OPTIMIZE_SHADERS.get() && OptimizerConfig.SHADER_FINE_TUNE.get()
                && shaders.shadowsAvailable();
    }

    private boolean effectsManaged() {
        return OptimizerConfig.OPTIMIZE_SHADERS.get() && OptimizerConfig.SHADER_ALL_OPTIONS.get()
                && shaders.effectsAvailable();
    }

    /** automatic render distances between min and max the hardware can plausibly render */
    private static int[] autoRdSteps(Hardware hw) {
        // Upper bound: the configured maximum (or the hardware's suggestion when that is 0),
        // limited by the applier's maximum.
        int min = OptimizerConfig.MIN_RENDER_DISTANCE.get();
        int cfgMax = OptimizerConfig.MAX_RENDER_DISTANCE.get();
        int max = Math.min(cfgMax > 0 ? cfgMax : hw.maxAutoRenderDistance(), SettingsApplier.maxDistance());
        // never measure above the server's render-distance cap
        int serverCap = ServerInfo.cap();
        // A server cap limits the steps but never below 2. Example: minimum 4, hardware 16, server
        // cap 10 give 4, 5, 6, 7, 8, 9, 10.
        if (serverCap > 0) max = Math.min(max, Math.max(serverCap, 2));
        if (max < min) max = min;
        final int lo = min, hi = max;
        int[] steps = java.util.stream.IntStream.of(RD_STEPS).filter(v -> v >= lo && v <= hi).toArray();
        // If no table step lies in range (e.g. min = max = 15), the clamped minimum is the only
        // rung.
        return steps.length > 0 ? steps : new int[] {SettingsApplier.clampRd(min)};
    }

    /** DH LOD distances the hardware can plausibly render */
    private static int[] autoDhSteps(Hardware hw) {
        // Example: a hardware maximum of 1000 gives 32 through 768; if nothing fits, 32 alone.
        int max = hw.maxAutoDhDistance(OptimizerConfig.DH_MAX_LOD_DISTANCE.get());
        int[] steps = java.util.stream.IntStream.of(DH_STEPS).filter(v -> v <= max).toArray();
        return steps.length > 0 ? steps : new int[] {32};
    }

    // ---- live adjustment ----------------------------------------------------------

    private void startLive(QualityConfig base) {
        // Level 0 is the profile itself. Each later level builds on the one before, so the list
        // runs from the full profile to the most reduced.
        List<QualityConfig> levels = new ArrayList<>();
        levels.add(base.copy());
        QualityConfig cur = base.copy();
        // Render distance may only shrink when it is automatic (setting 0) or FPS has priority; DH
        // distance only when the profile uses DH and the DH setting is automatic.
        boolean rdAllowed = OptimizerConfig.RENDER_DISTANCE.get() == 0
                || OptimizerConfig.PRIORITY.get() == OptimizerConfig.Priority.FPS;
        boolean dhAuto = base.dhDistance > 0 && OptimizerConfig.DH_LOD_DISTANCE.get() == 0;
        int minRd = Math.max(2, OptimizerConfig.MIN_RENDER_DISTANCE.get());

        // Cheap, barely visible steps first; anything with a real visual cost waits until
        // the cheap steps are spent.
        // phase 1: cheap, barely visible
        cur = step(levels, cur, c -> c.particles = Math.max(0, c.particles - 1));
        cur = step(levels, cur, c -> c.entityDistance = Math.max(0.5, c.entityDistance - 0.25));
        cur = step(levels, cur, c -> c.clouds = Math.max(0, c.clouds - 1));

        // phase 2: shrink distances
        if (dhAuto) cur = step(levels, cur, c -> c.dhDistance = Math.max(32, (int) (c.dhDistance * 0.75) / 16 * 16));
        // Example: base 12 with minimum 4 gives 10 here and 8 in phase 3, whose floors come from
        // the base values, not the current ones.
        if (rdAllowed) cur = step(levels, cur, c -> c.renderDistance = Math.max(minRd, c.renderDistance - 2));

        // phase 3: graphics finish — only once the distances alone could not hold
        cur = step(levels, cur, c -> c.entityDistance = 0.5);
        cur = step(levels, cur, c -> c.particles = 0);
        cur = step(levels, cur, c -> c.clouds = 0);
        if (dhAuto) cur = step(levels, cur, c -> c.dhDistance = Math.max(32, base.dhDistance / 2));
        if (rdAllowed) cur = step(levels, cur, c -> c.renderDistance = Math.max(minRd, base.renderDistance - 4));

        // DH quality drops by one, only when the profile has a positive quality.
        if (base.dhQuality > 0) {
            cur = step(levels, cur, c -> c.dhQuality = Math.max(0, c.dhQuality - 1));
        }
        // shader steps — only if shader live adjustment is enabled
        if (OptimizerConfig.SHADER_LIVE_ADJUST.get()) {
            if (base.effectsLevel > 0) cur = step(levels, cur, c -> c.effectsLevel = base.effectsLevel - 1);
            if (base.shadowLevel > 0) cur = step(levels, cur, c -> c.shadowLevel = base.shadowLevel - 1);
            // last resort: one shader profile lower
            if (base.shaderProfile > 0) step(levels, cur, c -> c.shaderProfile = base.shaderProfile - 1);
        }
        live.start(levels);
    }

    /** Applies one fallback step; records it only if it actually changes a value. */
    private static QualityConfig step(List<QualityConfig> levels, QualityConfig cur,
                                      java.util.function.Consumer<QualityConfig> op) {
        // Works on a copy, and adds the level only if it differs from the previous one. Example:
        // with particles already at 0, the particle step adds nothing.
        QualityConfig next = cur.copy();
        op.accept(next);
        if (!next.equals(cur)) {
            levels.add(next.copy());
            return next;
        }
        return cur;
    }

    // ---- frame caps ----------------------------------------------------------------

    private boolean lockActive() {
        // 260 is the uncapped limit used throughout applyFrameCap, so a target of 260 or more
        // never locks.
        return OptimizerConfig.LOCK_FPS.get() && target() < 260;
    }

    /** Sets the FPS limit: uncapped (and without vsync) while calibrating, otherwise
     *  the target when the FPS lock is active, else uncapped. */
    private void applyFrameCap(boolean calibrating) {
        Minecraft mc = Minecraft.getInstance();
        Options o = mc.options;
        Window w = mc.getWindow();
        int target = target();
        // Vsync is in the way when the target is above the display refresh rate.
        boolean vsyncBlocks = target > Hardware.get().refreshRate();
        try {
            if (calibrating) {
                // vsync would cap every reading at the refresh rate
                if (o.enableVsync().get()) o.enableVsync().set(false);
                // Only the window limit is raised here; the options slider keeps its value during
                // the measurement.
                w.setFramerateLimit(260);
                return;
            }
            // Vsync is turned off only if the config allows it and either the target exceeds the
            // refresh rate or the lock is active.
            if (OptimizerConfig.DISABLE_VSYNC.get() && o.enableVsync().get() && (vsyncBlocks || lockActive())) {
                o.enableVsync().set(false);
            }
            if (lockActive()) {
                // the options slider moves in steps of 10 — round up
                int rounded = Math.min(260, Math.max(10, ((target + 9) / 10) * 10));
                o.framerateLimit().set(rounded);
                w.setFramerateLimit(target);
            } else {
                o.framerateLimit().set(260);
                w.setFramerateLimit(260);
            }
        } catch (Throwable t) {
            DorriLio.LOGGER.warn("[Optimiser] Could not set the FPS limit: {}", t.toString());
        }
    }

    // ---- menu reactions --------------------------------------------------------------

    /** A setting changed manually. If it changes the outcome, start a new quality search. */
    public void onSettingsChanged() {
        // The config is saved first, even in cases that return early.
        OptimizerConfig.save();
        Minecraft mc = Minecraft.getInstance();
        if (!OptimizerConfig.ENABLED.get()) {
            if (calibrator.running()) abortCalibration(Lang.t("reason.disabled"));
            live.stopAndRestore();
            return;
        }
        // Without a world nothing else happens; the next join picks up the new settings.
        if (mc.level == null || mc.player == null) return;
        // the benchmark world drives all settings itself
        if (bench != Bench.IDLE) return;
        // A running calibration is aborted and its snapshot restored, because its plan came from
        // the old settings.
        if (calibrator.running()) {
            calibrator.abort();
            restorePreCalibration();
        }
        // The old key and profile are kept to decide whether a reapplied profile needs a chat
        // message.
        String oldKey = activeKey;
        ProfileStore.SavedProfile old = activeProfile;
        refreshEnvironment();
        applyFrameCap(false);
        ProfileStore.SavedProfile p = store.get(activeKey);
        if (p != null) {
            // Same key with a profile already active means the reapply stays silent.
            boolean sameProfile = old != null && activeKey.equals(oldKey);
            applyProfile(p);
            if (!sameProfile) {
                chat(Lang.c("chat.saved_profile_fits").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(p.summary).withStyle(ChatFormatting.WHITE)));
            }
        } else if (OptimizerConfig.AUTO_CALIBRATE.get()) {
            // stop live adjustment until the new calibration starts
            live.stopAndRestore();
            // A new calibration starts 3 s later; live adjustment has already been stopped and
            // restored.
            calibrateAt = System.currentTimeMillis() + 3000;
            chat(Lang.c("chat.new_settings_auto", target(), rdText()).withStyle(ChatFormatting.YELLOW));
        } else {
            // Without a matching profile and without auto-calibration, adjustments stop and no
            // profile is shown as active.
            live.stopAndRestore();
            activeProfile = null;
            chat(Lang.c("chat.saved_no_measurement").withStyle(ChatFormatting.GRAY));
        }
    }

    /** Is the shown result (activeProfile) measured for a different environment than THIS one? */
    public boolean needsNewMeasurement() {
        // False without an active profile or a world; otherwise a freshly computed key is compared
        // with activeKey from the last refreshEnvironment.
        if (activeProfile == null) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        return !profileKey().equals(activeKey);
    }

    public void requestCalibration() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            chat(Lang.c("chat.join_world_first").withStyle(ChatFormatting.RED));
            return;
        }
        // a running calibration is not restarted by a button press
        if (calibrator.running()) {
            chat(Lang.c("chat.already_running").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Starts 2 s later through calibrateAt in onClientTick, the same path as the automatic
        // start.
        calibrateAt = System.currentTimeMillis() + 2000;
        chat(Lang.c("chat.calib_in_2").withStyle(ChatFormatting.AQUA));
    }

    /**
     * A running calibration is restored first; live adjustment stops without restoring, and the
     * message ignores the chat setting.
     */
    public void resetProfiles() {
        if (calibrator.running()) {
            calibrator.abort();
            restorePreCalibration();
        }
        store.clear();
        activeProfile = null;
        live.stop();
        say(Lang.c("chat.profiles_cleared").withStyle(ChatFormatting.YELLOW));
    }

    /** Every setting this mod has ever touched goes back: vanilla, the shader pack settings,
     *  Embeddium and Distant Horizons — then the switch flips off. */
    public String undoEverything() {
        // Each restore that did something adds its label, so the message lists only what actually
        // changed back.
        if (calibrator.running()) {
            calibrator.abort();
            restorePreCalibration();
        }
        live.stop();
        List<String> done = new ArrayList<>();

        if (originals.restoreVanilla(applier)) done.add(Lang.t("undo.graphics"));
        // shaders: restore the backed-up pack settings
        if (Minecraft.getInstance().level != null) shaders.refresh();
        if (shaders.restoreBackup()) done.add(Lang.t("undo.shaders"));
        if (!originals.embeddium().isEmpty()) {
            embeddium.restore(originals.embeddium());
            done.add("Embeddium");
        }
        if (dh.clearOverrides()) done.add("Distant Horizons");
        // Originals are forgotten after restoring, so the next optimisation captures fresh ones.
        originals.forget();

        store.clear();
        activeProfile = null;
        // Stored profiles are cleared and the mod is switched off, so onClientTick stops all
        // activity from the next tick on.
        OptimizerConfig.ENABLED.set(false);
        OptimizerConfig.save();
        String msg = done.isEmpty() ? Lang.t("undo.nothing") : Lang.t("undo.done", String.join(", ", done));
        say(Component.literal("\u21ba " + msg).withStyle(ChatFormatting.YELLOW));
        return msg;
    }

    /** calibrate on the next world join instead of loading a saved profile */
    private boolean calibrateOnNextJoin;

    /** opens the menu on the next client tick */
    public void openMenu() { openMenuNextTick = true; }

    /**
     * Read and cleared once in onJoinReady.
     */
    public void toggleCalibrationOnNextJoin() { calibrateOnNextJoin = !calibrateOnNextJoin; }

    public boolean calibrationQueued() { return calibrateOnNextJoin; }

    // ---- helpers ------------------------------------------------------------------

    private static int target() { return OptimizerConfig.TARGET_FPS.get(); }

    /**
     * An automatic render distance (0) adds nothing to messages.
     */
    private static String rdText() {
        int rd = OptimizerConfig.RENDER_DISTANCE.get();
        return rd > 0 ? Lang.t("rd.suffix", rd) : "";
    }

    /** FPS-relevant mods present in this instance — part of the profile key */
    private static final String[] PERF_MODS = {
        "embeddium", "rubidium", "sodium", "oculus", "iris", "distanthorizons",
        "modernfix", "ferritecore", "entityculling", "immediatelyfast", "moreculling",
        "canary", "radium", "nvidium", "starlight", "c2me"
    };

    /**
     * Fingerprint of hardware + settings + environment. Stored profiles are only reused
     * on a matching key; any change needs a new measurement.
     */
    private String profileKey() {
        // Mods are checked in array order and each loaded one is added with a trailing comma, e.g.
        // "embeddium,oculus,"; a null ModList leaves it empty.
        StringBuilder mods = new StringBuilder();
        ModList ml = ModList.get(); if (ml != null) for (String id : PERF_MODS) if (ml.isLoaded(id)) mods.append(id).append(',');
        // the shader details only participate in the key when shaders are actually managed
        String sh;
        // Pack details are only part of the key while something is managed; otherwise the key only
        // tells an unmanaged pack ("unmanaged") from none ("off").
        if (profilesManaged() || shadowsManaged() || effectsManaged()) {
            sh = shaders.packName() + "#" + (profilesManaged() ? shaders.profileCount() : 0)
                    + "#" + (shadowsManaged() ? shaders.shadowLevels() : 0)
                    + "#fx" + (effectsManaged() ? shaders.effectOptionCount() : 0)
                    // flipping "respect my existing effect choices" must re-measure
                    + "#own" + OptimizerConfig.SHADER_RESPECT_CHOICES.get();
        } else {
            sh = shaders.active() ? "unmanaged" : "off";
        }
        // Every listed setting becomes part of the key, so changing any of them makes a saved
        // profile stop matching and asks for a new measurement.
        return Hardware.get().fingerprint()
                + "|t" + target()
                + "|rd" + OptimizerConfig.RENDER_DISTANCE.get()
                + "|p" + OptimizerConfig.PRIORITY.get()
                + "|g" + OptimizerConfig.GOAL_MODE.get() + OptimizerConfig.SMOOTH_LOW_PERCENT.get()
                + "|lock" + lockActive()
                + "|sh" + sh
                + "|dh" + (dh.active() ? OptimizerConfig.DH_LOD_DISTANCE.get() + "/" + OptimizerConfig.DH_MAX_LOD_DISTANCE.get() : "none")
                + "|min" + OptimizerConfig.MIN_RENDER_DISTANCE.get() + "/" + OptimizerConfig.MAX_RENDER_DISTANCE.get()
                + "|h" + OptimizerConfig.HEADROOM_PERCENT.get()
                + "|fab" + OptimizerConfig.ALLOW_FABULOUS.get()
                + "|m" + mods
                // key version
                + "|v2";
    }

    /** Human-readable summary of a config. */
    public String summarize(QualityConfig c) {
        // A null config shows as a dash.
        if (c == null) return "\u2013";
        StringBuilder sb = new StringBuilder();
        sb.append("RD ").append(c.renderDistance);
        // Marks the render distance as fixed when it equals the configured value.
        if (OptimizerConfig.RENDER_DISTANCE.get() > 0
                && c.renderDistance == OptimizerConfig.RENDER_DISTANCE.get()) sb.append(Lang.t("sum.fixed"));
        sb.append(" \u00b7 ").append(c.detailName());
        // Negative levels mean the dimension is not part of the config and are left out.
        if (c.shaderProfile >= 0) {
            sb.append(" \u00b7 Shader ").append(shaders.profileName(c.shaderProfile));
        }
        if (c.shadowLevel >= 0) {
            sb.append(" \u00b7 ").append(Lang.t("sum.shadows")).append(' ')
                    .append(shaders.shadowDescription(c.shadowLevel));
        }
        if (c.effectsLevel >= 0) {
            // Effects are shown 1-based out of 5, so level 2 appears as 3 of 5.
            sb.append(" \u00b7 ").append(Lang.t("sum.effects", c.effectsLevel + 1, 5));
        }
        // DH distance appears only while DH is active and above 0, with quality shown 1-based.
        if (dh.active() && c.dhDistance > 0) {
            sb.append(" \u00b7 DH ").append(c.dhDistance);
            if (c.dhQuality >= 0) sb.append(" Q").append(c.dhQuality + 1);
        }
        return sb.toString();
    }

    private static void chat(Component c) {
        // Respects the chat-messages setting; say is used where a message must always show.
        if (!OptimizerConfig.CHAT_MESSAGES.get()) return;
        say(c);
    }

    /** chat output that ignores the chat-messages setting */
    public static void say(Component c) {
        Minecraft mc = Minecraft.getInstance();
        // With no GUI yet, the message is dropped.
        if (mc.gui == null) return;
        mc.gui.getChat().addMessage(Component.literal("[Optimiser] ").withStyle(ChatFormatting.AQUA).append(c));
    }

    /** date in the localized format, falling back to dd.MM. HH:mm */
    public static String formatDate(long time) {
        // An invalid pattern makes SimpleDateFormat throw, in which case the fixed pattern is
        // used.
        try { return new SimpleDateFormat(Lang.t("date.format")).format(new Date(time)); }
        catch (Throwable t) { return new SimpleDateFormat("dd.MM. HH:mm").format(new Date(time)); }
    }

    /** translated mode label of a history entry */
    public static String modeLabel(ProfileStore.HistoryEntry e) {
        // Unknown modes pass through as stored; null gives an empty string.
        if ("smooth".equals(e.mode)) return Lang.t("mode.smooth");
        if ("max".equals(e.mode)) return Lang.t("mode.max");
        return e.mode == null ? "" : e.mode;
    }

    /** translated place label of a history entry */
    public static String placeLabel(ProfileStore.HistoryEntry e) {
        if (e.place == null) return "";
        // substring(6) removes the "bench:" prefix that onCalibrationDone writes.
        if (e.place.startsWith("bench:")) return Lang.t("place.bench", biomeName(e.place.substring(6)));
        if (e.place.equals("server")) return Lang.t("place.server");
        if (e.place.equals("world")) return Lang.t("place.world");
        return e.place;
    }

    // ---- read-only view for the menus ---------------------------------------------

    /** One-line answer to "how is my optimisation doing right now". */
    public Component headline() {
        // Order: off, calibrating, benchmark, active profile, first history entry, and never
        // measured.
        if (!OptimizerConfig.ENABLED.get()) {
            return Lang.c("head.off").withStyle(ChatFormatting.GRAY);
        }
        if (calibrator.running()) {
            return Lang.c("head.calibrating", calibrator.probes()).withStyle(ChatFormatting.AQUA);
        }
        if (bench != Bench.IDLE) {
            return Lang.c("head.bench").withStyle(ChatFormatting.AQUA);
        }
        ProfileStore.SavedProfile p = activeProfile;
        if (p != null) {
            if (p.reachable) {
                return Lang.c("head.optimised", target()).withStyle(ChatFormatting.GREEN)
                        .append(Lang.c("head.measured", Math.round(p.fps), Math.round(p.low1))
                                .withStyle(ChatFormatting.GRAY));
            }
            return Lang.c("head.not_reached")
                    .withStyle(ChatFormatting.GOLD).append(Lang.c("head.best", Math.round(p.fps), Math.round(p.low1))
                            .withStyle(ChatFormatting.GRAY));
        }
        List<ProfileStore.HistoryEntry> hist = store.history();
        if (!hist.isEmpty()) {
            ProfileStore.HistoryEntry h = hist.get(0);
            return Lang.c("head.last", formatDate(h.time)).withStyle(ChatFormatting.YELLOW)
                    .append(Lang.c("head.last_detail", h.target, Math.round(h.fps), Math.round(h.low1),
                            h.reachable ? " \u2714" : " \u26a0").withStyle(ChatFormatting.GRAY));
        }
        return Lang.c("head.never").withStyle(ChatFormatting.YELLOW)
                .append(Lang.c("head.never_hint").withStyle(ChatFormatting.GRAY));
    }

    /** Coarse state for a colour dot in the UI. */
    public enum Status { OFF, BUSY, GOOD, WARN, NONE }

    /**
     * Same order as headline; the history case uses the first entry's result.
     */
    public Status status() {
        if (!OptimizerConfig.ENABLED.get()) return Status.OFF;
        if (calibrator.running() || bench != Bench.IDLE) return Status.BUSY;
        ProfileStore.SavedProfile p = activeProfile;
        if (p != null) return p.reachable ? Status.GOOD : Status.WARN;
        List<ProfileStore.HistoryEntry> hist = store.history();
        if (!hist.isEmpty()) return hist.get(0).reachable ? Status.GOOD : Status.WARN;
        return Status.NONE;
    }

    /** short description of the active shader pack, or of why there is none */
    public String shaderInfo() {
        // Refreshed first so the text reflects the pack active right now.
        shaders.refresh();
        if (shaders.loader() == ShaderCompat.Loader.NONE) {
            return Lang.t("sys.no_loader");
        }
        if (!shaders.active()) return shaders.loaderName() + Lang.t("sys.no_shader_active");
        return Lang.t("gui.shader_info", shaders.packName(), shaders.profileCount(), shaders.shadowOptionNames().size(), shaders.effectOptionCount());
    }

    public boolean dhInstalled() {
        // Counts as installed if either the compat layer or the mod list reports it.
        return dh.installed() || (ModList.get() != null && ModList.get().isLoaded("distanthorizons"));
    }

    /** current setup in one short line, else the last result */
    public String setupLine() {
        // The applied config comes first, with the live-adjustment depth appended when above 0;
        // otherwise the first history summary is used.
        QualityConfig cur = applier.current();
        if (cur != null) {
            String s = summarize(cur);
            if (live.running() && live.depth() > 0) s += Lang.t("setup.live", live.depth());
            return s;
        }
        List<ProfileStore.HistoryEntry> hist = store.history();
        if (!hist.isEmpty() && hist.get(0).summary != null) return hist.get(0).summary;
        return Lang.t("setup.nothing");
    }

    /** live average over recent frames — 0 means no frames counted yet */
    public float currentFps() { return timer.recentFps(2); }

    // ---- history -------------------------------------------------------------------

    public List<ProfileStore.HistoryEntry> history() { return store.history(); }

    public void clearHistory() { store.clearHistory(); }

    // ---- shareable report ----------------------------------------------------------

    /** One clipboard text: hardware, mod count, last run. */
    public String shareText() {
        // VRAM is listed only when it is known (above 0); the report then describes the first
        // history entry, or says none exists.
        Hardware hw = Hardware.get();
        StringBuilder sb = new StringBuilder();
        sb.append(Lang.t("share.title")).append('\n');
        sb.append("CPU: ").append(hw.cpuName()).append('\n');
        sb.append("GPU: ").append(hw.shortGpu())
          .append(hw.vram() > 0 ? " (" + Hardware.gb(hw.vram()) + ")" : "").append('\n');
        sb.append(Lang.t("share.ram", Hardware.gb(hw.maxHeap()), ModCheck.modCount())).append('\n');
        List<ProfileStore.HistoryEntry> hist = store.history();
        if (hist.isEmpty()) {
            sb.append(Lang.t("share.none"));
        } else {
            ProfileStore.HistoryEntry h = hist.get(0);
            sb.append(Lang.t("share.target", h.target, modeLabel(h),
                    h.rdSetting > 0 ? Lang.t("share.rd_fixed", h.rdSetting) : "")).append('\n');
            sb.append(Lang.t("share.result", Math.round(h.fps), Math.round(h.low1),
                    h.reachable ? "\u2714" : "\u26a0")).append('\n');
            sb.append(Lang.t("share.setup", h.summary)).append('\n');
            // The shader line is only added when the entry names a pack.
            if (h.shader != null && !h.shader.isEmpty())
                sb.append("Shader: ").append(h.shader).append('\n');
            sb.append(Lang.t("share.place", placeLabel(h), formatDate(h.time)));
        }
        return sb.toString();
    }

    /** copies the share text to the clipboard */
    public void copyShareText() {
        // Clipboard failures are ignored.
        try { Minecraft.getInstance().keyboardHandler.setClipboard(shareText()); }
        catch (Throwable ignored) {}
    }

    // ---- PC / system info ----------------------------------------------------------

    public List<Component> hardwareLines() {
        List<Component> out = new ArrayList<>();
        for (String s : Hardware.get().describe()) out.add(Component.literal(s).withStyle(ChatFormatting.GRAY));
        return out;
    }

    /** system report: hardware + game/server + shader + DH + Embeddium + mod warnings */
    public List<Component> systemLines() {
        // Starts from the hardware lines, then adds game, shader, DH, Embeddium and mod warnings.
        List<Component> out = new ArrayList<>(hardwareLines());
        out.add(Lang.c("sys.game", ServerInfo.describe()).withStyle(ChatFormatting.GRAY));
        String sh;
        if (shaders.loader() == ShaderCompat.Loader.NONE) {
            sh = Lang.t("sys.no_loader");
        } else if (shaders.active()) {
            sh = shaders.loaderName() + Lang.t("sys.shader_profiles", shaders.packName(), shaders.profileCount()) +
                    (shaders.shadowsAvailable() ? Lang.t("sys.shader_shadows", String.join(", ", shaders.shadowOptionNames())) : "") +
                    (shaders.effectsAvailable() ? Lang.t("sys.shader_effects", shaders.effectOptionCount()) : "");
        } else {
            sh = shaders.loaderName() + Lang.t("sys.no_shader_active");
        }
        out.add(Lang.c("sys.shader", sh).withStyle(ChatFormatting.GRAY));
        // The DH line appears only when the compat layer reports DH as installed.
        if (dh.installed()) out.add(Lang.c("sys.dh", dh.status()).withStyle(ChatFormatting.GRAY));
        String emb = embeddium.installed()
                ? embeddium.status() + (embeddium.applied().isEmpty() ? "" : " (" + String.join(", ", embeddium.applied()) + ")")
                : Lang.t("sys.not_installed");
        out.add(Lang.c("sys.embeddium", emb).withStyle(ChatFormatting.GRAY));
        // Warnings starting with a check mark are shown green, all others gold.
        for (String w : ModCheck.warnings(dh.active(), shaders.active())) {
            out.add(Component.literal(w).withStyle(w.startsWith("\u2714") ? ChatFormatting.GREEN : ChatFormatting.GOLD));
        }
        return out;
    }

    /** entries for the mod list */
    public List<ModCheck.Entry> modEntries() { return ModCheck.mods(); }

    /** Short optimisation status for the main menu. */
    public List<Component> statusLines() {
        List<Component> out = new ArrayList<>();
        int rd = OptimizerConfig.RENDER_DISTANCE.get();

        out.add(headline());

        // goal, mode, render distance and priority on one line
        out.add(Lang.c("status.target", target(),
                Lang.t(smooth() ? "mode.smooth" : "mode.max"),
                rd > 0 ? Lang.t("status.rd_fixed", rd) : "Auto",
                Lang.t(OptimizerConfig.PRIORITY.get() == OptimizerConfig.Priority.FPS ? "prio.fps" : "prio.rd"))
                .withStyle(ChatFormatting.WHITE));

        // A value of 0 means no frames yet, so the "now" part is left empty.
        float fps = timer.recentFps(2);
        out.add(Lang.c("status.setup", setupLine(), fps > 0
                ? Lang.t("status.now", Math.round(fps)) : "")
                .withStyle(ChatFormatting.GRAY));
        // Benchmark progress and results appear only while benchInfo is non-empty.
        if (!benchInfo.isEmpty()) out.add(Component.literal(benchInfo).withStyle(ChatFormatting.AQUA));
        return out;
    }

    // ---- HUD -------------------------------------------------------------------------

    public void renderHud(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the debug screen is open.
        if (mc.getDebugOverlay().showDebugScreen()) return; // F3 owns the screen
        Font font = mc.font;

        // outside a calibration only the current benchmark phase is shown
        if (!calibrator.running()) {
            long now = System.currentTimeMillis();
            String s = switch (bench) {
                case MOVING -> Lang.t("hud.searching");
                case SETTLING -> Lang.t("hud.loading", biomeName(benchBiome));
                case LAP -> Lang.t("hud.lap", biomeName(benchBiome));
                // Countdown rounded up: 4001 ms left shows as 5 s, and it never goes below 0.
                case WAITING -> Lang.t("hud.wait_settle", Math.max(0, (benchPhaseMax - now + 999) / 1000));
                case RETURNING -> Lang.t("hud.returning", Math.max(0, (benchPhaseUntil - now + 999) / 1000));
                default -> null;
            };
            if (s != null) drawBox(g, font, List.of(s), -1);
            return;
        }
        // The HUD option only hides the box outside a benchmark; during a benchmark calibration it
        // is always shown.
        if (!OptimizerConfig.SHOW_HUD.get() && bench == Bench.IDLE) return;

        Calibrator.Plan plan = calibrator.plan();
        List<String> lines = new ArrayList<>();
        lines.add(Lang.t(calibrator.verifying() ? "hud.title_verify" : "hud.title"));
        // The status text is either paused, warmup or measuring, with route variants when the plan
        // flies a route.
        String st = calibrator.paused() ? Lang.t("hud.paused")
                : calibrator.state() == Calibrator.State.WARMUP
                        ? Lang.t(plan.routeMode ? "hud.back_to_start" : "hud.wait_stable")
                        : Lang.t(plan.routeMode ? "hud.flying" : "hud.measuring");
        lines.add(Lang.t("hud.probe", calibrator.probes(), st));
        float fps = timer.recentFps(1);
        lines.add(Lang.t("hud.now", fps > 0 ? String.valueOf(Math.round(fps)) : "\u2026",
                plan.target, plan.smooth ? Lang.t("hud.low_goal", Math.round(plan.lowGoal)) : ""));
        // The last measurement is listed only once a probe has produced a value above 0.
        if (calibrator.lastMeasured() > 0) lines.add(Lang.t("hud.last",
                Math.round(calibrator.lastMeasured()), Math.round(calibrator.lastLow())));
        lines.add(Lang.t("hud.testing", summarize(calibrator.testing())));
        if (calibrator.fallbackPhase()) lines.add(Lang.t("hud.fallback"));

        // During a benchmark calibration, the biome is added as a final line.
        if (bench == Bench.CALIBRATING) lines.add(Lang.t("hud.bench_place", biomeName(benchBiome)));

        drawBox(g, font, lines, calibrator.progress());
    }

    private static void drawBox(GuiGraphics g, Font font, List<String> lines, float progress) {
        // At least 120 px wide, or as wide as the widest line.
        int w = 120;
        for (String s : lines) w = Math.max(w, font.width(s));
        // Example: three lines with a font line height of 9 give lh 11 and h = 33 + 6 + 6 = 45
        // when a progress bar is shown.
        int x = 4, y = 4, lh = font.lineHeight + 2, h = lines.size() * lh + 6 + (progress >= 0 ? 6 : 0);
        // The first fill is the background, and the second a 2-pixel stripe along the left edge.
        g.fill(x, y, x + w + 10, y + h, 0xB0101418);
        g.fill(x, y, x + 2, y + h, 0xFF2EC4D6);
        int ty = y + 4;
        for (int i = 0; i < lines.size(); i++) {
            // The first line uses its own colour as the title.
            g.drawString(font, lines.get(i), x + 6, ty, i == 0 ? 0xFF6FE3F0 : 0xFFE0E0E0);
            ty += lh;
        }
        if (progress >= 0) {
            int bx = x + 6, bw = w - 2, by = y + h - 6;
            g.fill(bx, by, bx + bw, by + 3, 0xFF2A3036);
            // The bar fill is clamped to its full width even if progress goes above 1.
            g.fill(bx, by, bx + Math.round(bw * Math.min(1f, progress)), by + 3, 0xFF2EC4D6);
        }
    }
}
