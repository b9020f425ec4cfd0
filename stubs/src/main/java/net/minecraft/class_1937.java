// Stand-in for Minecraft (intermediary names): Level / World (class_1937). Holds blocks (air where
// none was set), time, a world border and the damage sources; entities are kept by the subclass.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class class_1937 implements class_1936, AutoCloseable {
	/** The registry key of dimensions. */
	public static final class_5321<class_2378<class_1937>> DIMENSION = class_5321.method_29180(class_2960.method_60655("minecraft", "dimension"));
	/** OVERWORLD */
	public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSION, class_2960.method_60655("minecraft", "overworld"));

	/** isClientSide */
	public final boolean field_9236;
	private final class_5321<class_1937> dimension;
	private final Map<class_2338, class_2680> blocks = new HashMap<>();
	private final class_8109 damageSources = new class_8109();
	private final class_2784 worldBorder = new class_2784();
	/** random */
	public final class_5819 field_9229 = class_5819.method_43047();
	private long gameTime;
	private long dayTime;

	protected class_1937(class_5321<class_1937> dimension, boolean clientSide) {
		this.dimension = dimension;
		this.field_9236 = clientSide;
	}

	/** dimension */
	public class_5321<class_1937> method_27983() {
		return dimension;
	}

	/** getGameTime */
	public long method_8510() {
		return gameTime;
	}

	/** getDayTime */
	public long method_8532() {
		return dayTime;
	}

	/** Advances game and day time by one tick. */
	protected void advanceTime() {
		gameTime++;
		dayTime++;
	}

	/** registryAccess */
	public class_5455 method_30349() {
		return method_8503() != null ? method_8503().method_30611() : class_5455.method_40302(class_7923.field_41167);
	}

	/** damageSources */
	public class_8109 method_48963() {
		return damageSources;
	}

	/** getWorldBorder */
	public class_2784 method_8621() {
		return worldBorder;
	}

	/** getMinBuildHeight */
	public int method_31607() {
		return -64;
	}

	/** getMaxBuildHeight */
	public int method_31600() {
		return 320;
	}

	/** isLoaded: inside the build height */
	public boolean method_8477(class_2338 pos) {
		return pos.method_10264() >= method_31607() && pos.method_10264() < method_31600();
	}

	/** hasChunkAt */
	public boolean method_22340(class_2338 pos) {
		return method_8477(pos);
	}

	public class_2680 method_8320(class_2338 pos) {
		class_2680 state = blocks.get(pos);
		return state == null ? class_2246.field_10124.method_9564() : state;
	}

	/** setBlock: false outside the build height or when nothing changes */
	public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
		if (!method_8477(pos)) {
			return false;
		}
		class_2680 old = method_8320(pos);
		if (old.equals(state)) {
			return false;
		}
		if (state.method_26215()) {
			blocks.remove(pos);
		} else {
			blocks.put(pos.method_10069(0, 0, 0), state);
		}
		if ((flags & 1) != 0) {
			method_8408(pos, old.method_26204());
		}
		return true;
	}

	/** setAndUpdate */
	public boolean method_8501(class_2338 pos, class_2680 state) {
		return method_8652(pos, state, 3);
	}

	/** removeBlock */
	public boolean method_8650(class_2338 pos, boolean moving) {
		return method_8652(pos, class_2246.field_10124.method_9564(), 3);
	}

	/** destroyBlock: removes the block and raises a block_destroy game event */
	public boolean method_8651(class_2338 pos, boolean drop, class_1297 breaker) {
		class_2680 state = method_8320(pos);
		if (state.method_26215()) {
			return false;
		}
		boolean removed = method_8652(pos, class_2246.field_10124.method_9564(), 3);
		if (removed) {
			method_32888(class_5712.field_28165, new class_243(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D),
					class_5712.class_7397.method_43286(breaker, state));
		}
		return removed;
	}

	/** updateNeighborsAt / blockUpdated: blocks here have no neighbour behaviour */
	public void method_8408(class_2338 pos, class_2248 block) {
	}

	/** gameEvent: nothing listens on a plain level */
	public void method_32888(class_6880<class_5712> event, class_243 pos, class_5712.class_7397 context) {
	}

	/** The entities of this level. */
	public abstract List<class_1297> allEntities();

	/** Called by an entity that was removed. */
	abstract void onEntityRemoved(class_1297 entity);

	/** getEntity by network id */
	public class_1297 method_8469(int id) {
		for (class_1297 entity : allEntities()) {
			if (entity.method_5628() == id) {
				return entity;
			}
		}
		return null;
	}

	/** addFreshEntity */
	public abstract boolean method_8649(class_1297 entity);

	/** broadcastEntityEvent: a plain level sends it nowhere */
	public void method_8421(class_1297 entity, byte id) {
	}

	/** broadcastDamageEvent (a name of this stand-in; the mod never calls it): a plain level sends it nowhere */
	public void broadcastDamageEvent(class_1297 entity, class_1282 source) {
	}

	/** getEntities: every entity other than except whose box meets the box */
	public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
		List<class_1297> found = new ArrayList<>();
		for (class_1297 entity : allEntities()) {
			if (entity != except && entity.method_5829().method_994(box) && predicate.test(entity)) {
				found.add(entity);
			}
		}
		return found;
	}

	/** getEntities */
	public List<class_1297> method_8335(class_1297 except, class_238 box) {
		return method_8333(except, box, entity -> !entity.method_31481());
	}

	/** getEntitiesOfClass */
	public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box, Predicate<? super T> predicate) {
		List<T> found = new ArrayList<>();
		for (class_1297 entity : allEntities()) {
			if (type.isInstance(entity) && entity.method_5829().method_994(box) && predicate.test(type.cast(entity))) {
				found.add(type.cast(entity));
			}
		}
		return found;
	}

	/** noCollision: no solid block meets the box */
	public boolean method_8587(class_1297 entity, class_238 box) {
		for (int x = (int) Math.floor(box.field_1323); x < Math.ceil(box.field_1320); x++) {
			for (int y = (int) Math.floor(box.field_1322); y < Math.ceil(box.field_1325); y++) {
				for (int z = (int) Math.floor(box.field_1321); z < Math.ceil(box.field_1324); z++) {
					class_2338 pos = new class_2338(x, y, z);
					if (!method_8320(pos).method_26220(this, pos).method_1110()
							&& box.method_994(new class_238(x, y, z, x + 1, y + 1, z + 1))) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/** clip: the first block with a collision shape along the segment, else a miss at the end */
	public class_3965 method_17742(class_3959 context) {
		class_243 from = context.method_17750();
		class_243 to = context.method_17747();
		class_243 delta = to.method_1020(from);
		double length = delta.method_1033();
		int steps = Math.max(1, (int) Math.ceil(length / 0.05D));
		class_2338 last = null;
		for (int i = 0; i <= steps; i++) {
			class_243 point = from.method_1019(delta.method_1021((double) i / steps));
			class_2338 pos = class_2338.method_49637(point.field_1352, point.field_1351, point.field_1350);
			if (pos.equals(last)) {
				continue;
			}
			last = pos;
			if (method_8320(pos).method_26220(this, pos).method_1110()) {
				continue;
			}
			class_238 cube = new class_238(pos.method_10263(), pos.method_10264(), pos.method_10260(), pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1);
			class_243 hit = cube.method_992(from, to).orElse(point);
			return new class_3965(hit, face(cube, hit), pos, false);
		}
		return class_3965.method_17778(to, face(new class_238(to.field_1352, to.field_1351, to.field_1350, to.field_1352, to.field_1351, to.field_1350), from), class_2338.method_49637(to.field_1352, to.field_1351, to.field_1350));
	}

	private static class_2350 face(class_238 cube, class_243 hit) {
		double[] gaps = {hit.field_1351 - cube.field_1322, cube.field_1325 - hit.field_1351, hit.field_1350 - cube.field_1321,
				cube.field_1324 - hit.field_1350, hit.field_1352 - cube.field_1323, cube.field_1320 - hit.field_1352};
		int best = 0;
		for (int i = 1; i < gaps.length; i++) {
			if (Math.abs(gaps[i]) < Math.abs(gaps[best])) {
				best = i;
			}
		}
		return class_2350.values()[best];
	}

	/** playSound at a block: the stand-in plays nothing */
	public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 source, float volume, float pitch) {
		method_43128(except, pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D, sound, source, volume, pitch);
	}

	/** playSound at a point: the stand-in plays nothing */
	public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 source, float volume, float pitch) {
	}

	/** explode: damages entities around the point and, unless NONE, destroys blocks */
	public class_1927 method_8537(class_1297 source, double x, double y, double z, float radius, boolean fire, class_7867 interaction) {
		class_1927 explosion = new class_1927(this, source, x, y, z, radius, fire, interaction != class_7867.field_40888);
		explosion.method_8348();
		explosion.method_8350(true);
		return explosion;
	}

	@Override
	public void close() {
	}

	/** ExplosionInteraction */
	public enum class_7867 {
		/** NONE: blocks stay */
		field_40888,
		/** BLOCK: blocks are destroyed */
		field_40889
	}
}
