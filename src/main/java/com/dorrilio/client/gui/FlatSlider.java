package com.dorrilio.client.gui;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Compact slider over a fixed list of slots, mapping the drag position onto a usable {@code real} value. */
public class FlatSlider extends AbstractSliderButton {
    private final int[] values;
    private final IntFunction<String> label;
    private final IntConsumer setter;
    @Nullable private final Icon icon;
    @Nullable private IntFunction<String> tip;
    private int current;

    public FlatSlider(int x, int y, int w, int h, @Nullable Icon icon, int[] values, int initial,
                      IntFunction<String> label, IntConsumer setter) {
        super(x, y, w, h, Component.empty(), 0);
        // An empty values array falls back to a single slot holding the initial value, so index()
        // never reads out of range.
        this.values = values.length == 0 ? new int[]{initial} : values;
        this.label = label;
        this.setter = setter;
        this.icon = icon;
        // Select the slot nearest to initial; on ties the earliest one wins. For example, {2,4,8}
        // with initial 5 selects 4.
        int idx = 0, best = Integer.MAX_VALUE;
        for (int i = 0; i < this.values.length; i++) {
            int d = Math.abs(this.values[i] - initial);
            if (d < best) {
                best = d;
                idx = i;
            }
        }
        this.current = this.values[idx];
        // The slider position is the slot index spread over 0..1. For example, slot 1 of 3 gives
        // 0.5. A single slot sits at 0.
        this.value = this.values.length <= 1 ? 0 : (double) idx / (this.values.length - 1);
        updateMessage();
    }

    /** Optional hover tooltip, evaluated per value (use it to vary with the setting). */
    public FlatSlider tip(IntFunction<String> tip) {
        this.tip = tip;
        updateMessage();
        return this;
    }

    public FlatSlider tip(String text) {
        return tip(v -> text);
    }

    /** Grey it out (it still shows its current value, just not draggable) while {@code enabled} is false. */
    public FlatSlider enabled(boolean enabled) {
        this.active = enabled;
        return this;
    }

    private int index() {
        // Snap the continuous position to the nearest slot. For example, 0.7 over 3 slots rounds
        // to index 1.
        return Mth.clamp((int) Math.round(value * (values.length - 1)), 0, values.length - 1);
    }

    /** The currently selected value (not the slider's 0..1 position). */
    public int real() {
        return values[index()];
    }

    @Override
    protected void updateMessage() {
        // The superclass constructor calls updateMessage before the fields are set, so label is
        // still null at that point.
        if (label == null) return;
        setMessage(Component.literal(label.apply(real())));
        if (tip != null) setTooltip(Tooltip.create(Component.literal(tip.apply(real()))));
    }

    @Override
    protected void applyValue() {
        int v = real();
        // The setter fires only when the snapped value changes, not on every small drag movement.
        if (v != current) {
            current = v;
            setter.accept(v);
        }
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        boolean hov = isHoveredOrFocused() && active;
        g.fill(x, y, x + width, y + height, !active ? 0xC0181C24 : hov ? 0xFF2A3140 : 0xFF222833);
        Gfx.outline(g, x, y, width, height, hov ? 0xFF4A5468 : 0xFF343C4C);
        // Optional leading icon, then the value label truncated to fit.
        int ix = x + 5, is = Math.min(14, height - 10);
        if (icon != null) icon.draw(g, ix, y + 3, is, active ? 0xFFFFFFFF : 0xFF5A6070);
        int tx = ix + (icon != null ? is + 5 : 0);
        String text = getMessage().getString();
        Font font = Minecraft.getInstance().font;
        int maxW = x + width - 6 - tx;
        // Leave room for the ".." suffix so the truncated text plus ellipsis still fits in maxW.
        if (font.width(text) > maxW) text = font.plainSubstrByWidth(text, maxW - font.width("..")) + "..";
        g.drawString(font, text, tx, y + 4, active ? 0xFFE8ECF2 : 0xFF6B7385, false);
        // Slim track along the bottom edge, filled up to a small handle.
        int ty = y + height - 6;
        int tx0 = tx;
        int tx1 = x + width - 6;
        g.fill(tx0, ty, tx1, ty + 2, 0xFF3A404C);
        // The handle follows the raw position, so it moves smoothly between slots while dragging.
        int kx = tx0 + (int) ((tx1 - tx0) * value);
        g.fill(tx0, ty, kx, ty + 2, active ? 0xFF5B9DFF : 0xFF4A5468);
        g.fill(kx - 2, ty - 2, kx + 2, ty + 4, active ? 0xFFE8ECF2 : 0xFF6B7385);
    }
}
