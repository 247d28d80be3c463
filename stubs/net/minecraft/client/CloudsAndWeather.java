package net.minecraft.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;

/**
 * Stand-in for the level renderer's clouds and weather. Each frame the level's dimension effects
 * are asked to draw them (Forge's renderClouds and renderSnowAndRain); where they answer no, the
 * host draws its own plain ones: the cloud pattern as one flat layer at the cloud height, and rain
 * as thin streaks around the camera. Clouds are skipped when the Clouds option is off.
 */
final class CloudsAndWeather {

    private static final String VERTEX = """
            #version 150
            uniform mat4 uView;
            uniform vec4 uLayer; // mode (0 clouds, 1 rain), cloud base above the camera, time
            out vec3 vRel;
            float hash(float n) { return fract(sin(n) * 43758.5453); }
            void main() {
                if (uLayer.x < 0.5) {
                    vRel = vec3(float(gl_VertexID & 1) * 2.0 - 1.0, 0.0, float(gl_VertexID >> 1) * 2.0 - 1.0) * 400.0;
                    vRel.y = uLayer.y;
                } else {
                    float id = float(gl_VertexID >> 1);
                    vec3 seed = vec3(hash(id * 1.7), hash(id * 3.1 + 1.0), hash(id * 0.9 + 2.0));
                    vRel = vec3(seed.x * 24.0 - 12.0, mod(seed.y * 24.0 - uLayer.z * 10.0, 24.0) - 12.0, seed.z * 24.0 - 12.0);
                    vRel.y += float(gl_VertexID & 1) * 0.8;
                }
                gl_Position = uView * vec4(vRel, 1.0);
            }
            """;
    private static final String FRAGMENT = """
            #version 150
            uniform sampler2D uClouds;
            uniform vec4 uLayer;
            uniform vec3 uOffset; // pattern position under the camera, in cells
            uniform vec3 uColor;
            in vec3 vRel;
            out vec4 fragColor;
            void main() {
                if (uLayer.x > 0.5) { fragColor = vec4(uColor, 0.5); return; }
                float a = texture(uClouds, (uOffset.xy + vRel.xz / 12.0) / 256.0).a;
                fragColor = vec4(uColor, a * 0.8 * (1.0 - smoothstep(200.0, 400.0, length(vRel.xz))));
            }
            """;
    private static final ResourceLocation CLOUDS = new ResourceLocation("textures/environment/clouds.png");

    private static int program;
    private static int vertexArray;
    private static int cloudTexture;
    private static ResourceManager texturesFrom;

    private CloudsAndWeather() {}

    /** Between the particles and the AFTER_WEATHER stage, as the game draws its clouds and weather. */
    static void render(Minecraft mc, int ticks, float partialTick, PoseStack pose, Matrix4f projection, Vec3 eye) {
        ClientLevel level = mc.f_91073_;
        DimensionSpecialEffects effects = level.m_104583_();
        Matrix4f view = new Matrix4f(projection).mul(pose.m_85850_().m_252922_());
        // Only OFF is tested, so FAST and FANCY both give the same flat layer, unlike the game,
        // whose Fancy clouds are drawn with depth.
        if (mc.f_91066_.m_92174_() != CloudStatus.OFF && !Float.isNaN(effects.m_108871_())
                && !effects.renderClouds(level, ticks, partialTick, pose, eye.f_82479_, eye.f_82480_, eye.f_82481_, projection)) {
            Vec3 color = level.m_104808_(partialTick);
            // Drifts along x as the mod's pattern does, a cell every 400 ticks.
            double u = (eye.f_82479_ + (ticks + partialTick) * 0.03) / 12.0;
            draw(view, 0, effects.m_108871_() - (float) eye.f_82480_, color, u, eye.f_82481_ / 12.0, 4);
        }
        // Rain needs a rain level above 0.2 here and is drawn the same everywhere, with no snow
        // and nothing stopping it under a roof, unlike the game, which draws from any rain level
        // above zero, gives snow in cold biomes and stops at the rain heightmap.
        if (!effects.renderSnowAndRain(level, ticks, partialTick, mc.f_91063_.m_109154_(),
                eye.f_82479_, eye.f_82480_, eye.f_82481_) && level.m_46722_(partialTick) > 0.2f) {
            draw(view, 1, 0, new Vec3(0.6, 0.65, 0.8), (ticks + partialTick) / 20.0, 0, 800);
        }
    }

    private static void draw(Matrix4f view, int mode, float base, Vec3 color, double u, double v, int vertices) {
        if (!ensure()) return;
        GL20C.glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(program, "uView"), false, view.get(stack.mallocFloat(16)));
        }
        // Rain reads the time from the pattern's x.
        GL20C.glUniform4f(GL20C.glGetUniformLocation(program, "uLayer"), mode, base, (float) (u % 1000.0), 0f);
        GL20C.glUniform3f(GL20C.glGetUniformLocation(program, "uOffset"), (float) (u % 256.0), (float) (v % 256.0), 0f);
        GL20C.glUniform3f(GL20C.glGetUniformLocation(program, "uColor"),
                (float) color.f_82479_, (float) color.f_82480_, (float) color.f_82481_);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
        RenderSystem.bindTexture(cloudTexture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        GL30C.glBindVertexArray(vertexArray);
        GL11C.glDrawArrays(mode == 0 ? GL11C.GL_TRIANGLE_STRIP : GL11C.GL_LINES, 0, vertices);
        GL30C.glBindVertexArray(0);
        GL20C.glUseProgram(0);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Builds the program once, and reads the cloud pattern again after each resource reload. */
    private static boolean ensure() {
        if (program == 0) {
            program = GL20C.glCreateProgram();
            GL20C.glAttachShader(program, compile(GL20C.GL_VERTEX_SHADER, VERTEX));
            GL20C.glAttachShader(program, compile(GL20C.GL_FRAGMENT_SHADER, FRAGMENT));
            GL20C.glLinkProgram(program);
            vertexArray = GL30C.glGenVertexArrays();
        }
        ResourceManager resources = GameLoop.resources();
        if (resources != texturesFrom) {
            texturesFrom = resources;
            if (cloudTexture != 0) TextureUtil.releaseTextureId(cloudTexture);
            cloudTexture = 0;
            try (InputStream in = resources.m_215593_(CLOUDS).m_215507_()) {
                NativeImage image = NativeImage.m_85058_(in);
                cloudTexture = TextureUtil.generateTextureId();
                TextureUtil.prepareImage(cloudTexture, image.m_84982_(), image.m_85084_());
                image.m_85013_(0, 0, 0, 0, 0, image.m_84982_(), image.m_85084_(), false, false, false, true);
            } catch (IOException e) {
                cloudTexture = 0;
            }
        }
        return GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) != GL11C.GL_FALSE;
    }

    private static int compile(int type, String source) {
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        return shader;
    }
}
