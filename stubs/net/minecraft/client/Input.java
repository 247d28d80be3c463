package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the client's keyboard and mouse handlers: GLFW events go to the open screen, or in
 * game to the key mappings, F3, Esc, mouse look and the usual movement keys.
 */
final class Input {

    private static double lastX = Double.NaN;
    private static double lastY = Double.NaN;
    private static boolean f3Down;
    private static boolean f3Used;

    private Input() {}

    static void install(Minecraft mc) {
        long handle = mc.window.handle();
        GLFW.glfwSetKeyCallback(handle, (w, key, scancode, action, mods) -> key(mc, key, scancode, action, mods));
        GLFW.glfwSetMouseButtonCallback(handle, (w, button, action, mods) -> {
            // Clicks and scrolls in game go nowhere here, unlike the game, where the buttons
            // attack and use and the wheel changes the hotbar slot.
            if (mc.f_91080_ == null) return;
            double x = mouseX(mc);
            double y = mouseY(mc);
            if (action == GLFW.GLFW_PRESS) mc.f_91080_.mouseClicked(x, y, button);
            else if (action == GLFW.GLFW_RELEASE) mc.f_91080_.mouseReleased(x, y, button);
        });
        GLFW.glfwSetCursorPosCallback(handle, (w, x, y) -> cursor(mc, x, y));
        GLFW.glfwSetScrollCallback(handle, (w, dx, dy) -> {
            if (mc.f_91080_ != null) mc.f_91080_.mouseScrolled(mouseX(mc), mouseY(mc), dy);
        });
        screenChanged(mc);
    }

    static void key(Minecraft mc, int key, int scancode, int action, int mods) {
        if (key == GLFW.GLFW_KEY_F3) {
            // F3 alone toggles the overlay on release; F3+T reloads resources instead.
            if (action == GLFW.GLFW_PRESS) {
                f3Down = true;
                f3Used = false;
            } else if (action == GLFW.GLFW_RELEASE) {
                f3Down = false;
                if (!f3Used) GameLoop.toggleDebugOverlay(mc);
            }
            return;
        }
        if (action == GLFW.GLFW_PRESS && f3Down && key == GLFW.GLFW_KEY_T) {
            f3Used = true;
            GameLoop.reloadResources(mc);
            return;
        }
        if (mc.f_91080_ != null) {
            if (action != GLFW.GLFW_RELEASE) {
                mc.f_91080_.keyPressed(key, scancode, mods);
            }
            return;
        }
        if (action == GLFW.GLFW_PRESS) {
            // Esc opens the Options screen here, where the game opens its pause menu.
            if (key == GLFW.GLFW_KEY_ESCAPE) GameLoop.openOptions(mc);
            else KeyMapping.press(key);
        }
    }

    private static void cursor(Minecraft mc, double x, double y) {
        if (mc.f_91080_ != null) {
            double guiX = mouseX(mc);
            double guiY = mouseY(mc);
            // Drags are reported only while the left button is held, and always as button 0, where
            // the game reports whichever button is held.
            if (!Double.isNaN(lastX)
                    && GLFW.glfwGetMouseButton(mc.window.handle(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS) {
                mc.f_91080_.mouseDragged(guiX, guiY, 0, guiX - lastX, guiY - lastY);
            }
            lastX = guiX;
            lastY = guiY;
            return;
        }
        if (!Double.isNaN(lastX) && mc.f_91074_ != null) {
            LocalPlayer player = mc.f_91074_;
            // Turning uses a fixed 0.15 degrees per pixel and ignores the sensitivity and invert
            // options, so it matches the game only at the default sensitivity.
            player.m_146922_(player.m_146908_() + (float) (x - lastX) * 0.15f);
            player.m_146926_(Math.max(-90f, Math.min(90f, player.m_146909_() + (float) (y - lastY) * 0.15f)));
        }
        lastX = x;
        lastY = y;
    }

    /** Screens get the pointer; in game it is hidden for mouse look. */
    static void screenChanged(Minecraft mc) {
        if (mc.window == null || mc.window.handle() == 0) return;
        GLFW.glfwSetInputMode(mc.window.handle(), GLFW.GLFW_CURSOR,
                mc.f_91080_ == null ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL);
        lastX = Double.NaN;
    }

    /** WASD, space and shift move the player a step each tick, flying as in creative. */
    static void movePlayer(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        double forward = (GameLoop.keyDown(mc, GLFW.GLFW_KEY_W) ? 1 : 0) - (GameLoop.keyDown(mc, GLFW.GLFW_KEY_S) ? 1 : 0);
        double strafe = (GameLoop.keyDown(mc, GLFW.GLFW_KEY_A) ? 1 : 0) - (GameLoop.keyDown(mc, GLFW.GLFW_KEY_D) ? 1 : 0);
        double up = (GameLoop.keyDown(mc, GLFW.GLFW_KEY_SPACE) ? 1 : 0)
                - (GameLoop.keyDown(mc, GLFW.GLFW_KEY_LEFT_SHIFT) ? 1 : 0);
        double yaw = Math.toRadians(player.m_146908_());
        double speed = GameLoop.keyDown(mc, GLFW.GLFW_KEY_LEFT_CONTROL) ? 1.0 : 0.4;
        double dx = (-Math.sin(yaw) * forward + Math.cos(yaw) * strafe) * speed;
        double dz = (Math.cos(yaw) * forward + Math.sin(yaw) * strafe) * speed;
        if (dx != 0 || dz != 0 || up != 0) {
            player.m_6034_(player.m_20185_() + dx, player.m_20186_() + up * speed, player.m_20189_() + dz);
        }
    }

    /** Pointer position in GUI units. */
    static double mouseX(Minecraft mc) {
        double[] x = new double[1];
        GLFW.glfwGetCursorPos(mc.window.handle(), x, null);
        return x[0] * mc.window.getGuiWidth() / Math.max(1, mc.window.getScreenWidth());
    }

    static double mouseY(Minecraft mc) {
        double[] y = new double[1];
        GLFW.glfwGetCursorPos(mc.window.handle(), null, y);
        return y[0] * mc.window.getGuiHeight() / Math.max(1, mc.window.getScreenHeight());
    }
}
