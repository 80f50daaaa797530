/*
 * Builds the client menu that edits the optimiser's config across four tabs and shows its status,
 * run history and detected mods. Each call to build() lays out only the current tab: tab buttons
 * and footer buttons are added as fixed widgets, other controls go into the scroll area, and plain
 * text or graphics are queued as Painter callbacks that renderScrolled replays every frame. Static
 * fields keep the selected tab, per-tab scroll offsets, the unsaved-change flag, the history
 * position and the toast across rebuilds. Config edits only mark a pending change; saveIfChanged
 * writes them out on tab switch, close, or before a calibration or benchmark starts.
 */
package com.dorrilio.client;

import com.dorrilio.Lang;
import com.dorrilio.client.gui.BaseScreen;
import com.dorrilio.client.gui.FlatSlider;
import com.dorrilio.client.gui.Gfx;
import com.dorrilio.client.gui.Icon;
import com.dorrilio.client.gui.IconButton;
import com.dorrilio.client.gui.ToggleButton;
import com.dorrilio.config.OptimizerConfig;
import com.dorrilio.core.ModCheck;
import com.dorrilio.core.Optimiser;
import com.dorrilio.core.ProfileStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The standalone menu: four tabs (Start / Settings / Results / System) with a status card on the
 * start tab.
 */
public class OptimizerScreen extends BaseScreen {

    /**
     * Each tab carries the icon and language key for its button; the ordinal indexes SCROLL, which
     * is sized from values() so adding a constant keeps the array in step.
     */
    public enum Tab {
        START(Icon.BOLT, "tab.start"),
        SETTINGS(Icon.SETTINGS, "tab.settings"),
        RESULTS(Icon.CHART, "tab.results"),
        SYSTEM(Icon.CUBE, "tab.system");

        final Icon icon;
        final String key;

        Tab(Icon icon, String key) {
            this.icon = icon;
            this.key = key;
        }
    }

    /**
     * Deferred draw step; positions are captured at build time and the callback runs on every
     * frame until the next rebuild clears the list.
     */
    private interface Painter {
        void paint(GuiGraphics g, int mouseX, int mouseY);
    }

    /** One-click targets shown above the target slider. */
    private static final int[] QUICK_FPS = {60, 120, 144, 165, 180, 240};

    // ---------------------------------------------------------------------- state that survives rebuilds

    private static Tab current = Tab.START;
    /**
     * Scroll offset per tab, indexed by ordinal; static so each tab returns to where it was after
     * a rebuild or after reopening the screen.
     */
    private static final double[] SCROLL = new double[Tab.values().length];
    /**
     * Set by changed() on any config edit, cleared by saveIfChanged() or by a confirmed undo.
     */
    private static boolean pendingChange;
    /**
     * Position in the history list, where 0 is the newest entry; the Older button increments it
     * and buildResults clamps it.
     */
    private static int historyIndex;
    /**
     * Toast message, border/text colour and the wall-clock millisecond at which it stops being
     * drawn; an empty message means no toast.
     */
    private static String toast = "";
    private static int toastColor = 0xFF5CCB78;
    private static long toastUntil;

    // per-build state
    private final List<Painter> painters = new ArrayList<>();
    /**
     * Layout cursor: x is the content's left edge, w its width, half the width of one of two
     * columns, and y the running top of the next block, advanced by every building block.
     */
    private int x, w, half, y;
    /**
     * Two-click confirmation state for the undo button, with the time of the first click in
     * milliseconds.
     */
    private boolean undoArmed;
    private long undoArmedAt;
    @Nullable
    private IconButton undoButton;
    @Nullable
    private IconButton priorityButton;
    @Nullable
    private List<Component> pendingTip;

    public OptimizerScreen(@Nullable Screen parent) {
        super(parent, Icon.BOLT, Component.literal("Frame Optimiser"), 372, 292);
        growHeight = 1.35f;
    }

    /** Jump straight to a tab. */
    public static void openTab(Tab t) {
        // Static so callers can pick a tab before the screen exists; it resets that tab's scroll,
        // and for Results jumps to the newest entry.
        current = t;
        SCROLL[t.ordinal()] = 0;
        if (t == Tab.RESULTS) historyIndex = 0;
    }

    private boolean inWorld() {
        return minecraft != null && minecraft.level != null;
    }

    // ---------------------------------------------------------------------- layout

    @Override
    protected void build() {
        // Example with pw = 372: w = 346 and half = (346 - 4) / 2 = 171, so the right column
        // starts at x + 175 with a 4 px gap.
        x = left + 10;
        w = pw - 26;
        half = (w - 4) / 2;
        // build runs again on every rebuild, so queued painters and stale button references from
        // the previous layout are dropped first.
        painters.clear();
        undoButton = null;
        priorityButton = null;

        Tab[] tabs = Tab.values();
        // Tab buttons share the panel width minus margins and 4 px gaps; with pw = 372 this is
        // (372 - 20 - 12) / 4 = 85 px each.
        int tw = (pw - 20 - 4 * (tabs.length - 1)) / tabs.length;
        int ty = contentTop();
        for (int i = 0; i < tabs.length; i++) {
            Tab t = tabs[i];
            addRenderableWidget(new IconButton(left + 10 + i * (tw + 4), ty, tw, 20, t.icon, Lang.c(t.key),
                    b -> switchTab(t)).selected(t == current));
        }

        // Results and System keep an action bar at the bottom of the panel, so their scroll ends a
        // bit earlier.
        boolean footer = current == Tab.RESULTS || current == Tab.SYSTEM;
        // The scroll area starts below the tab row and ends 5 px above the panel bottom, or 28 px
        // higher on tabs that have a footer bar.
        scrollArea(ty + 24, top + ph - 5 - (footer ? 28 : 0));
        // Restores the offset stored for this tab before its content is laid out.
        scroll = SCROLL[current.ordinal()];
        // Content begins 30 px under the tab row's top: 20 px for the buttons plus spacing.
        y = ty + 30;

        switch (current) {
            case START -> buildStart();
            case SETTINGS -> buildSettings();
            case RESULTS -> buildResults();
            case SYSTEM -> buildSystem();
        }
        // The scroll range ends where the built content ends.
        scrollContentEnd = y;
    }

