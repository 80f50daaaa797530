/*
 * Draws a flat button whose fill, border and text colours come from its active,
 * hovered-or-focused, selected, primary and danger flags, with primary winning over selected for
 * the fill. Chained setters return the same button so styling can follow the constructor inline.
 * Rendering picks one of three layouts: a centred label when there is no icon, a centred glyph
 * when the label is empty, or the icon at the left with the label after it. A label wider than its
 * space is cut to fit and ends in "..". Subclasses narrow the label space by overriding
 * rightReserve.
 */
package com.dorrilio.client.gui;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Flat panel button with an optional white-tinted atlas icon, left-aligned with the label after it, single
 *  line truncated to fit. {@code null} icon centres the label. */
public class IconButton extends Button {
    @Nullable protected Icon icon;
    protected int iconColor = 0xFFFFFFFF;
    protected boolean selected;
    protected boolean danger;
    protected boolean primary;

    public IconButton(int x, int y, int w, int h, @Nullable Icon icon, Component label, OnPress onPress) {
        super(x, y, w, h, label, onPress, DEFAULT_NARRATION);
        this.icon = icon;
    }

    public IconButton tip(Component c) { setTooltip(Tooltip.create(c)); return this; }
    public IconButton tip(String text) { return tip(Component.literal(text)); }
    public IconButton color(int argb) { this.iconColor = argb; return this; }
    public IconButton selected(boolean s) { this.selected = s; return this; }
    /** Destructive styling (red hover fill, border and text) for delete-style actions. */
    public IconButton danger() { this.danger = true; return this; }
    /** Emphasised accent for the one main action of a row. */
    public IconButton primary() { this.primary = true; return this; }
    public IconButton enabled(boolean e) { this.active = e; return this; }
    public void setIcon(@Nullable Icon icon) { this.icon = icon; }

    /**
     * Pixels kept free at the right edge, taken off the label width only in the icon-and-label
     * layout; zero here.
     */
    protected int rightReserve() { return 0; }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hover styling applies only while active, so a disabled button keeps its disabled colours
        // under the cursor.
        boolean hov = isHoveredOrFocused() && active;
        int bg = !active ? 0xC0181C24 : primary ? (hov ? 0xFF3A6FBF : 0xFF2F5C9E)
                : selected ? 0xFF27416B : hov ? (danger ? 0xFF4A2326 : 0xFF2E3646) : 0xFF222833;
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, bg);
        int border = selected || primary ? 0xFF5B9DFF : hov ? (danger ? 0xFFE5534B : 0xFF4A5468) : 0xFF343C4C;
        Gfx.outline(g, x, y, width, height, border);

        Font font = Minecraft.getInstance().font;
        String text = getMessage().getString();
        // The icon shrinks on short buttons: height 20 gives 16, height 17 gives 13.
        int iconSize = Math.min(16, height - 4);
        int textColor = active ? (danger && hov ? 0xFFFFB4B0 : 0xFFE8ECF2) : 0xFF6B7385;
        int iconColor = active ? this.iconColor : 0xFF5A6070;
        if (icon == null) {
            // Centred, truncated in place of clipped.
            int maxW = width - 8;
            // The width of ".." is subtracted first so the cut text plus the dots still fits in
            // maxW.
            if (font.width(text) > maxW) text = font.plainSubstrByWidth(text, maxW - font.width("..")) + "..";
            int tw = font.width(text);
            g.drawString(font, text, x + (width - tw) / 2, y + (height - 8) / 2, textColor, false);
            return;
        }
        if (text.isEmpty()) {
            // Icon-only: the glyph, centred.
            icon.draw(g, x + (width - iconSize) / 2, y + (height - iconSize) / 2, iconSize, iconColor);
            return;
        }

        int pad = 5;
        icon.draw(g, x + pad, y + (height - iconSize) / 2, iconSize, iconColor);
        int tx = x + pad + iconSize + 5;
        // Example: width 100 at x 0 with a 16px icon puts the text at 26, leaving 100 - 26 - 4 =
        // 70 pixels before rightReserve.
        int maxW = width - (tx - x) - 4 - rightReserve();
        if (font.width(text) > maxW) text = font.plainSubstrByWidth(text, maxW - font.width("..")) + "..";
        g.drawString(font, text, tx, y + (height - 8) / 2 + 1, textColor, false);
    }
}
