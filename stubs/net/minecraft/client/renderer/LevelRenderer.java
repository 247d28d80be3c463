package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's LevelRenderer. The stand-in draws no vanilla terrain, so it holds no
 * chunk meshes: a full rebuild is counted and logged, and there is no separate translucent target
 * (no "fabulous" graphics).
 */
public class LevelRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("LevelRenderer");

    /** How many times every chunk was asked to rebuild; tests and the log read it. */
    public int rebuilds;

    /** Rebuilds every chunk of the loaded level. */
    public void m_109818_() {
        rebuilds++;
        LOGGER.info("Rebuilding all chunks of {}", Minecraft.m_91087_().f_91073_);
    }

    /** The packed light at a block: sky light in bits 20-23, block light in bits 4-7. */
    public static int m_109541_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return m_109537_(level, level.m_8055_(pos), pos);
    }

    /** The packed light of a state at a block, as m_109541_. */
    public static int m_109537_(net.minecraft.world.level.Level level,
                                net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos) {
        int sky = level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos);
        int block = level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos);
        return sky << 20 | block << 4;
    }

    /** The translucent layer's target; none without layered targets. */
    public RenderTarget m_109828_() {
        return null;
    }
}
