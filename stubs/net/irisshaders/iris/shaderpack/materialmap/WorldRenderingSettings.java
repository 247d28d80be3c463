package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Iris's WorldRenderingSettings: the block state ids of the loaded shader pack (what
 * its block.properties gives, the pack's vertex shaders read them as mc_Entity). Null without a
 * pack.
 */
public final class WorldRenderingSettings {

    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private Object2IntMap<BlockState> blockStateIds;

    private WorldRenderingSettings() {}

    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }

    /** Host: set when a pack's programs are (re)loaded. */
    public void setBlockStateIds(Object2IntMap<BlockState> ids) {
        blockStateIds = ids;
    }
}
