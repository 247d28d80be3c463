package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Stand-in for Minecraft's ChunkBufferBuilderPack: the builders a section's mesh is written into,
 * one a render layer. The stand-in keeps no meshes, so every layer writes into one consumer.
 */
public class ChunkBufferBuilderPack {

    private final VertexConsumer consumer;

    public ChunkBufferBuilderPack(VertexConsumer consumer) {
        this.consumer = consumer;
    }

    /** builder: the builder of a render layer. */
    public VertexConsumer m_108839_(RenderType type) {
        return consumer;
    }
}
