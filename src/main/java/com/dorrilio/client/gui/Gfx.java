package com.dorrilio.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/** Flat drawing primitives shared by the menus, in the menu palette. */
public final class Gfx {

    private Gfx() {}

    /** The main panel: dark fill with a 1 px border. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The panel fill's alpha of 0xF0 leaves it slightly see-through, while cards and borders
        // are opaque.
        box(g, x, y, w, h, 0xF0161A22, 0xFF343C4C);
    }

    /** A card inside the panel, slightly lighter than the panel. */
    public static void card(GuiGraphics g, int x, int y, int w, int h) {
        box(g, x, y, w, h, 0xFF1E232D, 0xFF2E3544);
    }

    public static void box(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // The fill is drawn first so the outline lands on top of it.
        g.fill(x, y, x + w, y + h, fill);
        outline(g, x, y, w, h, border);
    }

    /** A 1 px frame just inside the given rectangle. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.fill(x, y, x + w, y + 1, colour);
        g.fill(x, y + h - 1, x + w, y + h, colour);
        // The side strips run from y + 1 to y + h - 1 so the corners are not painted twice. With w
        // or h below 2 the strips overlap or come out empty.
        g.fill(x, y + 1, x + 1, y + h - 1, colour);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, colour);
    }
}
