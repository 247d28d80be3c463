/*
 * Checks the mod with a shader pack switched on, and the rules PackProgram follows when it joins a
 * pack's program with one of the mod's. start sets the property before the client starts, then
 * loads the leaf_cards program, whose sources and aLeaf attribute stand as "ours" in each join
 * test. pack and shader build small linked GL programs to join against, and field reads
 * GrassRenderer's private static PackProgram fields by reflection. The first test moves the player
 * and runs ticks; the others work only on GL programs they create and delete themselves.
 */
package com.welnerio.vivsnature.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.TestClient;

import net.minecraft.client.GameLoop;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL32C;

/** J23: the mod under a shader pack (the host's Iris stand-in, -Dgame.shaderpack=true), and PackProgram's rules. */
class ShaderPackTest {

    /**
     * Its tint input matches the tint output that every vertex body below declares, so the
     * programs built with it link.
     */
    private static final String FRAGMENT = "#version 330 core\nin vec4 tint;\nout vec4 fragColor;\n"
            + "void main() {\n    fragColor = tint;\n}\n";
    private static Minecraft mc;
    private static GlProgram leaves;

    @BeforeAll
    static void start() throws Exception {
        // Set before TestClient.start, so the client starts up with the pack already on.
        System.setProperty("game.shaderpack", "true");
        mc = TestClient.start();
        // Only its vertexSource and fragmentSource are used, together with "aLeaf" as our
        // attribute name; the join test expects that attribute as vivs_aLeaf.
        leaves = GlProgram.load(GameLoop.resources(), "leaf_cards", "aLeaf");
    }

    @Test
    void grassIsJoinedIntoThePackAndWaterReadsThePackPicture() throws Exception {
        mc.f_91074_.m_150110_().f_35935_ = true;
        // The y value takes off m_20192_ so that, with it added back, the total comes to 69.6; a
        // pitch of 49 tilts the view downward.
        mc.f_91074_.moveTo(8, 69.6 - mc.f_91074_.m_20192_(), 9, 0f, 49f);
        // Waits at most 400 ticks for both counts to be nonzero; the regex expects blades to come
        // before water faces in the line.
        for (int i = 0; i < 400 && !GrassRenderer.debugLine().matches(".*blades [1-9].*water faces [1-9].*"); i++) {
            TestClient.run(1);
        }
        // The first camera-pass join drops the shadow joins; the next shadow pass joins again.
        TestClient.run(2);
        assertTrue(RendererCompat.shaderPackInUse());
        PackProgram blades = field("packBlades");
        assertNotNull(blades, "blades joined with the pack's terrain program");
        assertNotNull(field("shadowBlades"), "and with its shadow program in the shadow pass");
        // The joined program has to be linked before its uniforms can be read.
        assertEquals(GL20C.GL_TRUE, GL20C.glGetProgrami(blades.program.id, GL20C.GL_LINK_STATUS));
        // The pack's projection (the frame's, set by PackShaders) was carried onto the joined program.
        int pack = GameRenderer.m_172646_().m_108943_();
        float[] packProj = new float[16];
        float[] joinedProj = new float[16];
        GL20C.glGetUniformfv(pack, GL20C.glGetUniformLocation(pack, "ProjMat"), packProj);
        GL20C.glGetUniformfv(blades.program.id, GL20C.glGetUniformLocation(blades.program.id, "ProjMat"), joinedProj);
        // Checks that the pack's projection is not an identity matrix, so the equality below shows
        // a real copy and not two matrices left at the same default.
        assertNotEquals(1f, packProj[0]);
        assertArrayEquals(packProj, joinedProj);
        assertTrue(GrassRenderer.debugLine().matches(".*blades [1-9].*water faces [1-9].*"), GrassRenderer.debugLine());
        // 320 is the width of the client's frame, the same 320x240 that the other render tests
        // paint into.
        assertEquals(320, PackScene.width(), "water captured the pack's picture");
        assertNotEquals(0, PackScene.textureId());
        try {
            // One tick with the option off is enough to turn grass off; the finally block turns it
            // back on so later tests still get grass.
            NatureConfig.GRASS_WITH_SHADER_PACKS.set(false);
            TestClient.run(1);
            assertFalse(GrassRenderer.isActive());
        } finally {
            NatureConfig.GRASS_WITH_SHADER_PACKS.set(true);
        }
    }

    @Test
    void packInputsBecomeGlobalsAndItsMainIsCalledFromOurs() {
        // The body mixes a layout qualifier, extra spaces, int and unsigned inputs and "main (
        // void )", so join has to handle each of these forms.
        int pack = pack("layout(location = 0) in vec3 iris_Position;\nin float mc_Entity;\n  in ivec2 iris_UV2;\n"
                + "in uvec2 at_other;\nout vec4 tint;\nvoid main ( void ) {\n    gl_Position = vec4(iris_Position, 1.0);\n"
                + "    tint = vec4(mc_Entity, vec2(iris_UV2), float(at_other.x));\n}\n", FRAGMENT);
        PackProgram joined = PackProgram.join("test", pack, leaves.vertexSource, leaves.fragmentSource, "aLeaf");
        assertNotNull(joined);
        // Our attribute, renamed vivs_aLeaf, sits at location 0, while the pack's iris_Position
        // becomes a global and so has no attribute location, which gives -1.
        assertEquals(0, GL20C.glGetAttribLocation(joined.program.id, "vivs_aLeaf"), "ours at location 0");
        assertEquals(-1, GL20C.glGetAttribLocation(joined.program.id, "iris_Position"), "no longer an input");
        joined.close();
        GL20C.glDeleteProgram(pack);
    }

