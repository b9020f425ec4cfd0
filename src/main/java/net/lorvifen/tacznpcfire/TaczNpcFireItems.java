/*
 * Declares the four items this mod registers under the "lorvifen_warfare" namespace and passes their
 * registry holder to the event bus. Each entry is added to ITEMS with a supplier, so building the
 * item object is left to ITEMS rather than done when the field is set. Each item gets its own
 * fresh class_1792.class_1793 with method_7889(1).
 */
package net.lorvifen.tacznpcfire;

import net.lorvifen.tacznpcfire.item.BoobyTrapCoreItem;
import net.lorvifen.tacznpcfire.item.MercenaryTestCoreItem;
import net.lorvifen.tacznpcfire.item.TaczNpcFireConfiguratorItem;
import net.lorvifen.tacznpcfire.item.TaczNpcPoseCoreItem;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.ItemRegistry;
import net.lorvifen.warfare.fabric.platform.RegisteredItem;
import net.minecraft.class_1792;

public final class TaczNpcFireItems {
    public static final ItemRegistry.Items ITEMS = ItemRegistry.createItems("lorvifen_warfare");

    public static final RegisteredItem<class_1792> CONFIGURATOR_WAND =
            ITEMS.register("configurator_wand", () -> new TaczNpcFireConfiguratorItem(new class_1792.class_1793().method_7889(1)));

    public static final RegisteredItem<class_1792> MERCENARY_TEST_CORE =
            ITEMS.register("mercenary_test_core", () -> new MercenaryTestCoreItem(new class_1792.class_1793().method_7889(1)));

    public static final RegisteredItem<class_1792> POSE_CORE =
            ITEMS.register("pose_core", () -> new TaczNpcPoseCoreItem(new class_1792.class_1793().method_7889(1)));

    public static final RegisteredItem<class_1792> BOOBY_TRAP_CORE =
            ITEMS.register("booby_trap_core", () -> new BoobyTrapCoreItem(new class_1792.class_1793().method_7889(1)));

    private TaczNpcFireItems() {
    }

    /**
     * Call this once during mod setup. Calling any static method here first initializes the class,
     * so every ITEMS.register(name, supplier) above has already run before
     * ITEMS.register(modEventBus) is reached.
     */
    public static void register(WarfareEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
