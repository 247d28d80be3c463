package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/** Stand-in for Minecraft's FluidTags: water and lava. */
public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.m_203882_(Registries.FLUID, new ResourceLocation("minecraft", "water"));
    public static final TagKey<Fluid> f_13132_ = TagKey.m_203882_(Registries.FLUID, new ResourceLocation("minecraft", "lava"));
}
