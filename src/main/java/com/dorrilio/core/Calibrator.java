package com.dorrilio.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Whole-run auto-tune: walks the calibration ladder, applies each setup, waits
 * a warmup sized by the cost of the change, measures FPS via the FrameTimer,
 * and searches the ladder for the max-quality setup meeting the target FPS
 * (and 1% low target). The best setup is verified once more before it is
 * reported; if nothing on the main ladder passes, the fallback ladder is tried.
 * A pause condition (menu/invalid frames) hard-pauses the loop without
 * consuming samples.
 */
public final class Calibrator {

    private final SettingsApplier applier;
    private final FrameTimer timer;
    private final Consumer<Result> onDone;

    public enum State { IDLE, WARMUP, MEASURE }

    private enum Phase { SEARCH, FALLBACK, VERIFY }

    public interface Hooks {
        void probeStarted();

        void measureStarted();

        void measureEnded();
    }

    public static final class Plan {
        public Ladder main;
        public Ladder fallback;
        public int guess;
        public int target;
        public float goal;          // avg FPS target
        public boolean smooth;      // also enforce the 1% low
        public float lowGoal;
        public int warmupSec = 4;
        public int measureSec = 4;
        public Hooks hooks;
        public boolean routeMode; // ignore spikes inside the window
        public Function<QualityConfig, String> describer = c -> "";
    }

    public record ProbeLog(String setup, float fps, float low1, boolean ok, boolean verify) {}

    public static final class Result {
        public QualityConfig config;
        public float fps;
        public float low1;
        public boolean reachable;       // the target was hit (else best-effort)
        public boolean usedFallback;    // the fallback ladder was used
        public int probes;
        public float[] timeline = new float[0];
        public List<ProbeLog> log = new ArrayList<>();
    }

    // state
    private State state = State.IDLE;
    private Phase phase = Phase.SEARCH;
    private Plan plan;
    private Ladder ladder;
    private Search search;
    private int pos;
    private long stateStart;
    private long minWarm;
    private long maxWarm;
    private int restarts;
    private int probes;
    private boolean paused;
    private float lastMeasured = -1f;
    private float lastLow = -1f;
    private boolean reachable;
    private int verifyRetries;
    private final Map<Integer, FrameTimer.Measurement> results = new HashMap<>();
    private final List<ProbeLog> log = new ArrayList<>();

    public Calibrator(SettingsApplier applier, FrameTimer timer, Consumer<Result> onDone) {
        this.applier = applier;
        this.timer = timer;
        this.onDone = onDone;
    }

    public boolean running() {
        return state != State.IDLE;
    }

    /**
     * Resets counters and the log, then probes the first main-ladder step. The reachable flag and
     * verify origin are not reset here; they are overwritten later in the run.
     */
    public void start(Plan plan) {
        this.plan = plan;
        probes = 0;
        lastMeasured = -1f;
        lastLow = -1f;
        verifyRetries = 0;
        log.clear();
        phase = Phase.SEARCH;
        startPhase(plan.main, plan.guess);
    }

    /**
     * Each phase gets a fresh Search sized to its own ladder, and the result map is cleared, so
     * indices from the main ladder never leak into the fallback ladder.
     */
    private void startPhase(Ladder source, int guess) {
        ladder = source;
        search = new Search(source.size());
        results.clear();
        probe(search.first(guess));
    }

    public void abort() {
        // A pause has already closed the measure hook.
        if (state == State.MEASURE && !paused && plan != null && plan.hooks != null) {
            plan.hooks.measureEnded();
        }
        state = State.IDLE;
        paused = false;
        timer.reset();
    }

