package net.minecraft.client.resources.metadata.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/**
 * Stand-in for Minecraft's AnimationMetadataSectionSerializer: reads the "animation" section:
 * frametime, width, height and frames (each an index, or an object with index and time).
 */
public class AnimationMetadataSectionSerializer implements MetadataSectionSerializer<AnimationMetadataSection> {

    @Override
    public String sectionName() {
        return "animation";
    }

    @Override
    public AnimationMetadataSection fromJson(JsonObject json) {
        int frameTime = json.has("frametime") ? json.get("frametime").getAsInt() : 1;
        if (frameTime < 1) {
            throw new IllegalArgumentException("Invalid frametime " + frameTime);
        }
        List<AnimationMetadataSection.Frame> frames = new ArrayList<>();
        if (json.has("frames")) {
            for (JsonElement entry : json.getAsJsonArray("frames")) {
                if (entry.isJsonObject()) {
                    JsonObject frame = entry.getAsJsonObject();
                    int time = frame.has("time") ? frame.get("time").getAsInt() : -1;
                    frames.add(new AnimationMetadataSection.Frame(frame.get("index").getAsInt(), time));
                } else {
                    frames.add(new AnimationMetadataSection.Frame(entry.getAsInt(), -1));
                }
            }
        }
        int width = json.has("width") ? json.get("width").getAsInt() : -1;
        int height = json.has("height") ? json.get("height").getAsInt() : -1;
        // Unlike vanilla, this stub never checks that a given width, height, frame index or frame
        // time is positive, and it never reads the interpolate flag.
        return new AnimationMetadataSection(List.copyOf(frames), width, height, frameTime);
    }
}
