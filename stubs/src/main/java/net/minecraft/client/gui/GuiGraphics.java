// Stand-in for the game's GUI drawing: draws into the window's frame image, GUI coordinates times the scale.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private static final Map<ResourceLocation, BufferedImage> TEXTURES = new HashMap<>();

    private final BufferedImage image;
    private final Graphics2D g;
    private final int scale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Shape> scissors = new ArrayDeque<>();
    private final java.awt.Font awtFont;
    private float[] tint = {1f, 1f, 1f, 1f};

    public GuiGraphics(BufferedImage image, int scale) {
        this.image = image;
        this.scale = Math.max(1, scale);
        this.g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // A monospaced face at this size advances about 6 px per character at scale 1.
        awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10 * this.scale);
        g.setFont(awtFont);
    }

    public PoseStack pose() { return pose; }

    private int px(double x) { return (int) Math.round((x + pose.x()) * scale); }

    private int py(double y) { return (int) Math.round((y + pose.y()) * scale); }

    private static Color color(int argb) {
        // Text colours without alpha bits are drawn opaque.
        return new Color(argb, true);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        int ax = Math.min(x1, x2), bx = Math.max(x1, x2), ay = Math.min(y1, y2), by = Math.max(y1, y2);
        g.setColor(color(argb));
        g.fillRect(px(ax), py(ay), px(bx) - px(ax), py(by) - py(ay));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        int h = Math.max(1, y2 - y1);
        for (int i = 0; i < h; i++) {
            float f = i / (float) h;
            fill(x1, y1 + i, x2, y1 + i + 1, mix(top, bottom, f));
        }
    }

    private static int mix(int a, int b, float f) {
        int out = 0;
        for (int s = 0; s < 32; s += 8) {
            int ca = a >>> s & 0xFF, cb = b >>> s & 0xFF;
            out |= Math.round(ca + (cb - ca) * f) << s;
        }
        return out;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        int[] cx = {x};
        text.visit((s, st) -> cx[0] = text(s, cx[0], y, st.getColor() != null ? 0xFF000000 | st.getColor() : color, shadow),
                Style.EMPTY);
        return cx[0];
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        int cx = x;
        for (FormattedCharSequence.Piece p : text.pieces()) {
            cx = text(p.text(), cx, y, p.color() != null ? 0xFF000000 | p.color() : color, shadow);
        }
        return cx;
    }

    private int text(String s, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        int baseline = y + 8;
        if (shadow) {
            // The shadow is drawn opaque here, while the game keeps the text's alpha and only
            // darkens its colour to about a quarter.
            g.setColor(color(0xFF000000 | ((color & 0xFCFCFC) >> 2)));
            g.drawString(s, px(x + 1), py(baseline + 1));
        }
        g.setColor(color(color));
        g.drawString(s, px(x), py(baseline));
        return x + s.codePointCount(0, s.length()) * Font.CHAR_WIDTH;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(g.getClip() == null ? new java.awt.Rectangle(0, 0, image.getWidth(), image.getHeight()) : g.getClip());
        g.clipRect(x1 * scale, y1 * scale, (x2 - x1) * scale, (y2 - y1) * scale);
    }

    public void disableScissor() {
        if (!scissors.isEmpty()) g.setClip(scissors.pop());
    }

    public void setColor(float r, float gr, float b, float a) { tint = new float[] {r, gr, b, a}; }

    /** Draws a region of a classpath texture, stretched to w x h and multiplied by the tint. */
    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) {
        BufferedImage src = texture(tex);
        // A texture that is not on the classpath draws nothing here, while the game draws its
        // missing-texture pattern in its place.
        if (src == null || w <= 0 || h <= 0) return;
        int dx = px(x), dy = py(y), dw = w * scale, dh = h * scale;
        Shape clip = g.getClip();
        for (int j = 0; j < dh; j++) {
            for (int i = 0; i < dw; i++) {
                int sx = (int) (u + i * uw / (float) dw) * src.getWidth() / tw;
                int sy = (int) (v + j * vh / (float) dh) * src.getHeight() / th;
                if (sx >= src.getWidth() || sy >= src.getHeight()) continue;
                int p = src.getRGB(sx, sy);
                int a = Math.round((p >>> 24) * tint[3]);
                if (a == 0 || dx + i < 0 || dy + j < 0 || dx + i >= image.getWidth() || dy + j >= image.getHeight()) continue;
                if (clip != null && !clip.contains(dx + i, dy + j)) continue;
                int rgb = Math.round((p >> 16 & 0xFF) * tint[0]) << 16 | Math.round((p >> 8 & 0xFF) * tint[1]) << 8
                        | Math.round((p & 0xFF) * tint[2]);
                g.setColor(new Color(rgb | a << 24, true));
                g.fillRect(dx + i, dy + j, 1, 1);
            }
        }
    }

    private static synchronized BufferedImage texture(ResourceLocation id) {
        return TEXTURES.computeIfAbsent(id, k -> {
            try (InputStream in = GuiGraphics.class.getClassLoader()
                    .getResourceAsStream("assets/" + k.getNamespace() + "/" + k.getPath())) {
                return in == null ? null : ImageIO.read(in);
            } catch (Exception e) {
                return null;
            }
        });
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        int w = 0;
        for (Component c : lines) w = Math.max(w, font.width(c));
        // The tooltip always sits 12 px right of and above the pointer here, while the game flips
        // or shifts a tooltip that would run off the screen.
        int tx = x + 12, ty = y - 12, h = lines.size() * 10 + 6;
        fill(tx - 3, ty - 3, tx + w + 3, ty + h - 3, 0xF0100010);
        for (Component c : lines) {
            drawString(font, c, tx, ty, 0xFFFFFFFF, true);
            ty += 10;
        }
    }
}
