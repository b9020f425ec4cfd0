/*
 * Shows a cue for a source entity: when visual is set it spawns end_rod particles at position, and
 * when sound is set it plays block.note_block.pling at source.method_24515() rather than at
 * position.
 */
package net.lorvifen.warfare.api.runtime;

import net.minecraft.class_1297;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

public final class DwCombatEffects {
	private DwCombatEffects() {
	}

	public static void preparationCue(class_1297 source, class_243 position, boolean visual, boolean sound) {
		// Nothing happens unless the source's level is a class_3218.
		if (!(source.method_37908() instanceof class_3218 level)) {
			return;
		}
		if (visual) {
			class_2396<?> particle = class_7923.field_41180
					.method_10223(class_2960.method_60655("minecraft", "end_rod"));
			// The particle spawns only if the registry entry is a class_2394; otherwise the visual
			// part is skipped.
			if (particle instanceof class_2394 options) {
				level.method_14199(options, DwEntityRuntimeAccess.x(position), DwEntityRuntimeAccess.y(position), DwEntityRuntimeAccess.z(position), 6, 0.12D, 0.12D, 0.12D, 0.01D);
			}
		}
		if (sound) {
			class_3414 event = class_7923.field_41172
					.method_10223(class_2960.method_60655("minecraft", "block.note_block.pling"));
			if (event != null) {
				level.method_8396(null, source.method_24515(), event, class_3419.field_15251, 0.7F, 0.6F);
			}
		}
	}
}
