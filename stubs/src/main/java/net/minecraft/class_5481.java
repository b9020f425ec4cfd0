// Stand-in for Minecraft (intermediary names): OrderedText (class_5481), text laid out for drawing,
// read one code point at a time.
package net.minecraft;

import java.util.function.IntPredicate;

@FunctionalInterface
public interface class_5481 {
    /** accept: hands each code point to the visitor in order; false once the visitor stops. */
    boolean accept(IntPredicate visitor);
}
