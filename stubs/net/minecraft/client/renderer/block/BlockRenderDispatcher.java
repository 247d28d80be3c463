package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's BlockRenderDispatcher: hands out the baked model of a block state, and
 * writes a block's model quads into a vertex consumer for the chunk rebuild (Forge's renderBatched).
 */
public class BlockRenderDispatcher {

    private final ModelManager models;

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    /** The model a state is drawn with. */
    public BakedModel m_110910_(BlockState state) {
        return models.modelOf(state);
    }

    /**
     * Forge's renderBatched: writes the model quads of a state at pos, as a chunk section's mesh
     * holds them: positions moved by the pose, white, the light of the block each face looks into,
     * the quad's face normal. With checkSides, a face against an opaque cube is left out. The random
     * is reseeded by position, so a model that picks a variant picks the same one again.
     */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter getter, PoseStack pose,
                              VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData data,
                              RenderType renderType) {
        BakedModel model = m_110910_(state);
        if (model == null) return;
        // The host's levels are its only block getters.
        Level level = (Level) getter;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        random.m_188584_(pos.hashCode());
        LevelChunk chunk = level.chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        for (Direction face : Direction.values()) {
            List<BakedQuad> quads = model.getQuads(state, face, random, data, renderType);
            if (quads.isEmpty()) continue;
            BlockPos next = pos.m_7918_(face.m_122429_(), face.m_122430_(), face.m_122431_());
            if (checkSides && opaqueAt(level, chunk, next.m_123341_(), next.m_123342_(), next.m_123343_())) continue;
            int light = lightAt(level, chunk, next);
            for (BakedQuad quad : quads) put(quad, matrix, light, consumer);
        }
        int light = lightAt(level, chunk, pos);
        for (BakedQuad quad : model.getQuads(state, null, random, data, renderType)) put(quad, matrix, light, consumer);
    }

    /** The packed light at a block, as LevelRenderer packs it; read from the chunk when it holds the block. */
    private static int lightAt(Level level, LevelChunk chunk, BlockPos pos) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (chunk == null || x >> 4 != chunk.m_7697_().f_45578_ || z >> 4 != chunk.m_7697_().f_45579_) {
            return LevelRenderer.m_109541_(level, pos);
        }
        return chunk.lightAt(LightLayer.SKY, x, y, z) << 20 | chunk.lightAt(LightLayer.BLOCK, x, y, z) << 4;
    }

    /**
     * Host: whether an opaque cube stands at x, y, z, which hides the faces against it; read from
     * the chunk when it holds the block (saving a chunk look-up), else from the level.
     */
    public static boolean opaqueAt(Level level, LevelChunk chunk, int x, int y, int z) {
        BlockState state = chunk != null && x >> 4 == chunk.m_7697_().f_45578_ && z >> 4 == chunk.m_7697_().f_45579_
                ? chunk.getBlockState(x, y, z) : level.m_8055_(new BlockPos(x, y, z));
        return state.m_60734_().kind() == Block.Kind.CUBE;
    }

    private static void put(BakedQuad quad, Matrix4f matrix, int light, VertexConsumer consumer) {
        int[] data = quad.m_111303_();
        float[] p = new float[12];
        for (int i = 0; i < 12; i++) p[i] = Float.intBitsToFloat(data[i / 3 * 8 + i % 3]);
        // The normal of the quad's plane, from two of its edges in winding order.
        float ax = p[3] - p[0], ay = p[4] - p[1], az = p[5] - p[2];
        float bx = p[6] - p[0], by = p[7] - p[1], bz = p[8] - p[2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        Vector3f corner = new Vector3f();
        for (int i = 0; i < 4; i++) {
            matrix.transformPosition(p[i * 3], p[i * 3 + 1], p[i * 3 + 2], corner);
            consumer.m_5954_(corner.x, corner.y, corner.z, 1f, 1f, 1f, 1f,
                    Float.intBitsToFloat(data[i * 8 + 4]), Float.intBitsToFloat(data[i * 8 + 5]), 0, light,
                    nx / length, ny / length, nz / length);
        }
    }
}
