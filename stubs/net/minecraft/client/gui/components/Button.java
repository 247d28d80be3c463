package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Button: a widget that runs its action on a click, Enter or Space. */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** Starts a builder for a button with this label and action. */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Enter, Space and keypad Enter press the focused button.
        if (f_93623_ && (key == 257 || key == 32 || key == 335)) {
            onPress.onPress(this);
            return true;
        }
        return false;
    }

    /** The action of a button. */
    public interface OnPress {
        void onPress(Button button);
    }

    /** Places and sizes a button; 150 x 20 at 0, 0 unless told otherwise. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** Position and size. */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** Width only. */
        public Builder m_252780_(int width) {
            this.width = width;
            return this;
        }

        /** Builds the button. */
        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
