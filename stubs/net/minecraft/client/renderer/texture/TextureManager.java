package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Stand-in for Minecraft's TextureManager: the textures the host registered, by location. */
public class TextureManager {

    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /** Host: makes a texture known under a location, replacing any earlier one. */
    public void register(ResourceLocation location, AbstractTexture texture) {
        textures.put(location, texture);
    }

    /**
     * Host: the stand-in's textures are made in code, not read from packs, so a reload only makes
     * sure the block atlas is registered for the model manager to {@link TextureAtlas#build fill}.
     */
    public void reload(ResourceManager resources) {
        if (!(textures.get(TextureAtlas.f_118259_) instanceof TextureAtlas)) {
            register(TextureAtlas.f_118259_, new TextureAtlas());
        }
    }

    /** The texture registered under the location, or null. */
    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.get(location);
    }
}
