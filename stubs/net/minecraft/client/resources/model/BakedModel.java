package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Stand-in for Minecraft's BakedModel (with Forge's additions): the quads a block state is drawn with.
 * Vanilla's two methods the host reads are abstract; Forge's overloads hand on to them by default.
 */
public interface BakedModel {

    /** getQuads: the quads on one face (culled against that side), or the unculled ones for a null face. */
    List<BakedQuad> m_213637_(BlockState state, Direction face, RandomSource random);

    /** getParticleIcon: the sprite breaking and landing particles of the block use. */
    TextureAtlasSprite m_6160_();

    /** Forge's getQuads with the block's model data; renderType filters by render layer, null for every layer. */
    default List<BakedQuad> getQuads(BlockState state, Direction face, RandomSource random, ModelData data,
                                     RenderType renderType) {
        return m_213637_(state, face, random);
    }

    /** Forge's getParticleIcon with the block's model data. */
    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return m_6160_();
    }
}
