// Stand-in for the game's button.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button button); }

    public interface CreateNarration { String narrate(Button button); }

    protected static final CreateNarration DEFAULT_NARRATION = b -> b.getMessage().getString();

    protected final OnPress onPress;

    /**
     * The narration argument is dropped here; the game's Button keeps it and uses it to build the
     * narrator's text.
     */
    protected Button(int x, int y, int w, int h, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    @Override
    public void onClick(double mx, double my) { onPress.onPress(this); }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        // Flat colour fills stand in for the game's button sprite textures.
        g.fill(x, y, x + width, y + height, isHovered && active ? 0xFF7A7A7A : 0xFF5A5A5A);
        g.fill(x, y + height - 1, x + width, y + height, 0xFF202020);
        String s = getMessage().getString();
        int tw = Minecraft.getInstance().font.width(s);
        g.drawString(Minecraft.getInstance().font, s, x + (width - tw) / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, w = 150, h = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        public Button build() { return new Button(x, y, w, h, message, onPress, DEFAULT_NARRATION); }
    }
}
