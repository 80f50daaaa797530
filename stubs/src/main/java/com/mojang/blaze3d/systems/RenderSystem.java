// Stand-in for the game's render state: the frame image needs no blend setup.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    /**
     * Does nothing here; the game enables GL blending.
     */
    public static void enableBlend() {}

    public static void defaultBlendFunc() {}
}
