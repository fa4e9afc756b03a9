// Stand-in for Fabric Loader's launch, run as a -javaagent: it loads the mods found on the class
// path, hands their mixin configs to the real Mixin transformer and transforms every class the
// system class loader defines. Its argument picks the side, "client" (the default) or "server".
package standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

public final class Agent implements ClassFileTransformer {
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/", "com/google/",
        "org/slf4j/", "io/netty/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/", "standin/"
    };
    private static final int CONSTANT_CLASS = 7;

    private final Method defineClass;

    private Agent(Method defineClass) {
        this.defineClass = defineClass;
    }

    public static void premain(String side, Instrumentation instrumentation) throws Exception {
        EnvType environment = "server".equalsIgnoreCase(side) ? EnvType.SERVER : EnvType.CLIENT;
        List<String> mixinConfigs = FabricLoader.getInstance().load(environment);
        MixinServiceStandIn.side = environment.name();
        MixinBootstrap.init();
        mixinConfigs.forEach(Mixins::addConfiguration);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        // Mixin turns a mixin's anonymous classes into new classes that exist on no class path, so
        // they are defined in the class loader next to the class that uses them.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(Agent.class.getModule())), Set.of(), Map.of());
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        instrumentation.addTransformer(new Agent(defineClass));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader != ClassLoader.getSystemClassLoader() || name == null || skipped(name)) {
            return null;
        }
        try {
            String dotted = name.replace('/', '.');
            byte[] transformed = MixinServiceStandIn.transformer.transformClassBytes(dotted, dotted, bytes);
            if (transformed != bytes) {
                defineGeneratedClasses(loader, transformed);
            }
            return transformed;
        } catch (Throwable t) {
            // The JVM drops whatever a transformer throws; say it, or a failed mixin goes unseen.
            System.err.println("[standin] Transforming " + name + " failed");
            t.printStackTrace();
            // The class then loads without its mixins and the run goes on, whereas under Fabric
            // Loader an error thrown while transforming stops the class from loading.
            return null;
        }
    }

    private void defineGeneratedClasses(ClassLoader loader, byte[] transformed) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(transformed);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset == 0 || transformed[offset - 1] != CONSTANT_CLASS) {
                continue;
            }
            String referenced = reader.readUTF8(offset, buffer);
            if (referenced.startsWith("[") || loader.getResource(referenced + ".class") != null) {
                continue;
            }
            String dotted = referenced.replace('/', '.');
            byte[] generated = MixinServiceStandIn.transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), dotted);
            if (generated != null) {
                defineClass.invoke(loader, dotted, generated, 0, generated.length);
            }
        }
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
