package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Placeholders;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.fml.ModLoader;

/**
 * Stand-in for Minecraft's ModelManager. On each reload it fills the block atlas with one
 * placeholder sprite per block texture and bakes a plain model for every block state (a cube, a
 * cross for plants, a slab for layers, nothing for air and fluids), then lets the mods modify the
 * baked models (Forge's ModelEvent.ModifyBakingResult).
 */
public class ModelManager {

    private TextureAtlas blockAtlas;
    private Map<ResourceLocation, BakedModel> models = Map.of();
    /** The same models by state, so the chunk rebuild's look-up per block builds no names. */
    private Map<BlockState, BakedModel> byState = Map.of();

    /** Host: the baking part of a resource reload. */
    public void reload(ResourceManager resources, TextureManager textures) {
        // The resources argument is never read: vanilla bakes from the packs' blockstate and model
        // JSON and texture images, while this stub derives every model and sprite in code.
        blockAtlas = (TextureAtlas) textures.m_118506_(TextureAtlas.f_118259_);
        Map<ResourceLocation, BlockState> states = new LinkedHashMap<>();
        for (ResourceLocation id : BuiltInRegistries.f_256975_.ids()) {
            Block block = BuiltInRegistries.f_256975_.m_6612_(id).orElseThrow();
            for (BlockState state : allStates(block)) {
                states.put(new ModelResourceLocation(id, variant(state)), state);
            }
        }
        Map<ResourceLocation, Integer> colors = new LinkedHashMap<>();
        for (BlockState state : states.values()) {
            for (Direction face : Direction.values()) {
                String texture = texture(state, face);
                colors.put(sprite(texture), Placeholders.color(texture));
            }
        }
        blockAtlas.build(colors);
        Map<ResourceLocation, BakedModel> baked = new HashMap<>();
        states.forEach((key, state) -> baked.put(key, new BlockModel(state)));
        ModLoader.postModEvent(new ModelEvent.ModifyBakingResult(baked));
        models = baked;
        Map<BlockState, BakedModel> resolved = new HashMap<>();
        states.forEach((key, state) -> resolved.put(state, baked.get(key)));
        byState = resolved;
    }

    /** The atlas under the location; the stand-in has only the block atlas. */
    public TextureAtlas m_119428_(ResourceLocation atlas) {
        return TextureAtlas.f_118259_.equals(atlas) ? blockAtlas : null;
    }

    /** Host: the baked model of a state, as BlockRenderDispatcher hands it out. */
    public BakedModel modelOf(BlockState state) {
        BakedModel model = byState.get(state);
        if (model != null) return model;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // A state with no baked model gives null here, unlike vanilla's BlockModelShaper, which
        // falls back to the missing model.
        return models.get(new ModelResourceLocation(id, variant(state)));
    }

    private static List<BlockState> allStates(Block block) {
        List<BlockState> states = new ArrayList<>(List.of(block.m_49966_()));
        for (Property<?> property : block.m_49966_().m_61147_()) {
            List<BlockState> next = new ArrayList<>();
            for (BlockState state : states) {
                for (Comparable<?> value : property.values()) next.add(with(state, property, value));
            }
            states = next;
        }
        return states;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState state, Property property, Comparable value) {
        return state.setValue(property, value);
    }

