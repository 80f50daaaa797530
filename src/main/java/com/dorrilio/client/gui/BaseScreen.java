package com.dorrilio.client.gui;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Shared frame for menus: centred panel, flat header bar with icon and title, close button, dim background
 * and an optional scrolling viewport. While open, the GUI scale is lowered until the panel fits the window;
 * {@link #removed()} puts the vanilla scale back. Content that overflows the viewport declared via
 * {@link #scrollArea(int, int)} scrolls.
 */
public abstract class BaseScreen extends Screen {

    @Nullable protected final Screen parent;
    protected final Icon icon;
    private final int prefW;
    private final int prefH;
    protected int left, top, pw, ph; // recomputed in init()

    /** Multiplier on the preferred height; the panel never gets shorter than the preferred height. */
    protected float growHeight = 1f;

    private static int vanillaScale(Minecraft mc) {
        return mc.getWindow().calculateScale(mc.options.guiScale().get(), mc.isEnforceUnicode());
    }

    /** Lower the GUI scale from the vanilla one until this menu fits the window with a margin. */
    private void applyMenuScale() {
        Window win = minecraft.getWindow();
        int s = vanillaScale(minecraft);
        while (s > 1 && (win.getWidth() / s < prefW + 16 || win.getHeight() / s < prefH + 16)) s--;
        // Only touch the window when the scale actually changes, so reopening at the same size
        // does no extra resize work.
        if (s != (int) win.getGuiScale()) win.setGuiScale(s);
        // The screen's own width and height must follow the new scale; the centring maths in
        // init() reads them.
        this.width = win.getGuiScaledWidth();
        this.height = win.getGuiScaledHeight();
    }

    /** Put the vanilla GUI scale back. Called from {@link #removed()}. */
    public static void restoreScale() {
        Minecraft mc = Minecraft.getInstance();
        Window win = mc.getWindow();
        int s = vanillaScale(mc);
        if (s != (int) win.getGuiScale()) win.setGuiScale(s);
    }

    @Override
    public void removed() {
        restoreScale();
        super.removed();
    }

    protected BaseScreen(@Nullable Screen parent, Icon icon, Component title, int prefWidth, int prefHeight) {
        super(title);
        this.parent = parent;
        this.icon = icon;
        this.prefW = prefWidth;
        this.prefH = prefHeight;
    }

    /** Rebuild the whole frame for the current (possibly shrunken) size, then run {@link #build()} inside
     *  it. */
    @Override
    protected void init() {
        applyMenuScale();
        pw = Math.min(prefW, this.width - 16);
        // growHeight can only enlarge the panel, never shrink it below prefH, and the window
        // margin of 16 still caps it.
        ph = Math.min(Math.max(prefH, Math.round(prefH * growHeight)), this.height - 16);
        left = (this.width - pw) / 2;
        top = (this.height - ph) / 2;
        // init() runs again on every resize, so scroll state from the old layout is cleared before
        // build() registers widgets again. The scroll offset itself is kept and clamped later.
        scrollWidgets.clear();
        scrollBase.clear();
        scrollBottom = -1;
        scrollTop = -1;
        scrollContentEnd = 0;
        addRenderableWidget(new IconButton(left + pw - 21, top + 4, 17, 17, Icon.CLOSE, Component.empty(),
                b -> onClose()).tip(Component.translatable("gui.done")));
        build();
        // This must run after build(), because scrollMax depends on the widgets and the viewport
        // that build() declared.
        finishScroll();
    }

    /** Subclasses lay out their content here, placing fixed elements at {@link #contentTop()} and scrolling
     *  ones under {@link #scrollArea(int, int)} via {@link #addScroll(AbstractWidget)}. */
    protected abstract void build();

    /** Top of the content region (below the header bar). */
    protected int contentTop() {
        return top + 26 + 4;
    }

    /** Extra header content (e.g. a filter + sort toolbar) drawn to the right of the title. Default: none. */
    protected void renderHeaderExtra(GuiGraphics g, int titleEndX) {
    }

    // Viewport scroll: widgets added with addScroll() are shifted by the scroll offset and clipped to
    // the span between scrollTop and scrollBottom.
    protected int scrollTop = -1, scrollBottom = -1;
    /** Bottom of the fixed (non-scrolled) elements; the scroll range can never shrink below it. */
    protected int scrollContentEnd;
    private final List<AbstractWidget> scrollWidgets = new ArrayList<>();
    // Unscrolled y of each scroll widget, keyed by instance.
    private final Map<AbstractWidget, Integer> scrollBase = new IdentityHashMap<>();
    protected double scroll;
    private int scrollMax;
    private boolean draggingBar;

    protected void scrollArea(int fromY, int toY) {
        this.scrollTop = fromY;
        this.scrollBottom = toY;
    }

    /** Add a widget that scrolls with the content area (registered for input + rendering). */
    protected <T extends AbstractWidget> T addScroll(T w) {
        scrollWidgets.add(w);
        // Store the unscrolled y now, because applyScroll overwrites getY() with the shifted
        // position.
        scrollBase.put(w, w.getY());
        // addWidget registers the widget for input only, not as a renderable, so render() draws
        // scroll widgets itself inside the scissor.
        return addWidget(w);
    }

    protected boolean hasScrollArea() {
        return scrollTop >= 0 && scrollBottom > scrollTop;
    }

    /** Reset scroll to the top. */
    protected void resetScroll() {
        this.scroll = 0;
    }

    /** Called at the end of build(): derive scrollMax from actual content vs the viewport height. */
    private void finishScroll() {
        if (!hasScrollArea()) {
            scrollMax = 0;
            return;
        }
        // Content height is the lowest point among fixed content and scroll widgets, plus a 6 px
        // bottom padding. For example, content ending at 300 in a viewport ending at 250 gives
        // scrollMax 56.
        int bottom = Math.max(scrollTop, scrollContentEnd);
        for (AbstractWidget w : scrollWidgets) bottom = Math.max(bottom, scrollBase.get(w) + w.getHeight());
        scrollMax = Math.max(0, bottom + 6 - scrollBottom);
        scroll = Mth.clamp(scroll, 0, scrollMax);
        applyScroll();
    }

    private void applyScroll() {
        int off = (int) Math.round(scroll);
        for (AbstractWidget w : scrollWidgets) {
            int y = scrollBase.get(w) - off;
            w.setY(y);
            // Widgets wholly outside the viewport are hidden, which also stops them taking input.
            w.visible = y + w.getHeight() > scrollTop && y < scrollBottom;
        }
    }

    private boolean inScrollView(double mx, double my) {
        return hasScrollArea() && my >= scrollTop && my < scrollBottom && mx >= left && mx < left + pw;
    }

    private int barX() {
        return left + pw - 6;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double delta) {
        if (scrollMax > 0 && mx >= left && mx < left + pw && my >= top && my < top + ph) {
            // Each wheel notch moves 24 px. Wheel input anywhere in the panel scrolls, not only
            // inside the viewport.
            scroll = Mth.clamp(scroll - delta * 24, 0, scrollMax);
            applyScroll();
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, delta);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The hit zone is 2 px wider on each side than the 3 px bar, to make grabbing it easier.
        if (scrollMax > 0 && button == 0 && mx >= barX() - 2 && mx < barX() + 5 && my >= scrollTop && my < scrollBottom) {
            draggingBar = true;
            dragBarTo(my);
            return true;
        }
        // Clicks outside the viewport must not reach scroll widgets, so hide them around the dispatch
        // and restore their visibility afterwards.
        if (scrollWidgets.isEmpty() || inScrollView(mx, my)) return super.mouseClicked(mx, my, button);
        // Iterate over a copy; a click handler may rebuild the screen and clear scrollWidgets
        // during dispatch.
        List<AbstractWidget> hidden = new ArrayList<>(scrollWidgets);
        boolean[] vis = new boolean[hidden.size()];
        for (int i = 0; i < vis.length; i++) {
            vis[i] = hidden.get(i).visible;
            hidden.get(i).visible = false;
        }
        try {
            return super.mouseClicked(mx, my, button);
        } finally {
            for (int i = 0; i < vis.length; i++) {
                AbstractWidget w = hidden.get(i);
                // Restore only widgets still registered, so ones dropped by a rebuild during the
                // click are left alone.
                if (scrollBase.containsKey(w)) w.visible = vis[i];
            }
        }
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (draggingBar) {
            dragBarTo(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        draggingBar = false;
        return super.mouseReleased(mx, my, button);
    }

    private void dragBarTo(double my) {
        double f = (my - scrollTop) / Math.max(1, (double) scrollBottom - scrollTop);
        // Map the cursor so the bar's centre follows it. For example, with viewport 100 and
        // scrollMax 200, a cursor at 50% gives 0.5*300 - 50 = 100.
        scroll = Mth.clamp(f * (scrollMax + (scrollBottom - scrollTop)) - (scrollBottom - scrollTop) / 2.0, 0, scrollMax);
        applyScroll();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);

        Gfx.panel(g, left, top, pw, ph);
        g.fill(left + 1, top + 1, left + pw - 1, top + 25, 0xFF262C38);
        int ix = left + 8;
        icon.draw(g, ix, top + 5, 16, 0xFF5B9DFF);
        g.drawString(font, title, ix + 21, top + 9, 0xFFE8ECF2, false);
        renderHeaderExtra(g, ix + 21 + font.width(title));

        renderContent(g, mouseX, mouseY, partialTick);

        if (hasScrollArea()) {
            boolean in = inScrollView(mouseX, mouseY);
            int off = (int) Math.round(scroll);
            // The scissor clips scrolled drawing to the viewport, inset 1 px from the panel
            // border.
            g.enableScissor(left + 1, scrollTop, left + pw - 1, scrollBottom);
            g.pose().pushPose();
            g.pose().translate(0, -off, 0);
            // Outside the viewport the mouse y becomes -10000, so nothing scrolled shows a hover
            // state. Inside, y is converted to content space.
            renderScrolled(g, mouseX, in ? mouseY + off : -10000, partialTick);
            g.pose().popPose();
            for (AbstractWidget w : scrollWidgets)
                if (w.visible) w.render(g, mouseX, in ? mouseY : -10000, partialTick);
            g.pose().pushPose();
            g.pose().translate(0, -off, 0);
            renderScrolledOver(g, mouseX, in ? mouseY + off : -10000, partialTick);
            g.pose().popPose();
            g.disableScissor();
            if (scrollMax > 0) {
                int viewH = scrollBottom - scrollTop;
                // Bar length is proportional to the visible fraction, but never shorter than 14
                // px.
                int barH = Math.max(14, viewH * viewH / (viewH + scrollMax));
                int barY = scrollTop + (int) ((viewH - barH) * (scroll / scrollMax));
                g.fill(barX(), scrollTop, barX() + 3, scrollBottom, 0x40000000);
                g.fill(barX(), barY, barX() + 3, barY + barH, draggingBar ? 0xFF5B9DFF : 0xFF5B6476);
                if (scroll > 0) g.fillGradient(left + 1, scrollTop, left + pw - 8, scrollTop + 6, 0x60000000, 0x00000000);
                if (scroll < scrollMax)
                    g.fillGradient(left + 1, scrollBottom - 6, left + pw - 8, scrollBottom, 0x00000000, 0x60000000);
            }
        }
        // Only widgets added as renderables are drawn here, such as the close button; scroll
        // widgets were drawn above.
        for (Renderable r : renderables)
            r.render(g, mouseX, mouseY, partialTick);
        // Drawn last, above every widget.
        renderOverlay(g, mouseX, mouseY, partialTick);
    }

    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Inside the scissor, translated by -scroll; mouseY is viewspace + scroll. */
    protected void renderScrolled(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Like {@link #renderScrolled} but drawn AFTER the scroll widgets (so popups float above them). */
    protected void renderScrolledOver(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
