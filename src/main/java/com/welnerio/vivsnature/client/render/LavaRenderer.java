package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryStack;

/**
 * Draws the cached lava faces with the restyled lava texture from {@link LavaStyle}.
 *
 * <p>With a shader pack in use the lava program is joined with the pack's terrain shader;
 * the pack's chunk offset is zeroed and each column's origin is set per draw instead.
 */
public final class LavaRenderer {

    /** Texture units of the plain program. */
    private static final int STYLED_UNIT = 0;
    private static final int LIGHTMAP_UNIT = 1;
    private static final int NOISE_UNIT = 2;
    /** Unit for the noise texture while the joined pack program is bound. */
    private static final int PACK_NOISE_UNIT = 30;

    /**
     * Null until a program is loaded; while null, isActive is false and render returns before any
     * GL work.
     */
    private static GlProgram program;
    private static PackProgram packProgram;
    /**
     * The pack shader that packProgram was built from; a new pack shader instance triggers a fresh
     * join.
     */
    private static ShaderInstance joinedWith;
    private static boolean packLit;

    private static int statFaces;
    /** Counts rendered frames, so the restyled texture is redrawn once per frame. */
    private static long frame;

    private LavaRenderer() {}

    /** Swaps the program, closing the previous one and any joined pack program. */
    static void setProgram(GlProgram loaded) {
        if (program != null) {
            program.close();
        }
        program = loaded;
        closePackProgram();
    }

    public static boolean isActive() {
        // With a shader pack in use, the last clause passes before any join has been tried and
        // when the pack hands out a new terrain shader, but fails once a join with the current
        // one came back null.
        return program != null
                && NatureConfig.isLoaded()
                && NatureConfig.LAVA_ENABLED.get()
                && LavaStyle.ready()
                && GrassRenderer.noiseTextureId() != 0
                && ShaderPackCompat.waterAllowed()
                && (!ShaderPackCompat.isShaderPackInUse() || joinedWith == null || packProgram != null
                        || joinedWith != GameRenderer.m_172640_());
    }

    /** Faces drawn in the last frame. */
    static int facesDrawn() {
        return statFaces;
    }

