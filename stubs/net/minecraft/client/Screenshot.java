/*
 * Reads the target's pixels from its framebuffer, flips the rows into an RGB image and writes the
 * PNG on the calling thread, unlike vanilla, which saves it on a background I/O pool.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Minecraft's Screenshot: saves a render target's colour as a PNG. */
public final class Screenshot {

    private static final Logger LOGGER = LoggerFactory.getLogger("Screenshot");

    private Screenshot() {}

    /**
     * Writes the target's colour to gameDirectory/screenshots/name and tells the consumer where
     * it went, or why it failed.
     */
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> message) {
        int width = target.f_83915_;
        int height = target.f_83916_;
        ByteBuffer pixels = MemoryUtil.memAlloc(width * height * 4);
        try {
            int previous = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, target.f_83920_);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 4);
            GL11C.glReadPixels(0, 0, width, height, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
            GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previous);

            // Alpha is dropped: the scene's alpha is a blending by-product, not transparency.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                // GL rows run bottom-up, image rows top-down.
                int row = (height - 1 - y) * width * 4;
                for (int x = 0; x < width; x++) {
                    int i = row + x * 4;
                    image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8
                        | pixels.get(i + 2) & 0xFF);
                }
            }
            File file = new File(new File(gameDirectory, "screenshots"), name);
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
            LOGGER.info("Saved screenshot {}", file);
            // Plain literal text, where vanilla sends a translated message with a clickable file
            // name.
            message.accept(Component.m_237113_("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            LOGGER.warn("Could not save screenshot {}", name, e);
            message.accept(Component.m_237113_("Could not save screenshot: " + e.getMessage()));
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }
}
