package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

/** Stand-in for Forge's MinecraftForge: holds the game ("FORGE") event bus the host posts game events on. */
public class MinecraftForge {

    public static final IEventBus EVENT_BUS = new IEventBus();

    private MinecraftForge() {}
}
