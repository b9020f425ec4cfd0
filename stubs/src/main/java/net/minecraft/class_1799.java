// Stand-in for Minecraft (intermediary names): ItemStack (class_1799): an item, a count and
// components; saved to NBT as {id, count, components}.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1799 {
	/** EMPTY */
	public static final class_1799 field_8037 = new class_1799((class_1792) null, 0);
	/** OPTIONAL_STREAM_CODEC: the stack's saved compound, or nothing for the empty stack */
	public static final class_9139<class_9129, class_1799> field_49268 = new class_9139<>() {
		@Override
		public class_1799 decode(class_9129 buffer) {
			class_2487 tag = buffer.method_10798();
			return tag == null ? field_8037 : method_57359(buffer.method_56349(), tag);
		}

		@Override
		public void encode(class_9129 buffer, class_1799 stack) {
			buffer.method_10794(stack.method_7960() ? null : stack.method_57376(buffer.method_56349(), new class_2487()));
		}
	};

	private final class_1792 item;
	private int count;
	private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

	public class_1799(class_1935 item) {
		this(item, 1);
	}

	public class_1799(class_1935 item, int count) {
		this.item = item == null ? null : item.method_8389();
		this.count = count;
	}

	/** getItem: air for an empty stack */
	public class_1792 method_7909() {
		return method_7960() ? class_1802.field_8162 : item;
	}

	/** isEmpty */
	public boolean method_7960() {
		return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
	}

	/** getCount */
	public int method_7947() {
		return method_7960() ? 0 : count;
	}

	/** setCount */
	public void method_7939(int count) {
		if (this != field_8037) {
			this.count = count;
		}
	}

	/** shrink */
	public void method_7934(int amount) {
		method_7939(count - amount);
	}

	/** copy */
	public class_1799 method_7972() {
		return method_46651(method_7947());
	}

	/** copyWithCount */
	public class_1799 method_46651(int count) {
		if (method_7960()) {
			return field_8037;
		}
		class_1799 copy = new class_1799(item, count);
		copy.components.putAll(components);
		return copy;
	}

	/** get: the component's value, or null */
	@SuppressWarnings("unchecked")
	public <T> T method_57824(class_9331<? extends T> type) {
		return (T) components.get(type);
	}

	/** getOrDefault */
	public <T> T method_57825(class_9331<? extends T> type, T fallback) {
		T value = method_57824(type);
		return value != null ? value : fallback;
	}

	/** set: returns the previous value */
	@SuppressWarnings("unchecked")
	public <T> T method_57379(class_9331<? super T> type, T value) {
		return this == field_8037 ? null : (T) (value == null ? components.remove(type) : components.put(type, value));
	}

	/** remove: returns the previous value */
	@SuppressWarnings("unchecked")
	public <T> T method_57381(class_9331<? extends T> type) {
		return (T) components.remove(type);
	}

	/** getComponents */
	public class_9323 method_57380() {
		return new class_9323(components);
	}

	/** getHoverName: the custom name, else the item's name */
	public class_2561 method_7964() {
		class_2561 custom = method_57824(class_9334.field_49631);
		return custom != null ? custom : method_7909().method_7864(this);
	}

	/** getDisplayName: the hover name in brackets */
	public class_2561 method_7954() {
		return class_2561.method_43470("[").method_10852(method_7964()).method_27693("]");
	}

	/** isSameItemSameComponents */
	public static boolean method_31577(class_1799 left, class_1799 right) {
		return left.method_7909() == right.method_7909() && (left.method_7960() && right.method_7960() || left.components.equals(right.components));
	}

	/** matches: same item, count and components */
	public static boolean method_7973(class_1799 left, class_1799 right) {
		return left.method_7947() == right.method_7947() && method_31577(left, right);
	}

	/** hashItemAndComponents */
	public static int method_57355(class_1799 stack) {
		return stack.method_7960() ? 0 : 31 * System.identityHashCode(stack.item) + stack.components.hashCode();
	}

	/** save: throws for an empty stack */
	public class_2520 method_57358(class_7225.class_7874 registries) {
		if (method_7960()) {
			throw new IllegalStateException("Cannot encode empty ItemStack");
		}
		return method_57376(registries, new class_2487());
	}

	/** save into the given compound */
	public class_2520 method_57376(class_7225.class_7874 registries, class_2487 tag) {
		tag.method_10582("id", String.valueOf(class_7923.field_41178.method_10221(method_7909())));
		tag.method_10569("count", method_7947());
		if (!components.isEmpty()) {
			class_2487 saved = new class_2487();
			components.forEach((type, value) -> saved.method_10566(type.name(), type.write(value)));
			tag.method_10566("components", saved);
		}
		return tag;
	}

	/** parseOptional: the empty stack for an empty tag or an unknown item */
	public static class_1799 method_57359(class_7225.class_7874 registries, class_2487 tag) {
		class_2960 id = class_2960.method_12829(tag.method_10558("id"));
		class_1792 item = id == null ? null : class_7923.field_41178.method_10223(id);
		if (item == null) {
			return field_8037;
		}
		class_1799 stack = new class_1799(item, tag.method_10545("count") ? tag.method_10550("count") : 1);
		class_2487 saved = tag.method_10562("components");
		for (String key : saved.method_10541()) {
			class_9331<?> type = class_9334.BY_NAME.get(key);
			if (type != null) {
				stack.components.put(type, type.read(saved.method_10580(key)));
			}
		}
		return stack;
	}

	@Override
	public String toString() {
		return method_7947() + " " + method_7909();
	}
}
