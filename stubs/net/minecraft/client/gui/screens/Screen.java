package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's Screen: a titled page of widgets in GUI units. The host calls
 * {@link #init(Minecraft, int, int)} when it shows the screen (or the window resizes), renders it
 * each frame and forwards the mouse and keys; a click focuses the widget that took it, which then
 * gets the drags, the release and the keys. Esc closes the screen through {@link #m_7379_()}.
 */
public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Host: lays the screen out for a GUI of width x height units. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = Font.get();
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** Drops every widget and lays the screen out again. */
    protected void m_232761_() {
        children.clear();
        renderables.clear();
        focused = null;
        dragging = false;
        m_7856_();
    }

    /** Adds the widgets; called on every layout. */
    protected void m_7856_() {
    }

    /** Adds a widget that takes input and is drawn. */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    /** Host: adds a widget from outside (e.g. a screen init event); drawn too when it is Renderable. */
    public void addListener(GuiEventListener listener) {
        children.add(listener);
        if (listener instanceof Renderable renderable) {
            renderables.add(renderable);
        }
    }

    /** Host: the widgets that take input, in the order they were added (for tools and tests). */
    public List<GuiEventListener> children() {
        return List.copyOf(children);
    }

    /** Whether the game pauses while this screen is open. */
    public boolean m_7043_() {
        return true;
    }

    /** Closes the screen. */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** Whether Esc closes the screen. */
    protected boolean closesOnEsc() {
        return true;
    }

    /** Draws the widgets. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Shades the world behind the screen, or paints an opaque backdrop when no world is loaded. */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, f_96541_.f_91073_ != null ? 0xA0101010 : 0xFF2B2B33);
    }

    // Host input, in GUI units; a copy of the widget list is walked since a widget's action may
    // rebuild the screen.

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                focused = child;
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            dragging = false;
        }
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, delta)) {
                return true;
            }
        }
        return false;
    }

    /** GLFW key code, scancode and modifier bits. */
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (key == 256 && closesOnEsc()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.keyPressed(key, scancode, modifiers);
    }
}
