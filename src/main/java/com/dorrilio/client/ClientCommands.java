/*
 * Builds the /optimiser client command tree with Brigadier and maps each subcommand to an action.
 * Bare /optimiser and /optimiser status both print the optimiser's status lines. Most other
 * subcommands write one OptimizerConfig value, echo a green confirmation to chat, then call
 * Optimiser.onSettingsChanged so the optimiser can react to the new value. Numeric arguments are
 * range-checked by Brigadier before any handler runs, and every handler returns 1 as its success
 * count.
 */
package com.dorrilio.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.dorrilio.Lang;
import com.dorrilio.config.OptimizerConfig;
import com.dorrilio.core.Optimiser;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** Client-side control from chat: /optimiser ... */
public final class ClientCommands {
    private ClientCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("optimiser")
                .executes(c -> status())
                .then(Commands.literal("help").executes(c -> help()))
                .then(Commands.literal("status").executes(c -> status()))
                .then(Commands.literal("hardware").executes(c -> hardware()))
                .then(Commands.literal("menu").executes(c -> { Optimiser.get().openMenu(); return 1; }))
                .then(Commands.literal("calibrate").executes(c -> { Optimiser.get().requestCalibration(); return 1; }))
                .then(Commands.literal("reset").executes(c -> { Optimiser.get().resetProfiles(); return 1; }))
                .then(Commands.literal("undo").executes(c -> { Optimiser.get().undoEverything(); return 1; }))
                .then(Commands.literal("share").executes(c -> { Optimiser.get().copyShareText(); ok(Lang.t("cmd.shared")); return 1; }))
                .then(Commands.literal("mode")
                        .then(Commands.literal("smooth").executes(c -> setMode(OptimizerConfig.GoalMode.SMOOTH)))
                        .then(Commands.literal("max").executes(c -> setMode(OptimizerConfig.GoalMode.MAX_FPS))))
                .then(Commands.literal("target")
                        .then(Commands.argument("fps", IntegerArgumentType.integer(20, 1000)).executes(c -> {
                            // integer(20, 1000) makes the parser reject something like /optimiser
                            // target 10 before this runs, so TARGET_FPS is only ever set to 20 to
                            // 1000 from here.
                            int fps = IntegerArgumentType.getInteger(c, "fps");
                            // The value is stored before onSettingsChanged is called, so it is
                            // already in place when the optimiser is notified.
                            OptimizerConfig.TARGET_FPS.set(fps);
                            ok(Lang.t("cmd.target", fps));
                            Optimiser.get().onSettingsChanged();
                            return 1;
                        })))
                .then(Commands.literal("rd")
                        .then(Commands.literal("auto").executes(c -> {
                            // 0 marks automatic render distance; the fixed form only accepts 2 to
                            // 32, so the marker cannot clash with a real distance.
                            OptimizerConfig.RENDER_DISTANCE.set(0);
                            ok(Lang.t("cmd.rd_auto"));
                            Optimiser.get().onSettingsChanged();
                            return 1;
                        }))
                        .then(Commands.argument("chunks", IntegerArgumentType.integer(2, 32)).executes(c -> {
                            // For example, /optimiser rd 12 stores 12 and confirms with that
                            // number.
                            int rd = IntegerArgumentType.getInteger(c, "chunks");
                            OptimizerConfig.RENDER_DISTANCE.set(rd);
                            ok(Lang.t("cmd.rd_fixed", rd));
                            Optimiser.get().onSettingsChanged();
                            return 1;
                        })))
                .then(Commands.literal("dh")
                        .then(Commands.literal("auto").executes(c -> setDh(0, Lang.t("cmd.dh_auto"))))
                        .then(Commands.literal("off").executes(c -> setDh(-1, Lang.t("cmd.dh_off"))))
                        .then(Commands.argument("chunks", IntegerArgumentType.integer(32, 4096))
                                .executes(c -> { int v = IntegerArgumentType.getInteger(c, "chunks");
                                    return setDh(v, Lang.t("cmd.dh_fixed", v)); })))
                .then(Commands.literal("priority")
                        .then(Commands.literal("fps").executes(c -> setPriority(OptimizerConfig.Priority.FPS)))
                        .then(Commands.literal("rd").executes(c -> setPriority(OptimizerConfig.Priority.RENDER_DISTANCE))))
                .then(Commands.literal("lock")
                        .then(Commands.literal("on").executes(c -> setLock(true)))
                        .then(Commands.literal("off").executes(c -> setLock(false))))
                .then(Commands.literal("on").executes(c -> setEnabled(true)))
                .then(Commands.literal("off").executes(c -> setEnabled(false))));
    }

    /**
     * DH_LOD_DISTANCE holds three states in one integer: 0 for automatic, -1 for off, and 32 to
     * 4096 for a fixed distance, so /optimiser dh 256 stores 256; the gaps between these ranges
     * keep the codes distinct.
     */
    private static int setDh(int v, String msg) {
        OptimizerConfig.DH_LOD_DISTANCE.set(v);
        ok(msg);
        Optimiser.get().onSettingsChanged();
        return 1;
    }

    /**
     * Any mode other than SMOOTH is reported as max; only SMOOTH and MAX_FPS are reachable from
     * the command tree.
     */
    private static int setMode(OptimizerConfig.GoalMode m) {
        OptimizerConfig.GOAL_MODE.set(m);
        ok(Lang.t(m == OptimizerConfig.GoalMode.SMOOTH ? "cmd.mode_smooth" : "cmd.mode_max"));
        Optimiser.get().onSettingsChanged();
        return 1;
    }

    /**
     * As with modes, anything other than FPS is reported as render-distance priority, matching the
     * two literals the tree offers.
     */
    private static int setPriority(OptimizerConfig.Priority p) {
        OptimizerConfig.PRIORITY.set(p);
        ok(Lang.t(p == OptimizerConfig.Priority.FPS ? "cmd.prio_fps" : "cmd.prio_rd"));
        Optimiser.get().onSettingsChanged();
        return 1;
    }

    /**
     * Both lock on and lock off notify the optimiser, so it sees each transition.
     */
    private static int setLock(boolean on) {
        OptimizerConfig.LOCK_FPS.set(on);
        ok(Lang.t(on ? "cmd.lock_on" : "cmd.lock_off"));
        Optimiser.get().onSettingsChanged();
        return 1;
    }

    /**
     * Disabling still calls onSettingsChanged, so the optimiser is told about being switched off
     * as well as on.
     */
    private static int setEnabled(boolean on) {
        OptimizerConfig.ENABLED.set(on);
        ok(Lang.t(on ? "cmd.enabled" : "cmd.disabled"));
        Optimiser.get().onSettingsChanged();
        return 1;
    }

    /**
     * Optimiser builds the lines; this only sends each one to chat in order.
     */
    private static int status() {
        for (Component c : Optimiser.get().statusLines()) Optimiser.say(c);
        return 1;
    }

    private static int hardware() {
        for (Component c : Optimiser.get().systemLines()) Optimiser.say(c);
        return 1;
    }

    private static int help() {
        // The help text is split across the keys cmd.help.1 to cmd.help.9, so adding a help line
        // means adding a key and raising this bound.
        for (int i = 1; i <= 9; i++) {
            Optimiser.say(Lang.c("cmd.help." + i).withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /**
     * Callers pass text that is already translated; this only adds the green styling shared by
     * every confirmation.
     */
    private static void ok(String msg) {
        Optimiser.say(Component.literal(msg).withStyle(ChatFormatting.GREEN));
    }
}