    /** "name=value,…" in property order, "" for a block without properties. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static String variant(BlockState state) {
        return state.m_61147_().stream()
                .map(p -> p.m_61708_() + "=" + ((Property) p).m_6940_(state.m_61143_((Property) p)))
                .collect(Collectors.joining(","));
    }

    private static ResourceLocation sprite(String texture) {
        return new ResourceLocation("block/" + texture);
    }

    /** The texture a face of a state shows, named as vanilla names its block textures. */
    static String texture(BlockState state, Direction face) {
        String name = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).getPath();
        if (name.equals("grass_block")) {
            return face == Direction.UP ? "grass_block_top" : face == Direction.DOWN ? "dirt" : "grass_block_side";
        }
        if (state.m_61138_(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return name + (state.m_61143_(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER
                    ? "_top" : "_bottom");
        }
        if (name.equals("water") || name.equals("lava")) return name + "_still";
        if (name.endsWith("_carpet")) return name.replace("_carpet", "_block");
        return name;
    }

    /** Vanilla tints grass, foliage and sugar cane by the biome through tint index 0. */
    private static boolean tinted(String texture) {
        return texture.startsWith("grass") && !texture.equals("grass_block_side") || texture.contains("fern")
                || texture.contains("leaves") || texture.equals("sugar_cane") || texture.startsWith("tall_grass");
    }

    /** The plain model of one state. */
    private final class BlockModel implements BakedModel {

        private final Map<Direction, List<BakedQuad>> faces = new HashMap<>();
        private final List<BakedQuad> unculled = new ArrayList<>();
        private final TextureAtlasSprite particle;

        BlockModel(BlockState state) {
            // Vanilla takes the particle sprite from the model's particle texture, while this stub
            // always uses the texture of the north face.
            particle = blockAtlas.m_118316_(sprite(texture(state, Direction.NORTH)));
            switch (state.m_60734_().kind()) {
                case CUBE, LEAVES -> {
                    for (Direction face : Direction.values()) faces.put(face, List.of(face(state, face, 1f)));
                }
                // Vanilla's layered block models, such as snow, also have four side faces, but a
                // layer here gets only a top and a bottom quad.
                case LAYER -> {
                    float height = state.m_61138_(BlockStateProperties.LAYERS)
                            ? state.m_61143_(BlockStateProperties.LAYERS) / 8f : 1f / 16f;
                    faces.put(Direction.UP, List.of(face(state, Direction.UP, height)));
                    faces.put(Direction.DOWN, List.of(face(state, Direction.DOWN, height)));
                }
                case PLANT -> {
                    String texture = texture(state, Direction.NORTH);
                    TextureAtlasSprite sprite = blockAtlas.m_118316_(sprite(texture));
                    int tint = tinted(texture) ? 0 : -1;
                    unculled.add(quad(sprite, tint, new float[] {0, 1, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1}));
                    unculled.add(quad(sprite, tint, new float[] {0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0}));
                }
                default -> { }
            }
        }

        private BakedQuad face(BlockState state, Direction face, float height) {
            String texture = texture(state, face);
            TextureAtlasSprite sprite = blockAtlas.m_118316_(sprite(texture));
            int tint = tinted(texture) ? 0 : -1;
            float h = height;
            float[] corners = switch (face) {
                case UP -> new float[] {0, h, 0, 0, h, 1, 1, h, 1, 1, h, 0};
                case DOWN -> new float[] {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1};
                case NORTH -> new float[] {1, h, 0, 1, 0, 0, 0, 0, 0, 0, h, 0};
                case SOUTH -> new float[] {0, h, 1, 0, 0, 1, 1, 0, 1, 1, h, 1};
                case WEST -> new float[] {0, h, 0, 0, 0, 0, 0, 0, 1, 0, h, 1};
                case EAST -> new float[] {1, h, 1, 1, 0, 1, 1, 0, 0, 1, h, 0};
            };
            return quad(sprite, tint, corners);
        }

        /** Four corners (x, y, z each), given top-left first, counter-clockwise seen from outside. */
        private BakedQuad quad(TextureAtlasSprite sprite, int tint, float[] corners) {
            float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
            int[] vertices = new int[32];
            for (int i = 0; i < 4; i++) {
                vertices[i * 8] = Float.floatToRawIntBits(corners[i * 3]);
                vertices[i * 8 + 1] = Float.floatToRawIntBits(corners[i * 3 + 1]);
                vertices[i * 8 + 2] = Float.floatToRawIntBits(corners[i * 3 + 2]);
                vertices[i * 8 + 3] = -1;
                vertices[i * 8 + 4] = Float.floatToRawIntBits(
                        sprite.m_118409_() + (sprite.m_118410_() - sprite.m_118409_()) * uv[i][0]);
                vertices[i * 8 + 5] = Float.floatToRawIntBits(
                        sprite.m_118411_() + (sprite.m_118412_() - sprite.m_118411_()) * uv[i][1]);
            }
            return new BakedQuad(vertices, tint, sprite);
        }

        @Override
        public List<BakedQuad> m_213637_(BlockState state, Direction face, RandomSource random) {
            return face == null ? unculled : faces.getOrDefault(face, List.of());
        }

        @Override
        public TextureAtlasSprite m_6160_() {
            return particle;
        }
    }
}
