package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's TextureAtlasSprite: where one sprite sits in its atlas. */
public class TextureAtlasSprite {

    private final SpriteContents contents;
    private final int x;
    private final int y;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /** Host: a sprite placed at x, y (pixels) of an atlas of the given size. */
    public TextureAtlasSprite(SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = x / (float) atlasWidth;
        this.u1 = (x + contents.m_246492_()) / (float) atlasWidth;
        this.v0 = y / (float) atlasHeight;
        this.v1 = (y + contents.m_245330_()) / (float) atlasHeight;
    }

    public SpriteContents m_245424_() {
        return contents;
    }

    /** Left edge in atlas pixels. */
    public int m_174743_() {
        return x;
    }

    /** Top edge in atlas pixels. */
    public int m_174744_() {
        return y;
    }

    /** Minimum u. */
    public float m_118409_() {
        return u0;
    }

    /** Maximum u. */
    public float m_118410_() {
        return u1;
    }

    /** Minimum v. */
    public float m_118411_() {
        return v0;
    }

    /** Maximum v. */
    public float m_118412_() {
        return v1;
    }

    /** A pixel of the sprite as ABGR; these sprites have a single frame, so frame is ignored. */
    public int getPixelRGBA(int frame, int x, int y) {
        return contents.image().m_84985_(x, y);
    }
}
