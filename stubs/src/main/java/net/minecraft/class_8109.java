// Stand-in for Minecraft (intermediary names): DamageSources (class_8109), the level's damage
// source factory.
package net.minecraft;

public class class_8109 {
	private final class_1282 generic = new class_1282("generic", null, null);

	/** generic */
	public class_1282 method_48830() {
		return generic;
	}

	/** mobAttack */
	public class_1282 method_48812(class_1309 attacker) {
		return new class_1282("mob", attacker, attacker);
	}

	/** explosion: dealt by the exploding entity, caused by whoever set it off */
	public class_1282 method_48819(class_1297 direct, class_1297 causing) {
		return new class_1282(causing != null ? "explosion.player" : "explosion", direct, causing);
	}
}
