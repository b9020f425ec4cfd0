// Stand-in for Minecraft (intermediary names): VertexConsumerProvider (class_4597) and its
// Immediate form, which keeps one buffer per render layer until draw() flushes them.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    class class_4598 implements class_4597 {
        private final Map<class_1921, class_287> pending = new LinkedHashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return this.pending.computeIfAbsent(layer, ignored -> new class_287(class_293.class_5596.field_27382));
        }

        public void method_22993() {
            this.pending.clear();
        }

        public void method_22994(class_1921 layer) {
            this.pending.remove(layer);
        }
    }
}
