package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** Stand-in for Minecraft's Resource: one file found in a pack, opened on demand. */
public class Resource {

    private final PackResources pack;
    private final PackType type;
    private final ResourceLocation location;

    public Resource(PackResources pack, PackType type, ResourceLocation location) {
        this.pack = pack;
        this.type = type;
        this.location = location;
    }

    /** Opens the file; each call gives a new stream the caller closes. */
    public InputStream m_215507_() throws IOException {
        return pack.open(type, location);
    }

    /** The "&lt;file&gt;.mcmeta" of the same pack, or empty metadata when there is none. */
    public ResourceMetadata m_215509_() throws IOException {
        ResourceLocation meta = new ResourceLocation(location.getNamespace(), location.getPath() + ".mcmeta");
        if (!pack.has(type, meta)) return ResourceMetadata.EMPTY;
        try (InputStream in = pack.open(type, meta)) {
            return ResourceMetadata.read(in);
        } catch (RuntimeException e) {
            throw new IOException("Bad metadata " + meta + " in pack " + pack.packId(), e);
        }
    }
}
