package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's Options: the game options the mod reads, kept in options.txt of the
 * game directory as name:value lines.
 */
public class Options {
    private static final Logger LOGGER = LoggerFactory.getLogger(Options.class);

    /** Pause when the window loses focus. */
    public boolean f_92126_ = true;
    /** Hide the HUD (F1). */
    public boolean f_92062_;
    /** Show the debug overlay (F3). */
    public boolean f_92063_;

    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70, Integer::valueOf);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12, Integer::valueOf);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("maxFps", 120, Integer::valueOf);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>("enableVsync", true, Boolean::valueOf);
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>("biomeBlendRadius", 2, Integer::valueOf);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("renderClouds", CloudStatus.FANCY, CloudStatus::valueOf);
    private final List<OptionInstance<?>> saved = List.of(fov, renderDistance, framerateLimit, enableVsync,
            biomeBlendRadius, cloudStatus);
    private final File file;

    /** Host: options of the given game directory, read from its options.txt when there is one. */
    public Options(File gameDirectory) {
        this.file = new File(gameDirectory, "options.txt");
        load();
    }

    /** Field of view in degrees. */
    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    /** Vertical sync. */
    public OptionInstance<Boolean> m_231817_() {
        return enableVsync;
    }

    /** Frame rate cap. */
    public OptionInstance<Integer> m_232035_() {
        return framerateLimit;
    }

    /** Biome colour blend radius in blocks. */
    public OptionInstance<Integer> m_232121_() {
        return biomeBlendRadius;
    }

    /** Host: render distance in chunks. */
    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /** Host: the clouds option. */
    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    /** Render distance in chunks. */
    public int m_193772_() {
        return renderDistance.m_231551_();
    }

    /** Cloud rendering mode. */
    public CloudStatus m_92174_() {
        return cloudStatus.m_231551_();
    }

    /** Writes the options to options.txt. */
    public void m_92169_() {
        List<String> lines = new ArrayList<>();
        for (OptionInstance<?> option : saved) {
            lines.add(option.name + ":" + option.m_231551_());
        }
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to save options to {}", file, e);
        }
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                for (OptionInstance<?> option : saved) {
                    if (colon > 0 && option.name.equals(line.substring(0, colon))) {
                        read(option, line.substring(colon + 1));
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to load options from {}", file, e);
        }
    }

    private static <T> void read(OptionInstance<T> option, String text) {
        try {
            option.m_231514_(option.parser.apply(text.trim()));
        } catch (RuntimeException e) {
            LOGGER.warn("Skipping bad option value {}:{}", option.name, text);
        }
    }
}