    /**
     * Warmup bounds scale with the cost of the change. With warmupSec 4 (base 4000 ms), a shader
     * reload waits 8000 to 32000 ms, a render-distance or chunk rebuild waits 4000 to 16000 ms,
     * and a detail-only change waits 2000 to 12000 ms.
     */
    private void probe(int index) {
        pos = index;
        probes++;
        SettingsApplier.ApplyResult r = applier.apply(ladder.get(index));
        long base = plan.warmupSec * 1000L;
        if (r.shaderReloaded()) {
            minWarm = base * 2;
            maxWarm = base * 8;
        } else if (r.rdChanged() || r.chunkRebuild()) {
            minWarm = base;
            maxWarm = base * 4;
        } else {
            // The 1500 ms floor only applies when warmupSec is below 3. At 4 s, base/2 already
            // gives 2000 ms.
            minWarm = Math.max(1500, base / 2); // detail-only change
            maxWarm = base * 3;
        }
        if (plan.hooks != null) plan.hooks.probeStarted();
        // Resetting the timer drops the buckets measured under the previous setup, so the
        // stability check only sees frames from the new one.
        timer.reset();
        restarts = 0;
        state = State.WARMUP;
        stateStart = System.currentTimeMillis();
    }

    private boolean passes(FrameTimer.Measurement m) {
        if (m.avgFps() < plan.goal) return false;
        if (plan.smooth && m.low1Fps() < plan.lowGoal) return false;
        return true;
    }

    /**
     * A passing search result must also survive a confirmation pass — the 1%
     * low is noisy, so the verify window checks the avg against the target and
     * allows the low some slack below its goal.
     */
    private boolean verifyHolds(FrameTimer.Measurement m) {
        // This compares against target, not goal, so the verify window can use a different
        // threshold than search. The low gets 8% slack: with lowGoal 50, a low of 46 still holds.
        if (m.avgFps() < plan.target) return false;
        return !plan.smooth || m.low1Fps() >= plan.lowGoal * 0.92f;
    }

    /** Call once per client tick. */
    public void tick(boolean pausedNow) {
        if (state == State.IDLE) return;
        long now = System.currentTimeMillis();
        // Entering a pause closes any open measure hook once and resets the timer, so frames from
        // a menu or invalid screen never reach a window.
        if (pausedNow) {
            if (!paused) {
                paused = true;
                if (state == State.MEASURE && plan.hooks != null) plan.hooks.measureEnded();
                timer.reset();
            }
            return; // hard pause: no timing, no samples
        }
        // Resuming always restarts warmup, even from MEASURE. The shortened minWarm is floored at
        // 2000 ms; repeated pauses halve it each time toward that floor.
        if (paused) {
            paused = false;
            timer.reset();
            if (plan.hooks != null) plan.hooks.probeStarted();
            state = State.WARMUP;
            stateStart = now;
            minWarm = Math.max(minWarm / 2, 2000);
            return;
        }

        switch (state) {
            case WARMUP -> {
                long dt = now - stateStart;
                if (dt < minWarm) return;
                // Measuring starts once the last three one-second buckets agree within 10%, or
                // when maxWarm runs out, so a setup that never settles is still scored.
                if (!(timer.isStable(3, 0.10f) || dt >= maxWarm)) return;
                timer.startWindow();
                if (plan.hooks != null) plan.hooks.measureStarted();
                state = State.MEASURE;
                stateStart = now;
            }
            case MEASURE -> {
                // At most three restarts per probe. After that a spiky window is scored as is, so
                // constant hitching cannot stall the run.
                if (!plan.routeMode && timer.windowMaxMs() > 300f && restarts < 3) {
                    restarts++; // streaming hitch — re-measure to not fail the setup
                    timer.startWindow();
                    stateStart = now;
                    return;
                }
                // The measure length is counted from the latest restart, so a restarted window
                // still gets the full measureSec.
                if (now - stateStart < plan.measureSec * 1000L) return;
                FrameTimer.Measurement m = timer.endWindow();
                if (plan.hooks != null) plan.hooks.measureEnded();
                lastMeasured = m.avgFps();
                lastLow = m.low1Fps();
                if (phase == Phase.VERIFY) onVerifyMeasured(m);
                else onSearchMeasured(m);
            }
            default -> { }
        }
    }

