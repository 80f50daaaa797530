// Stand-in for the game's OpenGL strings: the renderer is the host's --gpu argument.
package com.mojang.blaze3d.platform;

import java.util.Locale;

public final class GlUtil {
    private static String renderer = "Stand-in Renderer";

    private GlUtil() {}

    public static void setRenderer(String r) { renderer = r; }

    public static String getRenderer() { return renderer; }

    /**
     * Guessed from the renderer text here; the game asks the OpenGL driver.
     */
    public static String getVendor() {
        String r = renderer.toUpperCase(Locale.ROOT);
        if (r.contains("NVIDIA") || r.contains("GEFORCE")) return "NVIDIA Corporation";
        if (r.contains("AMD") || r.contains("RADEON")) return "ATI Technologies Inc.";
        if (r.contains("INTEL")) return "Intel";
        return "Stand-in";
    }

    public static String getOpenGLVersion() { return "4.6 (stand-in)"; }

    public static String getCpuInfo() { return "<unknown>"; }
}
