package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's Event: the base type every posted event extends, so a bus can match listeners by type. */
public class Event {
}
