package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Minecraft's KeyMapping: a named key with a GLFW key code and a category. Presses
 * reported by the host queue up until the mod drains them with {@link #m_90859_()}.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        ALL.add(this);
    }

    /** Takes one queued press; false when none is left. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Host: a key went down (GLFW key code) while no screen took it; queues a press on its mappings. */
    public static void press(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == keyCode) {
                mapping.clickCount++;
            }
        }
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public String getCategory() {
        return category;
    }
}
