package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Stand-in for Minecraft's RepositorySource: offers packs to the pack list when it is scanned. */
@FunctionalInterface
public interface RepositorySource {

    void loadPacks(Consumer<Pack> packs);
}
