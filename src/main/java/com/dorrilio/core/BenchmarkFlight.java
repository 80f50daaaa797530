package com.dorrilio.core;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Moves the player along a flight route during the benchmark measurement, so chunk loading and rendering
 * along a fixed path are measured too. During the still probe phases it sits still on the start spot.
 */
public final class BenchmarkFlight implements Calibrator.Hooks {

    /**
     * Blocks moved per client tick; at 20 ticks per second that is 12 blocks per second.
     */
    private static final double SPEED = 0.6;

    private boolean hasStart;
    private double sx, sy, sz;
    private float yaw0;

    private boolean flying;
    private boolean holding;
    private int tick;
    private double curY;

    /**
     * Stores the spot and view the route always starts from and returns to; the player holds still
     * there until a lap or measurement begins.
     */
    public void setStart(LocalPlayer p) {
        sx = p.getX();
        sy = p.getY();
        sz = p.getZ();
        yaw0 = p.getYRot();
        curY = sy;
        hasStart = true;
        holding = true;
        flying = false;
    }

    public boolean hasStart() {
        return hasStart;
    }

    public void clear() {
        hasStart = false;
        flying = false;
        holding = false;
    }

    /** Starts one lap from the start spot. */
    public void startLap() {
        // Without a start spot there is nothing to fly from, so no lap is begun.
        if (!hasStart) return;
        tick = 0;
        curY = sy;
        flying = true;
        holding = false;
    }

    public boolean flying() {
        return flying;
    }

    // ── Calibrator.Hooks ──

    @Override
    public void probeStarted() {
        flying = false;
        // Holding is only possible once a start spot exists; otherwise the player is left alone.
        holding = hasStart;
        tick = 0;
        curY = sy;
    }

    @Override
    public void measureStarted() {
        // Same reset as startLap, so each measurement flies the same path from tick 0.
        if (!hasStart) return;
        tick = 0;
        curY = sy;
        flying = true;
        holding = false;
    }

    @Override
    public void measureEnded() {
        flying = false;
        holding = hasStart;
        tick = 0;
        curY = sy;
    }

    // ── moves or holds the player once per client tick ──

    public void clientTick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (!hasStart || p == null || mc.level == null) return;
        // Neither flying nor holding means the player is not steered at all.
        if (!flying && !holding) return;

        double x, z;
        float yaw, pitch;

        if (flying) {
            tick++;
            double rad = Math.toRadians(yaw0);
            double dist = tick * SPEED;
            // Minecraft yaw 0 faces +Z, so forward is (-sin, +cos); the path is a straight line in
            // the starting direction.
            x = sx - Math.sin(rad) * dist; // fly "forward" from the spot you stood on at the start
            z = sz + Math.cos(rad) * dist;
            // The view sweeps ±28 degrees with a 160-tick period and pitch swings 7 to 17 degrees
            // every 100 ticks, so the same views repeat on every lap.
            yaw = yaw0 + (float) (28 * Math.sin(tick * 2 * Math.PI / 160.0));
            pitch = 12 + (float) (5 * Math.sin(tick * 2 * Math.PI / 100.0));

            // Follow the terrain smoothly: never below the start height, always ~20 blocks above ground.
            int ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
            double wantY = Math.max(sy, ground + 20.0);
            // Moving 8 percent of the gap each tick eases height changes instead of jumping at
            // cliffs.
            curY += (wantY - curY) * 0.08;
        } else {
            // Sit still on the start spot.
            x = sx;
            z = sz;
            yaw = yaw0;
            pitch = 12;
            curY = sy;
        }

        // Clearing velocity first keeps the player's own motion from adding to the forced
        // position.
        p.setDeltaMovement(Vec3.ZERO);
        p.setPos(x, curY, z);
        p.setYRot(yaw);
        p.setXRot(pitch);
    }
}
