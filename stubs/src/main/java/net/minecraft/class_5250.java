// Stand-in for Minecraft (intermediary names): MutableComponent / MutableText (class_5250).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds either a literal text or a translation key, plus appended siblings; unlike Minecraft,
 * method_27692 ignores its formatting argument and returns the text unstyled.
 */
public class class_5250 implements class_2561 {
	private final String text;
	private final String key;
	private final List<class_2561> siblings = new ArrayList<>();

	private class_5250(String text, String key) {
		this.text = text;
		this.key = key;
	}

	static class_5250 literal(String text) {
		return new class_5250(text, null);
	}

	static class_5250 translatable(String key) {
		return new class_5250(null, key);
	}

	@Override
	public String ownText() {
		return key != null ? key : text;
	}

	@Override
	public List<class_2561> method_10855() {
		return Collections.unmodifiableList(siblings);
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
		return this;
	}

	@Override
	public String toString() {
		return getString();
	}
}
