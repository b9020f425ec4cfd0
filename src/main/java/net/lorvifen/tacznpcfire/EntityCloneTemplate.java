/*
 * Full stored clone: schema version, name, kind, entity type, version string, required mods, and
 * entity data. Null components are replaced with empty defaults.
 */
package net.lorvifen.tacznpcfire;

import java.util.List;

import net.minecraft.class_2487;

public record EntityCloneTemplate(
		int schemaVersion,
		String name,
		EntityCloneKind kind,
		String entityType,
		String minecraftVersion,
		List<String> requiredMods,
		class_2487 entityNbt) {
	public EntityCloneTemplate {
		name = name == null ? "" : name;
		kind = kind == null ? EntityCloneKind.NPC : kind;
		entityType = entityType == null ? "" : entityType;
		minecraftVersion = minecraftVersion == null ? "" : minecraftVersion;
		requiredMods = requiredMods == null ? List.of() : List.copyOf(requiredMods);
		// Stores the result of method_10553 on the given data, and the accessor below returns
		// method_10553 of the stored value rather than the field itself.
		entityNbt = entityNbt == null ? new class_2487() : entityNbt.method_10553();
	}

	@Override
	public class_2487 entityNbt() {
		return entityNbt.method_10553();
	}

	/**
	 * Joins the kind id, a slash, and the name, which is the form parseTemplateId accepts.
	 */
	public String templateId() {
		return kind.id() + "/" + name;
	}

	public EntityCloneSummary summary() {
		return new EntityCloneSummary(templateId(), name, kind, entityType);
	}
}
