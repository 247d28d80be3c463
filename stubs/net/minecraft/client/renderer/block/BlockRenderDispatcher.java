package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's BlockRenderDispatcher: hands out the baked model of a block state. */
public class BlockRenderDispatcher {

    private final ModelManager models;

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    /** The model a state is drawn with. */
    public BakedModel m_110910_(BlockState state) {
        return models.modelOf(state);
    }
}
