package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Stand-in for Forge's ModLoadingContext: what a mod registers while its constructor runs
 * (configs, extension points), kept per mod. ModLoader makes a mod's context current around
 * its construction.
 */
public class ModLoadingContext {

    private static ModLoadingContext current;

    private final String modId;
    private final FMLJavaModLoadingContext extension;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    ModLoadingContext(String modId, FMLJavaModLoadingContext extension) {
        this.modId = modId;
        this.extension = extension;
    }

    /** The context of the mod being constructed. */
    public static ModLoadingContext get() {
        if (current == null) throw new IllegalStateException("No mod is being loaded");
        return current;
    }

    static void setCurrent(ModLoadingContext context) {
        current = context;
    }

    /** The language-specific part of the context; for Java mods the one with the mod bus. */
    public FMLJavaModLoadingContext extension() {
        return extension;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ModLoader.addConfig(new ModConfig(type, spec, modId));
    }

    /** Registers something other parts of the game can ask this mod for, such as its config screen. */
    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    <T> Optional<T> extensionPoint(Class<T> point) {
        return Optional.ofNullable(extensionPoints.get(point)).map(supplier -> point.cast(supplier.get()));
    }
}
