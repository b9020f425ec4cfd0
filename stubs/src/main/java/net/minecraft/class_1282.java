// Stand-in for Minecraft (intermediary names): DamageSource (class_1282): a kind of damage with the
// entity that caused it and the one that dealt it.
package net.minecraft;

public class class_1282 {
	private final String msgId;
	private final class_1297 directEntity;
	private final class_1297 causingEntity;

	public class_1282(String msgId, class_1297 directEntity, class_1297 causingEntity) {
		this.msgId = msgId;
		this.directEntity = directEntity;
		this.causingEntity = causingEntity;
	}

	/** getMsgId */
	public String method_5525() {
		return msgId;
	}

	/** getEntity: the entity responsible */
	public class_1297 method_5529() {
		return causingEntity;
	}

	/** getDirectEntity: the entity that dealt the damage (a projectile, or the attacker itself) */
	public class_1297 method_5526() {
		return directEntity;
	}

	@Override
	public String toString() {
		return "DamageSource (" + msgId + ")";
	}
}
