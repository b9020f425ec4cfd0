// Stand-in for Minecraft (intermediary names): DataComponentType (class_9331): an item stack
// component kind, with how its value is written to and read from NBT.
package net.minecraft;

import java.util.function.Function;

public final class class_9331<T> {
	private final String name;
	private final Function<T, class_2520> writer;
	private final Function<class_2520, T> reader;

	public class_9331(String name, Function<T, class_2520> writer, Function<class_2520, T> reader) {
		this.name = name;
		this.writer = writer;
		this.reader = reader;
	}

	public String name() {
		return name;
	}

	class_2520 write(Object value) {
		@SuppressWarnings("unchecked")
		T typed = (T) value;
		return writer.apply(typed);
	}

	T read(class_2520 tag) {
		return reader.apply(tag);
	}

	@Override
	public String toString() {
		return name;
	}
}
