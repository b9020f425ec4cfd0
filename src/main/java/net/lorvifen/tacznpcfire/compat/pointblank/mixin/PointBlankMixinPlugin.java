/*
 * Applies this package's mixins only when the classes they patch can be found. onLoad checks once
 * for the gun item and sound feature classes, and separately for the renderer class, and stores
 * the results in two flags. shouldApplyMixin reads those flags for each mixin, so it relies on
 * onLoad having run first. The other hooks do nothing or return null.
 */
package net.lorvifen.tacznpcfire.compat.pointblank.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class PointBlankMixinPlugin implements IMixinConfigPlugin {
    private static final String RENDERER =
            "mod.pbj.client.render.GunItemRenderer";
    private static final String GUN_ITEM =
            "mod.pbj.item.GunItem";
    private static final String SOUND_FEATURE =
            "mod.pbj.feature.SoundFeature";

    /**
     * Both flags are assigned only in onLoad and stay false until it runs.
     */
    private boolean pointBlankTwoCommonPresent;
    private boolean pointBlankTwoRendererPresent;

    @Override
    public void onLoad(String mixinPackage) {
        pointBlankTwoCommonPresent =
                classPresent(GUN_ITEM)
                        && classPresent(SOUND_FEATURE);
        pointBlankTwoRendererPresent =
                classPresent(RENDERER);
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(
            String targetClassName,
            String mixinClassName
    ) {
        if (!pointBlankTwoCommonPresent) {
            return false;
        }
        // A common mixin needs only the common classes. A mixin whose class name contains
        // ".client." also needs the renderer: with the common classes present but the renderer
        // absent it gets false.
        return !mixinClassName.contains(".client.")
                || pointBlankTwoRendererPresent;
    }

    @Override
    public void acceptTargets(
            Set<String> myTargets,
            Set<String> otherTargets
    ) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
    }

    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
    }

    /**
     * Tries each lookup in turn and returns true at the first hit: the mixin bytecode provider's
     * two-argument form, then its one-argument form, then this class's loader, then the context
     * loader. Any throwable from a provider lookup is swallowed so the next lookup still runs.
     */
    private static boolean classPresent(String name) {
        try {
            if (MixinService.getService()
                    .getBytecodeProvider()
                    .getClassNode(name, false)
                    != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (MixinService.getService()
                    .getBytecodeProvider()
                    .getClassNode(name)
                    != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Turns the class name into a resource path, e.g. "mod.pbj.item.GunItem" becomes
        // "mod/pbj/item/GunItem.class", so getResource can find the file without loading the
        // class.
        String resource = name.replace('.', '/') + ".class";
        ClassLoader own =
                PointBlankMixinPlugin.class.getClassLoader();
        if (own != null && own.getResource(resource) != null) {
            return true;
        }
        ClassLoader context =
                Thread.currentThread().getContextClassLoader();
        // The context loader is skipped when it is the same loader already checked.
        return context != null
                && context != own
                && context.getResource(resource) != null;
    }
}
