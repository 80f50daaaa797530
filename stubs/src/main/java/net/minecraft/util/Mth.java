// Stand-in for the game's maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    public static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
}
