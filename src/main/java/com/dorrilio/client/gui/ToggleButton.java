package com.dorrilio.client.gui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A two-state {@link IconButton}: clicking flips the boolean via the setter, and a small switch on the
 *  right edge shows the current state. */
public class ToggleButton extends IconButton {
    private final BooleanSupplier getter;

    public ToggleButton(int x, int y, int w, int h, Icon icon, Component label,
                        BooleanSupplier getter, Consumer<Boolean> setter) {
        // The click writes the negation of the getter's current value; the button stores no state
        // of its own.
        super(x, y, w, h, icon, label, b -> setter.accept(!getter.getAsBoolean()));
        this.getter = getter;
    }

    /** Same as {@link IconButton#tip(String)}, returning this type for chaining. */
    @Override
    public ToggleButton tip(String text) {
        super.tip(text);
        return this;
    }

    @Override
    protected int rightReserve() {
        // This keeps the label clear of the 18 px switch and its 5 px right margin.
        return 24;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(g, mouseX, mouseY, partialTick);
        boolean on = getter.getAsBoolean();
        int pw = 18, ph = 9;
        int px = getX() + width - pw - 5, py = getY() + (height - ph) / 2;
        int track = !active ? 0xFF2A2F3A : on ? 0xFF2F7D4A : 0xFF3A404C;
        g.fill(px, py, px + pw, py + ph, track);
        // The knob is a square the height of the track, sitting at the right end when on and the
        // left end when off.
        int kx = on ? px + pw - ph : px;
        g.fill(kx + 1, py + 1, kx + ph - 1, py + ph - 1, !active ? 0xFF5A6070 : on ? 0xFFDFF7E6 : 0xFFB0B6C2);
    }
}
