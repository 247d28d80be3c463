package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Grass-shape palettes: each gives the share of every blade shape and a height
 * multiplier. Biomes are mapped to palettes by the {@code biome_shapes} config
 * rules ("biome=palette" or "#tag=palette", first match wins); unmatched biomes
 * use the first palette, "mixed". The resolved palette is cached per biome
 * holder. The system property {@code vivsnature.debug.palette} forces one
 * palette everywhere.
 */
public final class GrassShapes {

    /** Floats per palette in the uniform table: seven shape thresholds and the
     *  height multiplier. */
    static final int PALETTE_FLOATS = 8;

    /**
     * Must match the length of every Palette shares array and the amounts array in uniformTable.
     */
    static final int SHAPES = 7;

    private record Palette(String name, float[] shares, float height) {}

    /** Shares in the order wavy, curl, wheat, bushy, frond, clover, broad. */
    private static final Palette[] PALETTES = {
            // mixed, the default blend
            new Palette("mixed", new float[] { 0.035f, 0.020f, 0.015f, 0.025f, 0.010f, 0.030f, 0.0040f }, 1.0f),
            // plain: no shaped blades at all
            new Palette("plain", new float[] { 0, 0, 0, 0, 0, 0, 0 }, 1.0f),
            new Palette("meadow", new float[] { 0.050f, 0.015f, 0.050f, 0.020f, 0.0f, 0.110f, 0.0f }, 1.0f),
            new Palette("dry", new float[] { 0.020f, 0.005f, 0.100f, 0.025f, 0.0f, 0.0f, 0.0f }, 1.2f),
            new Palette("woodland", new float[] { 0.025f, 0.030f, 0.008f, 0.025f, 0.045f, 0.060f, 0.010f }, 1.0f),
            new Palette("taiga", new float[] { 0.010f, 0.012f, 0.005f, 0.030f, 0.080f, 0.015f, 0.0f }, 0.95f),
            new Palette("jungle", new float[] { 0.020f, 0.045f, 0.0f, 0.040f, 0.040f, 0.010f, 0.085f }, 1.2f),
            new Palette("marsh", new float[] { 0.080f, 0.045f, 0.010f, 0.040f, 0.010f, 0.030f, 0.040f }, 1.1f),
            new Palette("alpine", new float[] { 0.020f, 0.005f, 0.010f, 0.035f, 0.005f, 0.040f, 0.0f }, 0.8f),
    };

    static final int PALETTE_COUNT = PALETTES.length;

    /**
     * Read once at class load; a blank or unknown name gives -1, which leaves the config rules in
     * charge.
     */
    private static final int FORCED = indexOf(System.getProperty("vivsnature.debug.palette", ""));

    private static int indexOf(String name) {
        for (int i = 0; i < PALETTES.length; i++) {
            // Names are compared after lower-casing the input, so the property and rule names are
            // matched case-insensitively.
            if (PALETTES[i].name.equals(name.toLowerCase(Locale.ROOT))) {
                return i;
            }
        }
        return -1;
    }

