// Stand-in for the game's options screens: a plain screen with a title that closes back to the screen before it.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Never saves options when closed, unlike the game's sub-screen.
 */
public class OptionsSubScreen extends Screen {
    private final Screen lastScreen;

    public OptionsSubScreen(Screen lastScreen, Component title) {
        super(title);
        this.lastScreen = lastScreen;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, (width - font.width(title)) / 2, 15, 0xFFFFFFFF, true);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() { minecraft.setScreen(lastScreen); }
}
