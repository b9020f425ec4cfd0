// Stand-in for Minecraft (intermediary names): AttributeInstance (class_1324), a base value with
// modifiers keyed by id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1324 {
	private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();
	private double baseValue;

	public class_1324(class_6880<class_1320> attribute) {
		this.baseValue = attribute.comp_349().method_6169();
	}

	/** getModifier: null when absent */
	public class_1322 method_6199(class_2960 id) {
		return modifiers.get(id);
	}

	/** removeModifier */
	public boolean method_6200(class_2960 id) {
		return modifiers.remove(id) != null;
	}

	/** addPermanentModifier: an id may hold one modifier */
	public void method_26835(class_1322 modifier) {
		if (modifiers.putIfAbsent(modifier.comp_2447(), modifier) != null) {
			throw new IllegalArgumentException("Modifier is already applied on this attribute!");
		}
	}

	/** getValue: base, plus additions, times base multipliers, times total multipliers */
	public double method_6194() {
		double value = baseValue;
		for (class_1322 modifier : modifiers.values()) {
			if (modifier.comp_2450() == class_1322.class_1323.field_6328) {
				value += modifier.comp_2449();
			}
		}
		double total = value;
		for (class_1322 modifier : modifiers.values()) {
			if (modifier.comp_2450() == class_1322.class_1323.field_6330) {
				total += value * modifier.comp_2449();
			}
		}
		for (class_1322 modifier : modifiers.values()) {
			if (modifier.comp_2450() == class_1322.class_1323.field_6331) {
				total *= 1.0D + modifier.comp_2449();
			}
		}
		return total;
	}
}
