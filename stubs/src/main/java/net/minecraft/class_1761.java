// Stand-in for Minecraft (intermediary names): CreativeModeTab / ItemGroup (class_1761). Contents are built on demand, and each build fires Fabric's
// ItemGroupEvents.MODIFY_ENTRIES_ALL, as the game does when a creative tab is filled. The stand-in
// tabs hold no vanilla items of their own.
package net.minecraft;

import java.util.List;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;

public class class_1761 {
	/** buildContents: what the listeners add */
	public List<class_1799> buildContents() {
		FabricItemGroupEntries entries = new FabricItemGroupEntries();
		ItemGroupEvents.MODIFY_ENTRIES_ALL.invoker().modifyEntries(this, entries);
		return entries.getDisplayStacks();
	}

	static void vanillaTabs() {
		for (String name : List.of("building_blocks", "tools_and_utilities", "combat", "ingredients")) {
			class_2378.method_10230(class_7923.field_44687, class_2960.method_60655("minecraft", name),
					new class_1761());
		}
	}
}
