/*
 * Builds detached preview entities from a living entity for client-side display, either of the
 * source's own type or, for the pose editor, of a type resolved from a Custom NPC's display model.
 * Both factories create a fresh entity in the source's world and return null unless the result is
 * a living entity that CustomNpcPreviewSafety accepts as detached. They then copy spawn data,
 * visuals and equipment from the source. poseEditorModelKey resolves the same pose-editor type so
 * callers can key on its registry id.
 */
package net.lorvifen.tacznpcfire.client;

import net.lorvifen.tacznpcfire.CustomNpcPlayerModelProfile;
import net.lorvifen.tacznpcfire.compat.customnpcs.CustomNpcsCompat;
import net.lorvifen.tacznpcfire.compat.dnpc.DnpcCompat;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

final class MercenaryNpcPreviewFactory {
	private MercenaryNpcPreviewFactory() {
	}

	static class_1309 createDetached(class_1309 source) {
		if (source == null || source.method_37908() == null) {
			return null;
		}

		// The new entity has the source's own type and is created in the source's world. A null or
		// non-living result makes the method return null.
		class_1297 created = source.method_5864().method_5883(source.method_37908());
		if (!(created instanceof class_1309 preview) || !CustomNpcPreviewSafety.isDetached(source, preview)) {
			return null;
		}

		copyState(source, preview);
		return preview;
	}

	static class_1309 createPoseEditorDetached(class_1309 source) {
		if (source == null || source.method_37908() == null) {
			return null;
		}

		class_1299<?> previewType = poseEditorEntityType(source);
		class_1297 created = previewType == null ? null : previewType.method_5883(source.method_37908());
		if (!(created instanceof class_1309 preview) || !CustomNpcPreviewSafety.isDetached(source, preview)) {
			return null;
		}

		copyState(source, preview);
		// Runs after copyState, so the preview's display model is cleared on the fully copied
		// entity.
		CustomNpcsCompat.clearDisplayModel(preview);
		return preview;
	}

	static String poseEditorModelKey(class_1309 source) {
		class_1299<?> previewType = poseEditorEntityType(source);
		class_2960 id = previewType == null ? null : class_7923.field_41177.method_10221(previewType);
		// Returns an empty string when no type or id resolves, for example when the source is
		// null.
		return id == null ? "" : id.toString();
	}

	static void copyState(class_1309 source, class_1309 preview) {
		// A null on either side, or a preview that is the source itself, leaves both untouched.
		if (source == null || preview == null || source == preview) {
			return;
		}

		CustomNpcsCompat.copySpawnData(source, preview);
		DnpcCompat.copyPreviewVisuals(source, preview);
		copyEquipment(source, preview);
	}

	static void copyEquipment(class_1309 source, class_1309 preview) {
		if (source == null || preview == null || source == preview) {
			return;
		}

		for (class_1304 slot : class_1304.values()) {
			// Every slot gets a one-count copy of the source's stack, so the preview holds its own
			// stack objects.
			preview.method_5673(slot, source.method_6118(slot).method_46651(1));
		}
	}

	// Custom NPCs showing another entity's model are previewed as that entity type; everything else keeps its own type.
	private static class_1299<?> poseEditorEntityType(class_1309 source) {
		if (source == null) {
			return null;
		}

		if (DwNpcActorApi.isCustomNpcs(source)) {
			String displayModel = CustomNpcsCompat.displayModel(source);
			String entityId = CustomNpcPlayerModelProfile.previewEntityIdFromDisplayModel(displayModel);
			class_1299<?> mappedType = class_7923.field_41177.method_10223(class_2960.method_60654(entityId));
			// If the mapped lookup gives null, control falls through to the source's own type.
			if (mappedType != null) {
				return mappedType;
			}
		}

		return source.method_5864();
	}
}
