package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

/** Stand-in for Minecraft's MetadataSectionSerializer: reads one named section of a .mcmeta file. */
public interface MetadataSectionSerializer<T> {

    /** The section's key in the .mcmeta JSON, such as "animation". */
    String sectionName();

    T fromJson(JsonObject json);
}
