// Stand-in for CustomNPCs: EntityNPCInterface, the base of its NPC entities. A pathfinding mob with
// display, AI and inventory data, a faction, its AI goals, and the init event on its first server
// tick; it saves all of that with its NBT.
package noppes.npcs.entity;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import noppes.npcs.EventHooks;
import noppes.npcs.ai.EntityAIAttackTarget;
import noppes.npcs.ai.EntityAILook;
import noppes.npcs.ai.EntityAIMovingPath;
import noppes.npcs.ai.EntityAIRangedAttack;
import noppes.npcs.ai.EntityAIReturn;
import noppes.npcs.ai.EntityAIWander;
import noppes.npcs.ai.EntityAIWatchClosest;
import noppes.npcs.ai.target.EntityAIClearTarget;
import noppes.npcs.ai.target.NpcNearestAttackableTargetGoal;
import noppes.npcs.controllers.FactionController;
import noppes.npcs.controllers.data.Faction;
import noppes.npcs.entity.data.DataAI;
import noppes.npcs.entity.data.DataDisplay;
import noppes.npcs.entity.data.DataInventory;

public abstract class EntityNPCInterface extends class_1314 {
	public final DataDisplay display = new DataDisplay(this);
	public final DataAI ais = new DataAI(this);
	public final DataInventory inventory = new DataInventory(this);
	public float scaleX = 1.0F;
	public float scaleY = 1.0F;
	public float scaleZ = 1.0F;
	/** Client-side texture caches, dropped when the skin changes. */
	public class_2960 textureLocation;
	public class_2960 textureGlowLocation;
	public class_2960 textureCloakLocation;
	/** Set by the init event; not saved, so a loaded NPC is initialised again. */
	public boolean initialized;
	private int factionId;

	protected EntityNPCInterface(class_1299<? extends EntityNPCInterface> type, class_1937 level) {
		super(type, level);
	}

	@Override
	protected void method_5959() {
		field_6201.method_6277(2, new EntityAIAttackTarget(this));
		field_6201.method_6277(2, new EntityAIRangedAttack(this));
		field_6201.method_6277(4, new EntityAIReturn(this));
		field_6201.method_6277(5, new EntityAIMovingPath(this));
		field_6201.method_6277(6, new EntityAIWander(this));
		field_6201.method_6277(7, new EntityAILook(this));
		field_6201.method_6277(8, new EntityAIWatchClosest(this));
		field_6185.method_6277(1, new EntityAIClearTarget(this));
		field_6185.method_6277(2, new NpcNearestAttackableTargetGoal(this));
	}

	@Override
	public void method_5773() {
		if (!initialized && !method_37908().field_9236) {
			EventHooks.onNPCInit(this);
		}
		super.method_5773();
	}

	public Faction getFaction() {
		return FactionController.instance.getFaction(factionId);
	}

	public void setFaction(int id) {
		this.factionId = id;
	}

	public boolean isAttacking() {
		return method_5968() != null;
	}

	@Override
	public class_2561 method_5476() {
		return class_2561.method_43470(display.name);
	}

	/** Members of one faction do not hurt each other. */
	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (source.method_5529() instanceof EntityNPCInterface attacker) {
			Faction own = getFaction();
			Faction other = attacker.getFaction();
			if (own != null && other != null && own.id == other.id) {
				return false;
			}
		}
		return super.method_5643(source, amount);
	}

	/** An NPC in a fight ignores players who interact with it; otherwise it turns to them. */
	@Override
	protected class_1269 method_5992(class_1657 player, class_1268 hand) {
		if (isAttacking()) {
			return class_1269.field_5811;
		}
		faceEntity(player);
		return class_1269.field_5812;
	}

	/** Turns head and body toward the entity. */
	public void faceEntity(class_1297 entity) {
		float yaw = (float) Math.toDegrees(Math.atan2(entity.method_23321() - method_23321(), entity.method_23317() - method_23317())) - 90.0F;
		method_5847(yaw);
		method_5636(yaw);
	}

	/** What a client needs to show the NPC as it looks: display data and scale. */
	public class_2487 writeSpawnData() {
		class_2487 tag = display.save(new class_2487());
		tag.method_10548("ScaleX", scaleX);
		tag.method_10548("ScaleY", scaleY);
		tag.method_10548("ScaleZ", scaleZ);
		return tag;
	}

	public void readSpawnData(class_2487 tag) {
		display.load(tag);
		scaleX = tag.method_10583("ScaleX");
		scaleY = tag.method_10583("ScaleY");
		scaleZ = tag.method_10583("ScaleZ");
	}

	@Override
	protected void method_5652(class_2487 tag) {
		super.method_5652(tag);
		tag.method_10566("Display", writeSpawnData());
		tag.method_10566("AI", ais.save(new class_2487()));
		tag.method_10569("FactionID", factionId);
	}

	@Override
	protected void method_5749(class_2487 tag) {
		super.method_5749(tag);
		readSpawnData(tag.method_10562("Display"));
		ais.load(tag.method_10562("AI"));
		factionId = tag.method_10550("FactionID");
	}
}
