// Stand-in for the game's Options screen.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * No option buttons, unlike the game's Options screen.
 */
public class OptionsScreen extends OptionsSubScreen {
    public OptionsScreen(Screen lastScreen) { super(lastScreen, Component.literal("Options")); }
}
