package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's ClientPlayerNetworkEvent: the client player's connection starting or ending. */
public abstract class ClientPlayerNetworkEvent extends Event {

    /** Posted on the game bus when the player leaves a world or is disconnected. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
