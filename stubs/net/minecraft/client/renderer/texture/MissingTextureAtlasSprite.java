package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's MissingTextureAtlasSprite: the name every atlas keeps a sprite under. */
public final class MissingTextureAtlasSprite {

    private static final ResourceLocation LOCATION = new ResourceLocation("missingno");

    private MissingTextureAtlasSprite() {}

    /** Location of the sprite shown for anything an atlas lacks. */
    public static ResourceLocation m_118071_() {
        return LOCATION;
    }
}
