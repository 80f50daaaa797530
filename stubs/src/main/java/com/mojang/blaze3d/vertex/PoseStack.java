// Stand-in for the game's pose stack: only the 2D translation the GUI uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<double[]> stack = new ArrayDeque<>();
    private double x, y;

    public void pushPose() { stack.push(new double[] {x, y}); }

    public void popPose() {
        double[] p = stack.pop();
        x = p[0];
        y = p[1];
    }

    /**
     * Ignores dz, unlike the game.
     */
    public void translate(double dx, double dy, double dz) {
        x += dx;
        y += dy;
    }

    public double x() { return x; }

    public double y() { return y; }
}
