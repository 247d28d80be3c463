package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/**
 * Stand-in for Minecraft's ContainerObjectSelectionList: a vertical list of rows between top and
 * bottom that scrolls with the wheel or its scrollbar. Each row holds widgets of its own; a click
 * goes to the widgets of the row under the mouse, and later drags, releases and keys to the one
 * that took it.
 */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        implements GuiEventListener, Renderable, NarratableEntry {
    private static final int SCROLLBAR_WIDTH = 6;

    protected final Minecraft minecraft;
    /** Width of the list; rows are centred in it. */
    protected int f_93388_;
    protected int height;
    protected int top;
    protected int bottom;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scroll;
    private boolean renderBackground = true;
    private boolean renderTopAndBottom = true;
    private GuiEventListener focused;
    private boolean draggingScrollbar;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        this.minecraft = minecraft;
        this.f_93388_ = width;
        this.height = height;
        this.top = top;
        this.bottom = bottom;
        this.itemHeight = itemHeight;
    }

    /** Whether the list shades the area behind its rows. */
    public void m_93488_(boolean render) {
        renderBackground = render;
    }

    /** Whether the list marks its top and bottom edges. */
    public void m_93496_(boolean render) {
        renderTopAndBottom = render;
    }

    /** Appends a row; returns its index. */
    protected int m_7085_(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    /** Host: the rows, top to bottom (for tools and tests). */
    public List<E> children() {
        return List.copyOf(entries);
    }

    /** Width of a row. */
    public int m_5759_() {
        return 220;
    }

    /** Left x of the scrollbar. */
    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    private int rowLeft() {
        return f_93388_ / 2 - m_5759_() / 2;
    }

    private int maxScroll() {
        return Math.max(0, entries.size() * itemHeight + 4 - (bottom - top - 4));
    }

    private void setScroll(double value) {
        scroll = Math.max(0, Math.min(maxScroll(), value));
    }

    private int thumbHeight() {
        int view = bottom - top;
        return Math.max(32, Math.min(view - 8, view * view / (entries.size() * itemHeight + 4)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        setScroll(scroll); // the list may have shrunk
        if (renderBackground) {
            graphics.m_280509_(0, top, f_93388_, bottom, 0x80000000);
        }
        graphics.enableScissor(0, top, f_93388_, bottom);
        int left = rowLeft();
        int width = m_5759_();
        boolean inside = isMouseOver(mouseX, mouseY);
        for (int i = 0; i < entries.size(); i++) {
            int rowTop = top + 4 + i * itemHeight - (int) scroll;
            if (rowTop + itemHeight < top || rowTop > bottom) {
                continue; // only rows in view are drawn, so only they have fresh widget positions
            }
            boolean hovered = inside && mouseY >= rowTop && mouseY < rowTop + itemHeight
                    && mouseX >= left && mouseX < left + width;
            entries.get(i).m_6311_(graphics, i, rowTop, left, width, itemHeight - 4, mouseX, mouseY, hovered, partialTick);
        }
        graphics.disableScissor();
        if (renderTopAndBottom) {
            graphics.m_280509_(0, top - 1, f_93388_, top, 0xFF000000);
            graphics.m_280509_(0, bottom, f_93388_, bottom + 1, 0xFF000000);
        }
        if (maxScroll() > 0) {
            int x = m_5756_();
            int thumbTop = top + (int) (scroll * (bottom - top - thumbHeight()) / maxScroll());
            graphics.m_280509_(x, top, x + SCROLLBAR_WIDTH, bottom, 0xFF000000);
            graphics.m_280509_(x, thumbTop, x + SCROLLBAR_WIDTH, thumbTop + thumbHeight(), 0xFF808080);
            graphics.m_280509_(x, thumbTop, x + SCROLLBAR_WIDTH - 1, thumbTop + thumbHeight() - 1, 0xFFC0C0C0);
        }
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseY >= top && mouseY < bottom && mouseX >= 0 && mouseX < f_93388_;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        int bar = m_5756_();
        if (button == 0 && maxScroll() > 0 && mouseX >= bar && mouseX < bar + SCROLLBAR_WIDTH) {
            draggingScrollbar = true;
            return true;
        }
        int index = (int) Math.floor((mouseY - top - 4 + scroll) / itemHeight);
        if (index < 0 || index >= entries.size()) {
            return false;
        }
        // A copy, since a click may rebuild the screen and with it this list.
        for (GuiEventListener child : List.copyOf(entries.get(index).m_6702_())) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                focused = child;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        draggingScrollbar = false;
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            setScroll(scroll + dragY * maxScroll() / Math.max(1, bottom - top - thumbHeight()));
            return true;
        }
        return focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        setScroll(scroll - delta * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        return focused != null && focused.keyPressed(key, scancode, modifiers);
    }

    /** One row of the list. */
    public abstract static class Entry<E extends Entry<E>> {
        /** Draws the row; top/left/width/height give its area. */
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovered, float partialTick);

        /** The row's widgets that take input. */
        public abstract List<? extends GuiEventListener> m_6702_();

        /** The row's widgets a screen reader would narrate. */
        public abstract List<? extends NarratableEntry> m_142437_();
    }
}
