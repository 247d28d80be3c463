package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.MixinHost;
import net.minecraftforge.resource.PathPackResources;

import org.slf4j.Logger;

/**
 * Stand-in for FML's loading, the part the host's launcher calls: finds the mods through their
 * META-INF/mods.toml, constructs each @Mod class with its own context and mod bus, posts mod-bus
 * events, loads the registered config files and reloads them when they change on disk, and hands
 * out extension points and the mods' resource packs.
 */
public final class ModLoader {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** How the @Mod annotation appears in a class file; only classes holding it are loaded. */
    private static final String MOD_DESCRIPTOR = "L" + Mod.class.getName().replace('.', '/') + ";";
    /** A changed file is read only once it has been left alone this long, so a half-written file is not read. */
    private static final long QUIET_MILLIS = 200;

    private record LoadedMod(String id, Path root, IEventBus bus, ModLoadingContext context) {}

    private static final Map<String, LoadedMod> MODS = new LinkedHashMap<>();
    private static final List<ModConfig> CONFIGS = new ArrayList<>();
    private static final Map<ModConfig, Path> FILES = new ConcurrentHashMap<>();
    /** Each config file's modification time when it was last read. */
    private static final Map<ModConfig, FileTime> READ_AT = new ConcurrentHashMap<>();

    private ModLoader() {}

    /** Finds every mod on the classpath and constructs it on the given side, in classpath order. */
    public static void loadMods(Dist dist) {
        FMLEnvironment.dist = dist;
        ClassLoader loader = ModLoader.class.getClassLoader();
        Map<String, Path> found = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                Path root = rootOf(url);
                CommentedConfig toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    toml = new TomlParser().parse(reader);
                }
                List<Config> mods = toml.get("mods");
                for (Config mod : mods) {
                    String id = mod.get("modId");
                    if (found.putIfAbsent(id, root) != null) LOGGER.warn("Mod {} found twice, keeping the first", id);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Every mod is listed before any is constructed, so constructors can ask ModList about the others.
        found.forEach((id, root) -> ModList.get().add(id, root));
        // Mixin is set up from the mods' manifests before any mod class is constructed.
        found.forEach((id, root) -> MixinHost.load(id, root, dist, loader));
        found.forEach((id, root) -> construct(id, root, loader));
    }

