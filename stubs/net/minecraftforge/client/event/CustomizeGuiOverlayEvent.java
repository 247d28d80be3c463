package net.minecraftforge.client.event;

import java.util.List;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's CustomizeGuiOverlayEvent: lets mods change what the in-game overlay shows. */
public abstract class CustomizeGuiOverlayEvent extends Event {

    /** Posted each frame the debug (F3) overlay is drawn; listeners add lines to its left column. */
    public static class DebugText extends CustomizeGuiOverlayEvent {

        private final List<String> left;

        public DebugText(List<String> left) {
            this.left = left;
        }

        public List<String> getLeft() {
            return left;
        }
    }
}
