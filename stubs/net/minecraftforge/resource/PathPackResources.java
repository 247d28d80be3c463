package net.minecraftforge.resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** Stand-in for Forge's PathPackResources: a pack read from a folder (on disk or inside a jar). */
public class PathPackResources implements PackResources {

    private final String packId;
    private final Path source;

    /** isBuiltin marks packs shipped with a mod; the stand-in treats every pack alike. */
    public PathPackResources(String packId, boolean isBuiltin, Path source) {
        this.packId = packId;
        this.source = source;
    }

    private Path file(PackType type, ResourceLocation location) {
        String folder = type == PackType.CLIENT_RESOURCES ? "assets" : "data";
        return source.resolve(folder + "/" + location.getNamespace() + "/" + location.getPath());
    }

    @Override
    public String packId() {
        return packId;
    }

    @Override
    public boolean has(PackType type, ResourceLocation location) {
        return Files.isRegularFile(file(type, location));
    }

    @Override
    public InputStream open(PackType type, ResourceLocation location) throws IOException {
        return Files.newInputStream(file(type, location));
    }

    @Override
    public InputStream openRoot(String fileName) throws IOException {
        return Files.newInputStream(source.resolve(fileName));
    }
}
