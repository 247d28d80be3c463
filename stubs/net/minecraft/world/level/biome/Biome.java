package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's Biome: climate and colours of one biome. */
public class Biome {
    public final float temperature;
    private final Precipitation precipitation;
    /** Colours as 0xRRGGBB. */
    public final int grassColor, foliageColor, waterColor, fogColor;

    public Biome(float temperature, Precipitation precipitation, int grassColor, int foliageColor, int waterColor,
                 int fogColor) {
        this.temperature = temperature;
        this.precipitation = precipitation;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
        this.fogColor = fogColor;
    }

    /** The water colour. */
    public int m_47560_() {
        return waterColor;
    }

    /** What falls here when it rains: snow where it is cold, rain elsewhere, none in dry biomes. */
    public Precipitation m_264600_(BlockPos pos) {
        if (precipitation == Precipitation.NONE) return Precipitation.NONE;
        return temperature < 0.15f ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
