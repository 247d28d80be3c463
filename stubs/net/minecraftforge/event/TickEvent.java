package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's TickEvent: posted on the game bus at the start and end of each game tick. */
public abstract class TickEvent extends Event {

    public enum Phase {
        START,
        END
    }

    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    /** A tick of the client (20 per second). */
    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
