package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome.Precipitation;

/**
 * Stand-in for the game's biome set: the host's biome registry, its biomes under "minecraft:"
 * ids and the biome tags they are in. Levels hand out these holders, one per biome.
 */
public final class Biomes {
    /**
     * Unlike Minecraft's Biomes, which only declares ResourceKeys for biomes loaded from data
     * packs, this class builds each biome with a fixed climate and colours, and registers and tags
     * it itself.
     */
    public static final Registry<Biome> REGISTRY = new Registry<>(Registries.f_256952_);

    public static final Holder<Biome> PLAINS = add("plains",
            new Biome(0.8f, Precipitation.RAIN, 0x8EBA5C, 0x71A73C, 0x3F74E0, 0xC0D8FF));
    public static final Holder<Biome> FOREST = add("forest",
            new Biome(0.7f, Precipitation.RAIN, 0x7CAE50, 0x5E9C36, 0x3F74E0, 0xC0D8FF));
    public static final Holder<Biome> RIVER = add("river",
            new Biome(0.5f, Precipitation.RAIN, 0x8EB86A, 0x72A444, 0x3F70DA, 0xC0D8FF));
    public static final Holder<Biome> OCEAN = add("ocean",
            new Biome(0.5f, Precipitation.RAIN, 0x8EB86A, 0x72A444, 0x3A62CC, 0xC0D8FF));
    public static final Holder<Biome> SNOWY_PLAINS = add("snowy_plains",
            new Biome(0.0f, Precipitation.SNOW, 0x80B496, 0x60A07A, 0x3D58D4, 0xC0D8FF));
    public static final Holder<Biome> NETHER_WASTES = add("nether_wastes",
            new Biome(2.0f, Precipitation.NONE, 0xBFB755, 0xAEA42A, 0x3F74E0, 0x330808));
    public static final Holder<Biome> THE_END = add("the_end",
            new Biome(0.5f, Precipitation.NONE, 0x8EBA5C, 0x71A73C, 0x3F74E0, 0xA080A0));

    static {
        REGISTRY.tag("minecraft:is_ocean", "minecraft:ocean");
        REGISTRY.tag("minecraft:is_river", "minecraft:river");
        REGISTRY.tag("minecraft:is_forest", "minecraft:forest");
    }

    private Biomes() {
    }

    private static Holder<Biome> add(String id, Biome biome) {
        return REGISTRY.register(new ResourceLocation("minecraft", id), biome);
    }
}
