package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/** Stand-in for Minecraft's BiomeTags: the biome tags the mod names (oceans, rivers). */
public class BiomeTags {
    public static final TagKey<Biome> f_207603_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "is_ocean"));
    public static final TagKey<Biome> f_207605_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "is_river"));
}
