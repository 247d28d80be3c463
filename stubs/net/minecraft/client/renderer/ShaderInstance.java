package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;

/**
 * Stand-in for Minecraft's ShaderInstance: a GL program built from a core shader, that is
 * shaders/core/&lt;name&gt;.json naming its .vsh and .fsh, its attributes in location order, its
 * samplers and its uniforms with their types and default values. A sampler named SamplerN reads
 * shader texture N of {@link RenderSystem} on texture unit N.
 */
public class ShaderInstance {

    private static final Pattern SAMPLER = Pattern.compile("Sampler(\\d+)");

    /** The uniform "ChunkOffset": where the drawn chunk section sits, or null when undeclared. */
    public final Uniform f_173320_;

    private final int program;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    /** Shader texture slots the samplers read, which are also their units. */
    private final TreeSet<Integer> samplerSlots = new TreeSet<>();

    /** Host: loads, compiles and links the core shader of the given name. */
    public ShaderInstance(ResourceManager resources, String name) throws IOException {
        this(name, read(resources, name + ".json"), file -> read(resources, file));
    }

    /** Where a shader's JSON names its source files: file name to source text. */
    public interface Sources {
        String read(String file) throws IOException;
    }

    /** Host: the same from a JSON text and sources held elsewhere (the shader pack stand-in's). */
    public ShaderInstance(String name, String jsonText, Sources sources) throws IOException {
        JsonObject json = new JsonParser().parse(jsonText).getAsJsonObject();
        int vertex = compile(sources, GL20C.GL_VERTEX_SHADER, json.get("vertex").getAsString() + ".vsh");
        int fragment = compile(sources, GL20C.GL_FRAGMENT_SHADER, json.get("fragment").getAsString() + ".fsh");
        program = GL20C.glCreateProgram();
        GL20C.glAttachShader(program, vertex);
        GL20C.glAttachShader(program, fragment);
        JsonArray attributes = json.has("attributes") ? json.getAsJsonArray("attributes") : new JsonArray();
        for (int i = 0; i < attributes.size(); i++) {
            GL20C.glBindAttribLocation(program, i, attributes.get(i).getAsString());
        }
        GL20C.glLinkProgram(program);
        // Flagged for deletion but left attached, so they go with the program while a shader
        // pack's joiner can still read their sources back.
        GL20C.glDeleteShader(vertex);
        GL20C.glDeleteShader(fragment);
        if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == GL11C.GL_FALSE) {
            String log = GL20C.glGetProgramInfoLog(program);
            GL20C.glDeleteProgram(program);
            throw new IOException("Could not link shader " + name + ": " + log);
        }

        int previous = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        GlStateManager._glUseProgram(program);
        if (json.has("samplers")) {
            for (JsonElement sampler : json.getAsJsonArray("samplers")) {
                String samplerName = sampler.getAsJsonObject().get("name").getAsString();
                Matcher matcher = SAMPLER.matcher(samplerName);
                if (!matcher.matches() || Integer.parseInt(matcher.group(1)) >= RenderSystem.SHADER_TEXTURES) {
                    throw new IOException("Shader " + name + ": sampler " + samplerName + " is not Sampler0 to Sampler"
                        + (RenderSystem.SHADER_TEXTURES - 1));
                }
                int slot = Integer.parseInt(matcher.group(1));
                samplerSlots.add(slot);
                GL20C.glUniform1i(GL20C.glGetUniformLocation(program, samplerName), slot);
            }
        }
        if (json.has("uniforms")) {
            for (JsonElement element : json.getAsJsonArray("uniforms")) {
                JsonObject declared = element.getAsJsonObject();
                String uniformName = declared.get("name").getAsString();
                String type = declared.get("type").getAsString();
                int count = declared.has("count") ? declared.get("count").getAsInt() : 1;
                Uniform uniform = new Uniform(type, count, GL20C.glGetUniformLocation(program, uniformName));
                if (declared.has("values")) {
                    JsonArray values = declared.getAsJsonArray("values");
                    float[] defaults = new float[values.size()];
                    for (int i = 0; i < defaults.length; i++) {
                        defaults[i] = values.get(i).getAsFloat();
                    }
                    uniform.set(defaults);
                }
                // Defaults go up now, so later raw GL writes to the program are not overwritten
                // by a first apply.
                uniform.upload();
                uniforms.put(uniformName, uniform);
            }
        }
        GlStateManager._glUseProgram(previous);
        f_173320_ = uniforms.get("ChunkOffset");
    }

    /** The uniform the shader JSON declares under this name, or null. */
    public Uniform m_173348_(String name) {
        return uniforms.get(name);
    }

    /** The GL program name. */
    public int m_108943_() {
        return program;
    }

    /** Binds the program, its samplers' shader textures, and uploads uniforms that changed. */
    public void m_173363_() {
        GlStateManager._glUseProgram(program);
        for (int slot : samplerSlots) {
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + slot);
            RenderSystem.bindTexture(RenderSystem.getShaderTexture(slot));
        }
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
        for (Uniform uniform : uniforms.values()) {
            uniform.upload();
        }
    }

    /** Unbinds the program and its samplers' textures. */
    public void m_173362_() {
        GlStateManager._glUseProgram(0);
        for (int slot : samplerSlots) {
            RenderSystem.activeTexture(GL13C.GL_TEXTURE0 + slot);
            RenderSystem.bindTexture(0);
        }
        RenderSystem.activeTexture(GL13C.GL_TEXTURE0);
    }

    /** Host: deletes the program. */
    public void close() {
        GL20C.glDeleteProgram(program);
    }

    /** A file of shaders/core/ as text. */
    private static String read(ResourceManager resources, String file) throws IOException {
        ResourceLocation location = new ResourceLocation("shaders/core/" + file);
        Resource resource = resources.m_213713_(location)
            .orElseThrow(() -> new FileNotFoundException(location.toString()));
        try (InputStream in = resource.m_215507_()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int compile(Sources sources, int type, String file) throws IOException {
        String source = sources.read(file);
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == GL11C.GL_FALSE) {
            String log = GL20C.glGetShaderInfoLog(shader);
            GL20C.glDeleteShader(shader);
            throw new IOException("Could not compile " + file + ": " + log);
        }
        return shader;
    }
}
