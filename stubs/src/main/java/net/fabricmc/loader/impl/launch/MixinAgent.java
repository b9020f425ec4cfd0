// Stand-in for Fabric Loader: its launcher's Mixin set-up, run as a Java agent (-javaagent: the
// stubs jar). It boots the Mixin library with the stand-in service, adds the mixin configs that
// every mod's fabric.mod.json lists, starts MixinExtras and then transforms each class as it loads.
package net.fabricmc.loader.impl.launch;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.impl.ModDiscovery;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    /** Classes of the JDK, of Mixin and its libraries, and of this loader are never targets. */
    private static final String[] SKIPPED = {
            "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/objectweb/asm/", "org/spongepowered/",
            "com/llamalad7/mixinextras/", "net/fabricmc/loader/"
    };

    private static volatile boolean active;

    /** True once the agent has installed its transformer in this JVM. */
    public static boolean isActive() {
        return active;
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        // MixinExtras needs the transformer, which the service made while Mixin booted.
        MixinExtrasBootstrap.init();
        // The stand-in plays the client (with its integrated server), so "client" mixins apply.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Map<String, String> owners = new HashMap<>();
        for (ModDiscovery.Mod mod : ModDiscovery.mods().values()) {
            for (String config : mod.mixinConfigs()) {
                Mixins.addConfiguration(config);
                owners.put(config, mod.id());
            }
        }
        for (Config config : Mixins.getConfigs()) {
            String owner = owners.get(config.getName());
            if (owner != null && !config.getConfig().hasDecoration(FabricUtil.KEY_MOD_ID)) {
                config.getConfig().decorate(FabricUtil.KEY_MOD_ID, owner);
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || className == null || redefined != null || skipped(className)) {
                    return null;
                }
                String name = className.replace('/', '.');
                try {
                    byte[] result = transformer.transformClassBytes(name, name, bytes);
                    return result == bytes ? null : result;
                } catch (Throwable failure) {
                    // The JVM would drop this silently and load the class unchanged.
                    System.err.println("[stand-in loader] Mixin failed on " + name + ": " + failure);
                    failure.printStackTrace();
                    return null;
                }
            }
        });
        active = true;
    }

    private static boolean skipped(String className) {
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
