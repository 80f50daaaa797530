// Stand-in for the game's title screen: a plain screen with a title.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    /**
     * Adds no buttons, unlike the game's title screen.
     */
    public TitleScreen() { super(Component.literal("Minecraft 1.21.1 (stand-in)")); }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, (width - font.width(title)) / 2, height / 3, 0xFFFFFFFF, true);
        super.render(g, mouseX, mouseY, partialTick);
    }
}
