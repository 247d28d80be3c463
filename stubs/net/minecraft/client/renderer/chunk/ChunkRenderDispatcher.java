package net.minecraft.client.renderer.chunk;

import static net.minecraft.client.renderer.block.BlockRenderDispatcher.opaqueAt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ChunkBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.fml.loading.MixinHost;

import org.joml.Matrix4f;

/**
 * Stand-in for Minecraft's ChunkRenderDispatcher, down to the task that meshes a chunk section,
 * RenderChunk.RebuildTask, whose compile method (m_234467_) makes Forge's renderBatched call for
 * each block: the call mods' mixins aim at. The stand-in keeps no meshes and sorts nothing.
 */
public class ChunkRenderDispatcher {

    private ChunkRenderDispatcher() {}

    /** A section's mesh; the stand-in keeps none, so it only holds the rebuild task. */
    public static class RenderChunk {

        private RenderChunk() {}

        /** Host: meshes one section (its index in the chunk's sections) of a level's chunk. */
        public static class RebuildTask {

            /** The call compile makes for each block, where a mod's @ModifyArg handler may aim. */
            private static final String RENDER_BATCHED = MixinHost.site(RebuildTask.class, "m_234467_",
                    "Lnet/minecraft/client/renderer/block/BlockRenderDispatcher;renderBatched("
                    + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/BlockAndTintGetter;Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;"
                    + "Lnet/minecraftforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V", 4);

            private final Level level;
            private final LevelChunk chunk;
            private final int index;

            public RebuildTask(Level level, LevelChunk chunk, int index) {
                this.level = level;
                this.chunk = chunk;
                this.index = index;
            }

            /**
             * compile: writes the section into the pack block by block, each with the pose moved to
             * the block's place in the section, as the chunk mesher does; an opaque cube closed in
             * on all sides is passed over. Each block's call takes the consumer as the mods' mixins
             * leave it (MixinHost). The camera position is for sorting, which the stand-in does not do.
             */
            public CompileResults m_234467_(float cameraX, float cameraY, float cameraZ, ChunkBufferBuilderPack pack) {
                BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();
                LevelChunkSection section = chunk.m_7103_()[index];
                int x0 = chunk.m_7697_().f_45578_ << 4, y0 = chunk.m_151568_(index) << 4, z0 = chunk.m_7697_().f_45579_ << 4;
                // In a section of opaque cubes only, the blocks off its six sides are all closed in.
                boolean solid = !section.m_63002_(state -> state.m_60734_().kind() != Block.Kind.CUBE);
                PoseStack pose = new PoseStack(new Matrix4f());
                RandomSource random = RandomSource.m_216327_();
                // One consumer for every layer (a null render type), as the pack keeps them.
                VertexConsumer consumer = pack.m_108839_(null);
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            if (solid && x % 15 != 0 && y % 15 != 0 && z % 15 != 0) continue;
                            BlockState state = section.m_62982_(x, y, z);
                            if (state.m_60795_() || hidden(state, x0 + x, y0 + y, z0 + z)) continue;
                            BlockPos pos = new BlockPos(x0 + x, y0 + y, z0 + z);
                            pose.m_85850_().m_252922_().translation(x, y, z);
                            VertexConsumer modified = (VertexConsumer) MixinHost.modifyArg(RENDER_BATCHED, 4,
                                    state, pos, level, pose, consumer, true, random, ModelData.EMPTY, null);
                            blocks.renderBatched(state, pos, level, pose, modified, true, random, ModelData.EMPTY, null);
                        }
                    }
                }
                return new CompileResults();
            }

            /** Whether a block is an opaque cube closed in by opaque cubes: it has no face to mesh. */
            private boolean hidden(BlockState state, int x, int y, int z) {
                return state.m_60734_().kind() == Block.Kind.CUBE
                        && opaqueAt(level, chunk, x, y + 1, z) && opaqueAt(level, chunk, x, y - 1, z)
                        && opaqueAt(level, chunk, x + 1, y, z) && opaqueAt(level, chunk, x - 1, y, z)
                        && opaqueAt(level, chunk, x, y, z + 1) && opaqueAt(level, chunk, x, y, z - 1);
            }

            /** What a compile leaves for upload; the stand-in counts meshes instead of keeping them. */
            public static final class CompileResults {
            }
        }
    }
}
