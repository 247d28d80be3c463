package net.irisshaders.iris.pipeline;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.util.function.BiConsumer;

import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for an Iris shader pack and its pipeline, on with the host's -Dgame.shaderpack=true:
 * one small pack whose programs read Iris's vertex inputs (iris_Position, iris_Color, iris_UV0,
 * iris_UV2, iris_Normal, mc_Entity) and Minecraft's uniform names. The GameRenderer stand-in hands
 * them out as the terrain and translucent shaders; they draw into whatever framebuffer is bound
 * (the main target). The pack casts shadows unless -Dgame.shaderpack.shadows=false: before the
 * level, the terrain stages run once into a depth-only shadow map seen from the sun, with the
 * shadow program handed out and isRenderingShadowPass() true.
 */
public final class ShaderPack {

    private static final Logger LOGGER = LoggerFactory.getLogger("ShaderPack");
    private static final boolean ON = Boolean.getBoolean("game.shaderpack");
    private static final boolean SHADOWS = !"false".equals(System.getProperty("game.shaderpack.shadows"));
    private static final int SHADOW_SIZE = 1024;
    /** Half the width of the square the shadow map covers around the camera, in blocks. */
    private static final float SHADOW_RANGE = 64f;

    private static final String JSON = """
        {"vertex": "pack", "fragment": "pack",
         "attributes": ["iris_Position", "iris_Color", "iris_UV0", "iris_UV2", "iris_Normal", "mc_Entity"],
         "samplers": [{"name": "Sampler0"}],
         "uniforms": [
          {"name": "ModelViewMat", "type": "matrix4x4", "count": 16, "values": [1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1]},
          {"name": "ProjMat", "type": "matrix4x4", "count": 16, "values": [1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1]},
          {"name": "ChunkOffset", "type": "float", "count": 3, "values": [0, 0, 0]},
          {"name": "ColorModulator", "type": "float", "count": 4, "values": [1, 1, 1, 1]}]}
        """;
    private static final String VERTEX = """
        #version 150
        in vec3 iris_Position;
        in vec4 iris_Color;
        in vec2 iris_UV0;
        in ivec2 iris_UV2;
        in vec3 iris_Normal;
        in vec4 mc_Entity;
        uniform mat4 ModelViewMat;
        uniform mat4 ProjMat;
        uniform vec3 ChunkOffset;
        out vec4 packColor;
        out vec2 packUv;
        void main() {
            gl_Position = ProjMat * ModelViewMat * vec4(iris_Position + ChunkOffset, 1.0);
            // The pack's own plain light: sky light, sun from above, foliage ids a little brighter.
            float light = (0.6 + 0.4 * clamp(float(iris_UV2.y) / 240.0, 0.0, 1.0))
                * (0.8 + 0.2 * max(iris_Normal.y, 0.0)) * (mc_Entity.x >= 10000.0 ? 1.1 : 1.0);
            packColor = vec4(iris_Color.rgb * light, iris_Color.a);
            packUv = iris_UV0;
        }
        """;
    private static final String FRAGMENT = """
        #version 150
        uniform sampler2D Sampler0;
        uniform vec4 ColorModulator;
        in vec4 packColor;
        in vec2 packUv;
        out vec4 fragColor;
        void main() {
            vec4 color = texture(Sampler0, packUv) * packColor * ColorModulator;
            if (color.a < 0.1) discard;
            fragColor = color;
        }
        """;

    private static ShaderInstance terrain;
    private static ShaderInstance water;
    private static ShaderInstance shadow;
    private static boolean shadowPass;
    private static int shadowFramebuffer;
    private static int shadowDepth;

    private ShaderPack() {}

    public static boolean inUse() {
        return ON && terrain != null;
    }

    public static boolean renderingShadows() {
        return shadowPass;
    }

    /** The pack's terrain program in place of a vanilla terrain shader (its shadow program in the shadow pass). */
    public static ShaderInstance terrain(ShaderInstance vanilla) {
        return !inUse() ? vanilla : shadowPass ? shadow : terrain;
    }

    /** The pack's translucent program in place of vanilla's. */
    public static ShaderInstance translucent(ShaderInstance vanilla) {
        return !inUse() ? vanilla : shadowPass ? shadow : water;
    }

    /** Host: (re)compiles the pack's programs with the core shaders, and gives its block ids. */
    public static void reload() {
        if (!ON) return;
        for (ShaderInstance old : new ShaderInstance[] {terrain, water, shadow}) {
            if (old != null) old.close();
        }
        terrain = water = shadow = null;
        try {
            ShaderInstance.Sources sources = file -> file.endsWith(".vsh") ? VERTEX : FRAGMENT;
            terrain = new ShaderInstance("gbuffers_terrain", JSON, sources);
            water = new ShaderInstance("gbuffers_water", JSON, sources);
            shadow = new ShaderInstance("shadow", JSON, sources);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Shader pack stand-in could not be compiled; drawing without it", e);
            for (ShaderInstance made : new ShaderInstance[] {terrain, water}) {
                if (made != null) made.close();
            }
            terrain = water = null;
            return;
        }
        // What a pack's block.properties says: foliage, then fluids (default states, which the mod asks about).
        Object2IntOpenHashMap<BlockState> ids = new Object2IntOpenHashMap<>();
        Block[] blocks = {Blocks.f_50034_, Blocks.f_50440_, Blocks.f_50050_, Blocks.WATER, Blocks.f_49991_};
        for (int i = 0; i < blocks.length; i++) ids.put(blocks[i].m_49966_(), 10001 + i);
        WorldRenderingSettings.INSTANCE.setBlockStateIds(ids);
        LOGGER.info("Shader pack stand-in in use (programs {}, {}, shadow {}; shadows {})",
            terrain.m_108943_(), water.m_108943_(), shadow.m_108943_(), SHADOWS ? "on" : "off");
    }

    /**
     * Host: when the pack casts shadows, runs {@code stages} with the sun's camera-relative view
     * and projection into the depth-only shadow map, then puts the framebuffer and viewport back.
     */
    public static void renderShadowPass(BiConsumer<Matrix4f, Matrix4f> stages) {
        if (!inUse() || !SHADOWS) return;
        if (shadowFramebuffer == 0) {
            shadowDepth = GL11C.glGenTextures();
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, shadowDepth);
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_DEPTH_COMPONENT24, SHADOW_SIZE, SHADOW_SIZE, 0,
                GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, 0L);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
            shadowFramebuffer = GL30C.glGenFramebuffers();
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, shadowFramebuffer);
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, shadowDepth, 0);
            GL11C.glDrawBuffer(GL11C.GL_NONE);
            GL11C.glReadBuffer(GL11C.GL_NONE);
        }
        int previous = GL11C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, shadowFramebuffer);
        GL11C.glViewport(0, 0, SHADOW_SIZE, SHADOW_SIZE);
        GL11C.glClear(GL11C.GL_DEPTH_BUFFER_BIT);
        // A fixed afternoon sun, looking down at the camera from the south-west.
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(60)).rotateY((float) Math.toRadians(30));
        Matrix4f projection = new Matrix4f().setOrtho(-SHADOW_RANGE, SHADOW_RANGE, -SHADOW_RANGE, SHADOW_RANGE,
            -4 * SHADOW_RANGE, 4 * SHADOW_RANGE);
        shadowPass = true;
        try {
            stages.accept(view, projection);
        } finally {
            shadowPass = false;
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, previous);
            GL11C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }
}
