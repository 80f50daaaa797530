// Stand-in for the game's keyboard handler: the clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Kept in a field, unlike the game, which uses the system clipboard.
     */
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text; }

    public String getClipboard() { return clipboard; }
}