    private void switchTab(Tab t) {
        // Pending edits are saved before leaving, and the old tab's scroll is stored before
        // current changes, or it would be filed under the new tab.
        saveIfChanged();
        SCROLL[current.ordinal()] = scroll;
        current = t;
        if (t == Tab.RESULTS) historyIndex = 0;
        rebuildWidgets();
    }

    /**
     * Rebuilds the same tab to refresh labels and selection without saving, so edits stay pending.
     */
    private void refreshTab() {
        SCROLL[current.ordinal()] = scroll;
        rebuildWidgets();
    }

    private void changed() {
        pendingChange = true;
    }

    // ---------------------------------------------------------------------- tab building blocks

    private void header(Icon icon, String key) {
        // A header takes 4 px above and 15 px in total; its painter draws the icon, the label, and
        // a rule from just after the label to the right edge.
        y += 4;
        int hy = y;
        String text = Lang.t(key);
        painters.add((g, mx, my) -> {
            icon.draw(g, x, hy, 10, 0xFF5B9DFF);
            g.drawString(font, text, x + 14, hy + 1, 0xFFE8ECF2, false);
            int lx = x + 18 + font.width(text);
            g.fill(lx, hy + 5, x + w, hy + 6, 0xFF343C4C);
        });
        y += 15;
    }

    /**
     * The button reads its state live through v::get and, on click, writes the config and marks a
     * pending change; the tooltip key is the label key plus ".tip".
     */
    private ToggleButton toggle(boolean leftCol, Icon icon, String key, ModConfigSpec.BooleanValue v) {
        return new ToggleButton(leftCol ? x : x + half + 4, y, half, 20, icon, Lang.c(key),
                v::get, b -> { v.set(b); changed(); })
                .tip(Lang.t(key + ".tip"));
    }

    /**
     * Adds one or two widgets on the current line and moves y below the taller one plus a 4 px
     * gap; a null second widget counts as height 0.
     */
    private void row(AbstractWidget a, @Nullable AbstractWidget b) {
        addScroll(a);
        if (b != null) addScroll(b);
        y += Math.max(a.getHeight(), b == null ? 0 : b.getHeight()) + 4;
    }

    private FlatSlider slider(boolean leftCol, boolean full, Icon icon, int[] values,
                              ModConfigSpec.IntValue v, IntFunction<String> label, String tipKey) {
        // Full-width sliders always start at the left column; the slider starts at the config's
        // current value and each change writes it back and marks it pending.
        int sx = leftCol ? x : x + half + 4;
        return new FlatSlider(sx, y, full ? w : half, 24, icon, values, v.get(), label,
                nv -> { v.set(nv); changed(); })
                .tip(Lang.t(tipKey));
    }

    /** Word-wrapped text in the given color, at most maxLines lines at a fixed line height. */
    private void text(String s, int color, int maxLines) {
        // The text is split to the content width and only the first maxLines lines are kept as a
        // view of the split list; each line takes 10 px, so 5 lines with maxLines 3 draw 3 lines
        // and advance y by 32.
        List<FormattedCharSequence> lines = font.split(Component.literal(s), w);
        int n = Math.min(maxLines, lines.size());
        int ty = y;
        List<FormattedCharSequence> show = lines.subList(0, n);
        painters.add((g, mx, my) -> {
            int yy = ty;
            for (FormattedCharSequence l : show) {
                g.drawString(font, l, x, yy, color, false);
                yy += 10;
            }
        });
        y += n * 10 + 2;
    }

    /** Like {@link #text} but for already-styled component lines. */
    private void textComponent(Component c, int maxLines) {
        // Same layout as text() but keeps the component's own styles, draws with a light default
        // colour and leaves a 1 px gap instead of 2.
        List<FormattedCharSequence> lines = font.split(c, w);
        int n = Math.min(maxLines, lines.size());
        int ty = y;
        List<FormattedCharSequence> show = lines.subList(0, n);
        painters.add((g, mx, my) -> {
            int yy = ty;
            for (FormattedCharSequence l : show) {
                g.drawString(font, l, x, yy, 0xFFE8ECF2, false);
                yy += 10;
            }
        });
        y += n * 10 + 1;
    }

    // ---------------------------------------------------------------------- START

