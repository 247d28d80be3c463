package net.minecraftforge.fml.loading;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Manifest;

import net.minecraftforge.api.distmarker.Dist;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Stand-in for the Mixin runtime Forge starts for the mods, in the one form the host uses: a mod
 * file's manifest names its mixin configs (the MixinConfigs attribute, as Forge 1.20.1 reads it),
 * each config lists its mixin classes for the side, and each @ModifyArg handler in them is kept for
 * the call it aims at. No class is rewritten: the host's code passes that call's argument through
 * {@link #modifyArg} where Mixin would have woven the handler in. As Mixin does, the load fails when
 * a handler's target method or call is not there (defaultRequire 1), or when the handler's static
 * modifier differs from its target method's; other injectors are refused, the stand-in has none.
 * An instance handler is called on an instance of its mixin class, since nothing is woven into the
 * target for it to run on.
 */
public final class MixinHost {

    private static final Logger LOGGER = LoggerFactory.getLogger("Mixin");
    private static final String MIXIN = Type.getDescriptor(Mixin.class);
    /** Handlers by the call site they aim at, as {@link #site} names it. */
    private static final Map<String, List<Method>> HANDLERS = new ConcurrentHashMap<>();
    /** The instance of each mixin class whose handlers are instance methods. */
    private static final Map<Class<?>, Object> MIXINS = new ConcurrentHashMap<>();

    private MixinHost() {}

    /** Host: reads the mixin configs the mod file at root names in its manifest, for the side. */
    public static void load(String modId, Path root, Dist dist, ClassLoader loader) {
        Path manifest = root.resolve("META-INF/MANIFEST.MF");
        try {
            if (!Files.isRegularFile(manifest)) return;
            String configs;
            try (InputStream in = Files.newInputStream(manifest)) {
                configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
            }
            if (configs == null) return;
            for (String name : configs.split(",")) {
                JsonObject config;
                try (Reader reader = Files.newBufferedReader(root.resolve(name.trim()))) {
                    config = new JsonParser().parse(reader).getAsJsonObject();
                }
                List<String> mixins = new ArrayList<>();
                for (String key : List.of("mixins", dist == Dist.CLIENT ? "client" : "server")) {
                    if (config.has(key)) config.getAsJsonArray(key).forEach(e -> mixins.add(e.getAsString()));
                }
                for (String mixin : mixins) register(config.get("package").getAsString() + "." + mixin, loader);
                LOGGER.info("Mixin config {} of {}: {}", name.trim(), modId, mixins);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host: the name of a call site: the call to invoke (Mixin's INVOKE target) in owner's method. */
    public static String site(Class<?> owner, String method, String invoke, int index) {
        return site(owner.getName(), method, invoke, index);
    }

    private static String site(String owner, String method, String invoke, int index) {
        return owner + "." + method + " " + invoke + " #" + index;
    }

    /**
     * Host: the call's argument at the site's index as the handlers aimed at the site leave it, each
     * given that argument alone or all of the call's arguments, as its parameters ask.
     */
    public static Object modifyArg(String site, int index, Object... args) {
        for (Method handler : HANDLERS.getOrDefault(site, List.of())) {
            Object self = MIXINS.get(handler.getDeclaringClass());
            try {
                args[index] = handler.getParameterCount() == 1 ? handler.invoke(self, args[index])
                        : handler.invoke(self, args);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                throw new IllegalStateException(e.getCause());
            }
        }
        return args[index];
    }

    private static void register(String className, ClassLoader loader) throws IOException {
        // @Mixin is kept in the class file only, so it is read there, as Mixin reads it.
        List<String> targets = new ArrayList<>();
        ClassNode node = read(className, loader);
        for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of()
                : node.invisibleAnnotations) {
            if (!annotation.desc.equals(MIXIN)) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                Object key = annotation.values.get(i);
                for (Object value : annotation.values.get(i + 1) instanceof List<?> list ? list : List.of()) {
                    if (key.equals("value")) targets.add(((Type) value).getClassName());
                    if (key.equals("targets")) targets.add(((String) value).replace('/', '.'));
                }
            }
        }
        if (targets.isEmpty()) throw new IllegalStateException(className + " has no @Mixin target");
        Class<?> type;
        try {
            type = Class.forName(className, false, loader);
        } catch (ClassNotFoundException e) {
            throw new FileNotFoundException(className);
        }
        for (Method handler : type.getDeclaredMethods()) {
            ModifyArg modify = handler.getAnnotation(ModifyArg.class);
            if (modify == null) {
                if (handler.getAnnotations().length > 0) {
                    throw new IllegalStateException(handler + ": only @ModifyArg is supported by the stand-in");
                }
                continue;
            }
            if (!modify.at().value().equals("INVOKE")) throw new IllegalStateException(handler + ": only INVOKE");
            handler.setAccessible(true);
            if (!Modifier.isStatic(handler.getModifiers())) MIXINS.computeIfAbsent(type, MixinHost::instantiate);
            for (String target : targets) {
                for (String method : modify.method()) {
                    check(target, method, modify.at().target(), handler, loader);
                    String name = method.contains("(") ? method.substring(0, method.indexOf('(')) : method;
                    HANDLERS.computeIfAbsent(site(target, name, modify.at().target(), modify.index()),
                            k -> new CopyOnWriteArrayList<>()).add(handler);
                }
            }
        }
    }

    /** Fails unless the target has the method (by name, or name and descriptor) and it makes the call. */
    private static void check(String target, String method, String invoke, Method handler, ClassLoader loader)
            throws IOException {
        int calls = 0;
        boolean found = false;
        for (MethodNode node : read(target, loader).methods) {
            if (!method.equals(node.name) && !method.equals(node.name + node.desc)) continue;
            found = true;
            if (Modifier.isStatic(node.access) != Modifier.isStatic(handler.getModifiers())) {
                throw new IllegalStateException("'static' modifier of handler method does not match target: " + handler);
            }
            for (AbstractInsnNode insn : node.instructions) {
                if (insn instanceof MethodInsnNode call && invoke.equals("L" + call.owner + ";" + call.name + call.desc)) {
                    calls++;
                }
            }
        }
        if (!found || calls == 0) {
            throw new IllegalStateException(handler + ": no call " + invoke + " in " + target + "." + method);
        }
    }

    private static Object instantiate(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make an instance of mixin " + type.getName(), e);
        }
    }

    private static ClassNode read(String className, ClassLoader loader) throws IOException {
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) throw new FileNotFoundException(className);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return node;
        }
    }
}
