/*
 * Listing entry for a stored clone; its constructor replaces null strings with empty strings and a
 * null kind with NPC.
 */
package net.lorvifen.tacznpcfire;

public record EntityCloneSummary(
		String templateId,
		String name,
		EntityCloneKind kind,
		String entityType) {
	public EntityCloneSummary {
		templateId = templateId == null ? "" : templateId;
		name = name == null ? "" : name;
		kind = kind == null ? EntityCloneKind.NPC : kind;
		entityType = entityType == null ? "" : entityType;
	}
}
