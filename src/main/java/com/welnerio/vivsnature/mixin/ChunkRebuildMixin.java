package com.welnerio.vivsnature.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.welnerio.vivsnature.client.render.FoliageTagger;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Joins FoliageTagger to chunk meshing: Forge has no event for the mesher's vertex consumer, so the
 * consumer each block is written to is swapped for the tagger's wrapper at Forge's renderBatched
 * call in the section rebuild (RebuildTask.compile, m_234467_). The target is named as the game
 * names it at run time, so nothing is remapped; the handler is an instance method as compile is.
 */
@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkRenderDispatcher$RenderChunk$RebuildTask", remap = false)
class ChunkRebuildMixin {

    @ModifyArg(method = "m_234467_(FFFLnet/minecraft/client/renderer/ChunkBufferBuilderPack;)"
            + "Lnet/minecraft/client/renderer/chunk/ChunkRenderDispatcher$RenderChunk$RebuildTask$CompileResults;",
            index = 4, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/block/BlockRenderDispatcher;renderBatched("
                    + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/BlockAndTintGetter;Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;"
                    + "Lnet/minecraftforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V"))
    private VertexConsumer vivsnature$tagFoliage(BlockState state, BlockPos pos, BlockAndTintGetter level,
                                                 PoseStack poseStack, VertexConsumer consumer, boolean checkSides,
                                                 RandomSource random, ModelData modelData, RenderType renderType) {
        return FoliageTagger.wrap(state, pos, consumer);
    }
}
