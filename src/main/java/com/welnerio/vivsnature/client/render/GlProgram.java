package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.VivsNature;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;

/**
 * One GL program, queryable by uniform name with a cache, so each location is asked of the
 * driver only once, unknown names included. {@link #close()} deletes the program.
 */
final class GlProgram implements AutoCloseable {
	final int id;
	private final String prefix;

	/** What this program was compiled from, verbatim; empty for a wrapped program. */
	String vertexSource = "";
	String fragmentSource = "";
	/** The attribute bound to location 0; empty for a wrapped program. */
	String instanceAttribute = "";

	private final Object2IntOpenHashMap<String> uniforms = new Object2IntOpenHashMap<>();

	private GlProgram(int id, String prefix) {
		this.id = id;
		this.prefix = prefix;
		// MIN_VALUE marks a name not yet asked; -1 is a real answer and is cached too.
		uniforms.defaultReturnValue(Integer.MIN_VALUE);
	}

	/** Adopts a program compiled and linked elsewhere. Uniform lookups are prefixed with
	 *  {@code prefix}. */
	static GlProgram wrap(int id, String prefix) {
		return new GlProgram(id, prefix);
	}

	/** @param samplers flattened sampler name / texture unit pairs, set once at load time. */
	static GlProgram load(ResourceManager resources, String stem, String instanceAttribute,
						  Object... samplers) throws IOException {
		String vertexSource = read(resources, "shaders/" + stem + ".vsh");
		String fragmentSource = read(resources, "shaders/" + stem + ".fsh");

		int vertex = compile(GL20C.GL_VERTEX_SHADER, vertexSource, stem + ".vsh");
		int fragment;
		try {
			fragment = compile(GL20C.GL_FRAGMENT_SHADER, fragmentSource, stem + ".fsh");
		} catch (IOException e) {
			// The vertex shader compiled already; it goes with the failed load.
			GL20C.glDeleteShader(vertex);
			throw e;
		}

		int program = GL20C.glCreateProgram();
		GL20C.glAttachShader(program, vertex);
		GL20C.glAttachShader(program, fragment);
		// pin the instance attribute to location 0
		GL20C.glBindAttribLocation(program, 0, instanceAttribute);
		GL20C.glLinkProgram(program);
		GL20C.glDetachShader(program, vertex);
		GL20C.glDetachShader(program, fragment);
		// The shaders are detached and deleted once linked; the program keeps working without
		// them.
		GL20C.glDeleteShader(vertex);
		GL20C.glDeleteShader(fragment);

		// The shaders compiled, but a link failure still deletes the program before throwing, so
		// no GL object is left behind.
		if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == GL11C.GL_FALSE) {
			String log = GL20C.glGetProgramInfoLog(program);
			GL20C.glDeleteProgram(program);
			throw new IOException("Could not link " + stem + ": " + log);
		}

		GlProgram wrapped = new GlProgram(program, "");
		wrapped.vertexSource = vertexSource;
		wrapped.fragmentSource = fragmentSource;
		wrapped.instanceAttribute = instanceAttribute;
		// The current program is saved and restored so setting samplers leaves the caller's GL
		// state as it was.
		int previous = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
		GL20C.glUseProgram(program);
		// Pairs are read two at a time; an odd trailing name without a unit is ignored, and a
		// wrong type throws ClassCastException.
		for (int i = 0; i + 1 < samplers.length; i += 2) {
			GL20C.glUniform1i(wrapped.uniform((String) samplers[i]), (Integer) samplers[i + 1]);
		}
		GL20C.glUseProgram(previous);

		VivsNature.LOGGER.info("Shader {} compiled and linked (program {})", stem, program);
		return wrapped;
	}

	/** The uniform's location, or -1 when the program does not use it. */
	int uniform(String name) {
		int location = uniforms.getInt(name);
		if (location == Integer.MIN_VALUE) {
			// The prefix applies only to the driver lookup; the cache is keyed by the bare name.
			location = GL20C.glGetUniformLocation(id, prefix + name);
			uniforms.put(name, location);
		}
		return location;
	}

	private static String read(ResourceManager resources, String path) throws IOException {
		Resource resource = resources.m_215593_(VivsNature.loc(path));
		try (InputStream in = resource.m_215507_()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static int compile(int type, String source, String stem) throws IOException {
		int shader = GL20C.glCreateShader(type);
		GL20C.glShaderSource(shader, source);
		GL20C.glCompileShader(shader);
		if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == GL11C.GL_FALSE) {
			String log = GL20C.glGetShaderInfoLog(shader);
			GL20C.glDeleteShader(shader);
			throw new IOException("Could not compile " + stem + ": " + log);
		}
		return shader;
	}

	@Override
	public void close() {
		GL20C.glDeleteProgram(id);
	}
}
