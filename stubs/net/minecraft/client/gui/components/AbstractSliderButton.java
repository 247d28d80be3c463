package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's AbstractSliderButton: a widget holding a value from 0 to 1, set by a
 * click or drag along it or nudged by the arrow keys. Subclasses apply the value and relabel.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** The slider position, 0 to 1. */
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** Relabels from the value. */
    protected abstract void m_5695_();

    /** Applies a changed value. */
    protected abstract void m_5697_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Left and right arrows move the handle by one pixel of its track.
        if (key == 263 || key == 262) {
            setValue(f_93577_ + (key == 263 ? -1.0 : 1.0) / (width - 8));
            return true;
        }
        return false;
    }

    private void setFromMouse(double mouseX) {
        // The handle is 8 wide, so its centre runs from 4 to width - 4.
        setValue((mouseX - (x + 4)) / (width - 8));
    }

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (old != f_93577_) {
            m_5697_();
        }
        m_5695_();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF303030);
        int handle = x + (int) (f_93577_ * (width - 8));
        graphics.m_280509_(handle, y, handle + 8, y + height, hovered && f_93623_ ? 0xFFFFFFFF : 0xFF000000);
        graphics.m_280509_(handle + 1, y + 1, handle + 7, y + height - 1, f_93623_ ? 0xFF9A9A9A : 0xFF505050);
        renderLabel(graphics);
    }
}
