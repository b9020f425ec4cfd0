// Stand-in for CustomNPCs: RenderCustomNpc, the renderer of its NPCs. An NPC whose display model
// names another entity type is drawn as a stand-in entity of that type, with the model the given
// lookup holds for that type, posed through a proxy model; any other NPC is drawn with the
// renderer's own model. Drawing poses the model, runs its held-item layer and draws nothing.
package noppes.npcs.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_7923;
import net.minecraft.class_922;
import net.minecraft.class_989;

import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

public class RenderCustomNpc<T extends EntityCustomNpc, M extends class_583<T>> extends class_922<T, M> {
	private final Function<class_1299<?>, class_583<class_1309>> models;
	/** Stand-in entities by NPC id; the least recently drawn is dropped past 64. */
	private final Map<Integer, class_1309> standIns = new LinkedHashMap<>(16, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, class_1309> eldest) {
			return size() > 64;
		}
	};
	/** Poses the other type's model from the stand-in entity. */
	private final class_583<class_1297> mappedModel = new class_583<>() {
		@Override
		public void method_2819(class_1297 rendered, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
			if (otherModel != null && entity != null) {
				otherModel.method_2819(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
			}
		}
	};
	private EntityNPCInterface npc;
	private class_1309 entity;
	public class_583<class_1309> otherModel;

	public RenderCustomNpc(M model, Function<class_1299<?>, class_583<class_1309>> models) {
		super(model);
		this.models = models;
		method_4046(new class_989<>(class_310.method_1551().method_1561().heldItemRenderer()));
	}

	/** render: for one frame the renderer's model is the proxy when the NPC shows another type's model. */
	@Override
	@SuppressWarnings("unchecked")
	public void method_4054(T npc, float yaw, float partialTicks, class_4587 matrices, class_4597 vertexConsumers, int light) {
		this.npc = npc;
		this.entity = standIn(npc);
		this.otherModel = entity == null ? null : models.apply(entity.method_5864());
		M own = field_4737;
		if (otherModel != null) {
			field_4737 = (M) (Object) mappedModel;
		}
		try {
			super.method_4054(npc, yaw, partialTicks, matrices, vertexConsumers, light);
		} finally {
			field_4737 = own;
		}
	}

	private class_1309 standIn(T npc) {
		String model = npc.display.getModel();
		class_2960 id = model == null ? null : class_2960.method_12829(model);
		class_1299<?> type = id == null ? null : class_7923.field_41177.method_10223(id);
		if (type == null) {
			standIns.remove(npc.method_5628());
			return null;
		}
		class_1309 standIn = standIns.get(npc.method_5628());
		if (standIn == null || standIn.method_5864() != type) {
			standIn = type.method_5883(npc.method_37908()) instanceof class_1309 living ? living : null;
			if (standIn == null) {
				return null;
			}
			standIns.put(npc.method_5628(), standIn);
		}
		standIn.method_5808(npc.method_23317(), npc.method_23318(), npc.method_23321(), npc.method_36454(), npc.method_36455());
		standIn.field_6241 = npc.field_6241;
		standIn.field_6283 = npc.field_6283;
		return standIn;
	}
}
