package net.minecraft.client.gui.components.events;

/**
 * Stand-in for Minecraft's GuiEventListener: something on a screen that takes mouse and key input.
 * Coordinates are GUI units; each method returns whether it used the event.
 */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** GLFW key code, scancode and modifier bits. */
    default boolean keyPressed(int key, int scancode, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }
}
