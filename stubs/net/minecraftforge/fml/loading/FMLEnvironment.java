package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Stand-in for Forge's FMLEnvironment: the side the game was started as, set by ModLoader.loadMods. */
public class FMLEnvironment {

    public static Dist dist;

    private FMLEnvironment() {}
}
