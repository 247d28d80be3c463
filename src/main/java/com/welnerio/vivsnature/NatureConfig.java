/*
 * Holds every setting of the mod as a static handle into one Forge config spec. The static
 * initializer drives one shared Builder: each push opens a named section of the file, each comment
 * call attaches text to the next define, each define records a key with its default (and, for
 * numbers, its limits) and returns the handle kept in a field, and each pop closes the section.
 * Only after the last pop does build() turn all of this into SPEC. Callers read a handle with
 * get(); the three methods at the end check isLoaded() first, so they answer false before the file
 * is loaded instead of failing.
 */
package com.welnerio.vivsnature;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Final with only a private constructor, so the class is never subclassed or instantiated; all of
 * its state lives in static fields set once during class initialization.
 */
public final class NatureConfig {
    /**
     * Declared before the static block, so Java's textual order of static initialization has it
     * set when the block first calls push. Nothing outside class initialization uses it; after
     * build() the handles and SPEC carry everything.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    // General
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    /**
     * Like every handle here, it is final and assigned exactly once in the static block. Its get()
     * returns the value Forge loaded from the file. Reading it before SPEC is loaded fails in
     * Forge, which is why enabled() and grassPlantsAsBlades() check isLoaded() first; a direct
     * get() on this field has no such guard.
     */
    public static final ForgeConfigSpec.BooleanValue HIDE_UNREADY_CHUNKS;
    /**
     * Callers can read it through grassPlantsAsBlades() below, which answers false until the spec
     * is loaded instead of reading too early.
     */
    public static final ForgeConfigSpec.BooleanValue GRASS_PLANTS_AS_BLADES;
    /**
     * The wildcard list type is what defineListAllowEmpty returns. The validator in the static
     * block rejects any element that is not a String, so a get() yields a list of id strings,
     * which may be empty.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> GRASS_GROUNDS;
    /**
     * One-block plants; the two-block plants go in TALL_GRASS_PLANTS, and the two lists are
     * separate keys, so the same id can sit in both.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> GRASS_PLANTS;
    /**
     * Read as plain id strings; nothing in this class checks that the ids exist.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TALL_GRASS_PLANTS;
    /**
     * A plain switch with no range. It is independent of WATER_WITH_SHADER_PACKS, so grass and
     * water can each be kept or handed to the pack on their own.
     */
    public static final ForgeConfigSpec.BooleanValue GRASS_WITH_SHADER_PACKS;
    /**
     * Read on its own; turning it off does not touch WATER_ENABLED, which decides whether the
     * mod's water is drawn at all.
     */
    public static final ForgeConfigSpec.BooleanValue WATER_WITH_SHADER_PACKS;
    /**
     * An IntValue in whole blocks, unlike most distances in this class, which are doubles.
     */
    public static final ForgeConfigSpec.IntValue GRASS_SHADOW_DISTANCE;
    // Blades
    public static final ForgeConfigSpec.IntValue BLADES_PER_BLOCK;
    /**
     * Average length in blocks of plain grass. SHORT_GRASS_HEIGHT and TALL_GRASS_HEIGHT are
     * absolute heights in blocks of their own, not multiples of this.
     */
    public static final ForgeConfigSpec.DoubleValue BLADE_HEIGHT;
    /**
     * Measured in texture pixels, not blocks; see the define for the conversion.
     */
    public static final ForgeConfigSpec.DoubleValue BLADE_WIDTH_PIXELS;
    /**
     * A DoubleValue whose 0 gives blades of one height; it allows values up to 3.
     */
    public static final ForgeConfigSpec.DoubleValue HEIGHT_VARIATION;
    // How much the blades themselves vary in colour: 1 gives every pixel of a blade its own
    // pixel of the texture, 0 gives all the blades the average colour of the texture.
    public static final ForgeConfigSpec.DoubleValue COLOR_NOISE;
    // 0 is an even field of plain grass. The tallest patches stay at the blade height either way.
    public static final ForgeConfigSpec.DoubleValue PATCHINESS;
    /**
     * Its default of 1.2 is three times the default bladeHeight of 0.4, and TALL_GRASS_HEIGHT's
     * default of 2.4 doubles that again.
     */
    public static final ForgeConfigSpec.DoubleValue SHORT_GRASS_HEIGHT;
    public static final ForgeConfigSpec.DoubleValue TALL_GRASS_HEIGHT;
    /**
     * A switch only: it sets no amount. SIDE_DIRT tunes the sides this switch covers.
     */
    public static final ForgeConfigSpec.BooleanValue CONNECTED_SIDES;
    /**
     * A share between 0 and 0.9 of the covered side pixels that stay dirt.
     */
    public static final ForgeConfigSpec.DoubleValue SIDE_DIRT;
    // Shapes
    public static final ForgeConfigSpec.DoubleValue SHAPE_VARIETY;
    /**
     * Declared here among the shapes, but defined later in the static block, after SHAPE_FROND.
     * The file orders keys by define calls, not by field declarations, so cloverAmount appears
     * after frondAmount.
     */
    public static final ForgeConfigSpec.DoubleValue SHAPE_CLOVER;
    /**
     * Between 0 and 1, where 0 mixes the shapes blade by blade.
     */
    public static final ForgeConfigSpec.DoubleValue SHAPE_CLUMPING;
    /**
     * One of the seven per-shape amounts; each scales what the chosen biome palette calls for.
     */
    public static final ForgeConfigSpec.DoubleValue SHAPE_BROAD;
    // How much the colour of a shaped blade departs from the turf around it: grain is straw
    // yellow. 0 keeps the shapes in the colours of the ground.
    public static final ForgeConfigSpec.DoubleValue SHAPE_CONTRAST;
    // How far the shaped blades stand above the turf.
    public static final ForgeConfigSpec.DoubleValue SHAPE_RISE;
    /**
     * Each of the per-shape amounts on this and the next lines multiplies the share the biome
     * palette gives that shape; 0 removes it and 4 is the most.
     */
    public static final ForgeConfigSpec.DoubleValue SHAPE_WAVY;
    /**
     * The same kind of multiplier, for blades with curled tips.
     */
    public static final ForgeConfigSpec.DoubleValue SHAPE_CURL;
    /**
     * The same kind of multiplier, for the wild grain spikes.
     */
    public static final ForgeConfigSpec.DoubleValue SHAPE_WHEAT;
    /**
     * The same kind of multiplier, for tufts with several leaves from one root.
     */
    public static final ForgeConfigSpec.DoubleValue SHAPE_BUSHY;
    /**
     * The same kind of multiplier, for fern-like fronds.
     */
    public static final ForgeConfigSpec.DoubleValue SHAPE_FROND;
    // <biome id>=<palette> rules: the first that matches a biome decides which shapes grow there.
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BIOME_SHAPES;
    // Distance shaping
    public static final ForgeConfigSpec.DoubleValue FULL_DENSITY_DISTANCE;
    /**
     * The exponent in the blade-count formula given with its define; a larger value thins distant
     * grass faster.
     */
    public static final ForgeConfigSpec.DoubleValue DENSITY_FALLOFF;
    /**
     * An IntValue in blocks, so a fractional distance cannot be set.
     */
    public static final ForgeConfigSpec.IntValue MAX_DISTANCE;
    /**
     * A fraction of MAX_DISTANCE, not a distance in blocks; its range stops at 0.99 so the fade
     * always has some length before the end.
     */
    public static final ForgeConfigSpec.DoubleValue FADE_START;
    /**
     * A multiplier of at least 1, so far blades never get narrower than near ones.
     */
    public static final ForgeConfigSpec.DoubleValue FAR_WIDENING;
    // Wind
    public static final ForgeConfigSpec.DoubleValue WIND_STRENGTH;
    /**
     * Scales how fast gusts travel; 0 is allowed.
     */
    public static final ForgeConfigSpec.DoubleValue WIND_SPEED;
    /**
     * In degrees, starting from +X and turning towards +Z.
     */
    public static final ForgeConfigSpec.DoubleValue WIND_DIRECTION;
    /**
     * Varies the wind over time; 0 holds it steady.
     */
    public static final ForgeConfigSpec.DoubleValue GUSTINESS;
    /**
     * A switch with no amount; nothing in this class sets how far the blades are pushed.
     */
    public static final ForgeConfigSpec.BooleanValue ENTITY_INTERACTION;
    // Foliage animation: plants and leaves sway like the grass, from the same wind
    public static final ForgeConfigSpec.BooleanValue SWAY_PLANTS;
    /**
     * Separate from SWAY_PLANTS, so leaves can sway while small plants stand still, or the other
     * way round.
     */
    public static final ForgeConfigSpec.BooleanValue SWAY_LEAVES;
    /**
     * A multiplier on the default bend of plants, on top of the wind strength and speed.
     */
    public static final ForgeConfigSpec.DoubleValue PLANT_SWAY;
    /**
     * A multiplier on the default movement of leaves, from 0 to 8.
     */
    public static final ForgeConfigSpec.DoubleValue LEAF_SWAY;
    /**
     * Holds block ids only; unlike BLEND_BLOCKS, its description mentions no tags.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SWAY_BLACKLIST;
    // Bushy leaves
    public static final ForgeConfigSpec.BooleanValue BUSHY_LEAVES;
    /**
     * An IntValue from 1 to 8, so a leaf block that gets planes gets at least one near the camera.
     */
    public static final ForgeConfigSpec.IntValue LEAF_CARDS;
    /**
     * In blocks; above 1 a plane is larger than the block it grows from.
     */
    public static final ForgeConfigSpec.DoubleValue LEAF_CARD_SIZE;
    /**
     * In blocks, at most 0.6.
     */
    public static final ForgeConfigSpec.DoubleValue LEAF_CARD_OFFSET;
    /**
     * 0 keeps planes flat against the face.
     */
    public static final ForgeConfigSpec.DoubleValue LEAF_CARD_TILT;
    /**
     * Leaf planes use their own distances and do not follow FULL_DENSITY_DISTANCE or MAX_DISTANCE
     * of the grass.
     */
    public static final ForgeConfigSpec.DoubleValue LEAF_FULL_DISTANCE;
    /**
     * With the defaults the planes shrink away between 32 and 136 blocks.
     */
    public static final ForgeConfigSpec.DoubleValue LEAF_MAX_DISTANCE;
    // Shading
    public static final ForgeConfigSpec.DoubleValue BRIGHTNESS;
    /**
     * This and GRADIENT_TOP are brightness factors against the vanilla grass texture, applied at
     * the blade base and tip.
     */
    public static final ForgeConfigSpec.DoubleValue GRADIENT_BOTTOM;
    /**
     * Default 1.0 leaves the tip at texture brightness while the base, at 0.72, is darker.
     */
    public static final ForgeConfigSpec.DoubleValue GRADIENT_TOP;
    /**
     * An exponent-like curve where 1.0 is linear.
     */
    public static final ForgeConfigSpec.DoubleValue GRADIENT_CURVE;
    // Water: moving, and looking at the sky in it
    public static final ForgeConfigSpec.BooleanValue WATER_ENABLED;
    /**
     * In blocks of water the view can cross; see its define for the range.
     */
    public static final ForgeConfigSpec.DoubleValue WATER_VISIBILITY;
    /**
     * 0 shows what lies under the water without distortion.
     */
    public static final ForgeConfigSpec.DoubleValue WATER_REFRACTION;
    /**
     * Goes past 1 up to 2, beyond the physical water that 1 stands for.
     */
    public static final ForgeConfigSpec.DoubleValue WATER_REFLECTION;
    /**
     * A switch that adds everything on screen to the reflection, on top of the sky.
     */
    public static final ForgeConfigSpec.BooleanValue WATER_REFLECT_SCENE;
    /**
     * Ripple strength, where 0 leaves a flat mirror; separate from WATER_WAVE_HEIGHT, which moves
     * the surface up and down.
     */
    public static final ForgeConfigSpec.DoubleValue WATER_WAVES;
    /**
     * In blocks, at most 0.1.
     */
    public static final ForgeConfigSpec.DoubleValue WATER_WAVE_HEIGHT;
    /**
     * Foam along banks and in fast water, separate from WATER_SHORE_FOAM.
     */
    public static final ForgeConfigSpec.DoubleValue WATER_FOAM;
    // Foam where water meets a block: a soft veil, uneven across and along.
    public static final ForgeConfigSpec.DoubleValue WATER_SHORE_FOAM;
    // Blocks over which the biome tint of water is blended, at least; the vanilla Biome Blend
    // setting is used instead when it is larger.
    public static final ForgeConfigSpec.IntValue WATER_TINT_BLEND;
    // The lake bed is seen a little blurred, the more the deeper the water, which melts the dark
    // squares the light engine leaves there, one per block of depth, into soft slopes. In blocks;
    // 0 shows the bed sharp.
    public static final ForgeConfigSpec.DoubleValue WATER_SOFTEN;
    // How fast the current carries ripples and foam, in blocks per second on water that drops.
    // A level river runs at 70% of this.
    public static final ForgeConfigSpec.DoubleValue WATER_FLOW_SPEED;
    // Still water up to this many blocks above sea level flows towards the nearest ocean. Above
    // it, water flows only where it drops and otherwise stays still.
    public static final ForgeConfigSpec.IntValue RIVER_ALTITUDE;
    // Lava: the texture is left alone, spread over patches of eight blocks, bent at the corners
    // and warped so no two blocks look alike. The settings below dress it up Dungeons-style:
    // a calmer and softer surface, warmer light, a bolder look.
    public static final ForgeConfigSpec.BooleanValue LAVA_ENABLED;
    /**
     * Smoothing of the lava texture in space and time, between 0 and 1; 0 is the default and
     * leaves the texture as it is.
     */
    public static final ForgeConfigSpec.DoubleValue LAVA_CALM;
    /**
     * A speed factor against vanilla, from 0.05 up to 1, never faster than the game.
     */
    public static final ForgeConfigSpec.DoubleValue LAVA_SPEED;
    /**
     * In texture pixels, up to 6.
     */
    public static final ForgeConfigSpec.DoubleValue LAVA_WARP;
    /**
     * A blend factor between 0 and 1, with 0 keeping the colours of the game.
     */
    public static final ForgeConfigSpec.DoubleValue LAVA_STYLE;
    /**
     * In blocks, up to 1; it moves the corners of the faces, while LAVA_WARP bends the texture on
     * them.
     */
    public static final ForgeConfigSpec.DoubleValue LAVA_BEND;
    // Pixels of the lava texture melt into their neighbours instead of standing sharp, as in Dungeons.
    public static final ForgeConfigSpec.BooleanValue LAVA_SOFT;
    // Lava lights its surroundings warm: yellow next to it, orange and then red where its light
    // runs out. 0 keeps the light of the game. Not under a shader pack.
    public static final ForgeConfigSpec.DoubleValue LAVA_WARM_LIGHT;
    // Farther out than LAVA_GLOW_DISTANCE the lava surface turns from its texture into a smooth
    // glow. 0 keeps the texture at any distance. Not under a shader pack.
    public static final ForgeConfigSpec.DoubleValue LAVA_GLOW;
    // Distance at which the glow starts to take over. It is complete by two and a half times this.
    public static final ForgeConfigSpec.DoubleValue LAVA_GLOW_DISTANCE;
    // Natural ground blending
    public static final ForgeConfigSpec.BooleanValue BLEND_ENABLED;
    /**
     * In blocks, between 0.1 and 1.
     */
    public static final ForgeConfigSpec.DoubleValue BLEND_WIDTH;
    /**
     * In blocks, 16 to 256; beyond it ground is not blended.
     */
    public static final ForgeConfigSpec.DoubleValue BLEND_DISTANCE;
    /**
     * Works inversely: a higher value gives smaller patches.
     */
    public static final ForgeConfigSpec.DoubleValue BLEND_PATCH_SCALE;
    /**
     * 0 keeps patch edges clean, 1 scatters single pixels.
     */
    public static final ForgeConfigSpec.DoubleValue BLEND_SCATTER;
    /**
     * Entries are block ids or, with a leading #, block tags, mixed in one list.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BLEND_BLOCKS;
    // Blocks that lie in a thin layer, and spill over their edge onto bare ground beside them.
    public static final ForgeConfigSpec.DoubleValue SPILL_WIDTH;
    // Distance at which the rims are gone: they draw back gradually before it, for a rim draws
    // thinner than a pixel of the screen far off and would only flicker there.
    public static final ForgeConfigSpec.DoubleValue SPILL_DISTANCE;
    /**
     * Same format as BLEND_BLOCKS: ids, or tags with a leading #.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SPILL_BLOCKS;
    // Explosions in the style of Minecraft Dungeons, in place of the vanilla puff: a flash with
    // streaks, a fireball of puffs, a ring over the ground, sparks.
    public static final ForgeConfigSpec.BooleanValue EXPLOSIONS_ENABLED;
    // Size of the fireball relative to the power of the blast. At 1 the fireball of TNT is some
    // five blocks in radius.
    public static final ForgeConfigSpec.DoubleValue EXPLOSION_SCALE;
    // How many puffs and sparks an explosion has. Lower is cheaper.
    public static final ForgeConfigSpec.DoubleValue EXPLOSION_DENSITY;
    // Denoise
    public static final ForgeConfigSpec.BooleanValue DENOISE_ENABLED;
    /**
     * A strength between 0 and 1 used near the camera; DENOISE_FAR takes over with distance.
     */
    public static final ForgeConfigSpec.DoubleValue DENOISE_NEAR;
    /**
     * A strength between 0 and 1 used far from the camera.
     */
    public static final ForgeConfigSpec.DoubleValue DENOISE_FAR;
    /**
     * The distance where the strength begins to move from near to far; the far strength is reached
     * at three times this distance.
     */
    public static final ForgeConfigSpec.DoubleValue DENOISE_FAR_START;
    // How far around a spot the average is taken, in blocks. Bigger patches even out more of the
    // texture.
    public static final ForgeConfigSpec.DoubleValue DENOISE_RADIUS;
    // How alike two colours are before they are evened out: low keeps every vein and speck,
    // high gives a colour even where ore sits in stone.
    public static final ForgeConfigSpec.DoubleValue DENOISE_TOLERANCE;
    // Flowers and sugar cane take the green of the grass of the biome they stand in.
    public static final ForgeConfigSpec.DoubleValue PLANT_TINT;
    /**
     * A factor on the lightness of the recoloured green; below 1 it darkens.
     */
    public static final ForgeConfigSpec.DoubleValue PLANT_TINT_BRIGHTNESS;
    /**
     * In blocks; the recolouring fades out before this distance.
     */
    public static final ForgeConfigSpec.DoubleValue PLANT_TINT_DISTANCE;
    /**
     * Ids, or tags with a leading #, like the other block lists here.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> PLANT_TINT_BLOCKS;
    // Rain and snow, cheap: single drops and flakes, leaning with the wind
    public static final ForgeConfigSpec.BooleanValue WEATHER_ENABLED;
    /**
     * A multiplier on the number of rain drops; 0 hides them.
     */
    public static final ForgeConfigSpec.DoubleValue RAIN_AMOUNT;
    /**
     * A multiplier on the number of snowflakes, kept apart from the rain amount.
     */
    public static final ForgeConfigSpec.DoubleValue SNOW_AMOUNT;
    /**
     * 0 lets rain and snow fall straight down.
     */
    public static final ForgeConfigSpec.DoubleValue WEATHER_WIND;
    /**
     * Opacity of a drop or flake, never lower than 0.05.
     */
    public static final ForgeConfigSpec.DoubleValue WEATHER_OPACITY;
    /**
     * A size factor with 0.4 as its lowest value.
     */
    public static final ForgeConfigSpec.DoubleValue WEATHER_SIZE;
    // The End: the void glows violet, dense just above it and thinning out upwards.
    public static final ForgeConfigSpec.DoubleValue END_VOID_GLOW;
    /**
     * A brightness factor shared by the glow of the void and the motes.
     */
    public static final ForgeConfigSpec.DoubleValue END_VOID_BRIGHTNESS;
    // The height at and below which the mist is at its densest; END_VOID_HEIGHT blocks above it
    // the mist is down to a third.
    public static final ForgeConfigSpec.DoubleValue END_VOID_LEVEL;
    /**
     * Measured upward from END_VOID_LEVEL, not from y 0.
     */
    public static final ForgeConfigSpec.DoubleValue END_VOID_HEIGHT;
    /**
     * A count factor, where 0 leaves the sky without the violet lights.
     */
    public static final ForgeConfigSpec.DoubleValue END_STARS;
    /**
     * A count factor, where 0 turns the motes off.
     */
    public static final ForgeConfigSpec.DoubleValue END_MOTES;
    /**
     * A size factor for the motes, 0.3 to 3.
     */
    public static final ForgeConfigSpec.DoubleValue END_MOTE_SIZE;
    /**
     * Strength of the halo around each mote, where 0 removes it.
     */
    public static final ForgeConfigSpec.DoubleValue END_MOTE_GLOW;
    // Dimensions that get the void, by id (a resource location, domain:path).
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> END_DIMENSIONS;
    // The Nether: drifting smoke, glowing in the colour of the biome's fog.
    // Strength of the smoke: 0 turns it off.
    public static final ForgeConfigSpec.DoubleValue HAZE_STRENGTH;
    // How bright the smoke glows, as a multiple of the fog colour of the biome.
    public static final ForgeConfigSpec.DoubleValue HAZE_BRIGHTNESS;
    // The height at which the smoke is densest, ending quickly below it, and the distance above
    // it over which the smoke thins out to nothing.
    public static final ForgeConfigSpec.DoubleValue HAZE_ALTITUDE;
    /**
     * Measured upward from HAZE_ALTITUDE.
     */
    public static final ForgeConfigSpec.DoubleValue HAZE_HEIGHT;
    // Drift speed.
    public static final ForgeConfigSpec.DoubleValue HAZE_SPEED;
    // Steps per view ray through the smoke. More is smoother and costs more.
    public static final ForgeConfigSpec.IntValue HAZE_STEPS;
    // Dimensions that get the smoke, by id.
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> HAZE_DIMENSIONS;
    // Sky
    public static final ForgeConfigSpec.BooleanValue SOFT_CLOUDS;
    // No cloud where the sky is not open above.
    public static final ForgeConfigSpec.BooleanValue CLOUDS_AVOID_INTERIORS;
    // How opaque a cloud is close by; distant ones thin out.
    public static final ForgeConfigSpec.DoubleValue CLOUD_OPACITY;
    /**
     * In blocks, 2 to 32.
     */
    public static final ForgeConfigSpec.DoubleValue CLOUD_THICKNESS;
    // Shape of the clouds seen from below: 0 is fully rounded, 1 exact squares.
    public static final ForgeConfigSpec.DoubleValue CLOUD_BLOCKINESS;
    /**
     * An IntValue from 3 to 32: the number of slices a view ray takes through the cloud layer.
     */
    public static final ForgeConfigSpec.IntValue CLOUD_SLICES;
    /**
     * A switch; CLOUD_SHADOW_STRENGTH sets how dark the shadows are.
     */
    public static final ForgeConfigSpec.BooleanValue CLOUD_SHADOWS;
    /**
     * The share of daylight a cloud takes away, at most 0.8.
     */
    public static final ForgeConfigSpec.DoubleValue CLOUD_SHADOW_STRENGTH;
    /**
     * Extra lighting on faces turned towards the sun and away from it, 0 to 0.4.
     */
    public static final ForgeConfigSpec.DoubleValue SUN_DIRECTION;
    /**
     * Goes past 1 up to 1.5; 0 turns the colour of daylight off.
     */
    public static final ForgeConfigSpec.DoubleValue LIGHT_WARMTH;
    // Performance
    public static final ForgeConfigSpec.DoubleValue BUILD_BUDGET_MS;
    /**
     * A switch; PROFILER_LOG only adds to it.
     */
    public static final ForgeConfigSpec.BooleanValue PROFILER;
    /**
     * Has an effect only while PROFILER is on.
     */
    public static final ForgeConfigSpec.BooleanValue PROFILER_LOG;

