package net.minecraft.world.level.storage;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Stand-in for Minecraft's WorldOpenFlows: creates a new world. Its integrated server is made here
 * and handed to the client loop's join hook, which puts the player in it.
 */
public class WorldOpenFlows {
    /** Host: how the client loop starts playing on a new server; it sets this at start-up. */
    private static volatile BiConsumer<Minecraft, IntegratedServer> join;

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void setJoin(BiConsumer<Minecraft, IntegratedServer> hook) {
        join = hook;
    }

    /** Host: the registries a new world is made from (the world presets). */
    public static RegistryAccess registries() {
        return new RegistryAccess().with(Registries.f_256729_, WorldPresets.REGISTRY);
    }

    /** Creates a fresh world with these settings and options, its dimensions picked from the registries, and joins it. */
    public void m_233157_(String name, LevelSettings settings, WorldOptions options,
                          Function<RegistryAccess, WorldDimensions> dimensions) {
        IntegratedServer server = new IntegratedServer(settings, options, dimensions.apply(registries()));
        BiConsumer<Minecraft, IntegratedServer> hook = join;
        if (hook == null) throw new IllegalStateException("No client loop to join world " + name);
        hook.accept(minecraft, server);
    }
}
