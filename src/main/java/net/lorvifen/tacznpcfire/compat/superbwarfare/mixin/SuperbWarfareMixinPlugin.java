/*
 * Gates every mixin in its config on a single probe result computed once in onLoad. The JVM
 * property lorvifen_warfare.disableSuperbWarfareCompat forces a disabled result. Otherwise the
 * probe inspects class nodes fetched through Mixin's bytecode provider. The result is recorded for
 * status reporting, and shouldApplyMixin returns its supported flag for every target.
 */
package net.lorvifen.tacznpcfire.compat.superbwarfare.mixin;

import java.util.List;
import java.util.Set;

import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareAbiProbe;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbWarfareMixinStatus;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/** Loads Warfare behavior mixins only after the ABI probe reports support. */
public final class SuperbWarfareMixinPlugin implements IMixinConfigPlugin {
    /**
     * Written only in onLoad. It stays false until then, so no mixin applies if onLoad has not
     * run.
     */
    private boolean latestAbiVerified;

    @Override
    public void onLoad(String mixinPackage) {
        SuperbWarfareAbiProbe.Result result;
        // Boolean.getBoolean is true only when the system property is present and equals "true",
        // ignoring case.
        if (Boolean.getBoolean("lorvifen_warfare.disableSuperbWarfareCompat")) {
            result = SuperbWarfareAbiProbe.disabledByProperty();
        } else {
            result = SuperbWarfareAbiProbe.probe(SuperbWarfareMixinPlugin::findClassNode);
        }
        this.latestAbiVerified = result.supported();
        SuperbWarfareMixinStatus.recordProbe(result);
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return this.latestAbiVerified;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    /**
     * Returning null adds no mixins beyond those listed in the config file.
     */
    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /**
     * Tries the two-argument provider call first. If it throws, the one-argument overload is
     * tried, and null is returned when both fail, which the probe receives as a missing class.
     */
    private static org.objectweb.asm.tree.ClassNode findClassNode(String name) {
        try {
            return MixinService.getService().getBytecodeProvider().getClassNode(name, false);
        } catch (Throwable ignored) {
            try {
                return MixinService.getService().getBytecodeProvider().getClassNode(name);
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }
}