    private void buildStart() {
        Optimiser opt = Optimiser.get();

        // Status card: current state and the chosen goal.
        int cy = y;
        // The card is painted from live optimiser state each frame; 48 px are reserved for the 42
        // px card and a 6 px gap.
        painters.add((g, mx, my) -> drawStatusCard(g, cy));
        y += 48;

        int target = OptimizerConfig.TARGET_FPS.get();
        header(Icon.BOLT, "gui.sec.target");
        // Quick buttons split the width with 4 px gaps; with w = 346, qw = (346 - 20) / 6 = 54,
        // and the last button is stretched to x + w (56 px here) to absorb the rounding loss.
        int qw = (w - 4 * (QUICK_FPS.length - 1)) / QUICK_FPS.length;
        for (int i = 0; i < QUICK_FPS.length; i++) {
            int fps = QUICK_FPS[i];
            int bx = x + i * (qw + 4);
            int bw = i == QUICK_FPS.length - 1 ? (x + w - bx) : qw;
            // Clicking sets the target, marks it pending, and rebuilds so the selected highlight
            // moves to the clicked button.
            addScroll(new IconButton(bx, y, bw, 20, null, Component.literal(String.valueOf(fps)), b -> {
                OptimizerConfig.TARGET_FPS.set(fps);
                changed();
                refreshTab();
            }).selected(fps == target).tip(Lang.t("gui.quick_tip", fps)));
        }
        y += 24;
        // fpsValues() always contains the current target, so the full slider can show a value
        // chosen by a quick button.
        row(slider(true, true, Icon.BOLT, fpsValues(), OptimizerConfig.TARGET_FPS,
                v -> Lang.t("gui.target.value", v), "gui.target.tip"), null);

        header(Icon.EYE, "gui.sec.setup");
        FlatSlider rd = slider(true, false, Icon.MOUNTAIN, rdValues(), OptimizerConfig.RENDER_DISTANCE,
                v -> Lang.t("gui.rd.value", v == 0 ? "Auto" : Lang.t("gui.rd.fixed", v)), "gui.rd.tip");
        FlatSlider dhSlider;
        // For the LOD slider, -1 is shown as off, 0 as Auto and positive values as a chunk count.
        if (opt.dhInstalled()) {
            dhSlider = slider(false, false, Icon.GLOBE, dhValues(), OptimizerConfig.DH_LOD_DISTANCE,
                    v -> Lang.t("gui.dh.value", v < 0 ? Lang.t("gui.off") : v == 0 ? "Auto" : Lang.t("gui.chunks", v)),
                    "gui.dh.tip");
        } else {
            // When that mod is absent a disabled single-value slider keeps the two-column row
            // intact; its change callback does nothing.
            dhSlider = new FlatSlider(x + half + 4, y, half, 24, Icon.GLOBE, new int[]{0}, 0,
                    v -> Lang.t("gui.dh.none"), v -> {
            }).tip(Lang.t("gui.dh.missing")).enabled(false);
        }
        row(rd, dhSlider);

        // Goal mode and priority toggles.
        OptimizerConfig.GoalMode mode = OptimizerConfig.GOAL_MODE.get();
        // The label and the click both use the mode read at build time, so the click must rebuild:
        // without refreshTab a second click would set the same value again.
        IconButton modeBtn = new IconButton(x, y, half, 20, Icon.HEART,
                Lang.c("gui.mode.value", Lang.t(mode == OptimizerConfig.GoalMode.SMOOTH ? "mode.smooth" : "mode.max")),
                b -> {
                    OptimizerConfig.GOAL_MODE.set(mode == OptimizerConfig.GoalMode.SMOOTH
                            ? OptimizerConfig.GoalMode.MAX_FPS : OptimizerConfig.GoalMode.SMOOTH);
                    changed();
                    refreshTab();
                }).tip(Lang.t("gui.mode.tip"));
        OptimizerConfig.Priority prio = OptimizerConfig.PRIORITY.get();
        priorityButton = new IconButton(x + half + 4, y, half, 20, Icon.SHIELD,
                Lang.c("gui.priority.value", Lang.t(prio == OptimizerConfig.Priority.FPS ? "prio.fps" : "prio.rd")),
                b -> {
                    OptimizerConfig.PRIORITY.set(prio == OptimizerConfig.Priority.FPS
                            ? OptimizerConfig.Priority.RENDER_DISTANCE : OptimizerConfig.Priority.FPS);
                    changed();
                    refreshTab();
                }).tip(Lang.t("gui.priority.tip"));
        // Priority only matters with a fixed render distance (> 0); tick() re-checks this every
        // tick because moving the render distance slider does not rebuild.
        priorityButton.active = OptimizerConfig.RENDER_DISTANCE.get() > 0;
        row(modeBtn, priorityButton);

        row(toggle(true, Icon.PALETTE, "gui.opt_shaders", OptimizerConfig.OPTIMIZE_SHADERS),
                toggle(false, Icon.CLOCK, "gui.lock", OptimizerConfig.LOCK_FPS));

        header(Icon.STAR, "gui.sec.action");
        // Order of choice: a running cancelable benchmark wins, then the in-world calibrate or
        // stop button, otherwise the main-menu benchmark controls.
        if (opt.benchmarkCancelable()) {
            row(new IconButton(x, y, w, 26, Icon.CLOSE, Lang.c("gui.bench.stop"), b -> {
                opt.abortBenchmark();
                onClose();
            }).danger().tip(Lang.t("gui.bench.stop.tip")), null);
        } else if (inWorld()) {
            if (opt.calibrationBusy()) {
                row(new IconButton(x, y, w, 26, Icon.CLOSE, Lang.c("gui.stop"), b -> {
                    opt.cancelCalibration();
                    showToast(Lang.t("gui.stopped"), 0xFFF2B33D);
                    refreshTab();
                }).danger().tip(Lang.t("gui.stop.tip")), null);
            } else {
                // Settings are saved and the screen is closed before calibration is requested, so
                // calibration runs with the saved config and no menu open.
                row(new IconButton(x, y, w, 26, Icon.BOLT, Lang.c("gui.calibrate"), b -> {
                    saveIfChanged();
                    minecraft.setScreen(null);
                    opt.requestCalibration();
                }).primary().tip(Lang.t("gui.calibrate.tip")), null);
            }
            row(new IconButton(x, y, half, 20, Icon.CHART, Lang.c("gui.view_results"),
                    b -> switchTab(Tab.RESULTS)),
                    new IconButton(x + half + 4, y, half, 20, Icon.SHARE, Lang.c("gui.copy"), b -> {
                        opt.copyShareText();
                        showToast(Lang.t("gui.copied"), 0xFF5CCB78);
                    }).tip(Lang.t("gui.copy.tip")));
        } else {
            boolean running = opt.benchmarkRunning();
            // The button disables itself before starting; startBenchmark returns null on success
            // or an error message, in which case the button is re-enabled and the message shown as
            // a toast.
            row(new IconButton(x, y, w, 26, Icon.BOLT, Lang.c(running ? "gui.bench.running" : "gui.bench"), b -> {
                saveIfChanged();
                b.active = false;
                String err = opt.startBenchmark();
                if (err != null) {
                    b.active = true;
                    showToast(err, 0xFFF2B33D);
                }
            }).primary().enabled(!running).tip(Lang.t("gui.bench.tip")), null);
            // This toggle reads and flips state held by the optimiser directly, so it does not
            // mark a pending config change.
            row(new ToggleButton(x, y, half, 20, Icon.DOWNLOAD, Lang.c("gui.queue"),
                    opt::calibrationQueued, v -> opt.toggleCalibrationOnNextJoin())
                    .tip(Lang.t("gui.queue.tip")),
                    new IconButton(x + half + 4, y, half, 20, Icon.CHART, Lang.c("gui.view_results"),
                            b -> switchTab(Tab.RESULTS)));
        }
        if (opt.needsNewMeasurement()) {
            text(Lang.t("gui.needs_measure"), 0xFFF2B33D, 2);
        }

        y += 2;
        text(Lang.t(inWorld() ? "gui.how.world" : "gui.how.menu"), 0xFF9AA3B2, 3);
    }

