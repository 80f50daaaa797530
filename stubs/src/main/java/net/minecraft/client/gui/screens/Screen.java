// Stand-in for the game's screen: widgets, mouse dispatch to the widget under the pointer, and its life cycle.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget dragging;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        dragging = null;
    }

    public List<AbstractWidget> children() { return children; }

    protected <T extends AbstractWidget> T addRenderableWidget(T w) {
        renderables.add(w);
        children.add(w);
        return w;
    }

    /** A widget added by a ScreenEvent listener: drawn and clicked with the screen's own. */
    public void addEventWidget(AbstractWidget w) { addRenderableWidget(w); }

    protected <T extends AbstractWidget> T addWidget(T w) {
        children.add(w);
        return w;
    }

    /**
     * Always this dark gradient; the game shows its menu panorama when no world is loaded and
     * blurs the world behind in-game screens.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    /**
     * Draws only the widgets; the game's Screen.render draws the background first, so here each
     * subclass calls renderBackground itself.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : List.copyOf(renderables)) r.render(g, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.mouseClicked(mx, my, button)) {
                dragging = w;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        AbstractWidget w = dragging;
        dragging = null;
        return w != null && w.mouseReleased(mx, my, button);
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return dragging != null && dragging.mouseDragged(mx, my, button, dx, dy);
    }

    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.isMouseOver(mx, my) && w.mouseScrolled(mx, my, scrollX, scrollY)) return true;
        }
        return false;
    }

    public void tick() {}

    public void removed() {}

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }
}
