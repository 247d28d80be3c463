package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.slf4j.Logger;

/**
 * Stand-in for Minecraft's Pack: an entry of the pack list that can open its files. The stand-in
 * has no pack screen, so a pack is always on; title, required flag and source are not kept.
 */
public class Pack {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Where a new pack goes in the stack: TOP packs override the others. */
    public enum Position {
        TOP,
        BOTTOM
    }

    /** Opens a pack's files, given the pack id. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    private final String id;
    private final ResourcesSupplier resources;
    private final Position position;

    private Pack(String id, ResourcesSupplier resources, Position position) {
        this.id = id;
        this.resources = resources;
        this.position = position;
    }

    /**
     * Makes a list entry for a pack, after checking its pack.mcmeta holds a "pack" section with a
     * pack_format. Returns null when it cannot be read, so a broken pack is left out.
     */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        try (PackResources pack = resources.open(id); InputStream in = pack.openRoot("pack.mcmeta")) {
            JsonElement root = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            JsonObject info = root.getAsJsonObject().getAsJsonObject("pack");
            if (info == null || !info.has("pack_format")) throw new IllegalStateException("no pack.pack_format");
            info.get("pack_format").getAsInt();
        } catch (Exception e) {
            LOGGER.warn("Pack {} left out: its pack.mcmeta could not be read ({})", id, e.toString());
            return null;
        }
        return new Pack(id, resources, position);
    }

    public String getId() {
        return id;
    }

    /** Opens the pack's files; the caller closes them when the resources are replaced. */
    public PackResources open() {
        return resources.open(id);
    }

    public Position getDefaultPosition() {
        return position;
    }
}