    /**
     * Called every frame; a 3 px strip on the card's left edge is coloured by status, and three
     * clipped lines sit 12 px apart.
     */
    private void drawStatusCard(GuiGraphics g, int cy) {
        Optimiser opt = Optimiser.get();
        int ch = 42;
        Gfx.card(g, x, cy, w, ch);
        // A switch expression over the status enum, so every one of the five constants needs a
        // colour here.
        int col = switch (opt.status()) {
            case GOOD -> 0xFF5CCB78;
            case WARN -> 0xFFF2B33D;
            case BUSY -> 0xFF5B9DFF;
            case OFF -> 0xFF5A6070;
            case NONE -> 0xFF9AA3B2;
        };
        g.fill(x + 1, cy + 1, x + 4, cy + ch - 1, col);
        drawClipped(g, opt.headline(), x + 10, cy + 6, w - 16);
        drawClipped(g, Component.literal(opt.setupLine()).withStyle(ChatFormatting.GRAY),
                x + 10, cy + 18, w - 16);
        int rd = OptimizerConfig.RENDER_DISTANCE.get();
        String goal = Lang.t("gui.goal_line", OptimizerConfig.TARGET_FPS.get(),
                Lang.t(OptimizerConfig.GOAL_MODE.get() == OptimizerConfig.GoalMode.SMOOTH ? "mode.smooth" : "mode.max"),
                rd > 0 ? Lang.t("gui.rd.fixed", rd) : "Auto");
        drawClipped(g, Component.literal(goal).withStyle(ChatFormatting.DARK_GRAY), x + 10, cy + 30, w - 16);
    }

    // ---------------------------------------------------------------------- SETTINGS

    private void buildSettings() {
        // The low-percentile slider is only enabled in smooth mode, and its tooltip key switches
        // to explain why it is off.
        boolean smooth = OptimizerConfig.GOAL_MODE.get() == OptimizerConfig.GoalMode.SMOOTH;

        header(Icon.SETTINGS, "gui.sec.general");
        row(toggle(true, Icon.CHECK, "gui.enabled", OptimizerConfig.ENABLED),
                toggle(false, Icon.CHAT, "gui.chat", OptimizerConfig.CHAT_MESSAGES));
        row(toggle(true, Icon.EYE, "gui.hud", OptimizerConfig.SHOW_HUD),
                toggle(false, Icon.STAR, "gui.auto", OptimizerConfig.AUTO_CALIBRATE));

        header(Icon.CLOCK, "gui.sec.control");
        row(toggle(true, Icon.CLOCK, "gui.lock", OptimizerConfig.LOCK_FPS),
                toggle(false, Icon.MOVE, "gui.vsync", OptimizerConfig.DISABLE_VSYNC));
        row(toggle(true, Icon.HEART, "gui.live", OptimizerConfig.LIVE_ADJUST),
                toggle(false, Icon.PALETTE, "gui.shader_live", OptimizerConfig.SHADER_LIVE_ADJUST));

        header(Icon.CHART, "gui.sec.measure");
        // range() adds the current config value to the grid, so a value off the step pattern stays
        // selectable; range(0, 30, 2, 7) gives 0, 2, 4, 6, 7, 8 … 30.
        row(slider(true, false, Icon.ARROW_UP, range(0, 30, 2, OptimizerConfig.HEADROOM_PERCENT.get()),
                OptimizerConfig.HEADROOM_PERCENT,
                v -> Lang.t("gui.headroom") + ": +" + v + " %", "gui.headroom.tip"),
                slider(false, false, Icon.HEART, range(40, 100, 5, OptimizerConfig.SMOOTH_LOW_PERCENT.get()),
                        OptimizerConfig.SMOOTH_LOW_PERCENT,
                        v -> Lang.t("gui.low") + " " + Lang.t("gui.low.value", v),
                        smooth ? "gui.low.tip" : "gui.low.off").enabled(smooth));
        row(slider(true, false, Icon.CLOCK, range(3, 12, 1, OptimizerConfig.MEASURE_SECONDS.get()),
                OptimizerConfig.MEASURE_SECONDS,
                v -> Lang.t("gui.measure") + ": " + v + " s", "gui.measure.tip"),
                slider(false, false, Icon.CLOCK, range(2, 12, 1, OptimizerConfig.WARMUP_SECONDS.get()),
                        OptimizerConfig.WARMUP_SECONDS,
                        v -> Lang.t("gui.warmup") + ": " + v + " s", "gui.warmup.tip"));

        header(Icon.MAP, "gui.sec.bench");
        row(toggle(true, Icon.COMPASS, "gui.route", OptimizerConfig.BENCH_ROUTE),
                slider(false, false, Icon.CLOCK, range(4, 20, 1, OptimizerConfig.ROUTE_SECONDS.get()),
                        OptimizerConfig.ROUTE_SECONDS,
                        v -> Lang.t("gui.route_secs") + ": " + v + " s", "gui.route_secs.tip"));

        header(Icon.MOUNTAIN, "gui.sec.limits");
        row(slider(true, false, Icon.ARROW_DOWN, range(2, 16, 1, OptimizerConfig.MIN_RENDER_DISTANCE.get()),
                OptimizerConfig.MIN_RENDER_DISTANCE,
                v -> Lang.t("gui.min_rd") + ": " + v, "gui.min_rd.tip"),
                slider(false, false, Icon.ARROW_UP, maxRdValues(), OptimizerConfig.MAX_RENDER_DISTANCE,
                        v -> Lang.t("gui.max_rd") + ": " + (v == 0 ? "Auto" : String.valueOf(v)), "gui.max_rd.tip"));
        row(toggle(true, Icon.GEM, "gui.fabulous", OptimizerConfig.ALLOW_FABULOUS),
                toggle(false, Icon.SPROUT, "gui.sim", OptimizerConfig.MANAGE_SIMULATION_DISTANCE));

        header(Icon.PALETTE, "gui.sec.shader");
        // Informational text about shaders from the optimiser, drawn in at most two lines above
        // the shader toggles.
        text(Optimiser.get().shaderInfo(), 0xFF9AA3B2, 2);
        row(toggle(true, Icon.PALETTE, "gui.opt_shaders", OptimizerConfig.OPTIMIZE_SHADERS),
                toggle(false, Icon.CLOUD, "gui.shadows", OptimizerConfig.SHADER_FINE_TUNE));
        row(toggle(true, Icon.LAYERS, "gui.all_shader", OptimizerConfig.SHADER_ALL_OPTIONS),
                toggle(false, Icon.PERSON, "gui.respect", OptimizerConfig.SHADER_RESPECT_CHOICES));

        // The LOD section is only built when the optimiser reports that mod installed.
        if (Optimiser.get().dhInstalled()) {
            header(Icon.GLOBE, "gui.sec.dh");
            row(slider(true, true, Icon.GLOBE, range(64, 2048, 64, OptimizerConfig.DH_MAX_LOD_DISTANCE.get()),
                    OptimizerConfig.DH_MAX_LOD_DISTANCE,
                    v -> Lang.t("gui.dh_max") + ": " + Lang.t("gui.chunks", v), "gui.dh_max.tip"), null);
            row(toggle(true, Icon.SHIELD, "gui.chunky", OptimizerConfig.FIX_DH_CHUNKY_CRASH), null);
        }

        header(Icon.CUBE, "gui.sec.embeddium");
        row(toggle(true, Icon.CUBE, "gui.embeddium", OptimizerConfig.OPTIMIZE_EMBEDDIUM), null);

        y += 2;
        text(Lang.t("gui.settings_hint"), 0xFF9AA3B2, 2);
    }