    public static String paletteNames() {
        StringBuilder names = new StringBuilder();
        for (Palette palette : PALETTES) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(palette.name);
        }
        return names.toString();
    }

    private record Rule(ResourceLocation biome, TagKey<Biome> tag, int palette) {}

    private static List<Rule> rules = List.of();
    private static List<String> loadedRules = List.of();
    /**
     * Keyed by holder identity; -1 marks a miss, so a real index 0 is still cached.
     */
    private static final Reference2IntOpenHashMap<Holder<Biome>> CACHE = new Reference2IntOpenHashMap<>();
    private static final float[] TABLE = new float[PALETTE_COUNT * PALETTE_FLOATS];

    static {
        CACHE.defaultReturnValue(-1);
    }

    private GrassShapes() {
    }

    /** Re-parses the biome rules when the configured list changes. Returns
     *  whether anything changed. */
    public static synchronized boolean refresh() {
        // Copying lets the equals check below detect any change in the configured list on the next
        // call.
        List<String> configured = List.copyOf(NatureConfig.BIOME_SHAPES.get());
        if (configured.equals(loadedRules)) {
            return false;
        }
        List<Rule> parsed = new ArrayList<>();
        for (String entry : configured) {
            // The palette name follows the last equals sign.
            int separator = entry.lastIndexOf('=');
            // A missing separator or unknown palette gives -1, and the whole entry is then skipped
            // with a warning.
            int palette = separator < 0 ? -1 : indexOf(entry.substring(separator + 1).trim());
            String target = separator < 0 ? "" : entry.substring(0, separator).trim();
            boolean isTag = target.startsWith("#");
            ResourceLocation id = ResourceLocation.m_135820_(isTag ? target.substring(1) : target);
            if (palette >= 0 && id != null) {
                parsed.add(isTag
                        ? new Rule(null, TagKey.m_203882_(Registries.f_256952_, id), palette)
                        : new Rule(id, null, palette));
            } else {
                VivsNature.LOGGER.warn("Ignoring the grass shape rule '{}': expected <biome or #tag>=<one of: {}>",
                        entry, paletteNames());
            }
        }
        rules = parsed;
        loadedRules = configured;
        // Cached palettes came from the old rules and must be recomputed.
        CACHE.clear();
        return true;
    }

    static synchronized void clearCache() {
        CACHE.clear();
    }

    /** The palette index for a biome holder under the current rules. */
    static synchronized int paletteOf(Holder<Biome> biome) {
        if (FORCED >= 0) {
            return FORCED;
        }
        int palette = CACHE.getInt(biome);
        if (palette >= 0) {
            return palette;
        }
        // Unmatched biomes fall back to palette 0, "mixed"; rules are tried in config order.
        palette = 0;
        for (Rule rule : rules) {
            if (rule.tag != null ? biome.m_203656_(rule.tag) : biome.m_203373_(rule.biome)) {
                palette = rule.palette;
                break;
            }
        }
        CACHE.put(biome, palette);
        return palette;
    }

    /** Writes the uniform table, palette-major: cumulative shape thresholds
     *  in draw order plus the height multiplier per palette. Each share is
     *  multiplied by its configured shape amount and the overall variety. */
    static float[] uniformTable() {
        float variety = NatureConfig.SHAPE_VARIETY.get().floatValue();
        float[] amounts = {
                NatureConfig.SHAPE_WAVY.get().floatValue() * variety,
                NatureConfig.SHAPE_CURL.get().floatValue() * variety,
                NatureConfig.SHAPE_WHEAT.get().floatValue() * variety,
                NatureConfig.SHAPE_BUSHY.get().floatValue() * variety,
                NatureConfig.SHAPE_FROND.get().floatValue() * variety,
                NatureConfig.SHAPE_CLOVER.get().floatValue() * variety,
                NatureConfig.SHAPE_BROAD.get().floatValue() * variety,
        };
        for (int p = 0; p < PALETTE_COUNT; p++) {
            Palette palette = PALETTES[p];
            // Scale all shares down together if they would sum past 1.
            float mass = 0.0f;
            for (int s = 0; s < SHAPES; s++) {
                mass += palette.shares[s] * amounts[s];
            }
            // Example: if the scaled shares sum to 1.25, each is multiplied by 0.8 so the last
            // threshold is exactly 1.
            float scale = mass > 1.0f ? 1.0f / mass : 1.0f;
            float cumulative = 0.0f;
            int at = p * PALETTE_FLOATS;
            // Slots 0..4 hold the thresholds of shapes 0..4, slot 5 the height
            // multiplier, slots 6..7 the thresholds of shapes 5..6.
            for (int s = 0; s < SHAPES; s++) {
                cumulative += palette.shares[s] * amounts[s] * scale;
                // Shapes 5 and 6 skip slot 5, which is filled with the height multiplier just
                // after this loop.
                TABLE[at + (s < 5 ? s : s + 1)] = cumulative;
            }
            TABLE[at + 5] = palette.height;
        }
        // The same shared array is returned and overwritten on each call.
        return TABLE;
    }
}
