package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** Stand-in for Minecraft's WorldPresets: the normal and the flat preset, and the registry they are in. */
public class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = key("normal");
    public static final ResourceKey<WorldPreset> f_226438_ = key("flat");
    /** Host: the preset registry a new world's registries hold. */
    public static final Registry<WorldPreset> REGISTRY = new Registry<>(Registries.f_256729_);

    static {
        REGISTRY.register(NORMAL.location(), new WorldPreset(false));
        REGISTRY.register(f_226438_.location(), new WorldPreset(true));
    }

    private static ResourceKey<WorldPreset> key(String path) {
        return new ResourceKey<>(Registries.f_256729_.location(), new ResourceLocation("minecraft", path));
    }

    /** The dimensions of a normal world. */
    public static WorldDimensions m_246552_(RegistryAccess registries) {
        return registries.m_175515_(Registries.f_256729_).m_246971_(NORMAL).m_203334_().m_247748_();
    }
}
