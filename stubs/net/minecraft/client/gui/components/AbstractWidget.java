package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's AbstractWidget: a rectangle with a label that can be clicked, dragged
 * and drawn. An inactive widget takes no input and is drawn greyed out.
 */
public abstract class AbstractWidget implements GuiEventListener, Renderable, NarratableEntry {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    /** Whether the widget takes input. */
    public boolean f_93623_ = true;
    protected boolean hovered;
    private Component message;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Sets the label. */
    public void m_93666_(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public int m_5711_() {
        return width;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hovered = isMouseOver(mouseX, mouseY);
        renderWidget(graphics, mouseX, mouseY);
        if (hovered && tooltip != null) {
            graphics.deferTooltip(tooltip.message, mouseX, mouseY);
        }
    }

    /** Draws a bordered box with the label centred in it. */
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY) {
        int body = !f_93623_ ? 0xFF2A2A2A : hovered ? 0xFF7A7AA8 : 0xFF5E5E5E;
        graphics.m_280509_(x, y, x + width, y + height, hovered && f_93623_ ? 0xFFFFFFFF : 0xFF000000);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, body);
        renderLabel(graphics);
    }

    protected void renderLabel(GuiGraphics graphics) {
        Font font = Font.get();
        String text = message.getString();
        graphics.text(font, text, x + (width - font.width(text)) / 2f, y + (height - 8) / 2f,
                f_93623_ ? 0xFFFFFF : 0xA0A0A0, true);
    }

    /** Called on a left click inside the widget. */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** Called when the left button is let go after a click on the widget. */
    public void m_7691_(double mouseX, double mouseY) {
    }

    /** Called while the mouse drags with the left button held after a click on the widget. */
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (f_93623_ && button == 0 && isMouseOver(mouseX, mouseY)) {
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (f_93623_ && button == 0) {
            onDrag(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }
}
