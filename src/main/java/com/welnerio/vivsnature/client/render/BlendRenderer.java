/*
 * Draws two instanced grass passes over the opaque scene: render() draws the blend decals and
 * renderRims() draws the spill rims, each with its own program installed through a setter that
 * closes the one it replaces. Each pass checks isActive(), caps its distance, gets columns from
 * the grass cache and captures the scene copy. It then saves the bound program, sets depth, mask
 * and cull state and binds textures to fixed units. After uploading shared uniforms, it issues one
 * instanced draw per column with that column's camera-relative origin. render() records the
 * instance total for facesDrawn(), and renderRims() also requires the decal program because it
 * calls isActive().
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryStack;

/** Draws the grass blend decals and spill rims for columns near the camera, sampling a copy of the
 *  opaque scene. Disabled under a shader pack. */
public final class BlendRenderer {
    /**
     * All state is static, so the class is never instantiated.
     */
    private BlendRenderer() {}

    /**
     * Program for the decal pass; it stays null until setProgram() runs, and isActive() is false
     * while it is null.
     */
    private static GlProgram program;
    /**
     * Sum of decal instances from the last render() call; it is zeroed first, so an early return
     * reports 0.
     */
    private static int facesDrawn;

    /**
     * The old program is closed before being replaced, so reloading does not leave it behind;
     * passing null turns both passes off.
     */
    static void setProgram(GlProgram loaded) {
        if (program != null) {
            program.close();
        }
        program = loaded;
    }

    /**
     * All five checks must hold; renderRims() calls this too, so rims never draw without the decal
     * program.
     */
    public static boolean isActive() {
        return program != null
                && NatureConfig.isLoaded()
                && NatureConfig.BLEND_ENABLED.get()
                && GrassRenderer.noiseTextureId() != 0
                && !ShaderPackCompat.isShaderPackInUse();
    }

    static int facesDrawn() {
        return facesDrawn;
    }

    /** Draw the blend decals for every visible grass column within the blend distance (capped by the
     *  render distance). Does nothing when there is nothing to draw or the scene copy fails. */
    public static void render(Camera camera, Frustum frustum, Matrix4f modelView, Matrix4f projection) {
        // Reset before any early return so a skipped frame does not report stale counts.
        facesDrawn = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !isActive()) {
            return;
        }
        Vec3 cam = camera.m_90583_();
        // Config reach is capped by render distance in blocks (chunks times 16); e.g. config 64
        // with render distance 2 gives min(64, 32) = 32.
        float blendDistance = Math.min(NatureConfig.BLEND_DISTANCE.get().floatValue(),
                mc.f_91066_.m_193772_() * 16.0F);
        List<GrassColumn> columns = GrassRenderer.cache().collectBlend(cam, frustum, blendDistance);
        // The scene is copied only when there is at least one column, so empty frames skip the
        // copy.
        if (columns.isEmpty() || !SceneCopy.capture(true)) {
            return;
        }
        // Saved so the exact program that was bound can be restored after the pass.
        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        // Decals depth-test against the scene but write no depth, so later geometry still tests
        // against the terrain.
        RenderSystem.depthMask(false);
        // Alpha writes are blocked: the scene alpha is left unchanged by this pass.
        RenderSystem.colorMask(true, true, true, false);
        RenderSystem.disableCull();
        // With blending off, the shader output replaces the framebuffer colour outright.
        RenderSystem.disableBlend();
        // Pull the faces toward the camera so coplanar contact faces pass the depth test.
        RenderSystem.polygonOffset(-1.0F, -4.0F);
        RenderSystem.enablePolygonOffset();

