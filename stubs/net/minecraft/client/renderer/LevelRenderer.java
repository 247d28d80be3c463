package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's LevelRenderer. The stand-in draws no vanilla terrain, so it keeps no
 * chunk meshes: a full rebuild meshes every loaded section block by block on a builder thread (the
 * mesher's call that mods' mixins aim at) and counts what was written. There is no separate
 * translucent target (no "fabulous" graphics).
 */
public class LevelRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("LevelRenderer");

    /** How many times every chunk was asked to rebuild; tests and the log read it. */
    public int rebuilds;

    /** The chunk builder: one worker thread, as vanilla meshes chunks off the render thread. */
    private static final ExecutorService BUILDER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Chunk builder");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Rebuilds every chunk of the loaded level: each section holding blocks is meshed again on the
     * builder thread, and the counts are logged when it is done.
     */
    public void m_109818_() {
        rebuilds++;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        BUILDER.execute(() -> {
            long start = System.nanoTime();
            MeshCount count = new MeshCount();
            int sections = 0;
            try {
                for (LevelChunk chunk : level.loadedChunks()) {
                    for (int i = 0; i < chunk.m_7103_().length; i++) {
                        if (chunk.m_7103_()[i].m_188008_()) continue;
                        rebuildSection(level, chunk, i, count);
                        sections++;
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.error("Chunk rebuild of {} failed", level, e);
                return;
            }
            LOGGER.info("Rebuilt all chunks of {} in {} ms: {} sections, {} vertices, {} with a scaled normal",
                    level, (System.nanoTime() - start) / 1_000_000, sections, count.vertices, count.scaled);
        });
    }

    /**
     * Host: meshes one section (its index in the chunk's sections) into the consumer through the
     * chunk mesher's rebuild task, as vanilla's does.
     */
    public static void rebuildSection(Level level, LevelChunk chunk, int index, VertexConsumer consumer) {
        new ChunkRenderDispatcher.RenderChunk.RebuildTask(level, chunk, index)
                .m_234467_(0f, 0f, 0f, new ChunkBufferBuilderPack(consumer));
    }

    /** Counts the vertices a rebuild writes, and those whose normal is shorter than a unit. */
    private static final class MeshCount implements VertexConsumer {
        int vertices, scaled;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            if (x * x + y * y + z * z < 0.96f) scaled++;
            return this;
        }

        @Override
        public void m_5752_() {
            vertices++;
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
        }

        @Override
        public void m_141991_() {
        }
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
