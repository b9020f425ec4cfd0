/*
 * Reads extra data attached to an entity by casting the class_1297 to this interface, so any
 * entity passed to get must implement it.
 */
package net.lorvifen.warfare.fabric.persistence;

import net.minecraft.class_1297;
import net.minecraft.class_2487;

public interface WarfareEntityData {
    class_2487 lorvifenWarfare$data();

    boolean lorvifenWarfare$loadedFromDisk();

    void lorvifenWarfare$loadedFromDisk(boolean value);

    static class_2487 get(class_1297 entity) {
        return ((WarfareEntityData) entity).lorvifenWarfare$data();
    }
}
