package net.minecraft.world.level;

/** Stand-in for Minecraft's WorldDataConfiguration: the data packs a world starts with; the stand-in has only the default. */
public class WorldDataConfiguration {
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration();
}
