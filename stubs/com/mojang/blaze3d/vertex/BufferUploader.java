package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL30C;

/**
 * Stand-in for blaze3d's BufferUploader. The stand-in uploads no vanilla vertex buffers, so it
 * keeps no cached binding; the one thing left to forget is the vertex array the mod just used.
 */
public class BufferUploader {

    private BufferUploader() {}

    /** Drops the vertex array binding, so the next draw binds its own from scratch. */
    public static void m_231208_() {
        GL30C.glBindVertexArray(0);
    }
}