    /** The directory or jar root that holds a META-INF/mods.toml. */
    private static Path rootOf(URL modsToml) throws IOException {
        try {
            if ("jar".equals(modsToml.getProtocol())) {
                URL jar = ((JarURLConnection) modsToml.openConnection()).getJarFileURL();
                return FileSystems.newFileSystem(Path.of(jar.toURI())).getPath("/");
            }
            return Path.of(modsToml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static void construct(String id, Path root, ClassLoader loader) {
        Class<?> modClass = findModClass(id, root, loader);
        IEventBus bus = new IEventBus();
        ModLoadingContext context = new ModLoadingContext(id, new FMLJavaModLoadingContext(bus));
        MODS.put(id, new LoadedMod(id, root, bus, context));
        ModLoadingContext.setCurrent(context);
        try {
            modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod " + id, e);
        } finally {
            ModLoadingContext.setCurrent(null);
        }
        LOGGER.info("Loaded mod {} from {}", id, root.toUri());
    }

    private static Class<?> findModClass(String id, Path root, ClassLoader loader) {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // A cheap look at the bytes first, so only annotated classes get loaded.
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                if (!bytes.contains(MOD_DESCRIPTOR)) continue;
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(id)) return type;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No @Mod(\"" + id + "\") class under " + root);
    }

    /** Posts a mod-bus event (lifecycle, registration, config) to every mod, in load order. */
    public static void postModEvent(Event event) {
        for (LoadedMod mod : MODS.values()) mod.bus().post(event);
    }

    static void addConfig(ModConfig config) {
        CONFIGS.add(config);
    }

    /**
     * Loads every registered config from {@code <configDir>/<modid>-<type>.toml}: written with the
     * defaults on first start, read and corrected against the spec afterwards. Posts
     * ModConfigEvent.Loading on the owning mod's bus; from then on {@link #runPendingConfigReloads}
     * looks for changes to the file.
     */
    public static void loadConfigs(Path configDir) {
        try {
            Files.createDirectories(configDir);
            for (ModConfig config : CONFIGS) {
                Path file = configDir.toAbsolutePath().resolve(config.getFileName());
                FILES.put(config, file);
                config.getSpec().setConfig(read(config, file));
                LOGGER.info("Loaded config {}", file);
                MODS.get(config.getModId()).bus().post(new ModConfigEvent.Loading(config));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static CommentedFileConfig read(ModConfig config, Path file) {
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        data.load();
        int fixes = config.getSpec().correct(data);
        if (fixes > 0) {
            LOGGER.info("Config {}: {} entries set from the spec, file written", file.getFileName(), fixes);
            data.save();
        }
        READ_AT.put(config, modified(file));
        return data;
    }

    /** The file's modification time; null while it does not exist (an editor between delete and write). */
    private static FileTime modified(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Re-reads each config file whose modification time moved since it was last read, and posts
     * ModConfigEvent.Reloading for it. Call on the game thread, once per tick (a stat call a file).
     * The time is compared, not watched for, so an editor that replaces the file rather than
     * writing into it is noticed too; a save from the game (a settings screen) reloads as well.
     */
    public static void runPendingConfigReloads() {
        long now = System.currentTimeMillis();
        for (Map.Entry<ModConfig, Path> entry : FILES.entrySet()) {
            ModConfig config = entry.getKey();
            Path file = entry.getValue();
            FileTime modified = modified(file);
            if (modified == null || modified.equals(READ_AT.get(config)) || now - modified.toMillis() < QUIET_MILLIS) {
                continue;
            }
            try {
                config.getSpec().setConfig(read(config, file));
            } catch (ParsingException e) {
                // The values in memory stay as they were until the file changes again and can be read.
                READ_AT.put(config, modified);
                LOGGER.warn("Config {} could not be read: {}", file, e.getMessage());
                continue;
            }
            LOGGER.info("Config {} reloaded", file.getFileName());
            MODS.get(config.getModId()).bus().post(new ModConfigEvent.Reloading(config));
        }
    }

    /** What a mod registered for an extension point, e.g. its ConfigScreenFactory; empty when none. */
    public static <T> Optional<T> getExtension(String modId, Class<T> point) {
        LoadedMod mod = MODS.get(modId);
        return mod == null ? Optional.empty() : mod.context().extensionPoint(point);
    }

    /**
     * Each mod's own files as a resource pack at the BOTTOM position, in load order, as Forge adds
     * mod resources; a mod whose root has no readable pack.mcmeta is left out.
     */
    public static List<Pack> modPacks() {
        List<Pack> packs = new ArrayList<>();
        for (LoadedMod mod : MODS.values()) {
            Pack pack = Pack.m_245429_("mod:" + mod.id(), Component.m_237113_(mod.id()), true,
                    id -> new PathPackResources(id, true, mod.root()), PackType.CLIENT_RESOURCES,
                    Pack.Position.BOTTOM, PackSource.f_10528_);
            if (pack != null) packs.add(pack);
        }
        return packs;
    }

    /**
     * Posts AddPackFindersEvent for the pack type to every mod and runs the sources they added.
     * Returns the packs offered, in that order; each knows its default position.
     */
    public static List<Pack> findPacks(PackType type) {
        List<RepositorySource> sources = new ArrayList<>();
        postModEvent(new AddPackFindersEvent(type, sources::add));
        List<Pack> packs = new ArrayList<>();
        for (RepositorySource source : sources) source.loadPacks(packs::add);
        return packs;
    }

    /** The loaded mods' ids, in load order: the resource namespaces they bring (lang files and such). */
    public static List<String> namespaces() {
        return List.copyOf(MODS.keySet());
    }

    /** Stops looking at the config files; call when the game closes. */
    public static void shutdown() {
        FILES.clear();
    }
}
