/*
 * Writes a skin pool entry's texture and slim flag onto an NPC. apply changes the NPC itself
 * through its texture method and settings, while preview only writes the tracked values on a
 * separate preview NPC. Per-class handles come from a ClassValue, and resolve is all-or-nothing,
 * so available() checking a single handle is enough before the others are used.
 */
package net.lorvifen.tacznpcfire.compat.dnpc;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.minecraft.class_1309;
import net.minecraft.class_2940;

import org.slf4j.LoggerFactory;

/**
 * Applies a skin pool entry to a Lorvifen NPC through reflection. Unlike DnpcCompat, a failed call
 * does not disable the binding. It is retried on each call, and only the first failure is logged.
 */
public final class DnpcSkinPoolCompat {

    // Reflective bindings are resolved once per NPC class.
    private static final ClassValue<Binding> BINDINGS = new ClassValue<>() {
        @Override
        protected Binding computeValue(Class<?> type) {
            return Binding.resolve(type);
        }
    };

    private DnpcSkinPoolCompat() {
    }

    /**
     * Returns true only when all three writes succeed. It returns false for a non-Lorvifen NPC, a
     * null or unusable entry, a class that did not resolve, or any failed call.
     */
    public static boolean apply(class_1309 npc, TaczNpcFirePolicySnapshot.SkinPoolEntry entry) {
        if (!DwNpcActorApi.isLorvifenNpc(npc) || entry == null || !entry.isUsable()) {
            return false;
        }
        Binding binding = BINDINGS.get(npc.getClass());
        if (!binding.available()) {
            return false;
        }
        try {
            // The texture is applied before slim, so a later failure can leave the new texture with
            // the old slim flag.
            binding.applyTexture.invoke(npc, entry.sourceValue());
            boolean slim = isSlim(entry);
            // The slim flag is set on the settings object, and then the same value is written to
            // the tracked SLIM key so both copies agree.
            binding.setSlim.invoke(binding.settings.invoke(npc), slim);
            npc.method_5841().method_12778(binding.slim, slim);
            return true;
        } catch (Throwable throwable) {
            // report rethrows JVM errors. Any other failure leaves the binding unchanged and
            // returns false, so the next call tries again.
            binding.report(throwable);
            return false;
        }
    }

    /**
     * Never changes source. The preview is returned unchanged when a guard fails, so callers can
     * use the return value directly either way.
     */
    public static class_1309 preview(class_1309 source, class_1309 preview, TaczNpcFirePolicySnapshot.SkinPoolEntry entry) {
        if (!DwNpcActorApi.isLorvifenNpc(source) || source == preview || preview == null || source.getClass() != preview.getClass()) {
            return preview;
        }
        Binding binding = BINDINGS.get(source.getClass());
        if (!binding.available()) {
            return preview;
        }
        // Without a usable entry, the preview receives the source's current texture and slim
        // values, which resets it to the source's look.
        boolean selected = entry != null && entry.isUsable();
        preview.method_5841().method_12778(
                binding.texture,
                selected ? entry.sourceValue() : source.method_5841().method_12789(binding.texture)
        );
        preview.method_5841().method_12778(
                binding.slim,
                selected ? Boolean.valueOf(isSlim(entry)) : source.method_5841().method_12789(binding.slim)
        );
        return preview;
    }

    private static boolean isSlim(TaczNpcFirePolicySnapshot.SkinPoolEntry entry) {
        // Only a normalized model equal to "alex" counts as slim. Any other value, including null
        // or an unknown name that normalizes to something else, gives false.
        return "alex".equals(TaczNpcFirePolicySnapshot.normalizeSkinModelType(entry.model));
    }

    private static final class Binding {

        final MethodHandle settings;
        final MethodHandle applyTexture;
        final MethodHandle setSlim;
        final class_2940<String> texture;
        final class_2940<Boolean> slim;
        /**
         * Guarded by the synchronized report, so the first-failure log is written only once.
         */
        private boolean reported;

        Binding(
                MethodHandle settings,
                MethodHandle applyTexture,
                MethodHandle setSlim,
                class_2940<String> texture,
                class_2940<Boolean> slim
        ) {
            this.settings = settings;
            this.applyTexture = applyTexture;
            this.setSlim = setSlim;
            this.texture = texture;
            this.slim = slim;
        }

        /**
         * resolve sets either all five fields or none, so a non-null settings implies that every
         * other handle and key is present.
         */
        boolean available() {
            return settings != null;
        }

        // Either every handle resolves or an unavailable binding with all handles null is returned.
        @SuppressWarnings("unchecked")
        static Binding resolve(Class<?> type) {
            try {
                // The private lookup is needed for the settings getter and the TEXTURE and SLIM
                // statics. applyTexture and the slim setter are resolved through the public
                // lookup, so they must be public.
                MethodHandles.Lookup own = MethodHandles.privateLookupIn(type, MethodHandles.lookup());
                MethodHandles.Lookup publicLookup = MethodHandles.publicLookup();
                Class<?> settingsType = Class.forName("net.lorvifen.npc.NpcSettings", false, type.getClassLoader());
                return new Binding(
                        own.findGetter(type, "settings", settingsType),
                        publicLookup.findVirtual(type, "applyTexture", MethodType.methodType(void.class, String.class)),
                        publicLookup.findSetter(settingsType, "slim", boolean.class),
                        (class_2940<String>) own.findStaticGetter(type, "TEXTURE", class_2940.class).invoke(),
                        (class_2940<Boolean>) own.findStaticGetter(type, "SLIM", class_2940.class).invoke()
                );
            } catch (Throwable throwable) {
                // The unavailable binding is cached by the ClassValue, so this class is never
                // resolved again. If report rethrows a JVM error instead, computeValue throws and
                // nothing is cached.
                Binding unavailable = new Binding(null, null, null, null, null);
                unavailable.report(throwable);
                return unavailable;
            }
        }

        synchronized void report(Throwable throwable) {
            if (throwable instanceof VirtualMachineError error) {
                throw error;
            }
            if (throwable instanceof ThreadDeath death) {
                throw death;
            }
            if (!reported) {
                reported = true;
                LoggerFactory.getLogger("lorvifen_warfare")
                        .warn("DNPC skin pool could not be applied.", throwable);
            }
        }
    }
}
