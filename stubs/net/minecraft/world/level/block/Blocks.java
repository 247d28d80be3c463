package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block.Kind;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/**
 * Stand-in for Minecraft's Blocks: the blocks the stand-in world is built from and the ones the
 * mod's config names by id, registered under "minecraft:" ids with their block tags. Fields the
 * mod reads keep its names; the others are named for the host's world generator.
 */
public class Blocks {
    /**
     * Unlike the game's Blocks, these blocks get their shape from a Kind, and the block tags below
     * are set in code instead of being loaded from data packs.
     */
    public static final Block f_50016_ = add("air", new Block(Kind.AIR));
    public static final Block STONE = add("stone", new Block(Kind.CUBE));
    public static final Block DIRT = add("dirt", new Block(Kind.CUBE));
    public static final Block f_50440_ = add("grass_block", new Block(Kind.CUBE, BlockStateProperties.SNOWY));
    public static final Block SAND = add("sand", new Block(Kind.CUBE));
    public static final Block GRAVEL = add("gravel", new Block(Kind.CUBE));
    public static final Block f_50034_ = add("grass", new BushBlock());
    public static final Block FERN = add("fern", new BushBlock());
    public static final Block TALL_GRASS = add("tall_grass", new DoublePlantBlock());
    public static final Block LARGE_FERN = add("large_fern", new DoublePlantBlock());
    public static final Block DANDELION = add("dandelion", new BushBlock());
    public static final Block POPPY = add("poppy", new BushBlock());
    public static final Block ROSE_BUSH = add("rose_bush", new DoublePlantBlock());
    public static final Block SUGAR_CANE = add("sugar_cane", new Block(Kind.PLANT));
    /**
     * Logs have an axis property in the game; this one has none.
     */
    public static final Block OAK_LOG = add("oak_log", new Block(Kind.CUBE));
    public static final Block f_50050_ = add("oak_leaves", new LeavesBlock());
    public static final Block SNOW = add("snow", new Block(Kind.LAYER, BlockStateProperties.LAYERS));
    public static final Block SNOW_BLOCK = add("snow_block", new Block(Kind.CUBE));
    public static final Block MOSS_CARPET = add("moss_carpet", new Block(Kind.LAYER));
    public static final Block MOSS_BLOCK = add("moss_block", new Block(Kind.CUBE));
    public static final Block WATER = add("water", new Block(Kind.FLUID, Fluids.WATER, BlockStateProperties.LEVEL));
    public static final Block f_49991_ = add("lava", new Block(Kind.FLUID, Fluids.LAVA, BlockStateProperties.LEVEL));
    public static final Block f_50134_ = add("netherrack", new Block(Kind.CUBE));
    /**
     * The game's fire has age and facing properties; this one has none.
     */
    public static final Block f_50083_ = add("fire", new Block(Kind.PLANT));
    public static final Block END_STONE = add("end_stone", new Block(Kind.CUBE));

    static {
        // Further blocks the config defaults name (blend grounds, the sway blacklist).
        for (String id : new String[] {"calcite", "clay", "cobblestone", "crying_obsidian", "dripstone_block",
                "magma_block", "mossy_cobblestone", "mud", "obsidian", "packed_ice", "powder_snow",
                "red_sandstone", "sandstone", "smooth_basalt", "soul_sand", "soul_soil"}) {
            add(id, new Block(Kind.CUBE));
        }
        add("brown_mushroom", new BushBlock());
        add("red_mushroom", new BushBlock());

        Registry<Block> blocks = BuiltInRegistries.f_256975_;
        // The game's tags hold more blocks than are listed here, such as podzol in dirt and
        // granite in base_stone_overworld.
        blocks.tag("minecraft:dirt", "minecraft:dirt", "minecraft:grass_block", "minecraft:moss_block", "minecraft:mud");
        blocks.tag("minecraft:sand", "minecraft:sand");
        blocks.tag("minecraft:base_stone_overworld", "minecraft:stone");
        blocks.tag("minecraft:base_stone_nether", "minecraft:netherrack");
        blocks.tag("minecraft:small_flowers", "minecraft:dandelion", "minecraft:poppy");
        blocks.tag("minecraft:tall_flowers", "minecraft:rose_bush");
        blocks.tag("minecraft:flowers", "minecraft:dandelion", "minecraft:poppy", "minecraft:rose_bush");
        blocks.tag("minecraft:leaves", "minecraft:oak_leaves");
    }

    /** Host: makes sure every block is registered (BuiltInRegistries calls it). */
    public static void bootstrap() {
    }

    private static Block add(String id, Block block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
