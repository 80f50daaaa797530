// Stand-in for the game's chat colours: only the ones the mod uses.
package net.minecraft;

public enum ChatFormatting {
    WHITE(0xFFFFFF), GRAY(0xAAAAAA), DARK_GRAY(0x555555), GREEN(0x55FF55), AQUA(0x55FFFF),
    RED(0xFF5555), YELLOW(0xFFFF55), GOLD(0xFFAA00);

    private final int color;

    ChatFormatting(int color) { this.color = color; }

    public Integer getColor() { return color; }
}
