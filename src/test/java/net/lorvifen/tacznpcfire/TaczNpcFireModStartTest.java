/*
 * Checks what mod startup leaves behind: the four items in the item registry, the main clientbound
 * payload type already registered, both config files on disk, and the items placed in exactly one
 * creative tab. Each test calls ModStart.mod() first, so either can run alone.
 */
package net.lorvifen.tacznpcfire;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.lorvifen.tacznpcfire.item.MercenaryTestCoreItem;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.lorvifen.warfare.fabric.platform.ModList;

import org.junit.jupiter.api.Test;

class TaczNpcFireModStartTest {
    /**
     * Registry paths under the lorvifen_warfare namespace, shared by both tests.
     */
    private static final List<String> ITEMS = List.of("configurator_wand", "pose_core", "booby_trap_core", "mercenary_test_core");

    @Test
    void startRegistersItemsPayloadsAndConfig() {
        ModStart.mod();

        for (String name : ITEMS) {
            // method_10223 looks the id up in the item registry; a null result fails the check
            // with the item's name as the message.
            assertNotNull(class_7923.field_41178.method_10223(class_2960.method_60655("lorvifen_warfare", name)), name);
        }
        assertInstanceOf(MercenaryTestCoreItem.class, TaczNpcFireItems.MERCENARY_TEST_CORE.get());
        // Finds the channel whose clientbound payload id is lorvifen_warfare:main_clientbound;
        // orElseThrow fails the test if no such channel exists.
        SimpleChannel channel = SimpleChannel.channels().stream()
                .filter(candidate -> candidate.clientboundType().comp_2242()
                        .equals(class_2960.method_60655("lorvifen_warfare", "main_clientbound")))
                .findFirst().orElseThrow();
        // Registering the same payload type a second time throws, which shows startup has already
        // registered it.
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playS2C()
                .register(channel.clientboundType(), channel.clientboundStreamCodec()));
        assertTrue(Files.isRegularFile(FabricLoader.getInstance().getConfigDir().resolve("lorvifen_warfare-server.toml")));
        assertTrue(Files.isRegularFile(FabricLoader.getInstance().getConfigDir().resolve("lorvifen_warfare-client.toml")));
    }

    /** The four items land in the one tab NpcCreativeTabPolicy picks, and in no other. */
    @Test
    void creativeTabGetsTheFourItems() {
        ModStart.mod();
        // Which NPC mods are loaded decides the tab NpcCreativeTabPolicy accepts, so the same two
        // flags are passed to it below.
        boolean cnpc = ModList.get().isLoaded("customnpcs");
        boolean dnpc = ModList.get().isLoaded("lorvifen_npc");
        int tabsWithItems = 0;
        for (class_2960 id : class_7923.field_44687.method_10235()) {
            class_1761 tab = class_7923.field_44687.method_10223(id);
            List<class_1799> contents = tab.buildContents();
            // The wand stands for all four items when checking the tabs that must not get them.
            boolean hasWand = contents.stream().anyMatch(stack -> stack.method_7909() == TaczNpcFireItems.CONFIGURATOR_WAND.get());
            if (NpcCreativeTabPolicy.accepts(id.toString(), cnpc, dnpc)) {
                tabsWithItems++;
                for (String name : ITEMS) {
                    var item = class_7923.field_41178.method_10223(class_2960.method_60655("lorvifen_warfare", name));
                    assertTrue(contents.stream().anyMatch(stack -> stack.method_7909() == item), id + " lacks " + name);
                }
            } else {
                assertTrue(!hasWand, id + " got the mod's items");
            }
        }
        // Exactly one registered tab may be the accepting one.
        assertSame(1, tabsWithItems);
    }
}
