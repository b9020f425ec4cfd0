// Stand-in for Minecraft (intermediary names): Mob (class_1308). Runs its target and goal
// selectors, navigation and move control each server tick; has a target and handedness.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
	/** goalSelector */
	public final class_1355 field_6201 = new class_1355();
	/** targetSelector */
	public final class_1355 field_6185 = new class_1355();
	private final class_1408 navigation;
	private final class_1335 moveControl;
	private class_1309 target;
	private boolean leftHanded;
	private boolean persistenceRequired;

	protected class_1308(class_1299<? extends class_1308> type, class_1937 level) {
		super(type, level);
		this.navigation = new class_1408(this, level);
		this.moveControl = new class_1335(this);
		if (level != null && !level.field_9236) {
			method_5959();
		}
	}

	/** registerGoals: subclasses add their goals here */
	protected void method_5959() {
	}

	/** getNavigation */
	public class_1408 method_5942() {
		return navigation;
	}

	/** getMoveControl */
	public class_1335 method_5962() {
		return moveControl;
	}

	/** getTarget */
	public class_1309 method_5968() {
		return target;
	}

	/** setTarget */
	public void method_5980(class_1309 target) {
		this.target = target;
	}

	/** doHurtTarget: a melee hit for the attack damage attribute */
	public boolean method_6121(class_1297 target) {
		method_6104(class_1268.field_5808);
		return target.method_5643(method_48923().method_48812(this), (float) method_26825(class_5134.field_23721));
	}

	/** setLeftHanded */
	public void method_5937(boolean leftHanded) {
		this.leftHanded = leftHanded;
	}

	@Override
	public class_1306 method_6068() {
		return leftHanded ? class_1306.field_6182 : class_1306.field_6183;
	}

	@Override
	public class_1269 method_5688(class_1657 player, class_1268 hand) {
		return method_5805() ? method_5992(player, hand) : class_1269.field_5811;
	}

	/** mobInteract: passes by default */
	protected class_1269 method_5992(class_1657 player, class_1268 hand) {
		return class_1269.field_5811;
	}

	@Override
	protected void method_6023() {
		if (target != null && (target.method_31481() || !target.method_5805())) {
			target = null;
		}
		field_6185.method_6275();
		field_6201.method_6275();
		navigation.method_6360();
		moveControl.method_6240();
	}

	@Override
	protected void method_5652(class_2487 tag) {
		super.method_5652(tag);
		tag.method_10556("LeftHanded", leftHanded);
		tag.method_10556("PersistenceRequired", persistenceRequired);
	}

	@Override
	protected void method_5749(class_2487 tag) {
		super.method_5749(tag);
		leftHanded = tag.method_10577("LeftHanded");
		persistenceRequired = tag.method_10577("PersistenceRequired");
	}
}