    private void onSearchMeasured(FrameTimer.Measurement m) {
        boolean ok = passes(m);
        results.put(pos, m);
        log.add(new ProbeLog(plan.describer.apply(ladder.get(pos)), m.avgFps(), m.low1Fps(), ok, false));
        search.report(pos, ok);
        if (!search.done()) {
            probe(search.next());
            return;
        }
        // A search that finds no pass falls back once. The fallback ladder is searched starting
        // from its last index. If it also fails, step 0 of the current ladder is verified as a
        // best-effort result.
        int best = search.best();
        if (best >= 0) {
            reachable = true;
            startVerify(best);
        } else if (phase == Phase.SEARCH && plan.fallback != null && plan.fallback.size() > 0) {
            phase = Phase.FALLBACK;
            startPhase(plan.fallback, plan.fallback.size() - 1);
        } else {
            reachable = false;
            startVerify(0);
        }
    }

    private Phase verifiedFrom = Phase.SEARCH;

    private void startVerify(int index) {
        // The origin is kept across verify retries, so usedFallback reflects the ladder that was
        // searched, not the VERIFY phase itself.
        verifiedFrom = (phase == Phase.VERIFY) ? verifiedFrom : phase;
        phase = Phase.VERIFY;
        probe(index);
    }

    private void onVerifyMeasured(FrameTimer.Measurement m) {
        boolean holds = verifyHolds(m);
        log.add(new ProbeLog(plan.describer.apply(ladder.get(pos)), m.avgFps(), m.low1Fps(), holds, true));
        // Retries only happen for a reachable result, step one index down per retry, and stop
        // after two or at index 0. The last measured step is reported even if it did not hold.
        if (reachable && !holds && pos > 0 && verifyRetries < 2) {
            // The searched best failed a fresh look — step one notch down and
            // re-verify (bounded), so the result is one a second window agrees with.
            verifyRetries++;
            probe(pos - 1);
            return;
        }
        Result r = new Result();
        r.config = ladder.get(pos);
        r.fps = m.avgFps();
        r.low1 = m.low1Fps();
        // A setup counts as reachable only if search passed and the final verify window agreed.
        r.reachable = reachable && holds;
        r.usedFallback = verifiedFrom == Phase.FALLBACK;
        r.probes = probes;
        // Taken before the state goes idle; it is the timeline of the last verify window.
        r.timeline = timer.windowTimeline();
        r.log = new ArrayList<>(log);
        state = State.IDLE;
        onDone.accept(r);
    }

    public State state() {
        return state;
    }

    public boolean paused() {
        return paused;
    }

    public int probes() {
        return probes;
    }

    public boolean verifying() {
        return phase == Phase.VERIFY;
    }

    public int remainingEstimate() {
        if (search == null) return 0;
        // The +1 counts the verify probe still to come.
        return phase == Phase.VERIFY ? 0 : search.remainingEstimate() + 1;
    }

    public float lastMeasured() {
        return lastMeasured;
    }

    public float lastLow() {
        return lastLow;
    }

    public boolean fallbackPhase() {
        return phase == Phase.FALLBACK || (phase == Phase.VERIFY && verifiedFrom == Phase.FALLBACK);
    }

    public Plan plan() {
        return plan;
    }

    /** The setup currently being measured (null when no ladder is set). */
    public QualityConfig testing() {
        return ladder == null ? null : ladder.get(pos);
    }

    public List<ProbeLog> log() {
        return List.copyOf(log);
    }

    /** Approximate overall progress 0..1 for the overlay. */
    public float progress() {
        int left = remainingEstimate();
        int done = probes;
        int total = done + left;
        float probeProgress = 0f;
        long dt = System.currentTimeMillis() - stateStart;
        if (state == State.WARMUP) probeProgress = Math.min(0.5f, dt / (float) Math.max(1, minWarm) * 0.5f);
        else if (state == State.MEASURE) probeProgress = 0.5f + Math.min(0.5f, dt / (plan.measureSec * 1000f) * 0.5f);
        // done includes the probe in flight, hence done - 1. The current probe adds up to half a
        // slot in warmup and half in measure. Example: 3 probes done, 2 left, measuring halfway
        // gives 2/5 + 0.75/5 = 0.55.
        float base = total <= 0 ? 0f : (done - 1) / (float) Math.max(1, total);
        return Math.max(0f, Math.min(1f, base + probeProgress / Math.max(1, total)));
    }
}
