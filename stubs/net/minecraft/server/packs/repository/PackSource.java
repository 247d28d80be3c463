package net.minecraft.server.packs.repository;

/** Stand-in for Minecraft's PackSource: where a pack comes from, as shown in the pack list. */
public final class PackSource {

    /** The source the mod gives its bundled pack: one that ships with the game or a mod. */
    public static final PackSource f_10528_ = new PackSource("built-in");

    private final String name;

    private PackSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
