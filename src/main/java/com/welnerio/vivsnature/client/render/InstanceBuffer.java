/*
 * Keeps one VAO and VBO pair for per-instance integer data. Upload creates both on first use and
 * records the attribute layout in the VAO; later uploads only refill the buffer, and release
 * deletes both and resets the count.
 */
package com.welnerio.vivsnature.client.render;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;

/** A per-instance buffer: a GL_STATIC_DRAW VBO bound as integer attribute 0
 *  with divisor 1 on its own VAO. */
final class InstanceBuffer {

    private final int strideInts;
    private int vao;
    private int vbo;
    private int count;

    InstanceBuffer(int strideInts) {
        this.strideInts = strideInts;
    }

    int vao() {
        return vao;
    }

    int count() {
        return count;
    }

    int strideInts() {
        return strideInts;
    }

    /** Uploads the instance data; zero instances releases the buffers. */
    void upload(IntBuffer data, int instances) {
        if (instances == 0) {
            release();
            return;
        }
        // A zero vao marks that nothing is allocated yet, so release leaves the object ready to
        // rebuild on the next upload.
        if (vao == 0) {
            vao = GL30C.glGenVertexArrays();
            vbo = GL15C.glGenBuffers();
            GL30C.glBindVertexArray(vao);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
            GL20C.glEnableVertexAttribArray(0);
            // Each instance reads strideInts unsigned ints from attribute 0, with a byte stride of
            // strideInts * 4.
            GL30C.glVertexAttribIPointer(0, strideInts, GL11C.GL_UNSIGNED_INT, strideInts * 4, 0L);
            GL33C.glVertexAttribDivisor(0, 1);
        } else {
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
        }
        GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, data, GL15C.GL_STATIC_DRAW);
        // The count comes from the caller, not from the size of the uploaded buffer.
        count = instances;
    }

    void release() {
        if (vao != 0) {
            GL30C.glDeleteVertexArrays(vao);
            GL15C.glDeleteBuffers(vbo);
            vao = 0;
            vbo = 0;
        }
        count = 0;
    }
}
