/*
 * Tints plants by drawing one full-screen triangle that samples a scene color copy, its depth copy
 * and a 1024x1024 integer mask. upload writes each chunk's 16x16 texels into the mask at block
 * coordinates wrapped modulo 1024, allocating a zeroed mask on the first upload that has data;
 * reset deletes it so later uploads start from zero. render runs only while isActive holds, the
 * mask exists and SceneCopy.capture(true) succeeds, then binds the three textures, sets the
 * program's uniforms from the matrices, camera and config, draws, and resets the GL state it
 * changed.
 */
package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.welnerio.vivsnature.NatureConfig;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Retints vegetation with a full-screen pass over a copy of the scene.
 *
 * <p>Position is reconstructed from the copied depth buffer and looked up in a
 * wrapping per-block mask texture uploaded one chunk column at a time.</p>
 */
public final class PlantTint {

    /**
     * Mask width and height in texels, one per block column; the & 1023 in upload and the modulo
     * in render both depend on it.
     */
    private static final int SIZE = 1024;
    static final int STRIDE = 4;
    /**
     * Texture units the program samples: scene color on 0, scene depth on 1, mask on 2.
     */
    private static final int SCENE_UNIT = 0;
    private static final int DEPTH_UNIT = 1;
    private static final int PLANTS_UNIT = 2;

    private static GlProgram program;
    private static int emptyVertexArray;
    private static int textureId;
    /**
     * Direct buffer for one 16x16 RGBA16UI tile, 1024 shorts, reused by every upload.
     */
    private static final ShortBuffer COLUMN =
        MemoryUtil.memAllocShort(16 * 16 * 4);
    /**
     * Reused so each frame's inverse projection needs no new matrix.
     */
    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();

    private PlantTint() {
    }

    static void setProgram(GlProgram loaded) {
        // The previous program is closed on replacement, so this class owns whatever program it
        // holds.
        if (program != null) {
            program.close();
        }
        program = loaded;
    }

    static boolean isActive() {
        // A tint of 0 disables the pass, and so does a shader pack in use.
        return program != null
            && NatureConfig.isLoaded()
            && NatureConfig.PLANT_TINT.get() > 0
            && !ShaderPackCompat.isShaderPackInUse();
    }

    /** Deletes the mask texture. */
    static void reset() {
        if (textureId != 0) {
            GL11C.glDeleteTextures(textureId);
            // After reset the mask is recreated zero-filled by the next upload with notes, so
            // earlier chunks must be uploaded again.
            textureId = 0;
        }
    }

    /** Uploads one chunk's 16x16 area of the mask. */
    static void upload(int chunkX, int chunkZ, short[] notes) {
        if (textureId == 0) {
            // With no mask yet there is nothing to clear, so a null upload does not allocate one.
            if (notes == null) {
                return;
            }
            allocate();
        }
        COLUMN.clear();
        if (notes == null) {
            // No notes: clear this chunk's area.
            MemoryUtil.memSet(COLUMN, 0);
        } else {
            // notes must hold at least 1024 values, 16x16 texels of four channels each; only the
            // first 1024 are read.
            COLUMN.put(notes, 0, 16 * 16 * 4).flip();
        }
        RenderSystem.bindTexture(textureId);
        unpackDefaults();
        // Block origin wraps into the mask: chunkX -1 gives -16 & 1023 = 1008, so that chunk lands
        // in texels 1008 to 1023.
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, (chunkX << 4) & 1023, (chunkZ << 4) & 1023,
            16, 16, GL30C.GL_RGBA_INTEGER, GL11C.GL_UNSIGNED_SHORT, COLUMN.position(0).limit(16 * 16 * 4));
        RenderSystem.bindTexture(0);
    }

    private static void allocate() {
        textureId = GL11C.glGenTextures();
        RenderSystem.bindTexture(textureId);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        unpackDefaults();
        // Zero-filled initial data, freed right after the upload because GL copies it during
        // glTexImage2D.
        ShortBuffer empty = MemoryUtil.memCallocShort(SIZE * SIZE * 4);
        try {
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA16UI, SIZE, SIZE, 0,
                GL30C.GL_RGBA_INTEGER, GL11C.GL_UNSIGNED_SHORT, empty);
        } finally {
            MemoryUtil.memFree(empty);
        }
        RenderSystem.bindTexture(0);
    }

    private static void unpackDefaults() {
        // Overwrites unpack state that other code may leave set, which would otherwise offset or
        // misalign the tile read.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 2);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
    }

    public static void render(Matrix4f modelView, Matrix4f projection, Vec3 cameraPos) {
        // The mask check keeps render from sampling texture 0 before any chunk has uploaded notes.
        if (!isActive() || textureId == 0 || !SceneCopy.capture(true)) {
            return;
        }
        int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);

        if (emptyVertexArray == 0) {
            emptyVertexArray = GL30C.glGenVertexArrays();
        }
        // With depth test and writes off the triangle covers every pixel and leaves depth
        // untouched; alpha writes are masked so destination alpha keeps its value.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.colorMask(true, true, true, false);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + PLANTS_UNIT);
        RenderSystem.bindTexture(textureId);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + DEPTH_UNIT);
        RenderSystem.bindTexture(SceneCopy.depthTextureId());
        // Unit 0 is made active last, so the scene color binding ends up on the default unit.
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + SCENE_UNIT);
        RenderSystem.bindTexture(SceneCopy.colorTextureId());

        GlProgram p = program;
        GlStateManager._glUseProgram(p.id);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // One stack buffer serves both matrices because each glUniformMatrix4fv call reads it
            // before the next fill.
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(p.uniform("uInvProj"), false,
                INVERSE_PROJECTION.set(projection).invert().get(matrix));
            GL20C.glUniformMatrix4fv(p.uniform("uModelView"), false, modelView.get(matrix));
        }
        // Horizontal camera components are wrapped with a floor modulo to match the mask: -10
        // gives -10 - (-1 x 1024) = 1014; the vertical component is passed unchanged.
        GL20C.glUniform3f(p.uniform("uCameraMod"),
            (float) (cameraPos.f_82479_ - Math.floor(cameraPos.f_82479_ / SIZE) * SIZE),
            (float) cameraPos.f_82480_,
            (float) (cameraPos.f_82481_ - Math.floor(cameraPos.f_82481_ / SIZE) * SIZE));
        GL20C.glUniform4f(p.uniform("uTint"),
            NatureConfig.PLANT_TINT.get().floatValue(),
            NatureConfig.PLANT_TINT_BRIGHTNESS.get().floatValue(),
            NatureConfig.PLANT_TINT_DISTANCE.get().floatValue(), 0.0F);

        // The bound vertex array enables no attributes, so the three vertices carry no buffer
        // data.
        GL30C.glBindVertexArray(emptyVertexArray);
        GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
        GL30C.glBindVertexArray(0);
        BufferUploader.m_231208_();

        // Afterwards the prior program returns, the mask unit is cleared and depth test, depth
        // writes, culling and all color channels are turned on.
        GlStateManager._glUseProgram(previousProgram);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + PLANTS_UNIT);
        RenderSystem.bindTexture(0);
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }
}
