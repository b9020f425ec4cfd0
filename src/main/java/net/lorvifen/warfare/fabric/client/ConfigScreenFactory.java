/*
 * Functional contract that builds a class_437 from a mod container and a parent class_437;
 * WarfareModMenu looks it up as a platform extension.
 */
package net.lorvifen.warfare.fabric.client;

import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.minecraft.class_437;

@FunctionalInterface
public interface ConfigScreenFactory {
    class_437 create(ModContainer container, class_437 parent);
}
