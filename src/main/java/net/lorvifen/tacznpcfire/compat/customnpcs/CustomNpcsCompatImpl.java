/*
 * Implements the CustomNPCs side of CustomNpcsCompat.Backend, and CustomNpcsCompat loads it by
 * reflection only after finding CustomNPCs. Each method checks that the entity is a CustomNPCs
 * entity, and that the inventory, display or model data it needs is present, before touching it.
 * Otherwise it returns the same neutral value as the interface default.
 */
package net.lorvifen.tacznpcfire.compat.customnpcs;

import java.util.function.Consumer;

import net.lorvifen.warfare.fabric.platform.CustomNpcInitHooks;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

import noppes.npcs.api.NpcAPI;
import noppes.npcs.api.wrapper.WrapperNpcAPI;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

public final class CustomNpcsCompatImpl implements CustomNpcsCompat.Backend {
    @Override
    public void registerInitListener(final Consumer<class_1309> listener) {
        // Registration is handed to CustomNpcInitHooks; this class keeps no listener state.
        CustomNpcInitHooks.register(listener);
    }

    @Override
    public boolean applyArmor(
        final class_1309 entity,
        final class_1799 head,
        final class_1799 chest,
        final class_1799 legs,
        final class_1799 feet) {
        // Slots are filled at indices 0 to 3 in the order head, chest, legs, feet; false means
        // nothing was written.
        if (!(entity instanceof EntityNPCInterface npc) || npc.inventory == null) {
            return false;
        }
        setArmor(npc, 0, head);
        setArmor(npc, 1, chest);
        setArmor(npc, 2, legs);
        setArmor(npc, 3, feet);
        return true;
    }

    private static void setArmor(
            final EntityNPCInterface npc,
            final int index,
            final class_1799 stack) {
        // A null stack is replaced by class_1799.field_8037, and a non-null stack goes through
        // method_46651(1) before being wrapped for the CustomNPCs inventory.
        final var equipped = stack == null ? class_1799.field_8037 : stack.method_46651(1);
        npc.inventory.setArmor(index, NpcAPI.Instance().getIItemStack(equipped));
    }

    @Override
    public Object wrapEntity(final class_1309 entity) {
        return entity instanceof EntityNPCInterface
            ? WrapperNpcAPI.Instance().getIEntity(entity)
            : null;
    }

    @Override
    public boolean copySpawnData(
        final class_1309 source,
        final class_1309 preview) {
        // Copying an entity onto itself is refused, and both entities must be CustomNPCs entities;
        // the source's spawn data is written out and read straight into the preview.
        if (source == preview || !(source instanceof EntityNPCInterface sourceNpc)
            || !(preview instanceof EntityNPCInterface previewNpc)) {
            return false;
        }
        previewNpc.readSpawnData(sourceNpc.writeSpawnData());
        return true;
    }

    @Override
    public void clearDisplayModel(final class_1309 entity) {
        if (entity instanceof EntityNPCInterface npc && npc.display != null) {
            npc.display.setModel(null);
        }
    }

    @Override
    public String displayModel(final class_1309 entity) {
        return entity instanceof EntityNPCInterface npc && npc.display != null
            ? npc.display.getModel()
            : null;
    }

    @Override
    public int displaySize(final class_1309 entity) {
        return entity instanceof EntityNPCInterface npc && npc.display != null
            ? npc.display.getSize()
            : 5;
    }

    @Override
    public float axisScale(final class_1309 entity, final int axis) {
        if (!(entity instanceof EntityNPCInterface npc)) {
            return 1.0F;
        }
        // Axis 0 gives scaleX and 1 gives scaleY; any other value, including 2 or a negative
        // number, gives scaleZ.
        return switch (axis) {
            case 0 -> npc.scaleX;
            case 1 -> npc.scaleY;
            default -> npc.scaleZ;
        };
    }

    @Override
    public float legsY(final class_1309 entity) {
        // Only EntityCustomNpc instances with model data give a legs offset; other entities get
        // 0.0.
        return entity instanceof EntityCustomNpc npc && npc.modelData != null
            ? npc.modelData.getLegsY()
            : 0.0F;
    }
}