    // ---------------------------------------------------------------------- RESULTS

    private void buildResults() {
        Optimiser opt = Optimiser.get();
        List<ProfileStore.HistoryEntry> hist = opt.history();
        // Clamps the index to 0 … size - 1; an empty list clamps to 0, and with 3 entries an index
        // of 5 becomes 2.
        historyIndex = Math.max(0, Math.min(historyIndex, Math.max(0, hist.size() - 1)));

        // Bottom action bar, outside the scroll area.
        int fy = top + ph - 26;
        // Four footer buttons with three 4 px gaps; with pw = 372, fw = (372 - 32) / 4 = 85, and
        // the last one is widened to end at left + pw - 10.
        int fw = (pw - 20 - 12) / 4;
        int fx = left + 10;
        addRenderableWidget(new IconButton(fx, fy, fw, 20, Icon.SHARE, Lang.c("gui.copy"), b -> {
            opt.copyShareText();
            showToast(Lang.t("gui.copied"), 0xFF5CCB78);
        }).tip(Lang.t("gui.copy.tip")));
        // Older moves toward the end of the list and is enabled only while an older entry exists;
        // Newer moves toward index 0.
        addRenderableWidget(new IconButton(fx + fw + 4, fy, fw, 20, Icon.BACK, Lang.c("gui.older"), b -> {
            historyIndex++;
            refreshTab();
        }).enabled(historyIndex < hist.size() - 1));
        addRenderableWidget(new IconButton(fx + 2 * (fw + 4), fy, fw, 20, Icon.ARROW_UP, Lang.c("gui.newer"), b -> {
            historyIndex--;
            refreshTab();
        }).enabled(historyIndex > 0));
        addRenderableWidget(new IconButton(fx + 3 * (fw + 4), fy, left + pw - 10 - (fx + 3 * (fw + 4)), 20,
                Icon.TRASH, Lang.c("gui.clear"), b -> {
            // After clearing, the index is reset to 0 and the tab rebuilt so the empty-history
            // card replaces the graph.
            opt.clearHistory();
            historyIndex = 0;
            showToast(Lang.t("gui.history_cleared"), 0xFFF2B33D);
            refreshTab();
        }).danger().enabled(!hist.isEmpty()).tip(Lang.t("gui.clear.tip")));

        // With no history only the placeholder card is queued; the method returns early so no
        // entry is read from the empty list.
        if (hist.isEmpty()) {
            int cy = y;
            painters.add((g, mx, my) -> {
                Gfx.card(g, x, cy, w, 52);
                Icon.CHART.draw(g, x + w / 2 - 8, cy + 6, 16, 0xFF9AA3B2);
                String a = Lang.t("gui.no_results");
                String b = Lang.t(inWorld() ? "gui.no_results.world" : "gui.no_results.menu");
                g.drawString(font, a, x + (w - font.width(a)) / 2, cy + 26, 0xFFE8ECF2, false);
                g.drawString(font, b, x + (w - font.width(b)) / 2, cy + 38, 0xFF9AA3B2, false);
            });
            y += 58;
            return;
        }

        // Safe to index here because the list is non-empty and historyIndex was clamped above.
        ProfileStore.HistoryEntry e = hist.get(historyIndex);

        // The graph of this run with its target line.
        int gy = y;
        int gh = 92;
        // The painter receives the mouse position each frame so the graph can show a hover line
        // and tooltip.
        painters.add((g, mx, my) -> drawGraph(g, x, gy, w, gh, e, mx, my));
        y += gh + 6;

        // One-based position for display, so the newest of four entries reads "1/4".
        String pos = (historyIndex + 1) + "/" + hist.size();
        String head = Lang.t("gui.res.head", Optimiser.formatDate(e.time), Optimiser.placeLabel(e),
                e.target, Optimiser.modeLabel(e))
                + (e.rdSetting > 0 ? Lang.t("gui.res.rd_fixed", e.rdSetting) : "") + "  ·  " + pos;
        text(head, 0xFF9AA3B2, 2);

        MutableComponent res = Lang.c("gui.res.values", Math.round(e.fps), Math.round(e.low1))
                .withStyle(ChatFormatting.WHITE)
                .append(e.reachable
                        ? Lang.c("gui.res.reached").withStyle(ChatFormatting.GREEN)
                        : Lang.c("gui.res.not_reached").withStyle(ChatFormatting.GOLD));
        textComponent(res, 2);

        text(Lang.t("gui.res.setup", e.summary), 0xFF9AA3B2, 3);

        // Comparison with the oldest entry in the history.
        if (hist.size() > 1) {
            // The last list entry is the oldest; the identity check skips the comparison while
            // viewing that entry, and fps > 0 keeps the division from being by zero.
            ProfileStore.HistoryEntry first = hist.get(hist.size() - 1);
            if (first != e && first.fps > 0) {
                // Percent change relative to the oldest run: 90 FPS against an oldest 60 gives
                // round((1.5 - 1) * 100) = 50, shown as "+50".
                int pct = Math.round((e.fps / first.fps - 1f) * 100f);
                // A GPU note is added only when both entries have a GPU name and the names differ.
                String gpuNote = first.gpu != null && e.gpu != null && !first.gpu.equals(e.gpu)
                        ? " (" + first.gpu + " → " + e.gpu + ")" : "";
                text(Lang.t("gui.res.compare", Optimiser.formatDate(first.time),
                                (pct >= 0 ? "+" : "") + pct) + gpuNote,
                        pct >= 0 ? 0xFF5CCB78 : 0xFFE5534B, 2);
            }
        }

        // What was tested: a green check for entries ending in ✔, a red cross otherwise.
        if (e.log != null && !e.log.isEmpty()) {
            header(Icon.LAYERS, "gui.res.tested");
            for (String l : e.log) {
                int ly = y;
                // A trailing check or cross is removed before drawing; a line with neither mark is
                // kept whole and drawn as not ok, so "Shadows off ✖" becomes "Shadows off" with a
                // red cross.
                boolean ok = l.endsWith("✔");
                String line = !ok && !l.endsWith("✖") ? l : l.substring(0, l.length() - 1).trim();
                painters.add((g, mx, my) -> {
                    (ok ? Icon.CHECK : Icon.CLOSE).draw(g, x, ly - 1, 9, ok ? 0xFF5CCB78 : 0xFFE5534B);
                    drawClipped(g, Component.literal(line).withStyle(ok ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY),
                            x + 13, ly, w - 14);
                });
                // Each tested line takes 11 px.
                y += 11;
            }
        }
    }

