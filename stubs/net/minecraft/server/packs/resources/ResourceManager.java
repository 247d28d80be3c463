package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;

/**
 * Stand-in for Minecraft's ResourceManager: the client resources of a stack of packs, where a
 * file in a higher pack hides the same file in lower ones.
 */
public class ResourceManager {

    private final List<PackResources> packs;

    private ResourceManager(List<PackResources> packs) {
        this.packs = packs;
    }

    /**
     * Opens the packs into a stack: BOTTOM packs first, then TOP packs, each group in list order,
     * so a later pack overrides an earlier one.
     */
    public static ResourceManager of(List<Pack> packs) {
        List<PackResources> stack = new ArrayList<>();
        for (Pack.Position position : List.of(Pack.Position.BOTTOM, Pack.Position.TOP)) {
            for (Pack pack : packs) {
                if (pack.getDefaultPosition() == position) stack.add(pack.open());
            }
        }
        return new ResourceManager(stack);
    }

    /** Pack ids from the bottom of the stack to the top, for the log. */
    public List<String> packNames() {
        return packs.stream().map(PackResources::packId).toList();
    }

    /** The file from the topmost pack that has it, or empty. */
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            if (pack.has(PackType.CLIENT_RESOURCES, location)) {
                return Optional.of(new Resource(pack, PackType.CLIENT_RESOURCES, location));
            }
        }
        return Optional.empty();
    }

    /** Like m_213713_, but a missing file is an error. */
    public Resource m_215593_(ResourceLocation location) throws FileNotFoundException {
        return m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }
}
