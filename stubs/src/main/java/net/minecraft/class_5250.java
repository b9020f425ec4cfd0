// Stand-in for Minecraft (intermediary names): MutableComponent / MutableText (class_5250).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_5250 implements class_2561 {
	private final String text;
	private final String key;
	private final Object[] args;
	private final List<class_2561> siblings = new ArrayList<>();
	private final List<class_124> formats = new ArrayList<>();

	private class_5250(String text, String key, Object[] args) {
		this.text = text;
		this.key = key;
		this.args = args;
	}

	class_5250(class_2561 source) {
		this(source.ownText(), source instanceof class_5250 mutable ? mutable.key : null, source instanceof class_5250 mutable ? mutable.args : null);
		siblings.addAll(source.method_10855());
		formats.addAll(source.formats());
	}

	static class_5250 literal(String text) {
		return new class_5250(text, null, null);
	}

	static class_5250 translatable(String key, Object[] args) {
		return new class_5250(null, key, args);
	}

	/** The translation key, or null for a literal. */
	public String key() {
		return key;
	}

	/** The translation arguments, empty for a literal. */
	public Object[] args() {
		return args == null ? new Object[0] : args.clone();
	}

	@Override
	public String ownText() {
		return key != null ? key : text;
	}

	@Override
	public List<class_2561> method_10855() {
		return Collections.unmodifiableList(siblings);
	}

	@Override
	public List<class_124> formats() {
		return Collections.unmodifiableList(formats);
	}

	/** append */
	public class_5250 method_10852(class_2561 sibling) {
		siblings.add(sibling);
		return this;
	}

	/** append text */
	public class_5250 method_27693(String text) {
		return method_10852(literal(text));
	}

	/** withStyle */
	public class_5250 method_27692(class_124 format) {
		formats.add(format);
		return this;
	}

	/** withStyle, several formats */
	public class_5250 method_27695(class_124... formats) {
		for (class_124 format : formats) {
			method_27692(format);
		}
		return this;
	}

	@Override
	public String toString() {
		return getString();
	}
}
