// Stand-in for the external Lorvifen NPC mod: LorvifenNpcEntity, its NPC entity. A pathfinding mob
// with its own gun loadout (slot 0 for the main hand, slot 1 for the offhand) that it puts in hand
// each server tick where the hand holds another item, its own day cycle, and its own settings
// (relations).
// Its skin: TEXTURE and SLIM synched-data keys defined at construction; applyTexture sets TEXTURE.
package net.lorvifen.npc;

import net.minecraft.class_1268;
import net.minecraft.class_1277;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2940;

public class LorvifenNpcEntity extends class_1314 {
	/** The skin texture (empty for the default skin) and whether it has the slim (alex) model. */
	public static final class_2940<String> TEXTURE = new class_2940<>();
	public static final class_2940<Boolean> SLIM = new class_2940<>();
	private final class_1277 loadout = new class_1277(2);
	private final NpcDayCycle dayCycle = new NpcDayCycle();
	public final NpcSettings settings = new NpcSettings();

	public LorvifenNpcEntity(class_1299<? extends LorvifenNpcEntity> type, class_1937 level) {
		super(type, level);
		method_5841().method_12778(TEXTURE, "");
		method_5841().method_12778(SLIM, false);
	}

	public void applyTexture(String texture) {
		method_5841().method_12778(TEXTURE, texture);
	}

	public class_1277 loadout() {
		return loadout;
	}

	/** The entry of the NPC's own day cycle for the level's time of day, or null in a gap. */
	public NpcDayCycle.Entry dayEntry() {
		return dayCycle.at(method_37908().method_8532());
	}

	@Override
	public void method_5773() {
		super.method_5773();
		if (!method_37908().field_9236) {
			syncLoadout();
		}
	}

	/** Puts the loadout's guns in hand, unless another mod controls this NPC's equipment. */
	public void syncLoadout() {
		if (NpcAiOwnership.dwControlsEquipment(this)) {
			return;
		}
		equip(class_1268.field_5808, loadout.method_5438(0));
		equip(class_1268.field_5810, loadout.method_5438(1));
	}

	private void equip(class_1268 hand, class_1799 stack) {
		if (method_5998(hand).method_7909() != stack.method_7909()) {
			method_6122(hand, stack.method_7972());
		}
	}
}