    private void drawGraph(GuiGraphics g, int gx, int gy, int gw, int gh, ProfileStore.HistoryEntry e, int mx, int my) {
        Gfx.card(g, gx, gy, gw, gh);
        // A null timeline is treated as empty; fewer than two samples cannot form a curve, and the
        // n - 1 divisors below would be zero with a single sample.
        float[] tl = e.timeline == null ? new float[0] : e.timeline;
        if (tl.length < 2) {
            String s = Lang.t("gui.graph.none");
            g.drawString(font, s, gx + (gw - font.width(s)) / 2, gy + gh / 2 - 4, 0xFF9AA3B2, false);
            return;
        }

        float max = 0;
        for (float v : tl) max = Math.max(max, v);
        // The top of the scale is at least 25 % above the target, rounded up to a multiple of 20:
        // max 130 with target 120 gives 150, then 160.
        float topV = Math.max(max, e.target * 1.25f);
        topV = (float) (Math.ceil(topV / 20.0) * 20.0); // round up to a multiple of 20

        int innerH = gh - 16;
        int baseY = gy + gh - 4;
        int x0 = gx + 4;
        int x1 = gx + gw - 4;

        // A few light reference lines.
        for (int i = 1; i <= 3; i++) {
            // Reference lines at one, two and three quarters of the plot height.
            int ly = baseY - Math.round(innerH * i / 4f);
            g.fill(x0, ly, x1, ly + 1, 0x18FFFFFF);
        }
        // The target line, dashed.
        int ty = baseY - Math.round(e.target / topV * innerH);
        // Dashes are 3 px long every 6 px; since topV is at least 1.25 × target, the target line
        // sits no higher than 80 % of the plot height.
        for (int xx = x0; xx < x1; xx += 6) {
            g.fill(xx, ty, Math.min(xx + 3, x1), ty + 1, 0xFFF2B33D);
        }
        String tlabel = Lang.t("gui.graph.target", e.target);
        // The target label sits 10 px above the line but never above gy + 3, so it stays inside
        // the card when the line is near the top.
        g.drawString(font, tlabel, x1 - font.width(tlabel) - 1, Math.max(gy + 3, ty - 10), 0xFFF2B33D, false);
        g.drawString(font, Math.round(topV) + " FPS", x0 + 1, gy + 4, 0xFF9AA3B2, false);

        // The curve itself: one column per 100 ms, green at target and above, red below. Drawn as
        // filled segments so the line stays connected between columns.
        int n = tl.length;
        // -1 marks the first column, which then uses its own height so the first segment is a
        // single pixel tall.
        int prevY = -1;
        for (int i = 0; i < n; i++) {
            // Maps sample i onto x0 … x1 - 1; with n = 11 and x1 - x0 = 100, i = 5 gives round(5 ×
            // 99 / 10) = round(49.5) = 50.
            int px = x0 + Math.round((float) (i * (x1 - x0 - 1)) / (n - 1));
            int py = baseY - Math.round(Math.min(tl[i], topV) / topV * innerH);
            int col = tl[i] >= e.target ? 0xFF5CCB78 : 0xFFE5534B;
            if (prevY < 0) prevY = py;
            // Each column is filled from the previous height to the current one and as wide as the
            // gap to the next column, so neighbouring samples join into a continuous line.
            int a = Math.min(prevY, py);
            int b = Math.max(prevY, py);
            // The last column has no successor, so it is drawn 1 px wide.
            int nextX = i < n - 1 ? x0 + Math.round((float) ((i + 1) * (x1 - x0 - 1)) / (n - 1)) : px + 1;
            g.fill(px, a, Math.max(px + 1, nextX), b + 1, col);
            prevY = py;
        }

        // Caption with the length of the run in seconds.
        String cap = Lang.t("gui.graph.caption", Math.round(n / 10f));
        // The caption length assumes ten samples per second, so 95 samples show as round(9.5) = 10
        // seconds.
        g.drawString(font, cap, x0 + 1, gy + gh - 13, 0x80FFFFFF, false);

        // Hover info: time into the run plus the value there.
        if (mx >= x0 && mx < x1 && my >= gy && my < gy + gh) {
            // Reverses the column mapping to find the sample under the cursor, clamped to 0 … n -
            // 1 at the edges.
            int i = Math.max(0, Math.min(n - 1, Math.round((float) (mx - x0) / (x1 - x0 - 1) * (n - 1))));
            g.fill(mx, gy + 2, mx + 1, gy + gh - 2, 0x60FFFFFF);
            // The tooltip cannot be drawn inside the scrolled paint pass, so it is stored here and
            // drawn by renderOverlay on top of everything.
            pendingTip = List.of(Component.literal(
                    Lang.t("gui.res.graph_tip", String.format(Locale.ROOT, "%.1f", i / 10f), Math.round(tl[i]))));
        }
    }

