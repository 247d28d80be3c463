package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Stand-in for Minecraft's BakedModel (with Forge's additions): the quads a block state is drawn with. */
public interface BakedModel {

    /**
     * The quads on one face (culled against that side), or the unculled ones for a null face.
     * renderType: Forge's filter by render layer, or null for every layer.
     */
    List<BakedQuad> getQuads(BlockState state, Direction face, RandomSource random, ModelData data, RenderType renderType);

    /** The sprite breaking and landing particles of the block use. */
    TextureAtlasSprite getParticleIcon(ModelData data);
}
