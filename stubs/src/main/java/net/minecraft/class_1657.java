// Stand-in for Minecraft (intermediary names): Player (class_1657). Hands and armour live in the
// player's inventory; has a name and a permission level.
package net.minecraft;

import java.util.UUID;

public abstract class class_1657 extends class_1309 {
	private final String name;
	private final class_1661 inventory = new class_1661();
	/** containerMenu: the menu open on the player, null while none is */
	public class_1703 field_7512;

	protected class_1657(class_1937 level, UUID uuid, String name) {
		super(class_1299.field_6097, level);
		this.name = name;
		method_5826(uuid);
	}

	/** getInventory */
	public class_1661 method_31548() {
		return inventory;
	}

	/** getScoreboardName */
	public String method_5820() {
		return name;
	}

	@Override
	public class_2561 method_5476() {
		return method_5797() != null ? method_5797() : class_2561.method_43470(name);
	}

	/** displayClientMessage: shows the text in chat, or above the hotbar when overlay */
	public abstract void method_7353(class_2561 message, boolean overlay);

	/** isCreative */
	public abstract boolean method_7337();

	/** getPermissionLevel */
	protected abstract int permissionLevel();

	/** hasPermissions */
	public boolean method_5687(int level) {
		return permissionLevel() >= level;
	}

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (method_7337() && !"generic_kill".equals(source.method_5525())) {
			return false;
		}
		return super.method_5643(source, amount);
	}

	@Override
	public boolean method_5863() {
		return !method_7325() && super.method_5863();
	}

	private static int slot(class_1304 slot, class_1661 inventory) {
		return switch (slot) {
			case field_6173 -> inventory.field_7545;
			case field_6171 -> 40;
			case field_6166 -> 36;
			case field_6172 -> 37;
			case field_6174 -> 38;
			case field_6169 -> 39;
		};
	}

	@Override
	public class_1799 method_6118(class_1304 slot) {
		return inventory.method_5438(slot(slot, inventory));
	}

	@Override
	public void method_5673(class_1304 slot, class_1799 stack) {
		inventory.method_5447(slot(slot, inventory), stack);
	}

	/** animateHurt: declared here too, as in the game */
	@Override
	public void method_5879(float yaw) {
		super.method_5879(yaw);
	}

	/** interactOn: a living target first gets the held item's interaction, then its own */
	public class_1269 method_7287(class_1297 entity, class_1268 hand) {
		class_1799 stack = method_5998(hand);
		class_1269 result = entity.method_5688(this, hand);
		if (result.method_23665()) {
			return result;
		}
		if (!stack.method_7960() && entity instanceof class_1309 living) {
			return stack.method_7909().method_7847(stack, this, living, hand);
		}
		return class_1269.field_5811;
	}
}