    // ---------------------------------------------------------------------- SYSTEM

    private void buildSystem() {
        Optimiser opt = Optimiser.get();
        // The freshly built button shows the plain label, so it starts disarmed.
        undoArmed = false;

        // Two footer buttons share the panel width; the second is sized to end exactly at left +
        // pw - 10.
        int fy = top + ph - 26;
        int fw = (pw - 24) / 2;
        // The first click arms the button and changes its label; a second click within 4000 ms
        // runs the undo. tick() disarms it and restores the label once that window has passed.
        undoButton = new IconButton(left + 10, fy, fw, 20, Icon.BACK, Lang.c("gui.undo"), b -> {
            long now = System.currentTimeMillis();
            if (undoArmed && now - undoArmedAt <= 4000) {
                undoArmed = false;
                String msg = opt.undoEverything();
                // Pending changes are dropped rather than saved after an undo.
                pendingChange = false;
                showToast(msg, 0xFFF2B33D);
                refreshTab();
            } else {
                undoArmed = true;
                undoArmedAt = now;
                b.setMessage(Lang.c("gui.undo.confirm"));
            }
        }).danger().tip(Lang.t("gui.undo.tip"));
        addRenderableWidget(undoButton);
        addRenderableWidget(new IconButton(left + 14 + fw, fy, left + pw - 10 - (left + 14 + fw), 20,
                Icon.TRASH, Lang.c("gui.reset"), b -> {
            // Profiles are reset and the tab rebuilt so the system lines reflect the new state.
            opt.resetProfiles();
            showToast(Lang.t("gui.reset.done"), 0xFFF2B33D);
            refreshTab();
        }).tip(Lang.t("gui.reset.tip")));

        header(Icon.CUBE, "gui.sys.hardware");
        // Each system line is a styled component, wrapped to at most three lines.
        for (Component c : opt.systemLines()) {
            textComponent(c, 3);
        }

        header(Icon.BOLT, "gui.sys.mods");
        // Present mods get a green check and light name; missing ones a grey cross and a "missing"
        // prefix before the reason, which is clipped to the width left after the name.
        for (ModCheck.Entry m : opt.modEntries()) {
            int my0 = y;
            String why = Lang.t(m.why());
            painters.add((g, mx, my) -> {
                (m.present() ? Icon.CHECK : Icon.CLOSE).draw(g, x, my0 - 1, 9,
                        m.present() ? 0xFF5CCB78 : 0xFF6B7385);
                g.drawString(font, m.name(), x + 13, my0, m.present() ? 0xFFE8ECF2 : 0xFF9AA3B2, false);
                int nx = x + 13 + font.width(m.name()) + 6;
                String rest = m.present() ? why : Lang.t("gui.sys.missing_short") + " · " + why;
                drawClipped(g, Component.literal(rest).withStyle(ChatFormatting.DARK_GRAY),
                        nx, my0, x + w - nx);
            });
            y += 12;
        }
        y += 2;
        text(Lang.t("gui.sys.mods_hint"), 0xFF9AA3B2, 2);
    }

    // ---------------------------------------------------------------------- chrome

