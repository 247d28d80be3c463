package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's ResourceManagerReloadListener: told the new resources after every reload. */
@FunctionalInterface
public interface ResourceManagerReloadListener {

    void onResourceManagerReload(ResourceManager resources);
}
