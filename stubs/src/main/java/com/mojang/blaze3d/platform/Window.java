// Stand-in for the game's window: 854x480, its GUI scale, framerate limit and the frame image drawn into.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public final class Window {
    private final int width = 854, height = 480;
    private double guiScale = 1;
    private int framerateLimit = 120;
    private final BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public void setGuiScale(double scale) { guiScale = scale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    /** The largest scale, up to the asked one (0 = no limit), that leaves at least 320x240 GUI pixels. */
    public int calculateScale(int asked, boolean forceUnicode) {
        // Ignores forceUnicode; the game rounds an odd scale up.
        int s = 1;
        while (s != asked && s < width && width / (s + 1) >= 320 && height / (s + 1) >= 240) s++;
        return s;
    }

    public void setFramerateLimit(int limit) { framerateLimit = limit; }

    public int getFramerateLimit() { return framerateLimit; }

    public BufferedImage frame() { return frame; }
}
