package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;

/**
 * FoliageTagger's marks as the chunk rebuild writes them through the mod's mixin: blocks set in an
 * empty section high over the spawn, the section rebuilt, the marks read back per vertex.
 */
class FoliageTaggerTest {

    /** Section-relative corners of the blocks: leaves at x 1, a poppy at x 4, a rose bush (two halves) at x 7. */
    @Test
    void marksByKindHeightHalfBlacklistAndSwitches() {
        Minecraft mc = TestClient.start();
        ClientLevel level = mc.f_91073_;
        while (level.chunkAt(0, 0) == null) TestClient.run(1);
        level.m_46597_(new BlockPos(1, 200, 1), Blocks.f_50050_.m_49966_());
        level.m_46597_(new BlockPos(4, 200, 1), Blocks.POPPY.m_49966_());
        DoublePlantBlock.m_153173_(level, Blocks.ROSE_BUSH.m_49966_(), new BlockPos(7, 200, 1), 3);

        Marks marks = rebuild(level);
        assertEquals("{8=[0.3], 9=[0.3]}", marks.at(1));
        assertEquals("{8=[0.95], 9=[0.5]}", marks.at(4));
        // Lower half from the root to the middle of the plant, upper half from there to the top.
        assertEquals("{8=[0.95], 9=[0.725], 10=[0.5]}", marks.at(7));

        NatureConfig.SWAY_BLACKLIST.set(List.of("minecraft:poppy"));
        FoliageTagger.refresh();
        marks = rebuild(level);
        assertEquals("{8=[1.0], 9=[1.0]}", marks.at(4));
        assertEquals("{8=[0.3], 9=[0.3]}", marks.at(1));

        NatureConfig.SWAY_PLANTS.set(false);
        NatureConfig.SWAY_LEAVES.set(false);
        FoliageTagger.refresh();
        marks = rebuild(level);
        assertEquals("{8=[1.0], 9=[1.0]}", marks.at(1));
        assertEquals("{8=[1.0], 9=[1.0], 10=[1.0]}", marks.at(7));
    }

    private static Marks rebuild(ClientLevel level) {
        LevelChunk chunk = level.chunkAt(0, 0);
        int index = 0;
        while (chunk.m_151568_(index) != 200 >> 4) index++;
        Marks marks = new Marks();
        LevelRenderer.rebuildSection(level, chunk, index, marks);
        return marks;
    }

    /** Normal lengths (rounded) by block, then by vertex height within the section. */
    private static final class Marks implements VertexConsumer {
        private final TreeMap<Integer, TreeMap<Integer, TreeSet<Float>>> byX = new TreeMap<>();
        private double x, y;

        String at(int blockX) {
            return byX.get(blockX / 3).toString();
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = x;
            this.y = y;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) {
            float mark = Math.round(Math.sqrt(nx * nx + ny * ny + nz * nz) * 1000) / 1000f;
            // A block's vertices lie in [x, x + 1], and the blocks stand three apart.
            byX.computeIfAbsent((int) Math.floor((x + 0.5) / 3), k -> new TreeMap<>())
                    .computeIfAbsent((int) Math.round(y), k -> new TreeSet<>()).add(mark);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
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
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    }
}
