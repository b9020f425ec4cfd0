/*
 * Wraps Fabric item-group entries together with one tab key, so listeners can check which tab is
 * being built and add items to it. accept passes each item straight to the wrapped entries.
 */
package net.lorvifen.warfare.fabric.event;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.minecraft.class_1761;
import net.minecraft.class_1935;
import net.minecraft.class_5321;

public final class BuildCreativeModeTabContentsEvent extends Event {
    private final class_5321<class_1761> key;
    private final FabricItemGroupEntries entries;

    public BuildCreativeModeTabContentsEvent(
            class_5321<class_1761> key,
            FabricItemGroupEntries entries
    ) {
        this.key = key;
        this.entries = entries;
    }

    public class_5321<class_1761> getTabKey() {
        return key;
    }

    public void accept(class_1935 item) {
        entries.method_45421(item);
    }
}
