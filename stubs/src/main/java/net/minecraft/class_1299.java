// Stand-in for Minecraft (intermediary names): EntityType (class_1299), a factory with size and
// category; registered in class_7923.field_41177.
package net.minecraft;

import java.util.function.Function;

public final class class_1299<T extends class_1297> {
	/** PLAYER: players are not made by the type's factory and are not saved as entities */
	public static final class_1299<class_1657> field_6097 = class_1300.<class_1657>method_5902(class_1311.field_17715)
			.method_17687(0.6F, 1.8F).method_5901().method_5905("player");

	private final class_4049<T> factory;
	private final class_1311 category;
	private final float width;
	private final float height;
	private final boolean serialize;
	private final String descriptionId;

	private class_1299(class_4049<T> factory, class_1311 category, float width, float height, boolean serialize, String name) {
		this.factory = factory;
		this.category = category;
		this.width = width;
		this.height = height;
		this.serialize = serialize;
		this.descriptionId = "entity.minecraft." + name.replace('/', '.');
	}

	/** create: a new entity in the level, or null when this type makes none */
	public T method_5883(class_1937 level) {
		return factory == null ? null : factory.create(this, level);
	}

	/** getCategory */
	public class_1311 method_5891() {
		return category;
	}

	/** getDescription */
	public class_2561 method_5897() {
		class_2960 id = class_7923.field_41177.method_10221(this);
		return class_2561.method_43471(id == null ? descriptionId : "entity." + id.method_12836() + "." + id.method_12832().replace('/', '.'));
	}

	boolean canSerialize() {
		return serialize;
	}

	float width() {
		return width;
	}

	float height() {
		return height;
	}

	/** loadEntityRecursive: makes the entity named by "id", loads the tag, then hands it to the function */
	public static class_1297 method_17842(class_2487 tag, class_1937 level, Function<class_1297, class_1297> onCreated) {
		class_2960 id = class_2960.method_12829(tag.method_10558("id"));
		class_1299<?> type = id == null ? null : class_7923.field_41177.method_10223(id);
		class_1297 entity = type == null ? null : type.method_5883(level);
		if (entity == null) {
			return null;
		}
		entity.method_5651(tag);
		return onCreated.apply(entity);
	}

	@Override
	public String toString() {
		return descriptionId;
	}

	/** EntityFactory */
	@FunctionalInterface
	public interface class_4049<T extends class_1297> {
		T create(class_1299<T> type, class_1937 level);
	}

	/** Builder */
	public static final class class_1300<T extends class_1297> {
		private final class_4049<T> factory;
		private final class_1311 category;
		private float width = 0.6F;
		private float height = 1.8F;
		private boolean serialize = true;

		private class_1300(class_4049<T> factory, class_1311 category) {
			this.factory = factory;
			this.category = category;
		}

		/** of */
		public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 category) {
			return new class_1300<>(factory, category);
		}

		/** createNothing: a type with no factory */
		public static <T extends class_1297> class_1300<T> method_5902(class_1311 category) {
			return new class_1300<>(null, category);
		}

		/** sized */
		public class_1300<T> method_17687(float width, float height) {
			this.width = width;
			this.height = height;
			return this;
		}

		/** noSave */
		public class_1300<T> method_5901() {
			this.serialize = false;
			return this;
		}

		/** build */
		public class_1299<T> method_5905(String name) {
			return new class_1299<>(factory, category, width, height, serialize, name);
		}
	}
}
