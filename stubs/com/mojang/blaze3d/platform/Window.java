package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

/**
 * Stand-in for blaze3d's Window: the GLFW window and its OpenGL 3.2 core, forward-compatible
 * context, current on the thread that created it.
 */
public class Window {

    private final long handle;

    /** Host: opens the window and makes its context current, vsync off. */
    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            GLFW.glfwTerminate();
            throw new IllegalStateException("GLFW could not open an OpenGL 3.2 core window");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        // Frames are not held back to the display, so tours and tests run at full speed.
        GLFW.glfwSwapInterval(0);
    }

    /** Host: the GLFW handle, for input callbacks. */
    public long handle() {
        return handle;
    }

    public boolean shouldClose() {
        return GLFW.glfwWindowShouldClose(handle);
    }

    public void swapBuffers() {
        GLFW.glfwSwapBuffers(handle);
    }

    public void pollEvents() {
        GLFW.glfwPollEvents();
    }

    /** getWidth: framebuffer width in pixels (what GL draws to, which may differ from window units). */
    public int m_85441_() {
        return framebufferSize()[0];
    }

    /** getHeight: framebuffer height in pixels. */
    public int m_85442_() {
        return framebufferSize()[1];
    }

    /** Window width in screen coordinates, the unit of cursor positions. */
    public int getScreenWidth() {
        return windowSize()[0];
    }

    public int getScreenHeight() {
        return windowSize()[1];
    }

    /**
     * The GUI scale: the largest whole factor that still leaves the GUI at least 320x240,
     * so screens keep room for their widgets.
     */
    public int getGuiScale() {
        int width = m_85441_();
        int height = m_85442_();
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    /** Width in GUI units: the framebuffer width over the GUI scale, rounded up. */
    public int getGuiWidth() {
        int scale = getGuiScale();
        return (m_85441_() + scale - 1) / scale;
    }

    public int getGuiHeight() {
        int scale = getGuiScale();
        return (m_85442_() + scale - 1) / scale;
    }

    /** Host: destroys the window and stops GLFW. */
    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }

    private int[] framebufferSize() {
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        return new int[]{w[0], h[0]};
    }

    private int[] windowSize() {
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetWindowSize(handle, w, h);
        return new int[]{w[0], h[0]};
    }
}
