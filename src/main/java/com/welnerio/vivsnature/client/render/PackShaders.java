package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.system.MemoryStack;

/**
 * Sets the per-frame uniforms a shader pack's terrain program expects from the game before a
 * draw, for the passes that draw through that program outside the game's own terrain pass.
 */
final class PackShaders {

    private PackShaders() {}

    /**
     * Writes the matrices, colour modulator, fog and screen size into the program of
     * {@code shader}. Uniforms the program lacks are skipped (their location is -1), and the
     * caller's program binding is kept.
     *
     * <p>The values go straight into the GL program rather than through the shader's
     * {@code Uniform}s, so the next {@code apply} keeps them; callers apply the shader right
     * after, which binds the samplers and uploads the chunk offset they set.
     */
    static void setDefaultUniforms(ShaderInstance shader, Matrix4f modelView, Matrix4f projection, Window window) {
        int program = shader.m_108943_();
        int previous = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        GlStateManager._glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(program, "ModelViewMat"), false, modelView.get(matrix));
            GL20C.glUniformMatrix4fv(GL20C.glGetUniformLocation(program, "ProjMat"), false, projection.get(matrix));
        }
        // Our geometry carries its own colour, so the modulator is neutral.
        GL20C.glUniform4f(GL20C.glGetUniformLocation(program, "ColorModulator"), 1f, 1f, 1f, 1f);
        float[] fogColor = RenderSystem.getShaderFogColor();
        GL20C.glUniform4f(GL20C.glGetUniformLocation(program, "FogColor"),
            fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        GL20C.glUniform1f(GL20C.glGetUniformLocation(program, "FogStart"), RenderSystem.getShaderFogStart());
        GL20C.glUniform1f(GL20C.glGetUniformLocation(program, "FogEnd"), RenderSystem.getShaderFogEnd());
        GL20C.glUniform1i(GL20C.glGetUniformLocation(program, "FogShape"), RenderSystem.getShaderFogShape().m_202324_());
        GL20C.glUniform2f(GL20C.glGetUniformLocation(program, "ScreenSize"), window.m_85441_(), window.m_85442_());
        GlStateManager._glUseProgram(previous);
    }
}
