/*
 * Decides, for each mixin in the config, whether it is applied, based on which optional mods'
 * classes can be found. onLoad probes the marker classes once and caches the results in four
 * flags. shouldApplyMixin, which Mixin calls afterwards, reads those flags; for the render mixins
 * it also asks TaczApi.clientShape() which rendering paths apply. Rules are checked in order and
 * the first match decides, and a mixin matched by no rule is applied. The other hooks are empty or
 * return null, so no extra mixins are added and the default refmap is used.
 */
package net.lorvifen.tacznpcfire.mixin;

import java.util.List;
import java.util.Set;

import net.lorvifen.tacznpcfire.compat.tacz.TaczApi;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class LorvifenWarfareMixinPlugin implements IMixinConfigPlugin {
    private static final String TACZ_MARKER = "com.tacz.guns.api.entity.IGunOperator";
    private static final String PILLAGERS_GUN_AMMO = "com.scarasol.pillagers_gun.entity.projectile.Ammo";
    private static final String PLAYER_ANIMATOR_MARKER = "dev.kosmx.playerAnim.api.layered.IAnimation";

    /**
     * Only onLoad sets these, so shouldApplyMixin depends on onLoad having run first; before that
     * they are all false.
     */
    private boolean taczPresent;
    private boolean customNpcsPresent;
    private boolean pillagersGunPresent;
    private boolean playerAnimatorPresent;

    @Override
    public void onLoad(String mixinPackage) {
        taczPresent = classPresent(TACZ_MARKER);
        customNpcsPresent = classPresent("noppes.npcs.entity.EntityNPCInterface");
        pillagersGunPresent = classPresent(PILLAGERS_GUN_AMMO);
        playerAnimatorPresent = classPresent(PLAYER_ANIMATOR_MARKER);
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // This class is probed again on each call rather than cached, so a mixin aimed at it is
        // skipped when the class cannot be found.
        if (targetClassName.equals("net.lorvifen.npc.LorvifenNpcEntity")) {
            return classPresent(targetClassName);
        }
        // Any target in the noppes.npcs package is decided here by the CustomNPCs flag alone,
        // before the name rules below, so a mixin on such a class never reaches those rules.
        if (targetClassName.startsWith("noppes.npcs.")) {
            return customNpcsPresent;
        }
        // This mixin needs both TACZ and its own target class to be found.
        if (mixinClassName.endsWith("TaczOffhandScriptGuardMixin")) {
            return taczPresent && classPresent(targetClassName);
        }
        if (mixinClassName.endsWith("TaczKineticBulletDamageMixin")
            || mixinClassName.endsWith("TaczShotDamageMixin")
            || mixinClassName.endsWith("TaczOffhandContextMixin")) {
            return taczPresent;
        }
        if (mixinClassName.endsWith("PillagersGunAmmoCompatMixin")) {
            return pillagersGunPresent;
        }
        if (mixinClassName.endsWith("TaczPlayerAnimatorAssetManagerAccessor")) {
            return taczPresent && playerAnimatorPresent;
        }
        // These two muzzle rules exclude each other: this one needs legacy rendering without
        // buffered rendering, while the next needs buffered rendering, so at most one applies.
        // Because of short-circuit &&, clientShape() is only queried once TACZ is present.
        if (mixinClassName.endsWith("MuzzleFlashRenderScopeMixin")) {
            return taczPresent
                && TaczApi.clientShape().legacyRender()
                && !TaczApi.clientShape().bufferedRender();
        }
        if (mixinClassName.endsWith("TaczBufferedMuzzleRenderMixin")) {
            return taczPresent && TaczApi.clientShape().bufferedRender();
        }
        if (mixinClassName.endsWith("TaczEntityFlashShotMixin")
            || mixinClassName.endsWith("TaczEntityParticleShotMixin")) {
            return taczPresent && TaczApi.clientShape().perEntity();
        }
        // Mixins that no rule above names are applied unconditionally.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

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
     * Tries four lookups in order and stops at the first hit: the Mixin bytecode provider with the
     * false flag, then with its default, then the .class resource on this plugin's loader, and
     * last on the thread context loader.
     */
    private static boolean classPresent(String name) {
        try {
            // Any Throwable from a provider lookup, including a class-not-found error, is
            // swallowed so the next lookup runs; a missing class ends as false and never as an
            // exception.
            if (MixinService.getService().getBytecodeProvider().getClassNode(name, false) != null) {
                return true;
            }
        } catch (Throwable ignored) {
            // Fall through to the next lookup.
        }
        try {
            if (MixinService.getService().getBytecodeProvider().getClassNode(name) != null) {
                return true;
            }
        } catch (Throwable ignored) {
            // Fall through to resource probing.
        }
        // Turns a binary name into a resource path, e.g. com.tacz.guns.api.entity.IGunOperator
        // becomes com/tacz/guns/api/entity/IGunOperator.class.
        String resource = name.replace('.', '/') + ".class";
        ClassLoader own = LorvifenWarfareMixinPlugin.class.getClassLoader();
        if (own != null && own.getResource(resource) != null) {
            return true;
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The context loader is skipped when it is null or the same loader already checked above.
        return context != null && context != own && context.getResource(resource) != null;
    }
}
