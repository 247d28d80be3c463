package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's RegisterClientReloadListenersEvent: mods add listeners run on every resource reload. */
public class RegisterClientReloadListenersEvent extends Event {

    private final List<ResourceManagerReloadListener> listeners;

    /** The registered listeners are added to the host's list. */
    public RegisterClientReloadListenersEvent(List<ResourceManagerReloadListener> listeners) {
        this.listeners = listeners;
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }
}