    @Override
    protected void renderHeaderExtra(GuiGraphics g, int titleEndX) {
        // In a world with a positive FPS reading the pill shows live FPS, green at or above
        // target, amber within 90 % of it and red below; target 60 makes 55 amber and 50 red.
        float fps = Optimiser.get().currentFps();
        int target = OptimizerConfig.TARGET_FPS.get();
        String s;
        int col;
        if (inWorld() && fps > 0) {
            s = Math.round(fps) + " FPS";
            col = fps >= target ? 0xFF5CCB78
                    : fps >= target * 0.9f ? 0xFFF2B33D : 0xFFE5534B;
        } else {
            s = Lang.t("gui.target_pill", target);
            col = 0xFF9AA3B2;
        }
        // The pill is the text width plus 10 px padding, right-aligned 26 px from the panel's
        // right edge, and is skipped when it would run into the title.
        int tw = font.width(s) + 10;
        int px = left + pw - 26 - tw;
        if (px < titleEndX + 6) return; // small windows: the pill just won't fit
        Gfx.box(g, px, top + 5, tw, 15, 0xFF222833, 0xFF343C4C);
        g.drawString(font, s, px + 5, top + 9, col, false);
    }

    @Override
    protected void renderScrolled(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Painters run in the order they were queued during build.
        for (Painter p : painters) {
            p.paint(g, mouseX, mouseY);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Cleared every frame, so a tooltip set by the graph hover in an earlier frame is not
        // reused.
        pendingTip = null;
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (pendingTip != null) {
            g.renderComponentTooltip(font, pendingTip, mouseX, mouseY);
        }
        // The toast shows until its expiry time; on tabs with a footer it sits 50 px above the
        // panel bottom so it clears the buttons, and its width is capped at the panel width minus
        // 20.
        if (!toast.isEmpty() && System.currentTimeMillis() < toastUntil) {
            int tw = Math.min(pw - 20, font.width(toast) + 16);
            int tx = left + (pw - tw) / 2;
            int ty = top + ph - (current == Tab.RESULTS || current == Tab.SYSTEM ? 50 : 24);
            Gfx.box(g, tx, ty, tw, 16, 0xF0141820, toastColor);
            drawClipped(g, Component.literal(toast), tx + 8, ty + 4, tw - 16, toastColor);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Restores the undo button's plain label once more than 4 s have passed since it was
        // armed.
        if (undoArmed && System.currentTimeMillis() - undoArmedAt > 4000 && undoButton != null) {
            undoArmed = false;
            undoButton.setMessage(Lang.c("gui.undo"));
        }
        // The priority button is only active while a fixed render distance is set.
        if (priorityButton != null) {
            // Re-evaluated every tick because the render distance can change through its slider
            // without a rebuild.
            priorityButton.active = OptimizerConfig.RENDER_DISTANCE.get() > 0;
        }
    }

    private void drawClipped(GuiGraphics g, Component text, int tx, int ty, int maxW) {
        drawClipped(g, text, tx, ty, maxW, 0xFFE8ECF2);
    }

    private void drawClipped(GuiGraphics g, Component text, int tx, int ty, int maxW, int color) {
        // Widths of 4 px or less draw nothing; text that fits is drawn as is, otherwise it is cut
        // to leave room for an ellipsis.
        if (maxW <= 4) return;
        if (font.width(text) <= maxW) {
            g.drawString(font, text, tx, ty, color, false);
            return;
        }
        // Only the top-level component's style is reapplied to the shortened string, so styling on
        // appended parts is lost in the clipped form.
        String s = font.plainSubstrByWidth(text.getString(), maxW - font.width("…")) + "…";
        g.drawString(font, Component.literal(s).withStyle(text.getStyle()), tx, ty, color, false);
    }

    /**
     * Static so it can be called from any button callback; each toast lasts 4.5 s and replaces any
     * toast still showing.
     */
    private static void showToast(String text, int color) {
        toast = text;
        toastColor = color;
        toastUntil = System.currentTimeMillis() + 4500;
    }

    private void saveIfChanged() {
        // The flag is cleared before saving, then the optimiser is told that its settings changed.
        if (!pendingChange) return;
        pendingChange = false;
        OptimizerConfig.save();
        Optimiser.get().onSettingsChanged();
    }

    @Override
    public void onClose() {
        // Stores this tab's scroll and saves pending edits before returning to the parent screen.
        SCROLL[current.ordinal()] = scroll;
        saveIfChanged();
        minecraft.setScreen(parent);
    }

    // ---------------------------------------------------------------------- slider value sets

    private static int[] fpsValues() {
        // Steps of 5 from 30 to 360, plus the quick values and the current target; the TreeSet
        // sorts and removes duplicates, so 144, which is not a multiple of 5, is inserted between
        // 140 and 145.
        TreeSet<Integer> set = new TreeSet<>();
        for (int v = 30; v <= 360; v += 5) set.add(v);
        for (int v : QUICK_FPS) set.add(v);
        set.add(OptimizerConfig.TARGET_FPS.get());
        return set.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int[] rdValues() {
        // Index 0 is Auto, followed by 2 … 32; 1 is never offered.
        int[] v = new int[32];
        v[0] = 0; // Auto
        for (int i = 1; i < v.length; i++) v[i] = i + 1; // 2 … 32
        return v;
    }

    private static int[] maxRdValues() {
        // Index 0 is Auto, followed by 4 … 32.
        int[] v = new int[30];
        v[0] = 0; // Auto
        for (int i = 1; i < v.length; i++) v[i] = i + 3; // 4 … 32
        return v;
    }

    private static int[] dhValues() {
        // -1 (off) and 0 (Auto), then steps of 32 up to 1024, plus the current value; a stored 100
        // would be inserted between 96 and 128.
        TreeSet<Integer> set = new TreeSet<>();
        set.add(-1);
        set.add(0);
        for (int v = 32; v <= 1024; v += 32) set.add(v);
        set.add(OptimizerConfig.DH_LOD_DISTANCE.get());
        return set.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Inclusive at both ends, with include added so the current value is always present; step must
     * be positive for the loop to end.
     */
    private static int[] range(int from, int to, int step, int include) {
        TreeSet<Integer> set = new TreeSet<>();
        for (int v = from; v <= to; v += step) set.add(v);
        set.add(include);
        return set.stream().mapToInt(Integer::intValue).toArray();
    }
}
