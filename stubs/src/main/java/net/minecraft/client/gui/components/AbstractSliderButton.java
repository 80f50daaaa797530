// Stand-in for the game's slider: value 0..1 set from the pointer on click and drag.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int w, int h, Component message, double value) {
        super(x, y, w, h, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mx, double my) { setValueFromMouse(mx); }

    @Override
    protected void onDrag(double mx, double my, double dx, double dy) { setValueFromMouse(mx); }

    private void setValueFromMouse(double mx) {
        double v = Math.max(0, Math.min(1, (mx - (getX() + 4)) / (double) (width - 8)));
        if (v != value) {
            value = v;
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only a grey box is drawn, while the game also draws the handle and the message.
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF404040);
    }
}