    /**
     * Assigned last in the static block, after every define and pop. It is the object whose
     * isLoaded() the helper methods check.
     */
    public static final ForgeConfigSpec SPEC;

    static {
        // push adds a path segment, so every key defined before the matching pop is stored under
        // the general section of the file. The same short key can then appear in another section
        // without clashing.
        BUILDER.push("general");
        // define with a boolean default returns a BooleanValue. Here a fresh file starts with
        // blades on.
        ENABLED = BUILDER
                .comment("Render grass blades.")
                .define("enabled", true);
        // Defaults to true, so a fresh file hides a chunk until it is prepared.
        HIDE_UNREADY_CHUNKS = BUILDER
                .comment("Keep a chunk out of sight until this mod has prepared it, so vanilla water, " +
                        "lava and ground are never seen turning into those of the mod while many " +
                        "chunks load. The sky shows in its place for that moment. Not under a " +
                        "shader pack or with Fabulous graphics.")
                .define("hideUnreadyChunks", true);
        // Only enabled() and this flag get guarded helper methods at the bottom of the class.
        GRASS_PLANTS_AS_BLADES = BUILDER
                .comment("Replace vanilla short grass and tall grass with generated blades. When disabled " +
                        "their vanilla models are kept.")
                .define("grassPlantsAsBlades", true);
        // defineListAllowEmpty treats an empty list as valid, so a user may clear it. The lambda
        // is the element validator: any element that is not a String fails validation. The default
        // comes from List.of and cannot be modified.
        GRASS_GROUNDS = BUILDER
                .comment("Blocks whose top grows a field of blades, by id. The blades take the colours " +
                        "of the top texture of the block. Ids of mods that are not installed are skipped.")
                .defineListAllowEmpty("grassGrounds", List.of("minecraft:grass_block", "goety:red_moss_dirt"),
                        o -> o instanceof String);
        // As with the ground list, the default pairs a vanilla id with an id from another mod; the
        // validator checks only the element type, not that the id exists.
        GRASS_PLANTS = BUILDER
                .comment("One-block grass plants that become a tuft of blades, by id. Their block models " +
                        "are hidden while grassPlantsAsBlades is on; a change here shows after a resource " +
                        "reload (F3+T).")
                .defineListAllowEmpty("grassPlants", List.of("minecraft:grass", "goety:sienna_grass"),
                        o -> o instanceof String);
        // Same validation as the two lists above: Strings only, with an empty list allowed.
        TALL_GRASS_PLANTS = BUILDER
                .comment("Two-block grass plants that become a tall tuft of blades, by id. As above.")
                .defineListAllowEmpty("tallGrassPlants", List.of("minecraft:tall_grass", "goety:tall_sienna_grass"),
                        o -> o instanceof String);
        // Defaults to true, so blades, grass sides and bushy leaves keep being drawn when a shader
        // pack is in use.
        GRASS_WITH_SHADER_PACKS = BUILDER
                .comment("Keep drawing grass blades, grass sides and bushy leaves while an Iris shader " +
                        "pack is in use. They are drawn by the pack's own terrain program, so the pack " +
                        "lights and shades them like its terrain.")
                .define("grassWithShaderPacks", true);
        // Defaults to true; when off, the pack draws the water.
        WATER_WITH_SHADER_PACKS = BUILDER
                .comment("Keep drawing the water of this mod while an Iris shader pack is in use, over " +
                        "the water of the pack. It takes its brightness, its sky and its fog from the " +
                        "picture the pack has drawn. When off, the pack draws the water.")
                .define("waterWithShaderPacks", true);
        // defineInRange with int bounds returns an IntValue. Forge treats a stored value outside 0
        // to 128 as invalid and replaces it with the default of 48 when it loads the file.
        GRASS_SHADOW_DISTANCE = BUILDER
                .comment("With a shader pack that casts shadows: grass blades and bushy leaves within " +
                        "this distance (blocks) cast shadows too. They are drawn a second time for that, " +
                        "so a shorter distance is lighter on the graphics card. 0 turns their shadows off.")
                .defineInRange("grassShadowDistance", 48, 0, 128);
        // Each pop must match a push; without it the next push would nest the blades section
        // inside general.
        BUILDER.pop();

        BUILDER.push("blades");
        // From 4 to 128, default 64, at full density. The distance section then reduces the count,
        // so 64 is the most a block shows.
        BLADES_PER_BLOCK = BUILDER
                .comment("Blades on each grass block at full density (close to the camera).")
                .defineInRange("bladesPerBlock", 64, 4, 128);
        // Double arguments give a DoubleValue. The default 0.4 blocks is 6.4 texture pixels, since
        // a block is 16 pixels.
        BLADE_HEIGHT = BUILDER
                .comment("Grass length: how long the blades of plain grass are, on average, in blocks.")
                .defineInRange("bladeHeight", 0.4, 0.1, 1.5);
        // At 1/16 block per pixel the default 1.0 is a blade 0.0625 blocks wide, and the highest
        // value 4.0 is a quarter block.
        BLADE_WIDTH_PIXELS = BUILDER
                .comment("Blade width in texture pixels (1 pixel = 1/16 block).")
                .defineInRange("bladeWidthPixels", 1.0, 0.5, 4.0);
        // Ranges from 0 to 3, so variation can go past the default 0.6 to five times as much.
        HEIGHT_VARIATION = BUILDER
                .comment("How much blade height varies between patches and blades. 0 makes every blade the same height.")
                .defineInRange("heightVariation", 0.6, 0.0, 3.0);
        // Default 0.75 sits between a pixel-by-pixel blade and a flat average colour.
        COLOR_NOISE = BUILDER
                .comment("How much the blades vary in colour: 1 gives every pixel of a blade its own " +
                        "pixel of the ground texture, 0 gives all blades the average colour of the " +
                        "texture, for a calm, even lawn. Under a shader pack only the difference " +
                        "from blade to blade follows this.")
                .defineInRange("colorNoise", 0.75, 0.0, 1.0);
        // Default 0.5, halfway between an even field and patches cropped almost to the ground.
        PATCHINESS = BUILDER
                .comment("How short plain grass (grass blocks without a grass plant) gets in poor " +
                        "patches. 0 is an even field; 1 crops some patches almost to the ground. The " +
                        "blade count stays the same everywhere, and the tallest patches never exceed " +
                        "the blade height above.")
                .defineInRange("patchiness", 0.5, 0.0, 1.0);
        // From 0.3 to 2.0 blocks.
        SHORT_GRASS_HEIGHT = BUILDER
                .comment("Height in blocks that the tallest blades reach where a short grass plant stands.")
                .defineInRange("shortGrassHeight", 1.2, 0.3, 2.0);
        // From 0.5 to 3.0 blocks, above the 2.0 limit of the short plants.
        TALL_GRASS_HEIGHT = BUILDER
                .comment("Height in blocks that the tallest blades reach where a tall grass plant stands.")
                .defineInRange("tallGrassHeight", 2.4, 0.5, 3.0);
        // Defaults to true: a lower grass neighbour gets the top texture on the side facing it.
        CONNECTED_SIDES = BUILDER
                .comment("Cover the side of a grass block with the grass top texture when the next grass block " +
                        "in that direction is one step lower, so the grass reads as one continuous layer down the step.")
                .define("connectedSides", true);
        // Capped at 0.9, so at least a tenth of the pixels on such a side stay covered.
        SIDE_DIRT = BUILDER
                .comment("Share of pixels on those sides left uncovered, so some dirt shows through. " +
                        "0 covers the side completely.")
                .defineInRange("sideDirt", 0.2, 0.0, 0.9);
        BUILDER.pop();

        // All shape amounts and the biome rules below are stored under the shapes section.
        BUILDER.push("shapes");
        // The default 2.0 is twice the biome mix that 1 stands for; the range goes up to 8.
        SHAPE_VARIETY = BUILDER
                .comment("How much of the grass grows in a shape other than the straight blade. " +
                        "0 is straight blades only; 1 is the mix each biome is meant to have; " +
                        "higher crowds the field with shapes.")
                .defineInRange("shapeVariety", 2.0, 0.0, 8.0);
        // Between 0 and 1, default 0.6.
        SHAPE_CLUMPING = BUILDER
                .comment("How much blades of the same shape grow together. 0 mixes the shapes blade by " +
                        "blade; 1 gives patches of one or two shapes each.")
                .defineInRange("shapeClumping", 0.6, 0.0, 1.0);
        // The range goes past 1 to 1.5, beyond the default 0.9.
        SHAPE_CONTRAST = BUILDER
                .comment("How much the colour of a shaped blade differs from the turf around it: grain " +
                        "is straw yellow, curls are fresh green, fronds and tufts are dark. 0 keeps " +
                        "every blade in the colours of the ground.")
                .defineInRange("shapeContrast", 0.9, 0.0, 1.5);
        // From 0 to 2, default 1.0.
        SHAPE_RISE = BUILDER
                .comment("How far shaped blades stand above the turf. 0 keeps them as short as the " +
                        "blades around them, where they are hard to tell apart.")
                .defineInRange("shapeRise", 1.0, 0.0, 2.0);
        // The key is wavyAmount, not the field name; the keys in the file follow these strings.
        // The seven per-shape amounts from here to broadAmount share the range 0 to 4 and the
        // default 1.0.
        SHAPE_WAVY = BUILDER
                .comment("Amount of wavy blades, relative to what the biome calls for.")
                .defineInRange("wavyAmount", 1.0, 0.0, 4.0);
        // Stored under the key curlAmount in the shapes section.
        SHAPE_CURL = BUILDER
                .comment("Amount of blades with a curled tip, relative to what the biome calls for.")
                .defineInRange("curlAmount", 1.0, 0.0, 4.0);
        // Stored under the key wheatAmount.
        SHAPE_WHEAT = BUILDER
                .comment("Amount of wild grain spikes, relative to what the biome calls for.")
                .defineInRange("wheatAmount", 1.0, 0.0, 4.0);
        // Stored under the key bushyAmount.
        SHAPE_BUSHY = BUILDER
                .comment("Amount of bushy tufts, several leaves fanning out of one root, relative to what the biome calls for.")
                .defineInRange("bushyAmount", 1.0, 0.0, 4.0);
        // Stored under the key frondAmount.
        SHAPE_FROND = BUILDER
                .comment("Amount of fern-like fronds, relative to what the biome calls for.")
                .defineInRange("frondAmount", 1.0, 0.0, 4.0);
        // Defined here although its field is declared first among the shapes, so cloverAmount
        // follows frondAmount in the file.
        SHAPE_CLOVER = BUILDER
                .comment("Amount of clover among the grass, relative to what the biome calls for: " +
                        "three leaflets on a short stem, now and then four.")
                .defineInRange("cloverAmount", 1.0, 0.0, 4.0);
        // Stored under the key broadAmount, the last of the per-shape amounts.
        SHAPE_BROAD = BUILDER
                .comment("Amount of broad, ragged tufts of thick leaves, relative to what the biome calls for. " +
                        "Jungles grow the most.")
                .defineInRange("broadAmount", 1.0, 0.0, 4.0);
        // Each entry is id=palette or #tag=palette, and the first match wins, so order matters. A
        // biome that matches an earlier single id and a later tag takes the earlier rule:
        // minecraft:meadow and minecraft:cherry_grove, listed before #minecraft:is_mountain, get
        // meadow even if they also carry that tag. The validator checks only that each element is
        // a String; a malformed rule is still accepted by the config.
        BIOME_SHAPES = BUILDER
                .comment("Which mix of shapes each biome grows, as <biome id>=<palette> or " +
                        "#<biome tag>=<palette>. The first rule that matches a biome wins; biomes " +
                        "no rule matches grow 'mixed'. Palettes: mixed (a little of everything), " +
                        "plain (straight blades only), meadow (wavy blades, grain and clover), dry " +
                        "(tall, mostly grain), woodland (fronds, curls and clover), taiga (fronds), " +
                        "jungle (tall, broad ragged tufts, curls), marsh (wavy, curls), alpine " +
                        "(short, mostly straight).")
                .defineListAllowEmpty("biomeShapes", List.of(
                        "minecraft:swamp=marsh", "minecraft:mangrove_swamp=marsh",
                        "#minecraft:is_river=marsh",
                        "#minecraft:is_beach=dry", "#minecraft:is_savanna=dry",
                        "#minecraft:is_badlands=dry", "minecraft:desert=dry",
                        "#minecraft:is_jungle=jungle", "#minecraft:is_taiga=taiga",
                        "minecraft:plains=meadow", "minecraft:sunflower_plains=meadow",
                        "minecraft:meadow=meadow", "minecraft:cherry_grove=meadow",
                        "minecraft:snowy_plains=alpine",
                        "#minecraft:is_mountain=alpine", "#minecraft:is_hill=alpine",
                        "#minecraft:is_forest=woodland"),
                        o -> o instanceof String);
        // Closes shapes; the distance settings that follow live in their own section.
        BUILDER.pop();

        // The blade-count settings of this section work on the count set by bladesPerBlock.
        BUILDER.push("distance");
        // From 4 to 128 blocks, default 16.
        FULL_DENSITY_DISTANCE = BUILDER
                .comment("Within this distance (blocks) every blade is drawn. Beyond it the blade count falls off continuously.")
                .defineInRange("fullDensityDistance", 16.0, 4.0, 128.0);
        // With the defaults of 16 and 1.6, at 32 blocks the count is 0.5^1.6, about 0.33, so some
        // 21 of 64 blades; at 64 blocks it is 0.25^1.6, about 0.11, some 7 blades.
        DENSITY_FALLOFF = BUILDER
                .comment("How fast the blade count drops with distance: " +
                        "count = (fullDensityDistance / distance) ^ falloff. " +
                        "2.0 keeps the number of blades per screen pixel roughly constant; " +
                        "lower values keep more grass far away.")
                .defineInRange("densityFalloff", 1.6, 0.5, 4.0);
        // From 32 to 1024 blocks, default 256, and capped by the render distance as the text says.
        MAX_DISTANCE = BUILDER
                .comment("Distance (blocks) at which grass reaches zero. Capped by the render distance.")
                .defineInRange("maxDistance", 256, 32, 1024);
        // With the defaults the final fade starts at 0.8 × 256 = 204.8 blocks and reaches zero at
        // 256.
        FADE_START = BUILDER
                .comment("Fraction of maxDistance where the final fade to zero starts.")
                .defineInRange("fadeStart", 0.8, 0.1, 0.99);
        // Default 3.0: the farthest blades may be three times as wide as near ones.
        FAR_WIDENING = BUILDER
                .comment("Far blades get wider to cover the blades that were removed. This is the maximum width multiplier.")
                .defineInRange("farWidening", 3.0, 1.0, 8.0);
        BUILDER.pop();

        // The short keys strength and speed are stored under wind, so they do not clash with keys
        // of the same name elsewhere.
        BUILDER.push("wind");
        // Between 0 and 1.5, default 0.4.
        WIND_STRENGTH = BUILDER
                .comment("How far the wind bends the blades. 0 is completely calm.")
                .defineInRange("strength", 0.4, 0.0, 1.5);
        // From 0 to 5, default 0.7.
        WIND_SPEED = BUILDER
                .comment("How fast gusts travel across the field.")
                .defineInRange("speed", 0.7, 0.0, 5.0);
        // Both 0 and 360 are allowed and point the same way, along +X. The default 45 points
        // halfway between +X and +Z.
        WIND_DIRECTION = BUILDER
                .comment("Wind direction in degrees (0 = +X, 90 = +Z).")
                .defineInRange("directionDegrees", 45.0, 0.0, 360.0);
        // From 0 to 2, default 0.5.
        GUSTINESS = BUILDER
                .comment("How much the wind varies over time. 0 is a steady wind; higher values " +
                        "bring stronger occasional gusts that cross the field as visible fronts.")
                .defineInRange("gustiness", 0.5, 0.0, 2.0);
        // Defaults to true.
        ENTITY_INTERACTION = BUILDER
                .comment("Nearby entities push the blades aside.")
                .define("entityInteraction", true);
        BUILDER.pop();

        // The foliage section holds the sway settings of plants and leaves, separate from the wind
        // section whose strength and speed they share.
        BUILDER.push("foliage");
        // Defaults to true.
        SWAY_PLANTS = BUILDER
                .comment("Flowers, ferns, saplings, crops and other small plants sway in the wind.")
                .define("swayPlants", true);
        // Defaults to true; the text notes that Fast graphics draws leaves as solid blocks.
        SWAY_LEAVES = BUILDER
                .comment("Leaves and vines sway in the wind. Needs Fancy or Fabulous graphics: " +
                        "Fast graphics draws leaves as solid blocks.")
                .define("swayLeaves", true);
        // From 0 to 8, default 1.0.
        PLANT_SWAY = BUILDER
                .comment("How far plants bend, relative to the default. The wind strength and speed above apply too.")
                .defineInRange("plantSway", 1.0, 0.0, 8.0);
        // From 0 to 8, default 1.0.
        LEAF_SWAY = BUILDER
                .comment("How far leaves move, relative to the default.")
                .defineInRange("leafSway", 1.0, 0.0, 8.0);
        // The default excludes the two vanilla mushrooms. An empty list is allowed, and then no
        // block is excluded.
        SWAY_BLACKLIST = BUILDER
                .comment("Block ids that never sway.")
                .defineListAllowEmpty("swayBlacklist", List.of("minecraft:brown_mushroom", "minecraft:red_mushroom"),
                        o -> o instanceof String);
        BUILDER.pop();

        // The keys of this section, cardsPerBlock and the rest, do not repeat the field names.
        BUILDER.push("leaves");
        // Defaults to true.
        BUSHY_LEAVES = BUILDER
                .comment("Add randomised leaf planes that extrude from tree canopies, for a bushy silhouette.")
                .define("bushyLeaves", true);
        // From 1 to 8, default 5.
        LEAF_CARDS = BUILDER
                .comment("Extra leaf planes per exposed leaf block, close to the camera. " +
                        "They are shared out over the open faces of the block.")
                .defineInRange("cardsPerBlock", 5, 1, 8);
        // Default 1.15, so a plane reaches 0.15 blocks past the size of its block.
        LEAF_CARD_SIZE = BUILDER
                .comment("Size of a leaf plane in blocks. Above 1 its ragged edge reaches past the block.")
                .defineInRange("cardSize", 1.15, 0.5, 2.0);
        // From 0 to 0.6 blocks, default 0.1.
        LEAF_CARD_OFFSET = BUILDER
                .comment("Furthest a plane is pushed out of its block face, in blocks.")
                .defineInRange("cardOffset", 0.1, 0.0, 0.6);
        // From 0 to 0.6, default 0.3.
        LEAF_CARD_TILT = BUILDER
                .comment("How far a plane may lean away from its block face. 0 keeps every plane " +
                        "parallel to the face, which is the calmest look; higher values are wilder.")
                .defineInRange("cardTilt", 0.3, 0.0, 0.6);
        // From 4 to 128 blocks, default 32.
        LEAF_FULL_DISTANCE = BUILDER
                .comment("Within this distance (blocks) every leaf plane is drawn.")
                .defineInRange("leafFullDistance", 32.0, 4.0, 128.0);
        // From 16 to 512 blocks. With the defaults the planes shrink over the 104 blocks from 32
        // to 136.
        LEAF_MAX_DISTANCE = BUILDER
                .comment("Distance (blocks) at which the last leaf plane has shrunk back into its block.")
                .defineInRange("leafMaxDistance", 136.0, 16.0, 512.0);
        BUILDER.pop();

        // The section is named color, so these keys are stored under color.
        BUILDER.push("color");
        // From 0.2 to 2.0, default 1.0.
        BRIGHTNESS = BUILDER
                .comment("Brightness multiplier of the blade colour. At 1.0 the blades use the colours of the vanilla grass texture.")
                .defineInRange("brightness", 1.0, 0.2, 2.0);
        // Default 0.72, so the base of a blade is about 28% darker than the texture.
        GRADIENT_BOTTOM = BUILDER
                .comment("Brightness at the base of a blade, relative to the vanilla grass texture.")
                .defineInRange("gradientBottom", 0.72, 0.0, 2.0);
        // Default 1.0, so the tip keeps the brightness of the texture.
        GRADIENT_TOP = BUILDER
                .comment("Brightness at the tip of a blade, relative to the vanilla grass texture.")
                .defineInRange("gradientTop", 1.0, 0.0, 2.0);
        // From 0.2 to 4.0; the default 1.3 is not linear.
        GRADIENT_CURVE = BUILDER
                .comment("Curve of the base-to-tip gradient. 1.0 is linear.")
                .defineInRange("gradientCurve", 1.3, 0.2, 4.0);
        BUILDER.pop();

        // All water settings are stored under the water section.
        BUILDER.push("water");
        // Defaults to true; when off, water is vanilla.
        WATER_ENABLED = BUILDER
                .comment("Water reflects, bends and dims what is under it, and moves. " +
                        "When off, water is vanilla.")
                .define("waterEnabled", true);
        // From 0.5 to 32 blocks, default 12.
        WATER_VISIBILITY = BUILDER
                .comment("Water transparency: blocks of water the view can cross before what lies " +
                        "behind is practically gone. Low is murky, high is crystal clear.")
                .defineInRange("visibilityDepth", 12.0, 0.5, 32.0);
        // From 0 to 4, default 1.2.
        WATER_REFRACTION = BUILDER
                .comment("How much the waves bend the picture of what is under water. 0 shows it undistorted.")
                .defineInRange("refraction", 1.2, 0.0, 4.0);
        // From 0 to 2, default 1.1, a little above the physical water that 1 stands for.
        WATER_REFLECTION = BUILDER
                .comment("How reflective the surface is. 1 is physical water: almost none looking " +
                        "straight down, a mirror at a grazing angle.")
                .defineInRange("reflection", 1.1, 0.0, 2.0);
        // Defaults to true; the text names it the costliest water setting.
        WATER_REFLECT_SCENE = BUILDER
                .comment("Reflect terrain, trees and everything else on screen, not just the sky. " +
                        "Costs the most of all water settings.")
                .define("reflectScene", true);
        // From 0 to 4, default 0.75.
        WATER_WAVES = BUILDER
                .comment("Strength of the ripples on the surface. 0 is a flat mirror.")
                .defineInRange("waves", 0.75, 0.0, 4.0);
        // Default 0.03 blocks is under half of a texture pixel, which is 1/16 = 0.0625 blocks.
        WATER_WAVE_HEIGHT = BUILDER
                .comment("How far the surface of still water rises and falls with the swell, in blocks.")
                .defineInRange("waveHeight", 0.03, 0.0, 0.1);
        // From 0 to 1, default 0.75.
        WATER_FOAM = BUILDER
                .comment("Amount of foam along banks and in fast water. 0 turns it off.")
                .defineInRange("foam", 0.75, 0.0, 1.0);
        // From 0 to 1.5, default 0.75; above 1 the foam gets denser.
        WATER_SHORE_FOAM = BUILDER
                .comment("Foam where water meets a block: a see-through veil of white along the " +
                        "edge, uneven from pixel to pixel and from one stretch of bank to the next, " +
                        "that swells and shrinks, with flecks drifting beside it. 0 turns it off; " +
                        "above 1 it gets denser.")
                .defineInRange("shoreFoam", 0.75, 0.0, 1.5);
        // The larger of this and the game's Biome Blend is used, so with 5 here and a Biome Blend
        // of 7 the colour blends over 7 blocks. 0 leaves the game setting alone.
        WATER_TINT_BLEND = BUILDER
                .comment("Blocks over which the colour of the water is blended across biomes, at " +
                        "least; the Biome Blend setting of the game is used when it is larger. " +
                        "With no blending the colour changes from one block to the next along a " +
                        "biome border and shows as dark squares on the water.")
                .defineInRange("waterTintBlend", 5, 0, 8);
        // Off by default at 0. At 1.5 the bed under three or more blocks of water is blurred 1.5
        // blocks wide.
        WATER_SOFTEN = BUILDER
                .comment("What lies under water is seen a little blurred, more so the deeper it " +
                        "is: this many blocks wide under three blocks of water or more. It melts " +
                        "the dark squares the light of the game leaves on a lake bed, one per " +
                        "block of depth, into soft slopes. 0 shows the bed sharp.")
                .defineInRange("waterSoften", 0.0, 0.0, 3.0);
        // With the default 2.2 blocks per second on falling water, a level river moves at 0.7 ×
        // 2.2 = 1.54.
        WATER_FLOW_SPEED = BUILDER
                .comment("How fast the current carries ripples and foam, in blocks per second on " +
                        "sloped and falling water. A level river runs at 70% of this.")
                .defineInRange("flowSpeed", 2.2, 0.0, 6.0);
        // With the default 3, still water up to three blocks above sea level flows towards the
        // nearest ocean; water any higher flows only where it drops.
        RIVER_ALTITUDE = BUILDER
                .comment("Still water up to this many blocks above sea level flows towards the " +
                        "nearest ocean. Higher water ignores the ocean and flows to wherever it " +
                        "drops; with no drop it stays still, like a lake.")
                .defineInRange("riverAltitude", 3, 0, 64);
        BUILDER.pop();

        // Every lava setting is stored under the lava section.
        BUILDER.push("lava");
        // Defaults to true; when off, lava is vanilla.
        LAVA_ENABLED = BUILDER
                .comment("Draw lava with the pass of this mod: the real lava texture, spread over patches " +
                        "of eight blocks and bent so the block grid does not show. The texture itself is " +
                        "left as it is unless the settings below change it. When off, lava is vanilla.")
                .define("lavaEnabled", true);
        // Default 0, which keeps every pixel and frame of the texture.
        LAVA_CALM = BUILDER
                .comment("How much the lava texture is smoothed in space and time: 0 keeps every pixel and every " +
                        "frame of it, 1 blurs it into broad, slowly changing patches.")
                .defineInRange("lavaCalm", 0.0, 0.0, 1.0);
        // The range stops at 1, so lava never animates faster than the game; the lowest value is
        // 0.05.
        LAVA_SPEED = BUILDER
                .comment("Speed of the lava animation relative to vanilla: 1 is the speed of the game, 0.3 a slow simmer.")
                .defineInRange("lavaSpeed", 1.0, 0.05, 1.0);
        // From 0 to 6 texture pixels, default 3.
        LAVA_WARP = BUILDER
                .comment("How much the texture is bent, in pixels, so no two blocks look the same. 0 shows the plain tiles.")
                .defineInRange("lavaWarp", 3.0, 0.0, 6.0);
        // Default 0, so the colours stay as they are unless raised.
        LAVA_STYLE = BUILDER
                .comment("How far the look goes towards Minecraft Dungeons: darker crust, brighter glowing veins, " +
                        "a slow pulse. 0 keeps the colours as they are.")
                .defineInRange("lavaStyle", 0.0, 0.0, 1.0);
        // From 0 to 1 block, default 0.6.
        LAVA_BEND = BUILDER
                .comment("How far the corners of the lava faces are pushed around, in blocks, so the patches " +
                        "of texture do not line up over a lake either.")
                .defineInRange("lavaBend", 0.6, 0.0, 1.0);
        // Defaults to false, keeping the pixel look.
        LAVA_SOFT = BUILDER
                .comment("Melt the pixels of the lava into each other, as in Minecraft Dungeons. " +
                        "Off keeps the pixel look of the game.")
                .define("lavaSoft", false);
        // From 0 to 1, default 0.75.
        LAVA_WARM_LIGHT = BUILDER
                .comment("Lava lights its surroundings warm: yellow next to it, turning orange and then " +
                        "red where its light runs out. 0 leaves the light of the game. Not under a shader pack.")
                .defineInRange("lavaWarmLight", 0.75, 0.0, 1.0);
        // From 0 to 1, default 0.9.
        LAVA_GLOW = BUILDER
                .comment("Seen from a distance, lava turns from its texture into a smooth glow, as in " +
                        "Minecraft Dungeons: white-yellow in the open, orange, red along the shore. 0 " +
                        "keeps the texture at any distance. Not under a shader pack.")
                .defineInRange("lavaGlow", 0.9, 0.0, 1.0);
        // With the default 14 the glow starts at 14 blocks and is complete at 2.5 × 14 = 35
        // blocks.
        LAVA_GLOW_DISTANCE = BUILDER
                .comment("Distance at which the glow starts to take over; it is complete at two and a half times that.")
                .defineInRange("lavaGlowDistance", 14.0, 2.0, 96.0);
        BUILDER.pop();

        // Both the blending and the spilling settings are stored under blend.
        BUILDER.push("blend");
        // Defaults to true.
        BLEND_ENABLED = BUILDER
                .comment("Natural ground runs into the ground next to it: where grass meets dirt, " +
                        "one stone another, netherrack soul sand, the blocks on either side of the edge " +
                        "show patches of each other. Not under a shader pack.")
                .define("blendEnabled", true);
        // From 0.1 to 1 block, default 0.6.
        BLEND_WIDTH = BUILDER
                .comment("How far into a block the patches of its neighbour reach, in blocks.")
                .defineInRange("blendWidth", 0.6, 0.1, 1.0);
        // From 16 to 256 blocks, default 136.
        BLEND_DISTANCE = BUILDER
                .comment("Distance up to which ground is blended.")
                .defineInRange("blendDistance", 136.0, 16.0, 256.0);
        // Higher gives smaller patches; the default 6 gives patches some ten texture pixels
        // across.
        BLEND_PATCH_SCALE = BUILDER
                .comment("Size of the patches: higher is smaller. 6 gives patches some ten texture pixels across.")
                .defineInRange("blendPatchScale", 6.0, 1.0, 16.0);
        // From 0 to 1, default 0.35.
        BLEND_SCATTER = BUILDER
                .comment("How much single pixels stray from the patches: 0 is clean-edged patches, " +
                        "1 is a sprinkle of single pixels.")
                .defineInRange("blendScatter", 0.35, 0.0, 1.0);
        // Entries starting with # are block tags, the others block ids, in one list; the validator
        // checks only that each is a String. The default mixes vanilla tags and ids with one id
        // from another mod.
        BLEND_BLOCKS = BUILDER
                .comment("Blocks that count as natural ground and blend with each other, as block " +
                        "ids or block tags (with a leading #). Built blocks (bricks, planks, " +
                        "pillars) are left out so they keep clean edges.")
                .defineListAllowEmpty("blendBlocks", List.of(
                        "#minecraft:dirt", "#minecraft:sand", "#minecraft:base_stone_overworld",
                        "#minecraft:base_stone_nether", "#minecraft:nylium", "#minecraft:terracotta",
                        "minecraft:grass_block", "minecraft:gravel", "minecraft:clay",
                        "minecraft:snow_block", "minecraft:powder_snow", "minecraft:packed_ice",
                        "minecraft:sandstone", "minecraft:red_sandstone", "minecraft:calcite",
                        "minecraft:dripstone_block", "minecraft:smooth_basalt", "minecraft:cobblestone",
                        "minecraft:mossy_cobblestone", "minecraft:obsidian", "minecraft:crying_obsidian",
                        "minecraft:soul_sand", "minecraft:soul_soil", "minecraft:magma_block",
                        "minecraft:end_stone", "minecraft:mud", "minecraft:moss_block",
                        "goety:red_moss_dirt"),
                        o -> o instanceof String);
        // From 0 to 8 texture pixels. The default 4 is a quarter block, since a pixel is 1/16
        // block.
        SPILL_WIDTH = BUILDER
                .comment("Snow and other blocks that lie on the ground in a thin layer grow over their " +
                        "edge onto the ground beside them, at their own height, by up to this many " +
                        "texture pixels, so their rim is ragged and not the straight side of a block. " +
                        "Only where the ground beside them is solid and bare. 0 turns it off.")
                .defineInRange("spillWidth", 4.0, 0.0, 8.0);
        // From 8 to 96 blocks, default 24.
        SPILL_DISTANCE = BUILDER
                .comment("Distance at which the rims of snow layers are gone. They draw back gradually " +
                        "before it: far away a rim is thinner than a pixel of the screen and would only " +
                        "flicker.")
                .defineInRange("spillDistance", 24.0, 8.0, 96.0);
        // Same id-or-tag format as blendBlocks; the default holds two vanilla blocks.
        SPILL_BLOCKS = BUILDER
                .comment("Blocks that lie in a layer and spill over their edge, as block ids or block " +
                        "tags (with a leading #).")
                .defineListAllowEmpty("spillBlocks", List.of("minecraft:snow", "minecraft:moss_carpet"),
                        o -> o instanceof String);
        BUILDER.pop();

        // The explosion settings are stored under explosions.
        BUILDER.push("explosions");
        // Defaults to true.
        EXPLOSIONS_ENABLED = BUILDER
                .comment("Explosions in the manner of Minecraft Dungeons in place of the vanilla puff: " +
                        "a flash with streaks, a fireball of chunky puffs that turns from white through " +
                        "orange to smoke, a ring over the ground, sparks. Not under a shader pack.")
                .define("explosionsEnabled", true);
        // From 0.25 to 3, default 1.0.
        EXPLOSION_SCALE = BUILDER
                .comment("Size of the fireball relative to the power of the explosion. At 1 the " +
                        "fireball of TNT is some five blocks in radius.")
                .defineInRange("explosionScale", 1.0, 0.25, 3.0);
        // From 0.25 to 2.5, default 1.0.
        EXPLOSION_DENSITY = BUILDER
                .comment("How many puffs and sparks an explosion has. Lower is cheaper.")
                .defineInRange("explosionDensity", 1.0, 0.25, 2.5);
        BUILDER.pop();

        // The key names of this section begin with plantTint, matching its name.
        BUILDER.push("plantTint");
        // From 0 to 1, default 1.0, the full strength.
        PLANT_TINT = BUILDER
                .comment("The green of flowers and sugar cane takes the green of the grass of the biome " +
                        "they stand in, so stems and canes do not stand out against the blades around " +
                        "them. Petals and whatever else is not green stay as they are. 0 leaves the " +
                        "plants as the game draws them. Not under a shader pack.")
                .defineInRange("plantTintStrength", 1.0, 0.0, 1.0);
        // Default 0.85 makes the recoloured green 15% darker than it was; the range reaches 1.2.
        PLANT_TINT_BRIGHTNESS = BUILDER
                .comment("How light the recoloured green is, relative to what it was: below 1 it is darkened " +
                        "towards the grass, which sugar cane above all needs.")
                .defineInRange("plantTintBrightness", 0.85, 0.4, 1.2);
        // From 16 to 256 blocks, default 128.
        PLANT_TINT_DISTANCE = BUILDER
                .comment("Distance up to which the plants are recoloured, in blocks. It fades out before that.")
                .defineInRange("plantTintDistance", 128.0, 16.0, 256.0);
        // The default names two vanilla flower tags and one block id.
        PLANT_TINT_BLOCKS = BUILDER
                .comment("Plants whose green follows the biome, as block ids or block tags (with a leading #).")
                .defineListAllowEmpty("plantTintBlocks",
                        List.of("#minecraft:small_flowers", "#minecraft:tall_flowers", "minecraft:sugar_cane"),
                        o -> o instanceof String);
        BUILDER.pop();

        // The denoise settings are stored under denoise.
        BUILDER.push("denoise");
        // Defaults to true.
        DENOISE_ENABLED = BUILDER
                .comment("Calmer block textures, without new textures: every pixel of the terrain is " +
                        "pulled towards the average colour of the like-coloured surface around it. Blocks " +
                        "of one kind side by side even out; edges between kinds of block stay sharp. " +
                        "Not under a shader pack.")
                .define("denoiseEnabled", true);
        // Default 0.3, a light calming near the camera.
        DENOISE_NEAR = BUILDER
                .comment("How much the textures of blocks nearby are calmed: 0 leaves them as they " +
                        "are, 1 makes a surface of like blocks one even colour.")
                .defineInRange("denoiseNear", 0.3, 0.0, 1.0);
        // Default 1.0, the full calming far away.
        DENOISE_FAR = BUILDER
                .comment("How much the textures of distant blocks are calmed.")
                .defineInRange("denoiseFar", 1.0, 0.0, 1.0);
        // With the default 12 the strength moves from near to far between 12 and 3 × 12 = 36
        // blocks.
        DENOISE_FAR_START = BUILDER
                .comment("Distance at which the strength starts to move from the nearby one to the " +
                        "distant one; it gets there at three times that.")
                .defineInRange("denoiseFarStart", 12.0, 2.0, 96.0);
        // From 0.1 to 2 blocks; the default 2.0 is the highest value the range allows.
        DENOISE_RADIUS = BUILDER
                .comment("How far around a spot the average is taken, in blocks. Larger evens out broader patches of the texture.")
                .defineInRange("denoiseRadius", 2.0, 0.1, 2.0);
        // From 0.03 to 0.6, default 0.4.
        DENOISE_TOLERANCE = BUILDER
                .comment("How much colours may differ and still be evened out. Low keeps every " +
                        "vein and speck; high melts ores into stone and blurs the edges between " +
                        "different blocks.")
                .defineInRange("denoiseTolerance", 0.4, 0.03, 0.6);
        BUILDER.pop();

        // The weather settings are stored under weather.
        BUILDER.push("weather");
        // Defaults to true.
        WEATHER_ENABLED = BUILDER
                .comment("Rain and snow as single thin drops and flakes, far fewer than the vanilla " +
                        "curtains, that lean and drift with the wind and its gusts. Not under a shader pack.")
                .define("weatherEnabled", true);
        // From 0 to 4, default 1.0.
        RAIN_AMOUNT = BUILDER
                .comment("How many drops of rain. 1 is already a fraction of the vanilla rain; 0 hides the " +
                        "drops (the sound and the splashes stay).")
                .defineInRange("rainAmount", 1.0, 0.0, 4.0);
        // From 0 to 4, default 1.0, set apart from the rain amount.
        SNOW_AMOUNT = BUILDER
                .comment("How many flakes of snow.")
                .defineInRange("snowAmount", 1.0, 0.0, 4.0);
        // From 0 to 3, default 1.0.
        WEATHER_WIND = BUILDER
                .comment("How much the wind and its gusts carry rain and snow sideways. 0 lets them fall straight.")
                .defineInRange("weatherWind", 1.0, 0.0, 3.0);
        // From 0.05 to 1, default 0.45.
        WEATHER_OPACITY = BUILDER
                .comment("How opaque a drop or flake is.")
                .defineInRange("weatherOpacity", 0.45, 0.05, 1.0);
        // From 0.4 to 3, default 1.0.
        WEATHER_SIZE = BUILDER
                .comment("Size of the drops and flakes.")
                .defineInRange("weatherSize", 1.0, 0.4, 3.0);
        BUILDER.pop();

        // The End settings are stored under end.
        BUILDER.push("end");
        // From 0 to 3, default 1.0; 0 leaves the fog of the game alone.
        END_VOID_GLOW = BUILDER
                .comment("The void of the End glows violet: a luminous mist that is dense at the level " +
                        "of the void and thins out upwards, so the underside of the islands and whatever " +
                        "lies low or far sinks into it. This is how dense it is. 0 leaves the fog of the " +
                        "game alone. Not under a shader pack.")
                .defineInRange("endVoidGlow", 1.0, 0.0, 3.0);
        // From 0.2 to 3, default 0.8.
        END_VOID_BRIGHTNESS = BUILDER
                .comment("How bright the glow of the void and the motes of light are.")
                .defineInRange("endVoidBrightness", 0.8, 0.2, 3.0);
        // From -64 to 128, default 0.
        END_VOID_LEVEL = BUILDER
                .comment("Height at and below which the mist of the void is at its densest.")
                .defineInRange("endVoidLevel", 0.0, -64.0, 128.0);
        // With the defaults the mist is densest at y 0 and below and down to a third at y 60.
        END_VOID_HEIGHT = BUILDER
                .comment("Blocks above that height over which the mist thins out: at this many blocks it " +
                        "is down to a third.")
                .defineInRange("endVoidHeight", 60.0, 8.0, 256.0);
        // From 0 to 3, default 1.0.
        END_STARS = BUILDER
                .comment("Violet lights scattered over the sky of the End, in place of its grainy vanilla sky: " +
                        "how many. 0 for a sky without them.")
                .defineInRange("endStars", 1.0, 0.0, 3.0);
        // From 0 to 4, default 1.0.
        END_MOTES = BUILDER
                .comment("Motes of violet light adrift in the air of the End, rising slowly from the void: " +
                        "how many. 0 turns them off.")
                .defineInRange("endMotes", 1.0, 0.0, 4.0);
        // From 0.3 to 3, default 1.0.
        END_MOTE_SIZE = BUILDER
                .comment("Size of the motes.")
                .defineInRange("endMoteSize", 1.0, 0.3, 3.0);
        // From 0 to 3, default 1.0.
        END_MOTE_GLOW = BUILDER
                .comment("How strong the halo of light around each mote is.")
                .defineInRange("endMoteGlow", 1.0, 0.0, 3.0);
        // Dimension ids as strings, default only the vanilla End. An empty list is allowed.
        END_DIMENSIONS = BUILDER
                .comment("Dimensions that get the void, by id.")
                .defineListAllowEmpty("endDimensions", List.of("minecraft:the_end"),
                        o -> o instanceof String);
        // Closes end, so HAZE_DIMENSIONS below is a separate key in its own section.
        BUILDER.pop();

        // The Nether smoke settings are stored under nether.
        BUILDER.push("nether");
        // From 0 to 1.5, default 0.4.
        HAZE_STRENGTH = BUILDER
                .comment("Drifting smoke in the Nether: glowing streaks of haze in the colour of the " +
                        "biome's fog, densest over the lava sea. 0 turns it off. Not under a shader pack.")
                .defineInRange("hazeStrength", 0.4, 0.0, 1.5);
        // From 0.5 to 4, default 2.5 times the fog colour of the biome.
        HAZE_BRIGHTNESS = BUILDER
                .comment("How bright the smoke glows, as a multiple of the fog colour of the biome.")
                .defineInRange("hazeBrightness", 2.5, 0.5, 4.0);
        // From -64 to 320, default 28.
        HAZE_ALTITUDE = BUILDER
                .comment("Height at which the smoke is densest. Below it the smoke ends quickly; 28 is just " +
                        "under the lava sea of the Nether.")
                .defineInRange("hazeAltitude", 28.0, -64.0, 320.0);
        // With the defaults the smoke thins out from y 28 to nothing by y 28 + 200 = 228.
        HAZE_HEIGHT = BUILDER
                .comment("Blocks above that height over which the smoke thins out to nothing.")
                .defineInRange("hazeHeight", 200.0, 16.0, 512.0);
        // From 0 to 5, default 1.0.
        HAZE_SPEED = BUILDER
                .comment("How fast the smoke drifts.")
                .defineInRange("hazeSpeed", 1.0, 0.0, 5.0);
        // An IntValue from 8 to 48, default 24 steps per view ray.
        HAZE_STEPS = BUILDER
                .comment("Steps a view ray takes through the smoke. More is smoother and costs more.")
                .defineInRange("hazeSteps", 24, 8, 48);
        // Dimension ids as strings, default only the vanilla Nether.
        HAZE_DIMENSIONS = BUILDER
                .comment("Dimensions that get the smoke, by id.")
                .defineListAllowEmpty("hazeDimensions", List.of("minecraft:the_nether"),
                        o -> o instanceof String);
        // Closes nether.
        BUILDER.pop();

        // The sky settings, clouds and daylight, are stored under sky.
        BUILDER.push("sky");
        // Defaults to true.
        SOFT_CLOUDS = BUILDER
                .comment("Draw the clouds of this mod instead of the vanilla ones: the same clouds in " +
                        "the same places, as thick square blocks with rounded rims, shaded from top to " +
                        "bottom and hidden behind the terrain. Follows the vanilla Clouds video setting: " +
                        "Off hides them, Fast halves the detail.")
                .define("softClouds", true);
        // From 0.1 to 1, default 0.9.
        CLOUD_OPACITY = BUILDER
                .comment("How opaque a cloud is nearby; clouds thin out towards the distance. Lower lets more sky show through.")
                .defineInRange("cloudOpacity", 0.9, 0.1, 1.0);
        // From 0 to 1, default 0.75.
        CLOUD_BLOCKINESS = BUILDER
                .comment("Shape of the clouds seen from below. 0 is fully rounded; 1 is exact squares like " +
                        "the vanilla clouds; 0.75 is squares with slightly rounded corners.")
                .defineInRange("cloudBlockiness", 0.75, 0.0, 1.0);
        // From 2 to 32 blocks; the default 9 is more than twice the 4-block vanilla clouds.
        CLOUD_THICKNESS = BUILDER
                .comment("Height of the clouds in blocks. Vanilla clouds are 4 blocks tall; taller reads as puffier.")
                .defineInRange("cloudThickness", 9.0, 2.0, 32.0);
        // From 3 to 32, default 10.
        CLOUD_SLICES = BUILDER
                .comment("How finely a view ray is followed through the cloud layer. More finds thin " +
                        "clouds far away more reliably and costs more.")
                .defineInRange("cloudSlices", 10, 3, 32);
        // Defaults to true.
        CLOUDS_AVOID_INTERIORS = BUILDER
                .comment("No cloud where the sky is not open above: clouds do not drift through rooms, " +
                        "halls and towers that reach into the cloud layer.")
                .define("cloudsAvoidInteriors", true);
        // Defaults to true.
        CLOUD_SHADOWS = BUILDER
                .comment("Clouds cast moving shadows on terrain, water, grass and entities. They only " +
                        "dim daylight: torches and caves are unaffected.")
                .define("cloudShadows", true);
        // From 0 to 0.8, default 0.09.
        CLOUD_SHADOW_STRENGTH = BUILDER
                .comment("How much daylight a cloud takes away.")
                .defineInRange("cloudShadowStrength", 0.09, 0.0, 0.8);
        // From 0 to 0.4, default 0.12.
        SUN_DIRECTION = BUILDER
                .comment("How much brighter faces turned towards the sun are, and how much darker those " +
                        "turned away, on top of the vanilla shading. 0 leaves vanilla shading alone.")
                .defineInRange("sunDirection", 0.12, 0.0, 0.4);
        // From 0 to 1.5, default 0.6.
        LIGHT_WARMTH = BUILDER
                .comment("Strength of the colour of daylight: slightly warm in direct sun, slightly " +
                        "cool in open shade. 0 turns it off.")
                .defineInRange("lightWarmth", 0.6, 0.0, 1.5);
        BUILDER.pop();

        // The performance settings are stored under performance.
        BUILDER.push("performance");
        // The default 5 ms is under a third of a 60-frames-per-second frame of about 16.7 ms; the
        // highest value, 16, is nearly a whole such frame.
        BUILD_BUDGET_MS = BUILDER
                .comment("Milliseconds per frame spent scanning chunks for grass. Higher loads new areas faster.")
                .defineInRange("buildBudgetMs", 5.0, 0.5, 16.0);
        // Defaults to false.
        PROFILER = BUILDER
                .comment("Measure what each part of the mod costs, on the graphics card and on the " +
                        "processor, and show it on the debug screen (F3). Off, it costs nothing.")
                .define("profiler", false);
        // Defaults to false.
        PROFILER_LOG = BUILDER
                .comment("While the profiler is on, also write its summary to the log once a second.")
                .define("profilerLog", false);
        // The last pop, which returns the builder to the root before build().
        BUILDER.pop();

        // Must come after every define: keys defined on BUILDER after this call would not be part
        // of SPEC.
        SPEC = BUILDER.build();
    }

    /**
     * Empty and private, so no instance can be made; everything is reached through the static
     * members.
     */
    private NatureConfig() {}

    /**
     * Delegates to the spec. Before Forge has loaded the file this is false, and get() on a handle
     * would fail then.
     */
    public static boolean isLoaded() {
        return SPEC.isLoaded();
    }

    /**
     * The && short-circuits, so ENABLED.get() runs only once the spec is loaded; before that,
     * blades count as off.
     */
    public static boolean enabled() {
        return isLoaded() && ENABLED.get();
    }

    /**
     * Same guard as enabled(): false before load, then the stored value of grassPlantsAsBlades.
     */
    public static boolean grassPlantsAsBlades() {
        return isLoaded() && GRASS_PLANTS_AS_BLADES.get();
    }
}
