package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/** Stand-in for Minecraft's ResourceMetadata: the parsed "&lt;file&gt;.mcmeta" beside a resource. */
public class ResourceMetadata {

    /** For resources without a .mcmeta file. */
    public static final ResourceMetadata EMPTY = new ResourceMetadata(new JsonObject());

    private final JsonObject json;

    private ResourceMetadata(JsonObject json) {
        this.json = json;
    }

    /** Parses a .mcmeta file; it must hold a JSON object. */
    public static ResourceMetadata read(InputStream in) {
        JsonElement root = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        return new ResourceMetadata(root.getAsJsonObject());
    }

    /** The section the serializer reads, or empty when the file has none. */
    public <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer) {
        JsonElement section = json.get(serializer.sectionName());
        return section != null && section.isJsonObject()
                ? Optional.of(serializer.fromJson(section.getAsJsonObject())) : Optional.empty();
    }
}
