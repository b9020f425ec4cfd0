/*
 * Lets damage between NPCs of the same faction go through when TaczNpcFireMod's tag pipeline
 * allows it. It does this by redirecting the first read of Faction.id inside the NPC damage method
 * (method_5643, with a class_1282 source and a float amount). When the pipeline check fails, the
 * real id comes back and CustomNPC's own faction rule applies unchanged.
 */
package net.lorvifen.tacznpcfire.mixin;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.minecraft.class_1282;
import net.minecraft.class_1309;

import noppes.npcs.controllers.data.Faction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "noppes/npcs/entity/EntityNPCInterface", priority = 1400, remap = false)
public abstract class CustomNpcDamageGuardMixin {

    @Redirect(
            method = "method_5643(Lnet/minecraft/class_1282;F)Z",
            at = @At(
                    value = "FIELD",
                    target = "Lnoppes/npcs/controllers/data/Faction;id:I",
                    ordinal = 0
            ),
            require = 0,
            remap = false
    )
    private int tacznpcfire$allowTaggedSameFactionDamage(Faction faction, class_1282 source, float amount) {
        // The redirect receives the faction being read, then the source and amount captured from
        // the damage method. The NPC itself is passed as the class_1309 being hurt. Example: both
        // sides in faction 4 normally read 4 here, but the sentinel turns this into a mismatch.
        if (TaczNpcFireMod.shouldAllowSameFactionTagDamagePipeline((class_1309) (Object) this, source, amount)) {
            // A faction id that never matches, so the same-faction check lets the damage through
            return Integer.MIN_VALUE;
        }
        return faction.id;
    }
}
