package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Forge's ModList: the loaded mods by id, each with the root its files are read from. */
public class ModList {

    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return files.containsKey(modId);
    }

    /** The mod's file, or null when no such mod is loaded. */
    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    void add(String modId, Path root) {
        files.put(modId, new ModFileInfo(new ModFile(root)));
    }

    /** What Forge knows about a mod file; here only the file itself. */
    public static final class ModFileInfo {
        private final ModFile file;

        private ModFileInfo(ModFile file) {
            this.file = file;
        }

        public ModFile getFile() {
            return file;
        }
    }

    /** A mod's directory or jar, opened as a file system root. */
    public static final class ModFile {
        private final Path root;

        private ModFile(Path root) {
            this.root = root;
        }

        /** The path of a file inside the mod, e.g. "resourcepacks/terrain_sway"; it may not exist. */
        public Path findResource(String path) {
            return root.resolve(path);
        }
    }
}
