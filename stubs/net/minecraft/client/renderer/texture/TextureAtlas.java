package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;

/**
 * Stand-in for Minecraft's TextureAtlas: sprites packed into one GL texture. Vanilla's block
 * textures are not available, so the host builds each sprite as a flat colour.
 */
public class TextureAtlas extends AbstractTexture {

    /** The block atlas. */
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");

    /** Edge of every placeholder sprite, in pixels. */
    private static final int SPRITE_SIZE = 16;
    /** Flat colour of the missing sprite (magenta, RGB). */
    private static final int MISSING_COLOR = 0xF800F8;

    /** Empty until the host calls {@link #build}. */
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private TextureAtlasSprite missing;

    /**
     * Host: lays the sprites out on a grid (the missing sprite first), each a flat opaque colour
     * given as 0xRRGGBB, and uploads the atlas with its mip chain. Replaces earlier contents.
     */
    public void build(Map<ResourceLocation, Integer> colors) {
        Map<ResourceLocation, Integer> all = new LinkedHashMap<>();
        all.put(MissingTextureAtlasSprite.m_118071_(), MISSING_COLOR);
        all.putAll(colors);
        // A square power-of-two grid, so the atlas mips down cleanly.
        int columns = 1;
        while (columns * columns < all.size()) {
            columns <<= 1;
        }
        int size = columns * SPRITE_SIZE;

        sprites.clear();
        NativeImage atlas = new NativeImage(size, size);
        int index = 0;
        for (Map.Entry<ResourceLocation, Integer> entry : all.entrySet()) {
            int x = index % columns * SPRITE_SIZE;
            int y = index / columns * SPRITE_SIZE;
            int rgb = entry.getValue();
            // 0xRRGGBB to opaque ABGR.
            int abgr = 0xFF000000 | (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF;
            NativeImage own = new NativeImage(SPRITE_SIZE, SPRITE_SIZE);
            for (int py = 0; py < SPRITE_SIZE; py++) {
                for (int px = 0; px < SPRITE_SIZE; px++) {
                    own.setPixel(px, py, abgr);
                    atlas.setPixel(x + px, y + py, abgr);
                }
            }
            sprites.put(entry.getKey(), new TextureAtlasSprite(
                new SpriteContents(own), size, size, x, y));
            index++;
        }
        missing = sprites.get(MissingTextureAtlasSprite.m_118071_());

        GlStateManager._bindTexture(m_117963_());
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, size, size, 0,
            GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 1000);
        atlas.m_85013_(0, 0, 0, 0, 0, size, size, false, true, false, true);
        // Sprites are 16-pixel aligned, so levels down to one pixel per sprite keep their flat colours.
        GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);
        GlStateManager._bindTexture(0);
    }

    /** The sprite under the location, or the missing sprite. */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return sprites.getOrDefault(name, missing);
    }
}
