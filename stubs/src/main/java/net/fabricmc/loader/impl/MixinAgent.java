// Part of the loader stand-in: the Java agent that weaves the mods' mixins into classes as they load,
// with the real Mixin library (the configs come from fabric.mod.json; the client ones on the client side only).
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinAgent {
    // Mixin's own synthetic classes, and a mixin's nested classes copied beside their target (Target$Inner$<hash>).
    private static final Pattern SYNTHETIC = Pattern.compile("org/spongepowered/asm/synthetic/[A-Za-z0-9_$/]+"
            + "|(?:net/minecraft|com/mojang)/[A-Za-z0-9_/$]+?\\$[A-Za-z0-9_]+\\$[0-9a-f]{32}");
    private static final Set<String> DEFINED = ConcurrentHashMap.newKeySet();
    private static Method DEFINE_CLASS;

    private MixinAgent() {
    }

    /** The agent argument `client` weaves the client configs too; anything else is the server side. */
    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        if ("client".equals(args)) {
            System.setProperty(FabricLoader.SIDE_PROPERTY, "client");
        }
        instrumentation.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        DEFINE_CLASS = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        DEFINE_CLASS.setAccessible(true);
        MixinBootstrap.init();
        // The side decides whether a config's "client" or "server" mixins apply.
        MixinEnvironment.getDefaultEnvironment().setSide("client".equals(args) ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        FabricLoader.getInstance().mixinConfigs(FabricLoader.getInstance().getEnvironmentType()).forEach(Mixins::addConfiguration);
        // The mixin packages go through the transformer too: an accessor interface gets its static invokers' bodies there.
        Set<String> mixinPackages = Mixins.getConfigs().stream()
                .map(config -> config.getConfig().getMixinPackage().replace('.', '/'))
                .collect(Collectors.toSet());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (className == null || !(className.startsWith("net/minecraft/") || className.startsWith("com/mojang/")
                        || mixinPackages.stream().anyMatch(className::startsWith))) {
                    return null;
                }
                String name = className.replace('/', '.');
                try {
                    byte[] woven = StandInMixinService.transformer().transformClassBytes(name, name, bytes);
                    defineSyntheticClasses(woven);
                    return woven;
                } catch (Throwable failure) {
                    // The JVM would load the class unwoven and say nothing; the game stops on a mixin that fails.
                    failure.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    /**
     * Mixin generates classes (such as the argument bundles of @ModifyArgs) that no jar holds: define each one a
     * woven class names in the system class loader, as the loader's class loader would when asked for it.
     */
    private static void defineSyntheticClasses(byte[] woven) {
        Matcher matcher = SYNTHETIC.matcher(new String(woven, StandardCharsets.ISO_8859_1));
        while (matcher.find()) {
            String name = matcher.group().replace('/', '.');
            if (DEFINED.add(name)) {
                try {
                    byte[] bytes = StandInMixinService.transformer().generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                    DEFINE_CLASS.invoke(ClassLoader.getSystemClassLoader(), name, bytes, 0, bytes.length);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not define " + name, exception);
                }
            }
        }
    }
}
