package com.dorrilio.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** The shared icon vocabulary. Icons live in one white-on-transparent atlas, drawn with a tint so a single
 *  glyph serves every colour. Order is the atlas layout: 16 icons per row. */
public enum Icon {
    MAP, CHART, TEAM, FLAG_SMALL, SETTINGS, WAYPOINT, HOME, ORE,
    DANGER, BOSS, BASE, PLUS, MINUS, CLOSE, CHECK, LAYERS,
    CUBE, EYE, DOOR, CHEST, LEVER, HAMMER, PICKAXE, HANDSHAKE,
    CROWN, STAR, PERSON, SPROUT, ARROW_UP, ARROW_DOWN, TRASH, PENCIL,
    BACK, COMPASS, CLOUD, MAIL, BOLT, SWORD, KEY, EXIT,
    PAW, GLOBE, CAVE, FLAME, ENDEYE, GRID, SHARE, PALETTE,
    DOT, RING, DROP, SHIELD, PISTON, HAND, CURSOR, ANCHOR,
    SKULL, TREE, HEART, FLAG, PORTAL, MOUNTAIN, GEM, WAYSTONE,
    CASTLE, BED, FISH, CLOCK, DOWNLOAD, CHAT, MOVE;

    public static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("dorrilio", "textures/gui/icons.png");
    /**
     * Each icon is a 16 px cell in a 256 px atlas laid out 16 per row. For example, ordinal 17
     * (EYE) is at u=16, v=16. Reordering the constants moves the atlas lookups with them.
     */
    public int u() { return (ordinal() % 16) * 16; }
    public int v() { return (ordinal() / 16) * 16; }

    public void draw(GuiGraphics g, int x, int y, int size, int argb) {
        // Alpha comes from the top byte of argb and also scales the shadow's opacity.
        float a = (argb >>> 24 & 0xFF) / 255f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // A black copy 1px down-right under the glyph acts as a shadow, so light tints (e.g. near-white)
        // still read against bright backgrounds.
        g.setColor(0f, 0f, 0f, 0.55f * a);
        g.blit(ATLAS, x + 1, y + 1, size, size, u(), v(), 16, 16, 256, 256);
        g.setColor((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, a);
        g.blit(ATLAS, x, y, size, size, u(), v(), 16, 16, 256, 256);
        // Reset the tint so later drawing is not coloured by it.
        g.setColor(1f, 1f, 1f, 1f);
    }
}