    public static void render(Camera camera, Frustum frustum, Matrix4f modelView, Matrix4f projection, float partialTick) {
        statFaces = 0;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || !isActive()) {
            return;
        }
        // Lava is not drawn into the shadow pass.
        if (ShaderPackCompat.isRenderingShadowPass()) {
            return;
        }
        Vec3 cameraPos = camera.m_90583_();
        List<GrassColumn> visible = GrassRenderer.cache().collectLavaFaces(cameraPos, frustum);
        if (visible.isEmpty()) {
            return;
        }
        double seconds = WindState.seconds();
        // The frame counter is bumped only on frames that reach this point, so LavaStyle redraws
        // at most once per such frame.
        LavaStyle.update(++frame, seconds);
        packLit = ShaderPackCompat.isShaderPackInUse();
        ShaderInstance packShader = null;
        if (packLit) {
            // Without a pack terrain shader there is nothing to join with, so no lava is drawn
            // this frame.
            packShader = GameRenderer.m_172640_();
            if (packShader == null) {
                return;
            }
            joinWith(packShader);
            if (packProgram == null) {
                return;
            }
            // Sets the styled lava texture as shader texture 0 for the pack shader's sampler
            // setup; it is reset to the block atlas after drawing.
            RenderSystem.setShaderTexture(0, LavaStyle.textureId());
            minecraft.f_91063_.m_109154_().m_109896_();
            PackShaders.setDefaultUniforms(packShader, modelView, projection, minecraft.m_91268_());
            // Each column's origin is set per draw below, so the pack's chunk offset is zeroed.
            if (packShader.f_173320_ != null) {
                packShader.f_173320_.m_5889_(0.0F, 0.0F, 0.0F);
            }
            // Applying the pack shader uploads its uniforms and samplers; copyUniforms then
            // carries them over into the joined program.
            packShader.m_173363_();
        }
        // Saved so the caller's program is rebound after drawing.
        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        // Pulls the faces toward the camera so they win over coplanar terrain.
        RenderSystem.polygonOffset(-1.0F, -4.0F);
        RenderSystem.enablePolygonOffset();
        GlProgram p;
        if (packLit) {
            p = packProgram.program;
            GlStateManager._glUseProgram(p.id);
            packProgram.copyUniforms();
            // The noise goes on a high unit so it does not collide with the samplers the pack
            // shader has already bound; the active unit is then returned to 0.
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + PACK_NOISE_UNIT);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, GrassRenderer.noiseTextureId());
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + STYLED_UNIT);
            // The pack's block id for default lava goes in the x component; the other components
            // are unused and set to zero.
            GL20C.glUniform4f(p.uniform("uPack"), ShaderPackCompat.blockId(Blocks.f_49991_.m_49966_()), 0.0f, 0.0f, 0.0f);
        } else {
            p = program;
            GlStateManager._glUseProgram(p.id);
            minecraft.f_91063_.m_109154_().m_109896_();
            // The lightmap is read from shader texture 2 after turnOnLightLayer has set it.
            bind(LIGHTMAP_UNIT, RenderSystem.getShaderTexture(2));
            bind(NOISE_UNIT, GrassRenderer.noiseTextureId());
            bind(STYLED_UNIT, LavaStyle.textureId());
        }
        setUniforms(p, cameraPos, modelView, projection, seconds);

        // Floor rather than a cast, so negative coordinates round down: -0.5 gives block -1.
        int camBlockX = Mth.m_14107_(cameraPos.f_82479_);
        int camBlockY = Mth.m_14107_(cameraPos.f_82480_);
        int camBlockZ = Mth.m_14107_(cameraPos.f_82481_);
        int uColumnRel = p.uniform("uColumnRel");
        int uColumnWorld = p.uniform("uColumnWorld");
        int faces = 0;
        // Each column's faces are drawn instanced, with the column origin relative to the camera block.
        for (int i = 0; i < visible.size(); i++) {
            GrassColumn column = visible.get(i);
            // Chunk coordinates to block coordinates: chunk 3 starts at block 48.
            int originX = column.chunkX << 4;
            int originZ = column.chunkZ << 4;
            // Offsets stay as small integers relative to the camera block, and the fraction goes
            // separately in uCamFrac, so precision holds far from the world origin.
            GL20C.glUniform3i(uColumnRel, originX - camBlockX, -camBlockY, originZ - camBlockZ);
            GL20C.glUniform2i(uColumnWorld, originX, originZ);
            GL30C.glBindVertexArray(column.lavaFaces.vao());
            // 12 vertices per instance, four triangles, with one instance per cached lava face of
            // the column.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLES, 0, 12, column.lavaFaces.count());
            faces += column.lavaFaces.count();
        }
        statFaces = faces;
        GL30C.glBindVertexArray(0);
        // Clears the vanilla buffer uploader's record of the bound buffers, because a VAO was
        // bound behind its back.
        BufferUploader.m_231208_();
        GlStateManager._glUseProgram(previousProgram);
        RenderSystem.polygonOffset(0.0f, 0.0f);
        RenderSystem.disablePolygonOffset();
        RenderSystem.enableCull();
        if (packLit) {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + PACK_NOISE_UNIT);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + STYLED_UNIT);
            // Clears the pack shader set up above and puts the block atlas back on shader texture
            // 0.
            packShader.m_173362_();
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
        }
    }

    /** Sets the per-frame uniforms of the lava program. */
    private static void setUniforms(GlProgram p, Vec3 cameraPos, Matrix4f modelView, Matrix4f projection, double seconds) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // One 16-float buffer is reused: each matrix is uploaded before the next one
            // overwrites it.
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(p.uniform("uModelView"), false, modelView.get(matrix));
            GL20C.glUniformMatrix4fv(p.uniform("uProj"), false, projection.get(matrix));
        }
        GL20C.glUniform3f(
                p.uniform("uCamFrac"),
                (float) (cameraPos.f_82479_ - Mth.m_14107_(cameraPos.f_82479_)),
                (float) (cameraPos.f_82480_ - Mth.m_14107_(cameraPos.f_82480_)),
                (float) (cameraPos.f_82481_ - Mth.m_14107_(cameraPos.f_82481_)));
        GL20C.glUniform4f(p.uniform("uLava"), NatureConfig.LAVA_BEND.get().floatValue(), 0.0f, 0.0f, 0.0f);
        float glowStart = NatureConfig.LAVA_GLOW_DISTANCE.get().floatValue();
        // The glow fades from glowStart to 2.5 times it, so a distance of 16 gives a range of 16
        // to 40.
        GL20C.glUniform4f(p.uniform("uGlow"), NatureConfig.LAVA_GLOW.get().floatValue(), glowStart, glowStart * 2.5f, 0.0f);
        GL20C.glUniform4f(
                p.uniform("uLayout"),
                LavaStyle.extent(),
                LavaStyle.band(),
                LavaStyle.width(),
                LavaStyle.height());
        float[] fogColor = RenderSystem.getShaderFogColor();
        GL20C.glUniform4f(p.uniform("uFogColor"), fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        GL20C.glUniform2f(p.uniform("uFogRange"), RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());
        GL20C.glUniform1i(p.uniform("uFogShape"), RenderSystem.getShaderFogShape().m_202324_());
    }

    /** Joins the lava shaders with the pack's shader, once per pack shader. */
    private static void joinWith(ShaderInstance packShader) {
        // Joining is done only when the pack shader instance changes; a failed join stays null
        // until the next change.
        if (packShader == joinedWith) {
            return;
        }
        closePackProgram();
        joinedWith = packShader;
        // When no lava program is loaded, packProgram stays null, so isActive is false while a
        // pack is in use.
        packProgram = program == null
                ? null
                : PackProgram.join(
                        "lava",
                        packShader.m_108943_(),
                        program.vertexSource,
                        program.fragmentSource,
                        program.instanceAttribute);
    }

    private static void closePackProgram() {
        if (packProgram != null) {
            packProgram.close();
        }
        packProgram = null;
        joinedWith = null;
    }

    private static void bind(int unit, int texture) {
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + unit);
        RenderSystem.bindTexture(texture);
    }
}
