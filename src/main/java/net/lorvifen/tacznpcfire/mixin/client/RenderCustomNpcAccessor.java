/*
 * Mixin accessor interface for RenderCustomNpc that reads its npc field as an EntityNPCInterface
 * and its entity field as a class_1309, without remapping the field names.
 */
package net.lorvifen.tacznpcfire.mixin.client;

import net.minecraft.class_1309;

import noppes.npcs.client.renderer.RenderCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = RenderCustomNpc.class, remap = false)
public interface RenderCustomNpcAccessor {
    @Accessor("npc")
    EntityNPCInterface tacznpcfire$getNpc();

    @Accessor("entity")
    class_1309 tacznpcfire$getMappedEntity();
}
