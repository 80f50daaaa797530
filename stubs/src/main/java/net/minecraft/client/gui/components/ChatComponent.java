// Stand-in for the game's chat: each message is printed as plain text to standard output.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addMessage(Component c) {
        System.out.println("[CHAT] " + c.getString());
        System.out.flush();
    }
}