    @Test
    void packUniformsAreCopiedOpaqueOnesOnce() {
        int pack = pack("in vec3 iris_Position;\nuniform vec3 offsets[2];\nuniform mat4 ProjMat;\nuniform int mode;\n"
                + "out vec4 tint;\nvoid main() {\n    gl_Position = ProjMat * vec4(iris_Position + offsets[0] + offsets[1], 1.0);\n"
                + "    tint = vec4(float(mode));\n}\n",
                "#version 330 core\nuniform sampler2D Sampler0;\nin vec4 tint;\nout vec4 fragColor;\n"
                + "void main() {\n    fragColor = tint * texture(Sampler0, vec2(0.5));\n}\n");
        // glUniform writes to the program in use, so the pack must be current before its values
        // are set.
        GL20C.glUseProgram(pack);
        GL20C.glUniform3f(GL20C.glGetUniformLocation(pack, "offsets[1]"), 1f, 2f, 3f);
        // The matrix is given column-major, so the translation 5, 6, 7 ends up in elements 12 to
        // 14, which is why matrix[12] is checked for 5.
        GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(pack, "ProjMat"), false, new float[] {
            2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 4, 0, 5, 6, 7, 1});
        GL20C.glUniform1i(GL20C.glGetUniformLocation(pack, "mode"), 7);
        GL20C.glUniform1i(GL20C.glGetUniformLocation(pack, "Sampler0"), 3);
        PackProgram joined = PackProgram.join("test", pack, leaves.vertexSource, leaves.fragmentSource, "aLeaf");
        int id = joined.program.id;
        // copyUniforms is called with the joined program current, so the values it copies land in
        // that program.
        GL20C.glUseProgram(id);
        joined.copyUniforms();
        float[] offset = new float[3];
        float[] matrix = new float[16];
        GL20C.glGetUniformfv(id, GL20C.glGetUniformLocation(id, "offsets[1]"), offset);
        GL20C.glGetUniformfv(id, GL20C.glGetUniformLocation(id, "ProjMat"), matrix);
        assertArrayEquals(new float[] {1, 2, 3}, offset);
        assertEquals(5f, matrix[12]);
        assertEquals(7, GL20C.glGetUniformi(id, GL20C.glGetUniformLocation(id, "mode")));
        // Later copies follow the pack's values but leave samplers as first copied.
        GL20C.glUseProgram(pack);
        GL20C.glUniform3f(GL20C.glGetUniformLocation(pack, "offsets[1]"), 4f, 5f, 6f);
        GL20C.glUniform1i(GL20C.glGetUniformLocation(pack, "Sampler0"), 5);
        GL20C.glUseProgram(id);
        joined.copyUniforms();
        GL20C.glGetUniformfv(id, GL20C.glGetUniformLocation(id, "offsets[1]"), offset);
        assertArrayEquals(new float[] {4, 5, 6}, offset);
        // The sampler still reads 3 even though the pack moved to unit 5, because opaque uniforms
        // are copied only on the first call.
        assertEquals(3, GL20C.glGetUniformi(id, GL20C.glGetUniformLocation(id, "Sampler0")));
        GL20C.glUseProgram(0);
        joined.close();
        GL20C.glDeleteProgram(pack);
    }

    @Test
    void packProgramsThatCannotBeJoinedGiveNull() {
        String vertex = "in vec3 iris_Position;\nout vec4 tint;\nvoid main() {\n    gl_Position = vec4(iris_Position, 1.0);\n"
                + "    tint = vec4(1.0);\n}\n";
        int empty = GL20C.glCreateProgram();
        int geometry = pack(vertex, FRAGMENT);
        // The geometry shader is attached after pack has already linked, so the program carries
        // three shaders.
        GL20C.glAttachShader(geometry, shader(GL32C.GL_GEOMETRY_SHADER, "#version 330 core\nlayout(triangles) in;\n"
                + "layout(triangle_strip, max_vertices = 3) out;\nvoid main() {\n    EndPrimitive();\n}\n"));
        int matrixInput = pack("in mat4 iris_Frame;\n" + vertex, FRAGMENT);
        int noMain = pack(vertex, "#version 330 core\nout vec4 fragColor;\nvoid shade() {\n    fragColor = vec4(1.0);\n}\n");
        // Each of the four has to fail: one never linked, one with a geometry stage, one with a
        // mat4 input, and one whose fragment shader has no main.
        for (int pack : new int[] {empty, geometry, matrixInput, noMain}) {
            assertNull(PackProgram.join("test", pack, leaves.vertexSource, leaves.fragmentSource, "aLeaf"));
            GL20C.glDeleteProgram(pack);
        }
    }

    /** A linked stand-in pack program, with its shaders left attached as a pack's are. */
    private static int pack(String vertexBody, String fragment) {
        // Only vertex bodies get the version line put in front; fragment sources bring their own.
        // The link status is not checked here.
        int program = GL20C.glCreateProgram();
        GL20C.glAttachShader(program, shader(GL20C.GL_VERTEX_SHADER, "#version 330 core\n" + vertexBody));
        GL20C.glAttachShader(program, shader(GL20C.GL_FRAGMENT_SHADER, fragment));
        GL20C.glLinkProgram(program);
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        // A shader that fails to compile fails the test, with the compile log as the message.
        assertEquals(GL20C.GL_TRUE, GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS), GL20C.glGetShaderInfoLog(shader));
        return shader;
    }

    private static PackProgram field(String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = GrassRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) reads the field as a static one; the result is null while nothing is joined.
        return (PackProgram) field.get(null);
    }
}
