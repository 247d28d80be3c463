/*
 * Builds a shader program that runs the mod's vertex and fragment code inside a shader pack's
 * program, then keeps the two in step while drawing. join reads the sources attached to the pack
 * program and rewrites them with regular expressions. It compiles and links the result and records
 * the uniform locations the two programs share. Before a draw, copyUniforms uses that list to move
 * the pack program's current values across, and close releases the joined program. Problems met
 * while building the joined program are logged and give null.
 */
package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.VivsNature;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * One of the mod's programs joined with a program of the shader pack.
 *
 * <p>The pack's vertex shader keeps its code, but its {@code main()} is
 * renamed and its vertex inputs become plain globals; an entry point
 * {@code vivs_packEmit} fills those from a vertex of the mod and then calls
 * the pack's renamed {@code main()}. The mod's own sources are appended with
 * their global names {@link #PREFIX prefixed}, and the pack program's
 * uniforms are copied onto the joined program before drawing.
 */
final class PackProgram {

    /** Prefix of the mod's names inside a joined program. */
    static final String PREFIX = "vivs_";

    /**
     * Matches a vertex input declared on its own line, with an optional layout qualifier: group 1
     * is the type and group 2 the name. For example, layout(location = 0) in vec3 iris_Position;
     * gives vec3 and iris_Position. Only a single name followed by ; matches.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "(?m)^[ \\t]*(?:layout\\s*\\([^)]*\\)\\s*)?in\\s+(\\w+)\\s+(\\w+)\\s*;");
    /**
     * Matches void main() and void main(void) with any spacing; the \b keeps it from matching
     * names that merely end in main.
     */
    private static final Pattern MAIN = Pattern.compile(
            "\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)");
    /**
     * Takes the #version line together with its newline, so removing it leaves no blank line
     * behind.
     */
    private static final Pattern VERSION = Pattern.compile("(?m)^[ \\t]*#version[^\\n]*\\n");
    /** Global declarations and functions of the mod's source, renamed through {@code #define}s. */
    private static final Pattern OUR_GLOBAL = Pattern.compile(
            "(?m)^(?:flat\\s+)?(?:uniform|in|out|const)\\s+\\w+\\s+(\\w+)");
    /**
     * A definition at line start: return type, name, a parameter list free of ; and {, then an
     * opening brace. Prototypes ending in ; do not match, while a brace on the next line still
     * does, since \s spans newlines.
     */
    private static final Pattern OUR_FUNCTION = Pattern.compile(
            "(?m)^\\w+\\s+(\\w+)\\s*\\([^;{]*\\)\\s*\\{");

    /**
     * The joined program; copyUniforms writes into it the values read from packProgram.
     */
    final GlProgram program;
    /**
     * GL name of the pack's program, which is only ever read from here and never deleted.
     */
    private final int packProgram;

    /** One uniform location found in both programs; fixed ones are opaque types. */
    private record Copy(int from, int to, int type, boolean fixed) {
    }

    /**
     * Filled once by findCopies right after linking, in the joined program's active-uniform order.
     */
    private final List<Copy> copies = new ArrayList<>();
    /**
     * Turns true at the end of the first copyUniforms call, after which opaque entries are
     * skipped.
     */
    private boolean fixedCopied;

    // Reused staging for the uniform copies.
    private final float[] floats = new float[16];
    /**
     * floats takes up to four components of a float vector and ints the widest int vector;
     * matrices use the separate MATRIX buffer.
     */
    private final int[] ints = new int[4];

    private PackProgram(GlProgram program, int packProgram) {
        this.program = program;
        this.packProgram = packProgram;
    }

    /**
     * Joins the mod's shaders with the vertex and fragment shaders attached to
     * {@code packProgram}. Returns {@code null}, after a warning, when that is
     * not possible.
     *
     * @param instanceAttribute name, without the {@code vivs_} prefix, of the
     *                          attribute bound to location 0
     */
    static PackProgram join(String name, int packProgram, String ourVsh, String ourFsh,
                            String instanceAttribute) {
        String packVsh = null;
        String packFsh = null;
        final List<Integer> others = new ArrayList<>();
        final int[] count = new int[1];
        // The array length of 8 caps how many attached shaders are read, and count receives the
        // number actually written.
        final int[] shaders = new int[8];
        GL20C.glGetAttachedShaders(packProgram, count, shaders);
        for (int i = 0; i < count[0]; i++) {
            final int type = GL20C.glGetShaderi(shaders[i], GL20C.GL_SHADER_TYPE);
            // If several shaders of one stage are attached, the last one read wins; any other
            // stage type goes to others.
            if (type == GL20C.GL_VERTEX_SHADER) {
                packVsh = GL20C.glGetShaderSource(shaders[i]);
            } else if (type == GL20C.GL_FRAGMENT_SHADER) {
                packFsh = GL20C.glGetShaderSource(shaders[i]);
            } else {
                others.add(shaders[i]);
            }
        }
        // Empty source counts as unreadable, the same as a missing stage.
        if (packVsh == null || packFsh == null || packVsh.isEmpty() || packFsh.isEmpty()) {
            VivsNature.LOGGER.warn(
                    "Shader pack program for {} has no readable shaders: the mod cannot draw through it", name);
            return null;
        }
        if (!others.isEmpty()) {
            VivsNature.LOGGER.warn(
                    "Shader pack program for {} has a geometry or tessellation stage: the mod cannot draw through it", name);
            return null;
        }
        // Zero means not yet created, so catch and finally delete only what exists.
        int vsh = 0;
        int fsh = 0;
        int program = 0;
        try {
            // joinVertex, joinFragment, compile and the link check throw IllegalStateException on
            // failure, and so does cast for an unsupported attribute type. The catch turns all of
            // them into a warning and a null result.
            vsh = compile(GL20C.GL_VERTEX_SHADER, joinVertex(packVsh, ourVsh), name + " vertex");
            fsh = compile(GL20C.GL_FRAGMENT_SHADER, joinFragment(packFsh, ourFsh), name + " fragment");
            program = GL20C.glCreateProgram();
            GL20C.glAttachShader(program, vsh);
            GL20C.glAttachShader(program, fsh);
            // Bound before linking, so the instance attribute sits at location 0.
            GL20C.glBindAttribLocation(program, 0, PREFIX + instanceAttribute);
            GL20C.glLinkProgram(program);
            if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == GL20C.GL_FALSE) {
                throw new IllegalStateException("link: " + GL20C.glGetProgramInfoLog(program));
            }
        } catch (RuntimeException e) {
            VivsNature.LOGGER.warn(
                    "Could not join {} with the program of the shader pack: the mod cannot draw through it. {}",
                    name, e.getMessage());
            // Shaders are not deleted here, because finally handles them on both paths.
            if (program != 0) {
                GL20C.glDeleteProgram(program);
            }
            return null;
        } finally {
            // The shader objects are not needed once linking is done.
            if (vsh != 0) {
                // Deleting a shader still attached to a linked program only flags it, and the
                // linked program keeps working.
                GL20C.glDeleteShader(vsh);
            }
            if (fsh != 0) {
                GL20C.glDeleteShader(fsh);
            }
        }
        // Copies are found from the joined program's own active uniforms, so a uniform the joined
        // program no longer uses is never copied.
        final PackProgram result = new PackProgram(GlProgram.wrap(program, PREFIX), packProgram);
        result.findCopies();
        VivsNature.LOGGER.info("Joined {} with shader pack program {} (program {}, {} uniforms carried over)",
                name, packProgram, program, result.copies.size());
        return result;
    }

    /**
     * Closes only the joined program and leaves packProgram as it is.
     */
    void close() {
        program.close();
    }

    // --- joining vertex shaders ---------------------------------------------

    private static String joinVertex(String packSource, String ourSource) {
        // The pack's vertex inputs, by name with their type; their
        // declarations become plain globals.
        final Map<String, String> attributes = new LinkedHashMap<>();
        final Matcher decls = ATTRIBUTE.matcher(packSource);
        final StringBuilder renamed = new StringBuilder();
        // appendReplacement rewrites each declaration in place, so layout(location = 0) in vec3
        // iris_Position; becomes vec3 iris_Position;. quoteReplacement keeps $ and \ literal. A
        // name declared twice keeps its first position but takes the last type.
        while (decls.find()) {
            attributes.put(decls.group(2), decls.group(1));
            decls.appendReplacement(renamed,
                    Matcher.quoteReplacement(decls.group(1) + " " + decls.group(2) + ";"));
        }
        decls.appendTail(renamed);
        // The pack's main() is renamed and called from vivs_packEmit once
        // every input has been set from the mod's vertex.
        final String main = renameMain(renamed.toString());
        // Appended after the pack's code, so vivs_pack_main is already declared where it is
        // called. The parameters are spelled with vivs_ directly, because section's #defines do
        // not reach this text.
        final StringBuilder emit = new StringBuilder();
        emit.append("\n// ---- Viv's Nature: a vertex of the mod handed to the shader pack ----\n");
        emit.append("void ").append(PREFIX).append("packEmit(vec3 vivs_p, vec4 vivs_c, vec2 vivs_uv,"
                + " ivec2 vivs_light, vec3 vivs_n, vec2 vivs_mid, float vivs_entity) {\n");
        // Tangent is cross(up, n), except when |n.y| > 0.9, within about 26° of vertical, where
        // the product shrinks toward zero and x is used instead. Example: n = (0, 0, 1) gives
        // cross((0, 1, 0), (0, 0, 1)) = (1, 0, 0).
        emit.append("    vec3 vivs_t = abs(vivs_n.y) > 0.9 ? vec3(1.0, 0.0, 0.0)"
                + " : normalize(cross(vec3(0.0, 1.0, 0.0), vivs_n));\n");
        for (final Map.Entry<String, String> attribute : attributes.entrySet()) {
            // Each known pack input is fed from a parameter, and any input not listed gets
            // vec4(0.0). cast then narrows the vec4 to the declared type, so iris_Position
            // declared vec3 becomes (vec4(vivs_p, 1.0)).xyz.
            final String value = switch (attribute.getKey()) {
                case "iris_Position" -> "vec4(vivs_p, 1.0)";
                case "iris_Color" -> "vivs_c";
                case "iris_UV0" -> "vec4(vivs_uv, 0.0, 1.0)";
                case "iris_UV1" -> "vec4(0.0, 10.0, 0.0, 1.0)";
                // The ivec2 light value is converted to vec2 to fit the vec4 form; an ivec2
                // declaration then gets ivec2((…).xy) back from cast.
                case "iris_UV2" -> "vec4(vec2(vivs_light), 0.0, 1.0)";
                case "iris_Normal" -> "vec4(vivs_n, 0.0)";
                case "mc_Entity", "iris_Entity" -> "vec4(vivs_entity, 0.0, 0.0, 1.0)";
                case "mc_midTexCoord" -> "vec4(vivs_mid, 0.0, 1.0)";
                case "at_tangent" -> "vec4(vivs_t, 1.0)";
                default -> "vec4(0.0)";
            };
            emit.append("    ").append(attribute.getKey()).append(" = ")
                    .append(cast(attribute.getValue(), value)).append(";\n");
        }
        // The pack's original main runs last, after every input holds its value.
        emit.append("    ").append(PREFIX).append("pack_main();\n}\n");
        // Order matters: the pack's code with its #version comes first, then vivs_packEmit, then
        // the mod's section, whose #defines rename only the text that follows them.
        return main + emit + section(ourSource);
    }

    private static String joinFragment(String packSource, String ourSource) {
        // The pack's main() is renamed, so the mod's main() is the entry point.
        return renameMain(packSource) + section(ourSource);
    }

    private static String renameMain(String source) {
        final Matcher main = MAIN.matcher(source);
        // A source without a matching main() throws, which join reports as a failed join.
        if (!main.find()) {
            throw new IllegalStateException("the shader of the pack has no main()");
        }
        // replaceFirst resets the matcher and renames only the first match.
        return main.replaceFirst("void " + PREFIX + "pack_main()");
    }

    /**
     * Narrows the vec4 expression to the declared input type: float types by swizzle, integer and
     * unsigned types by a constructor over the swizzle. Example: int gives int((vec4(vivs_entity,
     * 0.0, 0.0, 1.0)).x). Matrix, double and any other type throw.
     */
    private static String cast(String type, String vec4) {
        return switch (type) {
            case "vec4" -> vec4;
            case "vec3" -> "(" + vec4 + ").xyz";
            case "vec2" -> "(" + vec4 + ").xy";
            case "float" -> "(" + vec4 + ").x";
            case "ivec4", "uvec4" -> type + "(" + vec4 + ")";
            case "ivec3", "uvec3" -> type + "((" + vec4 + ").xyz)";
            case "ivec2", "uvec2" -> type + "((" + vec4 + ").xy)";
            case "int", "uint" -> type + "((" + vec4 + ").x)";
            default -> throw new IllegalStateException("vertex attribute of type " + type);
        };
    }

    /**
     * The mod's source as it stands when appended to another shader's: its own
     * declarations are renamed so they cannot collide with the host's
     * uniforms and functions, and the version line, which may only occur
     * once, is dropped.
     */
    private static String section(String source) {
        // Only the first #version line is removed.
        final String body = VERSION.matcher(source).replaceFirst("");
        final Set<String> names = new LinkedHashSet<>();
        // Collects, without duplicates, names declared at line start as uniform, in, out or const
        // (optionally flat), plus function names. A declaration starting with layout or another
        // qualifier is not collected.
        final Matcher globals = OUR_GLOBAL.matcher(body);
        while (globals.find()) {
            names.add(globals.group(1));
        }
        final Matcher functions = OUR_FUNCTION.matcher(body);
        while (functions.find()) {
            names.add(functions.group(1));
        }
        // main keeps its name, so the mod's main() stays the entry point of the joined stage.
        names.remove("main");
        final StringBuilder section = new StringBuilder();
        // Lets a shared source tell that it is inside a joined program.
        section.append("\n// ---- Viv's Nature ----\n#define VIVS_PACK 1\n");
        for (final String name : names) {
            // Example: uniform float uTime; yields #define uTime vivs_uTime, so the declaration
            // and every later use compile as vivs_uTime.
            section.append("#define ").append(name).append(' ').append(PREFIX)
                    .append(name).append('\n');
        }
        section.append(body);
        return section.toString();
    }

    /**
     * On a failed compile the shader is deleted before the throw, so only compiled shaders are
     * ever returned.
     */
    private static int compile(int type, String source, String name) {
        final int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == GL20C.GL_FALSE) {
            final String log = GL20C.glGetShaderInfoLog(shader);
            GL20C.glDeleteShader(shader);
            throw new IllegalStateException(name + ": " + log);
        }
        return shader;
    }

    // --- carrying the pack's uniforms over ----------------------------------

    private void findCopies() {
        // Walks the joined program's active uniforms, since only those have locations worth
        // writing.
        final GlProgram self = this.program;
        final int total = GL20C.glGetProgrami(self.id, GL20C.GL_ACTIVE_UNIFORMS);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            final IntBuffer size = stack.mallocInt(1);
            final IntBuffer type = stack.mallocInt(1);
            for (int i = 0; i < total; i++) {
                final String name = GL20C.glGetActiveUniform(self.id, i, size, type);
                // vivs_ names are the mod's own after section's renaming, and gl_ names are
                // built-ins.
                if (name.startsWith(PREFIX) || name.startsWith("gl_")) {
                    continue; // our own, builtins
                }
                // GL reports an array as name[0] with its element count in size. uniform vec3
                // lights[4] gives lights[0] and 4, and each of lights[0] to lights[3] is looked up
                // separately; a plain uniform keeps its name.
                final String base = name.endsWith("[0]") ? name.substring(0, name.length() - 3) : name;
                final int elements = size.get(0);
                for (int element = 0; element < elements; element++) {
                    final String elementName = elements <= 1 && !name.endsWith("[0]")
                            ? base : base + "[" + element + "]";
                    final int from = GL20C.glGetUniformLocation(packProgram, elementName);
                    final int to = GL20C.glGetUniformLocation(self.id, elementName);
                    // A location of −1 in either program, such as for a uniform the pack program
                    // does not use, skips that element.
                    if (from < 0 || to < 0) {
                        continue; // missing in one of the programs
                    }
                    // The same type applies to every element and is read once per uniform.
                    copies.add(new Copy(from, to, type.get(0), isOpaque(type.get(0))));
                }
            }
        }
    }

    /**
     * Numeric, boolean and matrix types give false; every other type counts as opaque and is later
     * copied once as a single int.
     */
    private static boolean isOpaque(int type) {
        return switch (type) {
            case GL20C.GL_FLOAT, GL20C.GL_FLOAT_VEC2, GL20C.GL_FLOAT_VEC3, GL20C.GL_FLOAT_VEC4,
                 GL20C.GL_INT, GL20C.GL_INT_VEC2, GL20C.GL_INT_VEC3, GL20C.GL_INT_VEC4,
                 GL20C.GL_UNSIGNED_INT, GL30C.GL_UNSIGNED_INT_VEC2, GL30C.GL_UNSIGNED_INT_VEC3,
                 GL30C.GL_UNSIGNED_INT_VEC4, GL20C.GL_DOUBLE,
                 GL20C.GL_BOOL, GL20C.GL_BOOL_VEC2, GL20C.GL_BOOL_VEC3, GL20C.GL_BOOL_VEC4,
                 GL20C.GL_FLOAT_MAT2, GL20C.GL_FLOAT_MAT3, GL20C.GL_FLOAT_MAT4,
                 GL30C.GL_FLOAT_MAT2x3, GL30C.GL_FLOAT_MAT2x4, GL30C.GL_FLOAT_MAT3x2,
                 GL30C.GL_FLOAT_MAT3x4, GL30C.GL_FLOAT_MAT4x2, GL30C.GL_FLOAT_MAT4x3 -> false;
            default -> true; // samplers, images, atomic counters
        };
    }

    /**
     * Copies the current values of the pack program's uniforms onto the joined
     * program. Opaque uniforms are copied on the first call only.
     */
    void copyUniforms() {
        // glUniform calls write to the program currently in use, so the joined program must be
        // bound before this call. Reads from packProgram go by program name and need no binding.
        final int pack = this.packProgram;
        final float[] floats = this.floats;
        final int[] ints = this.ints;
        for (int i = 0; i < copies.size(); i++) {
            final Copy copy = copies.get(i);
            // An opaque uniform is read as a single int, such as a sampler's unit.
            if (copy.fixed) {
                if (!fixedCopied) {
                    GL20C.glGetUniformiv(pack, copy.from, ints);
                    GL20C.glUniform1i(copy.to, ints[0]);
                }
                continue;
            }
            switch (copy.type) {
                // Booleans are read and set through the int calls, which GL accepts for bool
                // uniforms.
                case GL20C.GL_INT, GL20C.GL_BOOL -> {
                    GL20C.glGetUniformiv(pack, copy.from, ints);
                    GL20C.glUniform1i(copy.to, ints[0]);
                }
                // Unsigned values pass through the int array with their bits unchanged.
                case GL20C.GL_UNSIGNED_INT -> {
                    GL30C.glGetUniformuiv(pack, copy.from, ints);
                    GL30C.glUniform1ui(copy.to, ints[0]);
                }
                case GL20C.GL_FLOAT -> {
                    GL20C.glGetUniformfv(pack, copy.from, floats);
                    GL20C.glUniform1f(copy.to, floats[0]);
                }
                case GL20C.GL_FLOAT_VEC2 -> {
                    GL20C.glGetUniformfv(pack, copy.from, floats);
                    GL20C.glUniform2f(copy.to, floats[0], floats[1]);
                }
                case GL20C.GL_FLOAT_VEC3 -> {
                    GL20C.glGetUniformfv(pack, copy.from, floats);
                    GL20C.glUniform3f(copy.to, floats[0], floats[1], floats[2]);
                }
                case GL20C.GL_FLOAT_VEC4 -> {
                    GL20C.glGetUniformfv(pack, copy.from, floats);
                    GL20C.glUniform4f(copy.to, floats[0], floats[1], floats[2], floats[3]);
                }
                case GL20C.GL_INT_VEC2, GL20C.GL_BOOL_VEC2 -> {
                    GL20C.glGetUniformiv(pack, copy.from, ints);
                    GL20C.glUniform2i(copy.to, ints[0], ints[1]);
                }
                case GL20C.GL_INT_VEC3, GL20C.GL_BOOL_VEC3 -> {
                    GL20C.glGetUniformiv(pack, copy.from, ints);
                    GL20C.glUniform3i(copy.to, ints[0], ints[1], ints[2]);
                }
                case GL20C.GL_INT_VEC4, GL20C.GL_BOOL_VEC4 -> {
                    GL20C.glGetUniformiv(pack, copy.from, ints);
                    GL20C.glUniform4i(copy.to, ints[0], ints[1], ints[2], ints[3]);
                }
                // Matrices go through the shared off-heap buffer; doubles and non-square matrices
                // fall to the default case.
                case GL20C.GL_FLOAT_MAT2 -> copyMatrix(copy, 4);
                case GL20C.GL_FLOAT_MAT3 -> copyMatrix(copy, 9);
                case GL20C.GL_FLOAT_MAT4 -> copyMatrix(copy, 16);
                default -> {
                    // Other types are not carried over.
                }
            }
        }
        // Set after the loop, so every opaque entry is written on the first call, not only the
        // first one.
        this.fixedCopied = true;
    }

    /**
     * Reads into the buffer's full 16-float room, then uploads from its raw address with transpose
     * false, because GL returned the values in its own column order. components picks the 2×2, 3×3
     * or 4×4 upload.
     */
    private void copyMatrix(Copy copy, int components) {
        final long address = MATRIX_ADDRESS;
        MATRIX.clear();
        GL20C.glGetUniformfv(packProgram, copy.from, MATRIX);
        MATRIX.position(0).limit(components);
        switch (components) {
            case 4 -> GL20C.nglUniformMatrix2fv(copy.to, 1, false, address);
            case 9 -> GL20C.nglUniformMatrix3fv(copy.to, 1, false, address);
            default -> GL20C.nglUniformMatrix4fv(copy.to, 1, false, address);
        }
        // Cleared again so the next call starts at position 0 with limit 16.
        MATRIX.clear();
    }

    /**
     * One off-heap 16-float buffer, large enough for a mat4, shared by every instance.
     */
    private static final FloatBuffer MATRIX = MemoryUtil.memAllocFloat(16);
    /**
     * The address is taken once and stays valid because MATRIX is never reallocated.
     */
    private static final long MATRIX_ADDRESS = MemoryUtil.memAddress(MATRIX);
}
