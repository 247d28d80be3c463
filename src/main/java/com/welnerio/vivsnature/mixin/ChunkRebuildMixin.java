package com.welnerio.vivsnature.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.welnerio.vivsnature.client.render.FoliageTagger;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Joins FoliageTagger to chunk meshing: Forge has no event for the mesher's vertex consumer, so the
 * consumer each block is written to is swapped for the tagger's wrapper at the call that meshes it.
 * The target is named as the host names it at run time, so nothing is remapped; the handler is
 * static as the rebuild is.
 */
@Mixin(value = LevelRenderer.class, remap = false)
abstract class ChunkRebuildMixin {

    @ModifyArg(method = "rebuildSection", index = 3, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/block/BlockRenderDispatcher;renderBlock("
                    + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/Level;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"))
    private static VertexConsumer vivsnature$tagFoliage(BlockState state, BlockPos pos, Level level,
                                                        VertexConsumer consumer) {
        return FoliageTagger.wrap(state, pos, consumer);
    }
}
