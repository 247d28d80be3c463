/*
 * Exercises GrassRenderer in a running client. The camera is placed by look and the renderer's
 * debug line is parsed for its draw counts. Frames limited by the vivsnature.debug.only property
 * are sampled for green pixels to show that blades, leaf cards and grass sides are drawn. Other
 * tests build GrassColumnBuilder output for chunks 0 0 and -1 0 directly and check each packed
 * element against the world's blocks, or drive the column cache through block edits, unload events
 * and dirty marks. Changed config values are set back in finally blocks, and the debug property is
 * cleared after every test.
 */
package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.GameLoop;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.biome.Biomes;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20C;

/** J4, J5, J6, J21, J22: grass blades, leaf cards and grass sides drawn by GrassRenderer in the host. */
class GrassRendererTest {

    /**
     * The five captured numbers map in order to indices 0 to 4 of counts().
     */
    private static final Pattern COUNTS =
            Pattern.compile("columns (\\d+)/(\\d+), blades (\\d+), leaf cards (\\d+), grass sides (\\d+)");
    private static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = TestClient.start();
        // As in FrameFill.lookDown, the player is set flying before look moves it.
        mc.f_91074_.m_150110_().f_35935_ = true;
        look(3, 66, -3, 0, 30, 1);
        // Runs up to 400 steps until at least nine columns are drawn, so each test starts with the
        // grass around the spawn loaded.
        for (int i = 0; i < 400 && counts()[0] < 9; i++) TestClient.run(1);
    }

    @AfterEach
    void drawAll() {
        // Without this, the last green() call would leave later frames drawing only its named
        // parts.
        System.clearProperty("vivsnature.debug.only");
    }

    private static void look(double x, double y, double z, float yaw, float pitch, int ticks) {
        mc.f_91074_.moveTo(x, y, z, yaw, pitch);
        TestClient.run(ticks);
    }

    /** Drawn columns, columns, blades, leaf cards, grass sides of the last frame. */
    private static long[] counts() {
        Matcher m = COUNTS.matcher(GrassRenderer.debugLine());
        // If the line does not match, the test fails with the debug line itself as the message.
        assertTrue(m.find(), GrassRenderer.debugLine());
        return new long[] {Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3)),
            Long.parseLong(m.group(4)), Long.parseLong(m.group(5))};
    }

    /** Grass-green samples of a frame that draws only the named parts (vivsnature.debug.only). */
    private static int green(String only) {
        System.setProperty("vivsnature.debug.only", only);
        TestClient.run(1);
        int green = 0;
        // Samples every 8th pixel from 4, a 40 x 30 grid of 1200 points. A point counts as green
        // when its green value exceeds both red and blue by more than 8.
        for (int y = 4; y < 240; y += 8) {
            for (int x = 4; x < 320; x += 8) {
                int[] p = TestClient.pixel(x, y);
                if (p[1] > p[0] + 8 && p[1] > p[2] + 8) green++;
            }
        }
        return green;
    }

    private static GrassColumn column(int chunkX, int chunkZ) {
        // The curve's distances are very large, so nearby columns are not cut by distance.
        for (GrassColumn c : GrassRenderer.cache().collectBlades(mc.f_91074_.m_20182_(), null,
                new DensityCurve(64, 1e4f, 1, 1e5f, 9e4f))) {
            if (c.chunkX == chunkX && c.chunkZ == chunkZ) return c;
        }
        return null;
    }

    private static GrassColumnBuilder build(int chunkX, int chunkZ) {
        GrassColumnBuilder builder = new GrassColumnBuilder();
        // Builds the chunk's elements fresh from the client level, apart from the renderer's
        // cache.
        builder.build(mc.f_91073_, mc.f_91073_.chunkAt(chunkX, chunkZ));
        return builder;
    }

    private static BlockState at(int x, int y, int z) {
        return mc.f_91073_.m_8055_(new BlockPos(x, y, z));
    }

    /** Elements of a builder list as {x, y, z, kind, second int}, in world coordinates of chunk 0 0 or -1 0. */
    private static List<int[]> elements(GrassColumnBuilder.IntList list, int originX) {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i += 3) {
            int e = list.data()[i];
            // Each element takes three ints, and the third is skipped here. The first packs x in
            // bits 0 to 3, z in 4 to 7, y + 2048 in 8 to 19 and the kind in the top four bits. For
            // example, 0x10084053 gives x 3, z 5, y 0x840 - 2048 = 64 and kind 1.
            out.add(new int[] {originX + (e & 15), ((e >> 8) & 0xFFF) - 2048, (e >> 4) & 15, e >>> 28, list.data()[i + 1]});
        }
        return out;
    }

    // ------------------------------------------------------------------------ jobs ----

    @Test
    void bladesStandOnTheLoadedGrass() {
        // Two steps at the same view refresh the debug counts before they are read.
        look(3, 66, -3, 0, 30, 2);
        long[] counts = counts();
        // Index 0 is drawn columns and index 2 is blades.
        assertTrue(counts[0] > 0 && counts[2] > 0, GrassRenderer.debugLine());
        int none = green("none");
        int blades = green("blades");
        // Blades must add more than 200 of the 1200 samples over a frame that draws none of the
        // parts.
        assertTrue(blades > none + 200, "green samples with blades " + blades + ", without " + none);
    }

    @Test
    void leafCardsRoundTheTree() {
        // From x -6, pitch -15 tilts the view slightly upward toward the tree.
        look(-6, 67, 0, 0, -15, 20);
        assertTrue(counts()[3] > 0, GrassRenderer.debugLine());
        int none = green("none");
        int leaves = green("leaves");
        assertTrue(leaves > none + 40, "green samples with leaf cards " + leaves + ", without " + none);
    }

    @Test
    void grassSidesOnTheSteps() {
        // Yaw -90 faces +x from 8, 68, 6, looking 20 degrees down at the steps.
        look(8, 68, 6, -90, 20, 20);
        assertTrue(counts()[4] > 0, GrassRenderer.debugLine());
        int none = green("none");
        int sides = green("sides");
        assertTrue(sides > none + 20, "green samples with grass sides " + sides + ", without " + none);
    }

    @Test
    void blockEditRebuildsItsColumnAndUnloadDropsIt() {
        look(3, 66, -3, 0, 30, 2);
        GrassColumn column = column(0, 0);
        assertNotNull(column);
        int x = 0;
        int z = 0;
        while (!at(x, 65, z).m_60795_()) x++;
        int blades = column.blades.count();
        // The flag is cleared first, so the next assertion shows the server edit itself set it.
        column.dirty = false;
        // A block set on the server reaches the client level, and the column under it is marked.
        mc.m_91092_().m_129783_().m_46597_(new BlockPos(x, 65, z), Blocks.STONE.m_49966_());
        assertTrue(column.dirty);
        // Waits up to 100 steps for the rebuilt column's blade count to change.
        for (int i = 0; i < 100 && column.blades.count() == blades; i++) TestClient.run(1);
        assertEquals(blades - 1, column.blades.count());
        mc.m_91092_().m_129783_().m_46597_(new BlockPos(x, 65, z), Blocks.f_50016_.m_49966_());

        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(mc.m_91092_().m_129783_()));
        assertNotNull(column(0, 0), "a server level leaving keeps the columns");
        // Far away the host unloads the chunk (a tick, no frame to evict it), and its column goes.
        mc.f_91074_.moveTo(400, 70, 0, 0, 30);
        GameLoop.tick(mc);
        assertNull(column(0, 0));
        // The held column is emptied as it leaves, so its blade count reads zero.
        assertEquals(0, column.blades.count());
        look(3, 66, -3, 0, 30, 20);
        assertTrue(GrassRenderer.cache().size() > 0);
        // Unloading the client level clears the whole cache.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(mc.f_91073_));
        assertEquals(0, GrassRenderer.cache().size());
        // Waits for column 0 0 to come back, so later tests find it loaded.
        for (int i = 0; i < 400 && column(0, 0) == null; i++) TestClient.run(1);
    }

    @Test
    void profilerAndLinesOnTheDebugScreen() {
        NatureConfig.PROFILER.set(true);
        try {
            // Runs steps for 2.5 seconds of wall time before the debug text is requested.
            long end = System.nanoTime() + 2_500_000_000L;
            while (System.nanoTime() < end) TestClient.run(1);
            // With this flag set, the lines must include the mod's debug line and profiler lines;
            // with it cleared, none may start with the mod's prefix.
            mc.f_91066_.f_92063_ = true;
            List<String> lines = new ArrayList<>();
            MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(lines));
            assertTrue(lines.contains(GrassRenderer.debugLine()), lines.toString());
            assertTrue(lines.stream().anyMatch(l -> l.contains("fps") && l.contains(" blades ")), lines.toString());
            assertTrue(lines.stream().anyMatch(l -> l.contains("terrain by vanilla")), lines.toString());
            mc.f_91066_.f_92063_ = false;
            lines.clear();
            MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(lines));
            assertTrue(lines.stream().noneMatch(l -> l.startsWith("[Viv's Nature]")), lines.toString());
        } finally {
            NatureConfig.PROFILER.set(false);
            // Cleared here as well, so a failed assertion does not leave the flag set for other
            // tests.
            mc.f_91066_.f_92063_ = false;
        }
    }

    // ----------------------------------------------------------------------- rules ----

    @Test
    void densityFallsWithDistance() {
        DensityCurve curve = new DensityCurve(64, 16, 1.6f, 100, 80);
        // Within the first 16 blocks, the full 64 blades are drawn.
        assertEquals(64, curve.bladesToDraw(10));
        assertEquals(22, curve.bladesToDraw(32)); // 64 * 0.5^1.6 = 21.1
        // Between 80 and 100 the need falls fast: at 90 it must be below 60% of its value at 80.
        assertTrue(curve.needAt(90) < curve.needAt(80) * 0.6);
        // At the last distance, 100, nothing is drawn.
        assertEquals(0, curve.bladesToDraw(100));
    }

    @Test
    void grassPlantsBecomeTuftsOnlyWhileTheOptionIsOn() {
        // Elements with the option on, from a fresh build of chunk 0 0.
        List<int[]> on = elements(build(0, 0).blades(), 0);
        NatureConfig.GRASS_PLANTS_AS_BLADES.set(false);
        try {
            List<int[]> off = elements(build(0, 0).blades(), 0);
            int tufts = 0;
            for (int[] e : on) {
                BlockState plant = at(e[0], e[1], e[2]);
                // A nonzero kind marks a blade standing in a plant's place, with kind 2 for tall
                // grass. Such blades must be missing from the off build, while kind 0 blades must
                // be kept.
                int expected = plant.m_60795_() ? 0 : plant.m_60734_() == Blocks.TALL_GRASS ? 2 : 1;
                assertEquals(expected, e[3], "kind at " + e[0] + " " + e[1] + " " + e[2]);
                if (expected > 0) tufts++;
                boolean kept = off.stream().anyMatch(o -> o[0] == e[0] && o[1] == e[1] && o[2] == e[2]);
                assertEquals(expected == 0, kept);
            }
            // More than 20 tufts, so the checks are not passing on an almost empty sample.
            assertTrue(tufts > 20, "tufts " + tufts);
        } finally {
            NatureConfig.GRASS_PLANTS_AS_BLADES.set(true);
        }
    }

    @Test
    void grassPlantModelsHiddenUntilAReloadWithTheOptionOff() {
        BlockState grass = Blocks.f_50034_.m_49966_();
        // While the option is on, the grass plant model gives no quads, but the dandelion's still
        // does.
        assertTrue(quads(grass).isEmpty());
        assertFalse(quads(Blocks.DANDELION.m_49966_()).isEmpty());
        NatureConfig.GRASS_PLANTS_AS_BLADES.set(false);
        try {
            // The option is applied when models are baked, so resources are reloaded after setting
            // it and again in finally.
            GameLoop.reloadResources(mc);
            assertFalse(quads(grass).isEmpty());
        } finally {
            NatureConfig.GRASS_PLANTS_AS_BLADES.set(true);
            GameLoop.reloadResources(mc);
        }
        assertTrue(quads(grass).isEmpty());
    }

    private static List<?> quads(BlockState state) {
        // Asks for quads with no face side, a random source seeded 0 and empty model data.
        return mc.m_91289_().m_110910_(state).getQuads(state, null, RandomSource.m_216335_(0), ModelData.EMPTY, null);
    }

    @Test
    void biomesMatchTheirPaletteByFirstRule() {
        assertEquals(2, GrassShapes.paletteOf(Biomes.PLAINS)); // minecraft:plains=meadow
        assertEquals(7, GrassShapes.paletteOf(Biomes.RIVER)); // #minecraft:is_river=marsh
        assertEquals(0, GrassShapes.paletteOf(Biomes.OCEAN)); // no rule: mixed
        List<? extends String> rules = NatureConfig.BIOME_SHAPES.get();
        // The malformed first rule is skipped. The first matching rule wins, so river gets dry (3)
        // from its tag rather than jungle. Plains, with no rule left, falls to mixed (0).
        NatureConfig.BIOME_SHAPES.set(List.of("nonsense", "#minecraft:is_river=dry", "minecraft:river=jungle"));
        try {
            assertTrue(GrassShapes.refresh());
            assertEquals(3, GrassShapes.paletteOf(Biomes.RIVER));
            assertEquals(0, GrassShapes.paletteOf(Biomes.PLAINS));
        } finally {
            // Restores the saved rules and rebuilds the palettes for later tests.
            NatureConfig.BIOME_SHAPES.set(rules);
            GrassShapes.refresh();
        }
    }

    @Test
    void stepsAndExposedLeavesAreFound() {
        List<int[]> sides = elements(build(0, 0).sides(), 0);
        assertFalse(sides.isEmpty());
        // Offsets for side directions 0 to 3: -z, +z, -x and +x.
        int[][] toward = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int[] s : sides) {
            // A side at s with direction d faces its neighbour column. The block beside it one
            // level down must be the same block as the side's own, and the block beside it at the
            // side's level must be open or a plant.
            int nx = s[0] + toward[s[3]][0];
            int nz = s[2] + toward[s[3]][1];
            assertEquals(Blocks.f_50440_, at(s[0], s[1], s[2]).m_60734_());
            assertEquals(Blocks.f_50440_, at(nx, s[1] - 1, nz).m_60734_());
            assertTrue(at(nx, s[1], nz).m_60795_() || GrassBlocks.isAnyPlant(at(nx, s[1], nz)), "open beside");
        }
        // Leaf blocks of the tree's chunk: emitted exactly when a face is open, with that face mask.
        List<int[]> leaves = elements(build(-1, 0).leaves(), -16);
        int exposed = 0;
        // The face order gives the mask bits: bit 0 is -x, 1 +x, 2 -y, 3 +y, 4 -z and 5 +z. A leaf
        // open only above and on +x gets 0b1010 = 10.
        int[][] faces = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
        // Only y 64 to 79 is scanned, and the final count check needs every emitted leaf to lie in
        // that range.
        for (int y = 64; y < 80; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = -16; x < 0; x++) {
                    if (at(x, y, z).m_60734_() != Blocks.f_50050_) continue;
                    int mask = 0;
                    for (int f = 0; f < 6; f++) {
                        if (at(x + faces[f][0], y + faces[f][1], z + faces[f][2]).m_60795_()) mask |= 1 << f;
                    }
                    final int fx = x, fy = y, fz = z;
                    int[] e = leaves.stream().filter(l -> l[0] == fx && l[1] == fy && l[2] == fz).findFirst().orElse(null);
                    assertEquals(mask == 0, e == null, "leaf at " + x + " " + y + " " + z);
                    // The face mask sits in the top eight bits of the element's second int.
                    if (e != null) assertEquals(mask, e[4] >>> 24);
                    if (e != null) exposed++;
                }
            }
        }
        // Every emitted leaf must match an open leaf block found by the scan, so no leaf was
        // emitted elsewhere.
        assertEquals(leaves.size(), exposed);
    }

    @Test
    void blockOnAnEdgeOrCornerMarksTheNeighbouringColumns() {
        look(3, 66, -3, 0, 30, 2);
        // Six columns around chunk 0 0: index 3 is 0 0 itself and index 4 is its +x neighbour, 1
        // 0.
        int[][] around = {{-1, -1}, {0, -1}, {-1, 0}, {0, 0}, {1, 0}, {0, 1}};
        GrassColumn[] columns = new GrassColumn[around.length];
        for (int i = 0; i < around.length; i++) {
            for (int t = 0; t < 400 && column(around[i][0], around[i][1]) == null; t++) TestClient.run(1);
            columns[i] = column(around[i][0], around[i][1]);
        }
        boolean[][] expected = {
            {false, false, false, true, false, false}, // inside chunk 0 0
            {false, false, false, true, true, false}, // on its east edge
            {true, true, true, true, false, false}, // on its north-west corner
        };
        // Block 5 5 lies inside chunk 0 0. Block 15 5 lies on its +x edge and also marks 1 0.
        // Block 0 0, the corner, also marks -1 -1, 0 -1 and -1 0.
        int[][] blocks = {{5, 5}, {15, 5}, {0, 0}};
        for (int b = 0; b < blocks.length; b++) {
            // Flags are cleared before each mark, so only that call's effects are checked.
            for (GrassColumn c : columns) c.dirty = false;
            GrassRenderer.markBlockDirty(blocks[b][0], blocks[b][1]);
            for (int i = 0; i < around.length; i++) {
                assertEquals(expected[b][i], columns[i].dirty, "block " + b + ", chunk " + around[i][0] + " " + around[i][1]);
            }
        }
        // A change heard on a server level is not the client's: nothing is marked.
        columns[3].dirty = false;
        MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(mc.m_91092_().m_129783_(),
                new BlockPos(5, 64, 5), Blocks.STONE.m_49966_()));
        assertFalse(columns[3].dirty);
    }

    @Test
    void shadersJoinAShaderPackProgram() throws Exception {
        // A small program written with the pack-style attribute and uniform names, compiled and
        // linked here so PackProgram.join has a real program to join.
        int pack = GL20C.glCreateProgram();
        GL20C.glAttachShader(pack, shader(GL20C.GL_VERTEX_SHADER, "#version 330 core\n"
                + "layout(location = 0) in vec3 iris_Position;\nin vec4 iris_Color;\nin vec2 iris_UV0;\n"
                + "in ivec2 iris_UV2;\nin vec3 iris_Normal;\nin vec4 mc_Entity;\nin vec2 mc_midTexCoord;\n"
                + "uniform mat4 iris_ModelViewMat;\nuniform mat4 iris_ProjMat;\nout vec2 texcoord;\nout vec4 glcolor;\n"
                + "void main() {\n  gl_Position = iris_ProjMat * iris_ModelViewMat * vec4(iris_Position, 1.0);\n"
                + "  texcoord = iris_UV0 + mc_midTexCoord;\n  glcolor = iris_Color * vec4(iris_UV2, mc_Entity.x, 1.0)"
                + " + vec4(iris_Normal, 0.0);\n}\n"));
        GL20C.glAttachShader(pack, shader(GL20C.GL_FRAGMENT_SHADER, "#version 330 core\nuniform sampler2D gtexture;\n"
                + "in vec2 texcoord;\nin vec4 glcolor;\nlayout(location = 0) out vec4 outColor0;\n"
                + "void main() {\n  outColor0 = texture(gtexture, texcoord) * glcolor;\n}\n"));
        GL20C.glLinkProgram(pack);
        // The shader stem and instance attribute name for each of the three kinds the renderer
        // draws.
        String[][] ours = {{"grass_blades", "aBlock"}, {"leaf_cards", "aLeaf"}, {"grass_sides", "aSide"}};
        for (String[] stem : ours) {
            GlProgram own = GlProgram.load(GameLoop.resources(), stem[0], stem[1]);
            PackProgram joined = PackProgram.join(stem[0], pack, own.vertexSource, own.fragmentSource, own.instanceAttribute);
            assertNotNull(joined, stem[0]);
            // The joined program must report a location of 0 or more for uPack.
            assertTrue(joined.program.uniform("uPack") >= 0, stem[0]);
            // Each joined and own program is closed inside the loop, and the pack program is
            // deleted after it.
            joined.close();
            own.close();
        }
        GL20C.glDeleteProgram(pack);
    }

    private static int shader(int type, String source) {
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        // A compile failure fails the test with the shader's info log as the message.
        assertEquals(1, GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS), GL20C.glGetShaderInfoLog(shader));
        return shader;
    }
}
