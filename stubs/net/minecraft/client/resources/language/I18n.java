package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for Minecraft's I18n: one en_us table filled from assets/&lt;namespace&gt;/lang/en_us.json
 * files. The host (re)loads it; a key without a label reads as the key itself.
 */
public final class I18n {
    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();

    private I18n() {}

    /** Whether any loaded lang file has a label for the key. */
    public static boolean m_118936_(String key) {
        return TABLE.containsKey(key);
    }

    /** Host: the label for a key, or the key itself. */
    public static String get(String key) {
        return TABLE.getOrDefault(key, key);
    }

    /** Host: forgets every label (before a reload). */
    public static void clear() {
        TABLE.clear();
    }

    /** Host: reloads the table from &lt;namespace&gt;:lang/en_us.json of each namespace, as the resources hold it. */
    public static void reload(ResourceManager resources, Collection<String> namespaces) throws IOException {
        clear();
        for (String namespace : namespaces) {
            Optional<Resource> lang = resources.m_213713_(new ResourceLocation(namespace, "lang/en_us.json"));
            if (lang.isPresent()) {
                try (InputStream in = lang.get().m_215507_()) {
                    load(in);
                }
            }
        }
    }

    /** Host: merges every assets/&lt;namespace&gt;/lang/en_us.json the class path holds. */
    public static void loadFromClasspath(String namespace) throws IOException {
        ClassLoader loader = I18n.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
            try (InputStream in = url.openStream()) {
                load(in);
            }
        }
    }

    /** Host: merges one lang file (a flat JSON object of key to label). */
    public static void load(InputStream json) {
        Reader reader = new InputStreamReader(json, StandardCharsets.UTF_8);
        for (Map.Entry<String, JsonElement> e : new JsonParser().parse(reader).getAsJsonObject().entrySet()) {
            TABLE.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