        // The scene copy on unit 1, the shared noise tile on unit 3.
        RenderSystem.activeTexture(GL13C.GL_TEXTURE1);
        RenderSystem.bindTexture(SceneCopy.colorTextureId());
        RenderSystem.activeTexture(GL13C.GL_TEXTURE3);
        RenderSystem.bindTexture(GrassRenderer.noiseTextureId());
        // Block atlas on unit 0, bound explicitly rather than relying on earlier passes.
        AbstractTexture blockAtlas = mc.m_91097_().m_118506_(TextureAtlas.f_118259_);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
        RenderSystem.bindTexture(blockAtlas.m_117963_());
        blockAtlas.m_117960_(false, true); // no blur, mipmapped
        GlProgram shader = program;
        GlStateManager._glUseProgram(shader.id);
        // One 16-float stack buffer serves both matrices because each glUniformMatrix4fv call
        // reads it immediately; the stack frame is popped when the try block ends.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            java.nio.FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(shader.uniform("uModelView"), false, modelView.get(matrix));
            GL20C.glUniformMatrix4fv(shader.uniform("uProj"), false, projection.get(matrix));
        }
        // Fractional part of the camera position, using floor so negatives work: x = -3.25 floors
        // to -4, giving 0.75. Together with the integer uColumnRel, this gives the full camera
        // offset.
        GL20C.glUniform3f(shader.uniform("uCamFrac"),
                (float) (cam.f_82479_ - Mth.m_14107_(cam.f_82479_)),
                (float) (cam.f_82480_ - Mth.m_14107_(cam.f_82480_)),
                (float) (cam.f_82481_ - Mth.m_14107_(cam.f_82481_)));
        // A sprite's pixel extent divided by its UV span yields the atlas extent, e.g. 16 px over
        // 0.0078125 gives 2048.
        TextureAtlasSprite missing = mc.m_91304_().m_119428_(TextureAtlas.f_118259_)
                .m_118316_(MissingTextureAtlasSprite.m_118071_());
        GL20C.glUniform2f(shader.uniform("uAtlasSize"),
                missing.m_245424_().m_246492_() / (float) (missing.m_118410_() - missing.m_118409_()),
                missing.m_245424_().m_245330_() / (float) (missing.m_118412_() - missing.m_118411_()));
        // Fog: the scene copy fades with the terrain, so the decal follows vanilla's fog too.
        float[] fogRgba = RenderSystem.getShaderFogColor();
        GL20C.glUniform4f(shader.uniform("uFogColor"), fogRgba[0], fogRgba[1], fogRgba[2], fogRgba[3]);
        GL20C.glUniform2f(shader.uniform("uFogRange"),
                RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());
        GL20C.glUniform1i(shader.uniform("uFogShape"), RenderSystem.getShaderFogShape().m_202324_());
        // Blend width, reach, patch scale and scatter.
        GL20C.glUniform4f(shader.uniform("uBlend"),
                NatureConfig.BLEND_WIDTH.get().floatValue(), blendDistance,
                NatureConfig.BLEND_PATCH_SCALE.get().floatValue(),
                NatureConfig.BLEND_SCATTER.get().floatValue());

        // Integer camera block; uColumnRel is computed from these so the per-column offset stays
        // an exact integer.
        int camX = Mth.m_14107_(cam.f_82479_);
        int camY = Mth.m_14107_(cam.f_82480_);
        int camZ = Mth.m_14107_(cam.f_82481_);
        int locRel = shader.uniform("uColumnRel");
        int locWorld = shader.uniform("uColumnWorld");
        int drawn = 0;
        for (int i = 0; i < columns.size(); i++) {
            GrassColumn column = columns.get(i);
            // Chunk to block origin: chunk -3 becomes -48, and with camX = -40 the relative X is
            // -8. The column origin's Y is taken as 0, so its relative Y is -camY.
            int cx = column.chunkX << 4;
            int cz = column.chunkZ << 4;
            GL20C.glUniform3i(locRel, cx - camX, -camY, cz - camZ);
            GL20C.glUniform2i(locWorld, cx, cz);
            GL30C.glBindVertexArray(column.blend.vao());
            // Each instance is one four-vertex strip quad; the column's instance count also feeds
            // the running total.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, column.blend.count());
            drawn += column.blend.count();
        }
        facesDrawn = drawn;

        // Unbinds the VAO so later draws do not record into the last column's vertex array.
        GL30C.glBindVertexArray(0);
        BufferUploader.m_231208_();
        // Other state is reset to fixed values rather than saved ones; depth test and the LEQUAL
        // depth function stay as this pass set them.
        GlStateManager._glUseProgram(previousProgram);
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /**
     * Separate program for the rim pass; null disables only rims.
     */
    private static GlProgram rimProgram;
    /**
     * Texture units 2, 4 and 5 are kept apart from the atlas on 0 and the noise on 3, which both
     * passes use.
     */
    private static final int LIGHTMAP_UNIT = 2;
    private static final int RIM_SCENE_UNIT = 4;
    private static final int RIM_DEPTH_UNIT = 5;
    /**
     * Vertices per rim instance, drawn as plain triangles: 156 / 3 = 52 triangles.
     */
    private static final int RIM_VERTICES = 78 * 2;

    /**
     * Same replace-and-close rule as setProgram().
     */
    static void setRimProgram(GlProgram loaded) {
        if (rimProgram != null) {
            rimProgram.close();
        }
        rimProgram = loaded;
    }

    /** Draw the spill rims for visible grass columns within the spill distance. Skipped when the spill
     *  width is below one pixel. Face culling is off and depth is written. */
    public static void renderRims(Camera camera, Frustum frustum, Matrix4f modelView, Matrix4f projection) {
        Minecraft mc = Minecraft.m_91087_();
        // When config is not loaded the width is 0, which fails the one-pixel check below.
        float spillWidth = NatureConfig.isLoaded() ? NatureConfig.SPILL_WIDTH.get().floatValue() : 0.0F;
        // Cheap checks run first, so no config distances are read and no scene copy is made when
        // rims cannot draw.
        if (rimProgram == null || mc.f_91073_ == null || spillWidth < 1.0F || !isActive()) {
            return;
        }
        Vec3 cam = camera.m_90583_();
        float blendDistance = Math.min(NatureConfig.BLEND_DISTANCE.get().floatValue(),
                mc.f_91066_.m_193772_() * 16.0F);
        // Rims are only collected within the spill distance.
        float rimDistance = Math.min(blendDistance, NatureConfig.SPILL_DISTANCE.get().floatValue());
        List<GrassColumn> columns = GrassRenderer.cache().collectRims(cam, frustum, rimDistance);
        if (columns.isEmpty() || !SceneCopy.capture(true)) {
            return;
        }
        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11C.GL_LEQUAL);
        // Unlike the decal pass, rims write depth and alpha.
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        // Lightmap on unit 2, scene colour and depth on units 4 and 5, noise on unit 3.
        mc.f_91063_.m_109154_().m_109896_();
        // The lightmap id is read from RenderSystem's slot 2 and bound directly on GL unit 2.
        int lightmap = RenderSystem.getShaderTexture(LIGHTMAP_UNIT);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + LIGHTMAP_UNIT);
        RenderSystem.bindTexture(lightmap);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + RIM_SCENE_UNIT);
        RenderSystem.bindTexture(SceneCopy.colorTextureId());
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + RIM_DEPTH_UNIT);
        RenderSystem.bindTexture(SceneCopy.depthTextureId());
        RenderSystem.activeTexture(GL13C.GL_TEXTURE3);
        RenderSystem.bindTexture(GrassRenderer.noiseTextureId());
        // Block atlas on unit 0, bound explicitly rather than relying on earlier passes.
        AbstractTexture blockAtlas = mc.m_91097_().m_118506_(TextureAtlas.f_118259_);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
        RenderSystem.bindTexture(blockAtlas.m_117963_());
        blockAtlas.m_117960_(false, true); // no blur, mipmapped
        GlProgram shader = rimProgram;
        GlStateManager._glUseProgram(shader.id);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            java.nio.FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(shader.uniform("uModelView"), false, modelView.get(matrix));
            GL20C.glUniformMatrix4fv(shader.uniform("uProj"), false, projection.get(matrix));
        }
        GL20C.glUniform3f(shader.uniform("uCamFrac"),
                (float) (cam.f_82479_ - Mth.m_14107_(cam.f_82479_)),
                (float) (cam.f_82480_ - Mth.m_14107_(cam.f_82480_)),
                (float) (cam.f_82481_ - Mth.m_14107_(cam.f_82481_)));
        TextureAtlasSprite missing = mc.m_91304_().m_119428_(TextureAtlas.f_118259_)
                .m_118316_(MissingTextureAtlasSprite.m_118071_());
        GL20C.glUniform2f(shader.uniform("uAtlasSize"),
                missing.m_245424_().m_246492_() / (float) (missing.m_118410_() - missing.m_118409_()),
                missing.m_245424_().m_245330_() / (float) (missing.m_118412_() - missing.m_118411_()));
        // Spill width snapped to whole pixels.
        GL20C.glUniform1f(shader.uniform("uReach"), (float) Math.floor(spillWidth));
        // Faded over the same capped distance the rims are collected within.
        GL20C.glUniform1f(shader.uniform("uFade"), rimDistance);
        // Same fog as the blend pass.
        float[] fogRgba = RenderSystem.getShaderFogColor();
        GL20C.glUniform4f(shader.uniform("uFogColor"), fogRgba[0], fogRgba[1], fogRgba[2], fogRgba[3]);
        GL20C.glUniform2f(shader.uniform("uFogRange"),
                RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());
        GL20C.glUniform1i(shader.uniform("uFogShape"), RenderSystem.getShaderFogShape().m_202324_());

        int camX = Mth.m_14107_(cam.f_82479_);
        int camY = Mth.m_14107_(cam.f_82480_);
        int camZ = Mth.m_14107_(cam.f_82481_);
        int locRel = shader.uniform("uColumnRel");
        int locWorld = shader.uniform("uColumnWorld");
        for (int i = 0; i < columns.size(); i++) {
            GrassColumn column = columns.get(i);
            int cx = column.chunkX << 4;
            int cz = column.chunkZ << 4;
            GL20C.glUniform3i(locRel, cx - camX, -camY, cz - camZ);
            GL20C.glUniform2i(locWorld, cx, cz);
            GL30C.glBindVertexArray(column.rims.vao());
            // No instance total is recorded for rims.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLES, 0, RIM_VERTICES, column.rims.count());
        }

        GL30C.glBindVertexArray(0);
        BufferUploader.m_231208_();
        // Only the program and culling are restored; depth and colour masks were already left
        // fully enabled.
        GlStateManager._glUseProgram(previousProgram);
        RenderSystem.enableCull();
    }
}
