// Stand-in for the game's text style: a colour, or none.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final Integer color;

    private Style(Integer color) { this.color = color; }

    public Integer getColor() { return color; }

    public Style withColor(ChatFormatting f) { return new Style(f.getColor()); }

    /** This style with what it leaves unset taken from the parent. */
    public Style applyTo(Style parent) { return color != null ? this : parent; }
}
