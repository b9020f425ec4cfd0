// Stand-in for Minecraft (intermediary names): MobEffect / StatusEffect (class_1291).
package net.minecraft;

public class class_1291 {
	private String descriptionId;

	/** getDescriptionId: "effect.<namespace>.<path>" once registered */
	public String method_5567() {
		if (descriptionId == null) {
			class_2960 id = class_7923.field_41174.method_10221(this);
			return id == null ? "effect.unregistered" : (descriptionId = "effect." + id.method_12836() + "." + id.method_12832());
		}
		return descriptionId;
	}
}
