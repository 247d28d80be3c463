package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's PackResources: the files of one pack. A location's file is
 * assets/&lt;namespace&gt;/&lt;path&gt; (data/… for server data) inside the pack.
 */
public interface PackResources extends AutoCloseable {

    String packId();

    boolean has(PackType type, ResourceLocation location);

    /** Opens a location's file; throws FileNotFoundException (or NoSuchFileException) when missing. */
    InputStream open(PackType type, ResourceLocation location) throws IOException;

    /** Opens a file at the pack's root, such as pack.mcmeta. */
    InputStream openRoot(String fileName) throws IOException;

    @Override
    default void close() {
    }
}
