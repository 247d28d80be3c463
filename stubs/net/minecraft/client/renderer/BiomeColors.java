/*
 * Averages biome colours directly over the blend square, unlike Minecraft, whose BiomeColors asks
 * the level for a block tint that the level caches.
 */
package net.minecraft.client.renderer;

import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** Stand-in for Minecraft's BiomeColors: biome colours averaged over the Biome Blend radius around a block. */
public class BiomeColors {
    public static int m_108793_(Level level, BlockPos pos) {
        return average(level, pos, biome -> biome.grassColor);
    }

    public static int m_108811_(Level level, BlockPos pos) {
        return average(level, pos, biome -> biome.waterColor);
    }

    /** Host: the blended foliage colour, for leaves. */
    public static int foliage(Level level, BlockPos pos) {
        return average(level, pos, biome -> biome.foliageColor);
    }

    private static int average(Level level, BlockPos pos, ToIntFunction<Biome> colour) {
        Minecraft minecraft = Minecraft.m_91087_();
        int radius = minecraft == null ? 2 : minecraft.f_91066_.m_232121_().m_231551_();
        int r = 0, g = 0, b = 0, n = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int c = colour.applyAsInt(level.m_204166_(
                        at.m_122178_(pos.m_123341_() + dx, pos.m_123342_(), pos.m_123343_() + dz)).m_203334_());
                r += c >> 16 & 255;
                g += c >> 8 & 255;
                b += c & 255;
                n++;
            }
        }
        return 0xFF000000 | (r / n) << 16 | (g / n) << 8 | (b / n);
    }
}
